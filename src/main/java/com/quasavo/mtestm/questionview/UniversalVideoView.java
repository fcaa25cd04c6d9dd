/*
 * Declares only the nested listener for full-screen, start, pause and buffering events, and each
 * playback method receives the MediaPlayer in use.
 */
package com.quasavo.mtestm.questionview;

import android.media.MediaPlayer;

/**
 * Holds the callback interface that VideoPlayerView implements.
 */
public class UniversalVideoView {
    public interface VideoViewCallback {
        void onScaleChange(boolean isFullscreen);

        void onPause(MediaPlayer mediaPlayer);

        void onStart(MediaPlayer mediaPlayer);

        void onBufferingStart(MediaPlayer mediaPlayer);

        void onBufferingEnd(MediaPlayer mediaPlayer);
    }
}
