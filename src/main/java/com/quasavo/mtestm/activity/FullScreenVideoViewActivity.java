/*
 * Plays a video whose path arrives in the intent, inside a VideoView running full screen under a
 * translucent status bar. A CustomMediaController supplies the playback controls. Its show and
 * hide callbacks also toggle the close label, so the label appears and disappears together with
 * the controls. onPause records whether the video was playing and where it was, and onResume seeks
 * back to that point, restarting only if it had been playing. Tapping the label clears the
 * fullscreen flag and finishes.
 */
package com.quasavo.mtestm.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.CustomMediaController;
import com.quasavo.mtestm.viewinterface.IBaseView;
import com.quasavo.mtestm.viewmodel.BaseViewModel;

public class FullScreenVideoViewActivity extends BaseActivity<IBaseView, BaseViewModel> implements IBaseView {

    static final String TAG = "VideoViewActivity";
    public static final String ARG_VIDEO_FILE_PATH = "ARG_VIDEO_FILE_PATH";

    private final static int sDefaultTimeout = 3000;
    private CustomMediaController mediaController;
    private TextView tvCloseVideoView;
    private String mVideoFilePath;
    private VideoView mVideoView;
    /**
     * Set in onPause. It holds 0 until the first pause, so the onResume that follows onCreate
     * seeks to the start.
     */
    private int mPlaybackPosition;
    /**
     * False until the first pause, so that first onResume does not call start itself; onCreate
     * already has.
     */
    private boolean mWasPlaying;

    @Override
    public Class<BaseViewModel> getViewModelClass() {
        return BaseViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.full_screen_video_view);

        setTranslucentStatusBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mVideoView = findViewById(R.id.video_view);
        tvCloseVideoView = findViewById(R.id.tv_close_video_view);
        int iStatusBarHeight = Globals.getStatusBarHeight(this);
        // Same placement as the photo screen: the existing size is kept, 10 dp as pixels on the
        // left, the status bar height on top, and 10 raw pixels on the right.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(tvCloseVideoView.getLayoutParams());
        lParams.setMargins(Globals.dpToPx(10.0), iStatusBarHeight, 10, 0);
        tvCloseVideoView.setLayoutParams(lParams);
        tvCloseVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();

        mVideoFilePath = extras.getString(ARG_VIDEO_FILE_PATH);
        mediaController = new CustomMediaController(FullScreenVideoViewActivity.this);
        // The close label has no timer of its own; it follows the controller's visibility exactly.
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
        mVideoView.setMediaController(mediaController);

        mVideoView.setVideoURI(Uri.parse(mVideoFilePath));

        // Playback is requested straight away; the later onResume only seeks and restarts when
        // mWasPlaying is true.
        mVideoView.start();

        setModelView(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.resume();
        mVideoView.seekTo(mPlaybackPosition);
        if (mWasPlaying) {
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both values are read before pause(), since pausing turns isPlaying to false and the
        // resume step would then never restart playback.
        mWasPlaying = mVideoView.isPlaying();
        mPlaybackPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }
}
