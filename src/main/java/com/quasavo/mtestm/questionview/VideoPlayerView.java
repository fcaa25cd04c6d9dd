/*
 * Shows a video file in an IJK-based player with a media controller laid over it, sized from the
 * screen's orientation. The constructor loads the native player libraries and builds the player at
 * once. createPlayerIfNeeded is the single place the player and controller are built, and they are
 * built together; both fields being null means "released". Detaching the view releases the player,
 * and attaching it again rebuilds it and pauses it. setFileName switches the source by tearing the
 * player down and building it again.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.ijkplayer.IjkVideoView;
import com.quasavo.mtestm.util.ScreenUtil;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerView extends FrameLayout implements UniversalVideoView.VideoViewCallback {
    private IjkVideoView mVideoView;
    private VideoMediaController mController;

    private String mFileName;
    private Context mContext;

    public VideoPlayerView(Context context, String filename) {
        super(context);
        mContext = context;
        mFileName = filename;

        // The native libraries must be loaded before any IjkVideoView is created, so this runs
        // before createPlayerIfNeeded.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        createPlayerIfNeeded();
    }

    /**
     * Does nothing while a player exists, so calling it again cannot stack duplicate children.
     */
    private void createPlayerIfNeeded() {
        if (mVideoView == null) {
            mVideoView = new IjkVideoView(mContext);
            mVideoView.setVideoPath(mFileName);
            int height;
            // In portrait the height is 7/20 of the screen height: 1920 gives 672. Otherwise it is
            // 6/10 of the screen width: 1920 gives 1152.
            if(ScreenUtil.getInstance(mContext).getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
                height = ScreenUtil.getInstance(mContext).getScreenHeight() * 7 / 20;
            else
                height = ScreenUtil.getInstance(mContext).getScreenWidth() * 6 / 10;

            Log.d("TAG", "getScreenHeight=" + ScreenUtil.getInstance(mContext).getScreenHeight());
            Log.d("TAG", "getScreenWidth=" + ScreenUtil.getInstance(mContext).getScreenWidth());
            Log.d("TAG", "height=" + height);
            Log.d("TAG", "Globals.dpToPx(200)=" + Globals.dpToPx(200));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            addView(mVideoView, lp);

            mVideoView.requestFocus();

            RelativeLayout.LayoutParams controllerLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The controller is added after the video, so it is drawn on top and covers the whole
            // frame.
            mController = new VideoMediaController(mContext);
            addView(mController, controllerLP);

            // The controller is attached before start, so it is in place when playback begins.
            mVideoView.setMediaController(mController);
            mVideoView.start();
        }
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Requires a built player, because mVideoView is null after onRelease.
     */
    public void stopPlayback() {
        mVideoView.stopPlayback();
    }

    public void pause() {
        mVideoView.pause();
    }

    /**
     * mFileName is set before the rebuild, so createPlayerIfNeeded already uses the new path.
     */
    public void setFileName(String filename) {
        onRelease();
        mFileName = filename;
        createPlayerIfNeeded();
        mVideoView.setVideoPath(mFileName);
    }

    /**
     * Repeat calls do nothing; afterwards mVideoView stays null until setFileName or a reattach
     * rebuilds it.
     */
    public void onRelease() {
        if (mVideoView != null) {
            removeView(mVideoView);
            removeView(mController);
            mController = null;
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A player released at detach is rebuilt here. Playback was already started in
        // createPlayerIfNeeded; this leaves it paused once shown.
        createPlayerIfNeeded();
        mVideoView.pause();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // onAttachedToWindow rebuilds the player if the view is attached again.
        onRelease();
    }

    // Implement VideoViewCallback

    @Override
    public void onScaleChange(boolean isFullscreen) {
    }

    @Override
    public void onPause(MediaPlayer mediaPlayer) {
        Log.d("VideoPlayerView", "onPause UniversalVideoView callback");
    }

    /**
     * Pauses as soon as playback starts. mVideoView must be non-null when this callback arrives.
     */
    @Override
    public void onStart(MediaPlayer mediaPlayer) {
        Log.d("VideoPlayerView", "onStart UniversalVideoView callback");
        mVideoView.pause();
    }

    @Override
    public void onBufferingStart(MediaPlayer mediaPlayer) {
        Log.d("VideoPlayerView", "onBufferingStart UniversalVideoView callback");
    }

    @Override
    public void onBufferingEnd(MediaPlayer mediaPlayer) {
        Log.d("VideoPlayerView", "onBufferingEnd UniversalVideoView callback");
    }


}
