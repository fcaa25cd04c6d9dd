/*
 * Shows one image file in a zoomable PhotoView on a full-screen black overlay. A close button
 * appears on touch and fades out three seconds later. The constructor attaches the overlay,
 * hidden, to the given parent layout. show loads the file and switches the host Activity window to
 * full screen, and hide undoes both. The touch listener and the delayed mFadeOut runnable both
 * drive the close button's visibility: pressing keeps it shown, and lifting restarts the timer.
 */
package com.quasavo.mtestm.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.quasavo.mtestm.R;

public class FullScreenPhotoView extends RelativeLayout {
    private Context mContext;

    private PhotoView photoView;
    private TextView tvClosePhotoView;
    private View mRoot;

    /**
     * The context must be an Activity, because show and hide cast it to reach the window.
     */
    public FullScreenPhotoView(Context context, RelativeLayout parentLayout) {
        super(context);
        mContext = context;
        initLayout(parentLayout);
    }

    private void initLayout(RelativeLayout parentLayout) {
        LayoutInflater.from(mContext).inflate(R.layout.full_screen_photo_view, this);
        mRoot = this;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        parentLayout.addView(this, layoutParams);

        this.setBackgroundColor(getResources().getColor(R.color.black));
        this.setVisibility(View.GONE);

        photoView = (PhotoView) findViewById(R.id.photo_view);

        tvClosePhotoView = (TextView) findViewById(R.id.tv_close_photo_view);
        tvClosePhotoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        photoView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                PhotoViewAttacher attacher = photoView.getAttacher();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A timeout of 0 schedules nothing, so after the pending fade is cancelled
                        // the button stays visible while the finger is down.
                        removeCallbacks(mFadeOut);
                        showPhotoController(0);
                        break;

                    case MotionEvent.ACTION_UP:
                        showPhotoController(sDefaultTimeout);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        hidePhotoController();
                        break;
                }

                // Events are passed on to the attacher last, so pinch-zoom and panning keep
                // working alongside the close-button handling.
                return attacher.onTouch(v, event);
            }
        });

    }

    public void show(String photoPath) {
        // decodeFile returns null when the file cannot be decoded, which leaves the view with no
        // image.
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
        photoView.setImageBitmap(bitmap);

        mRoot.setVisibility(View.VISIBLE);
        showPhotoController(sDefaultTimeout);
        ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hide() {
        mRoot.setVisibility(View.GONE);
        mRoot.setTranslationX(0);
        mRoot.setTranslationY(0);
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // duration in milliseconds
    private static final int sDefaultTimeout = 3000;

    /**
     * A timeout of 0 shows the button with no auto-hide. Any other value replaces a pending fade,
     * so only the latest one fires: timeout 3000 hides the button three seconds after the last
     * call.
     */
    public void showPhotoController(int timeout) {
        if (tvClosePhotoView.getVisibility() == View.GONE) {
            tvClosePhotoView.setVisibility(View.VISIBLE);
        }
        if (timeout != 0) {
            removeCallbacks(mFadeOut);
            postDelayed(mFadeOut, timeout);
        }
    }

    public void hidePhotoController() {
        if (tvClosePhotoView.getVisibility() == View.VISIBLE) {
            tvClosePhotoView.setVisibility(View.GONE);
        }
    }

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hidePhotoController();
        }
    };

}
