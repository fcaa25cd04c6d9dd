/*
 * Shows one image file full screen in a zoomable PhotoView, with a close label placed just below a
 * translucent status bar. The label's visibility is driven by touches on the photo: a touch-down
 * shows it, a touch-up shows it and schedules mFadeOut to hide it three seconds later, and a
 * cancel hides it at once. The hide is posted on mPhotoView itself, so each new scheduled hide
 * first removes the pending one. Tapping the label clears the fullscreen flag and finishes the
 * activity.
 */
package com.quasavo.mtestm.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IBaseView;
import com.quasavo.mtestm.viewmodel.BaseViewModel;

public class FullScreenPhotoViewActivity extends BaseActivity<IBaseView, BaseViewModel> implements IBaseView {
    public static final String ARG_PHOTO_FILE_PATH = "ARG_PHOTO_FILE_PATH";
    static final String TAG = "PhotoViewActivity";
    PhotoView mPhotoView;
    /**
     * Milliseconds the close label stays up after opening or after the latest touch-up.
     */
    private final static int sDefaultTimeout = 3000;
    private TextView tvClosePhotoView;

    /**
     * Posted on mPhotoView rather than a separate Handler, so removeCallbacks on that same view
     * can cancel a pending hide.
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hidePhotoController();
        }
    };

    @Override
    public Class<BaseViewModel> getViewModelClass() {
        return BaseViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.full_screen_photo_view);

        setTranslucentStatusBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mPhotoView = findViewById(R.id.photo_view);
        tvClosePhotoView = findViewById(R.id.tv_close_photo_view);
        int iStatusBarHeight = Globals.getStatusBarHeight(this);
        // Copies the label's existing params so the size from the layout is kept. Only the margins
        // change: 10 dp as pixels on the left, the status bar height on top so the label clears
        // the translucent bar, and 10 raw pixels on the right.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(tvClosePhotoView.getLayoutParams());
        lParams.setMargins(Globals.dpToPx(10.0), iStatusBarHeight, 10, 0);
        tvClosePhotoView.setLayoutParams(lParams);
        tvClosePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        // BitmapFactory.decodeFile returns null when the file can't be decoded, which leaves the
        // PhotoView with no image.
        Bitmap bitmap = BitmapFactory.decodeFile(extras.getString(ARG_PHOTO_FILE_PATH));
        mPhotoView.setImageBitmap(bitmap);
        // This listener replaces the one PhotoView uses for gestures, so each event is passed on
        // to the attacher below; that call's result decides whether the event is consumed.
        mPhotoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                PhotoViewAttacher attacher = mPhotoView.getAttacher();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A zero timeout shows the label without scheduling a new hide.
                        showPhotoController(0);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        hidePhotoController();
                        break;
                    case MotionEvent.ACTION_UP:
                        showPhotoController(sDefaultTimeout);
                        break;
                }
                return attacher.onTouch(v, event);
            }
        });

        // Starts the first countdown so the label fades on its own even if the photo is never
        // touched.
        showPhotoController(sDefaultTimeout);

        setModelView(this);
    }

    /**
     * Makes the label visible, and for a nonzero timeout replaces any pending mFadeOut with a
     * fresh one. With 3000, the label hides 3 s after the most recent call. With 0, an earlier
     * scheduled hide stays in place.
     */
    public void showPhotoController(int timeout) {
        if (tvClosePhotoView.getVisibility() == View.GONE) {
            tvClosePhotoView.setVisibility(View.VISIBLE);
        }
        if (0 != timeout) {
            mPhotoView.removeCallbacks(mFadeOut);
            mPhotoView.postDelayed(mFadeOut, timeout);
        }
    }

    /**
     * ACTION_CANCEL also calls this directly, without waiting for a timer.
     */
    public void hidePhotoController() {
        if (tvClosePhotoView.getVisibility() == View.VISIBLE) {
            tvClosePhotoView.setVisibility(View.GONE);
        }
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
