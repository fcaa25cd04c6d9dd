/*
 * Drives the question editor through picking a picture for the first description of a new
 * single-choice question, accepting the crop screen and saving the exam, then checks what was
 * stored. The saved attachment must exist. Its size must match the crop_descimg.jpg file in the
 * cache directory, and it must match the width and height recorded on the image description. Sizes
 * are read with inJustDecodeBounds, so only the bounds are decoded and no pixels are loaded.
 */
package com.quasavo.mtestm.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.account.AvatarCropTest;
import com.quasavo.mtestm.activity.editexam.EditExamActivity;
import com.quasavo.mtestm.activity.editexam.EditExamQuestionActivity;
import com.quasavo.mtestm.common.MTOImageDesc;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.viewmodel.editexam.EditExamViewModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** A picture picked for a question's description goes through the crop screen and is saved with the exam and its size. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DescImageCropTest extends AppTestBase {
    @Test
    public void pickedPictureBecomesTheImageDescription() throws Exception {
        launch();
        // The exam is created through the edit screen's view model, and its handle is passed to
        // the question editor opened below so that both screens work on the same unsaved exam.
        EditExamViewModel vm = open(EditExamActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditExamActivity.class)).getViewModel();
        vm.setTitle("Pictures");
        int position = vm.addQuestionInSection(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditExamQuestionActivity.class)
                .putExtra("ARG_EXAM_HANDLE", vm.getExamHandle()).putExtra("ARG_QUESTION_POSITION", position);
        EditExamQuestionActivity editor = open(EditExamQuestionActivity.class, intent);
        editor.getViewModel().getExamItem().setQuestionType(MTOQuestion.MTQuestionType_SingleChoice);
        // This call comes before the picker is started, and the final assertions expect the
        // picture at descs()[0], the first description.
        editor.willChangeDesc(0, 0, 0);
        // receiveResult looks up the request code from the recorded started intent, so 1002 is the
        // code the editor's result handler sees.
        editor.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1002);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // The picked result carries the uri that AvatarCropTest.picture returns for a 320 by 240
        // stem.png, the way a gallery reply would.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AvatarCropTest.picture("stem.png", 320, 240)));
        idle();
        // peekNextStartedActivity leaves the crop intent in the started queue, unlike the
        // getNextStartedActivity call used for the picker above.
        Intent cropIntent = shadowOf(editor).peekNextStartedActivity();
        AvatarCropTest.cropOk(editor, cropIntent, next(editor));
        // The exam is saved only after the crop is accepted, and idle() follows before the stored
        // exam is read.
        vm.save();
        idle();

        // Index 0 of the root folder listing is taken as the exam just saved.
        String id = Globals.examManager().localGetItemsInFolder("", 0)[0].getExam().Id();
        MTOImageDesc image = Globals.examManager().localGetExamQuestion(id, 0).descs()[0].imageDesc();
        File file = new File(Globals.examManager().localGetExamAttachedFile(id, image.url()));
        assertTrue(file.getPath(), file.exists());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // The cropped cache file is read only for its bounds, and size holds the expected width
        // and height for every check below.
        BitmapFactory.decodeFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop_descimg.jpg").getPath(), size);
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), saved);
        // When a decode fails, outWidth and outHeight are -1, so two failed decodes would compare
        // equal. This check rules that out.
        assertTrue(size.outWidth > 1 && size.outHeight > 1);
        assertEquals(size.outWidth, saved.outWidth);
        assertEquals(size.outHeight, saved.outHeight);
        // The delta is 0, so the recorded width and height must equal the pixel size exactly.
        assertEquals(size.outWidth, image.width(), 0);
        assertEquals(size.outHeight, image.height(), 0);
    }
}
