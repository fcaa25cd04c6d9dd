package com.quasavo.mtestm.ijkplayer;

import android.content.Context;
import android.widget.VideoView;

import com.quasavo.mtestm.questionview.VideoMediaController;

/**
 * Video view of a question; Android's MediaPlayer does the playing.
 */
public class IjkVideoView extends VideoView {
    public IjkVideoView(Context context) {
        super(context);
    }

    public void setMediaController(VideoMediaController controller) {
        controller.setVideoView(this);
    }
}
