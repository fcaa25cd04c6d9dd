/*
 * Shows one image file full screen in a zoomable PhotoView, with a back button placed below a
 * translucent status bar. The file path arrives in the launching intent under ARG_PHOTO_FILE_PATH
 * and is decoded once in onCreate; a plain BaseViewModel is attached with no data of its own.
 */
package com.quasavo.mtestm.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IBaseView;
import com.quasavo.mtestm.viewmodel.BaseViewModel;

public class PhotoViewActivity extends BaseActivity<IBaseView, BaseViewModel> implements IBaseView {
    /**
     * Key under which launchers must put the image file path.
     */
    public static final String ARG_PHOTO_FILE_PATH = "ARG_PHOTO_FILE_PATH";

    PhotoView mPhotoView;
    static final String TAG = "PhotoViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photoview);
        setTranslucentStatusBar();

        mPhotoView = (PhotoView)findViewById(R.id.photoView);

        TextView navButton = (TextView)findViewById(R.id.navigation_left_touch_area);
        int statusBarHeight = Globals.getStatusBarHeight(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(navButton.getLayoutParams());
        // The top margin equals the status bar height so the button sits below the translucent
        // bar; the left margin is converted from 10 dp.
        param.setMargins(Globals.dpToPx(10), statusBarHeight, 10, 0);
        navButton.setLayoutParams(param);

        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle bundle = this.getIntent().getExtras();
        String imagePath = bundle.getString(ARG_PHOTO_FILE_PATH);

        // Decodes the whole file at full size with no sampling; decodeFile returns null when the
        // file cannot be decoded, and the view is then left without an image.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        mPhotoView.setImageBitmap(bitmap);

        // Attached last, after the image is already set.
        setModelView(this);
    }

    @Override
    public Class<BaseViewModel> getViewModelClass() {
        return BaseViewModel.class;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
