/*
 * Plays a video on a full-screen black overlay that can be dragged around and swiped away. The
 * constructor attaches the overlay, hidden, to the given parent. show starts playback, makes the
 * overlay visible and sets the host Activity window to full screen, and hide reverses that. The
 * close button's visibility follows the media controller through its show/hide listener. Touch
 * handling shares the start and last coordinates across down, move and up events: moves shift the
 * view step by step, and release either dismisses it or snaps it back.
 */
package com.quasavo.mtestm.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.LogUtil;

public class FullScreenVideoView extends RelativeLayout {
    private Context mContext;

    private VideoView videoView;
    private CustomMediaController mediaController;
    private TextView tvCloseVideoView;
    private View mRoot;

    /**
     * The context must be an Activity, as show and hide cast it to change window flags.
     */
    public FullScreenVideoView(Context context, RelativeLayout parentLayout) {
        super(context);
        mContext = context;
        initLayout(parentLayout);
    }

    private void initLayout(RelativeLayout parentLayout) {
        LayoutInflater.from(mContext).inflate(R.layout.full_screen_video_view, this);
        mRoot = this;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        parentLayout.addView(this, layoutParams);

        this.setBackgroundColor(getResources().getColor(R.color.black));
        this.setVisibility(View.GONE);

        videoView = (VideoView) findViewById(R.id.video_view);
        tvCloseVideoView = (TextView) findViewById(R.id.tv_close_video_view);
        mediaController = new CustomMediaController(mContext);
        mediaController.setOnShowHideListener(new CustomMediaController.OnShowHideListener() {
            @Override
            public void onMediaControllerShow() {
                tvCloseVideoView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMediaControllerHide() {
                tvCloseVideoView.setVisibility(View.GONE);
            }
        });

        videoView.setMediaController(mediaController);
        // The controller, and so the close button, starts hidden.
        mediaController.hide();

        tvCloseVideoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y;
                float deltaY;
                float x;
                float deltaX;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the view itself moves under the
                        // finger, which would shift any coordinates relative to the view.
                        startX = event.getRawX();
                        startY = event.getRawY();
                        lastY = startY;
                        lastX = startX;
                        // This branch ends by returning true for the down event, which is what
                        // lets this view receive the move and up events that follow.
                        break;

                    case MotionEvent.ACTION_MOVE:
                        y = event.getRawY();
                        // The delta is measured from the previous event, not from the press,
                        // because updateViewDeltaPosition adds it to the current translation.
                        deltaY = y - lastY;
                        lastY = y;

                        x = event.getRawX();
                        deltaX = x - lastX;
                        lastX = x;
                        LogUtil.d("ACTION_MOVE TAG", "deltaX=" + deltaX + ", deltaY=" + deltaY);
                        updateViewDeltaPosition(deltaX, deltaY);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Here the total displacement from the press is measured: a drag from
                        // (200, 300) to (230, 420) gives deltaY 120, so the view is dismissed.
                        deltaY = event.getRawY() - startY;
                        deltaX = event.getRawX() - startX;
                        LogUtil.d("ACTION_UP TAG", "deltaX=" + deltaX + ", deltaY=" + deltaY);

                        // a swipe of more than 100px dismisses the view, otherwise it snaps back
                        if (Math.abs(deltaX) > 100 || Math.abs(deltaY) > 100) {
                            hide();
                        } else {
                            updateViewPosition(0, 0);
                        }
                        break;

                    default:
                        // Other actions, such as cancel, are not consumed and leave the view at
                        // its current offset.
                        return false;
                }

                return true;
            }
        });

    }

    private float startX = 0;
    private float startY = 0;
    private float lastX = 0;
    private float lastY = 0;

    private void updateViewDeltaPosition(float deltaX, float deltaY) {
        mRoot.setTranslationX(mRoot.getTranslationX() + deltaX);
        mRoot.setTranslationY(mRoot.getTranslationY() + deltaY);
    }

    private void updateViewPosition(float x, float y) {
        mRoot.setTranslationX(x);
        mRoot.setTranslationY(y);
    }

    public void show(String videoPath) {
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.start();
        mRoot.setVisibility(View.VISIBLE);
        ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hide() {
        mRoot.setVisibility(View.GONE);
        mediaController.hide();
        // Clearing the drag offset means the next show starts from the original position.
        mRoot.setTranslationX(0);
        mRoot.setTranslationY(0);
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


}
