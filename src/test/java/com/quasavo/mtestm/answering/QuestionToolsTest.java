/*
 * Opens an exam in sequential practice from its detail screen and uses page tools on the answer
 * screen. One test taps the favourite and mastered labels on the first question and checks both
 * the sheet item and the exam manager store. The other opens the right-hand menu ten times, taps
 * the first menu entry each time, and then reads the stored font-size ratio.
 */
package com.quasavo.mtestm.answering;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.common.MTOInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Marking a question favourite and mastered from its page while practising. */
public class QuestionToolsTest extends AppTestBase {
    @Test
    public void favouriteAndMasterFromThePage() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);

        // The labels are found by their text; tap runs the looper after each click so the change
        // settles before the checks.
        TakeTestTest.tap(screen, screen.getString(R.string.favorites_count), false);
        TakeTestTest.tap(screen, screen.getString(R.string.mastered_count), false);
        assertTrue(aem.getItemAtIndex(0).favorited());
        assertTrue(aem.getItemAtIndex(0).mastered());
        MTOInteger favorited = new MTOInteger();
        // Question index 0 is stored as favourited and the exam's mastered count is 1, matching
        // the sheet item.
        Globals.examManager().localGetQuestionFavorited(examId, 0, favorited);
        assertEquals(1, favorited.value);
        assertEquals(1, Globals.examManager().localGetExamMasteredCount(examId));
    }

    /** The text-size menu's increase steps from 1.0 up to its stated largest size, 1.9. */
    @Test
    public void increaseTextReachesTheLargestSize() {
        launch();
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        // Each round reopens the menu and reads the newest popup from the application, since the
        // entry is clicked in a fresh popup every time.
        for (int i = 0; i < 10; i++) {
            screen.findViewById(R.id.navigation_right_touch_area).performClick();
            RecyclerView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popmenu_recyclerview);
            // The popup's list is measured and laid out by hand at 600 by 1200 so that its first
            // row exists as a child view to click.
            menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            menu.layout(0, 0, 600, 1200);
            menu.getChildAt(0).performClick();
            idle();
        }
        MTODouble ratio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(ratio, 1.0);
        // Ten presses from 1.0 end at 1.9, so the stored ratio stops there and does not grow
        // further.
        assertEquals(1.9, ratio.value, 1e-9);
    }
}
