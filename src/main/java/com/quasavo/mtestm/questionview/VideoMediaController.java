/*
 * A frame with one centred icon that acts as the play and pause control for an attached VideoView.
 * The click listener on the whole frame toggles playback and swaps the icon to match. setVideoView
 * must be called before taps do anything, and it also makes the icon go back to play when the
 * video completes.
 */
package com.quasavo.mtestm.questionview;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Laid over a video: a tap anywhere on it starts or pauses the video, and the centre icon shows
 * what the next tap does.
 */
public class VideoMediaController extends FrameLayout {
    private VideoView mVideoView;
    private ImageView mPlayImageView;

    public VideoMediaController(Context context) {
        super(context);
        // Starts with the play icon, which matches a video that has not started yet.
        mPlayImageView = new ImageView(context);
        mPlayImageView.setImageResource(android.R.drawable.ic_media_play);
        addView(mPlayImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come before setVideoView are ignored.
                if (mVideoView == null)
                    return;
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mPlayImageView.setImageResource(android.R.drawable.ic_media_play);
                }
                else {
                    mVideoView.start();
                    mPlayImageView.setImageResource(android.R.drawable.ic_media_pause);
                }
            }
        });
    }

    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
        // A VideoView holds one completion listener, so this replaces any listener already set on
        // the same view.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mPlayImageView.setImageResource(android.R.drawable.ic_media_play);
            }
        });
    }
}
