package com.quasavo.mtestm.activity.editexam;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.FullScreenPhotoViewActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import eu.inloop.viewmodel.AbstractViewModel;
import eu.inloop.viewmodel.IView;

/**
 * Base of the question, section and level editors: the crop step every picked or photographed
 * description image goes through (its result comes back to onActivityResult as
 * UCrop.REQUEST_CROP), and the full-screen view of a description image.
 */
public abstract class BaseEditQuestionActivity<I extends IView, A extends AbstractViewModel<I>> extends BaseActivity<I, A> {

    protected void startCrop(Uri sourceUri) {
        // A fixed name in the app cache, so each crop overwrites the previous one.
        UCrop uCrop = UCrop.of(sourceUri, Uri.fromFile(new File(getCacheDir(), "crop_descimg.jpg")));
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(70);
        options.setFreeStyleCropEnabled(true);
        uCrop.withOptions(options);
        uCrop.start(this);
    }

    /**
     * Shows the image file full screen, growing out of the tapped view.
     */
    public void enlargeImage(View imageView, String filePath) {
        Intent intent = new Intent(this, FullScreenPhotoViewActivity.class);
        intent.putExtra(FullScreenPhotoViewActivity.ARG_PHOTO_FILE_PATH, filePath);
        startActivity(intent, ActivityOptions.makeScaleUpAnimation(imageView, 0, 0,
                imageView.getWidth(), imageView.getHeight()).toBundle());
    }
}
