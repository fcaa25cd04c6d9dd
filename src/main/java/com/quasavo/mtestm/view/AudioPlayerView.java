/*
 * Shows a one-row audio player with a play/pause button, elapsed and total time labels and a seek
 * bar scaled to 0–1000, backed by one MediaPlayer for the given file name. The player is built
 * when the view is attached to a window, and stopped and released when the view is detached; after
 * that the view never builds another one. While audio plays, a Handler loop calls setProgress
 * about once a second to move the seek bar and the labels. Touching the seek bar halts that loop,
 * and the chosen position is applied with seekTo only when the finger lifts.
 */
package com.quasavo.mtestm.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

public class AudioPlayerView extends LinearLayout
        implements View.OnClickListener,MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnPreparedListener
{
    private String fileName;
    private MediaPlayer mediaPlayer;
    private TextView mCurrentTime,mEndTime;
    private SeekBar seekBar;
    private ImageButton mTurnButton;
    private static final int PROGRESS=1;
    /**
     * Shared buffer written by mFormatter. stringForTime empties it before each use because
     * Formatter only appends.
     */
    StringBuilder  mFormatBuilder;
    java.util.Formatter mFormatter;
    /**
     * True while the seek bar thumb is held. During that time setProgress does nothing and the
     * Handler loop stops rescheduling itself.
     */
    private boolean mDragging;
    /**
     * Set by finishOrOverPlayer and not cleared anywhere else, it stops createMediaPlayerIfNeeded
     * from building a player after release.
     */
    private boolean mFinished; // initialized to false

    public AudioPlayerView(Context context,String vFileName)
    {
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);
        int padding_h = Globals.dpToPx(0);
        int padding_v = Globals.dpToPx(10);
        setPadding(padding_h, padding_v, padding_h, padding_v);
        setGravity(Gravity.CENTER_VERTICAL);
        int height = Globals.dpToPx(60);
        LayoutParams lyParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);

        setLayoutParams(lyParams);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View audioView=inflater.inflate(R.layout.audio_view, this);
        mTurnButton=(ImageButton)audioView.findViewById(R.id.turn_button);
        mTurnButton.setOnClickListener(this);
        mEndTime=(TextView)audioView.findViewById(R.id.duration);
        mCurrentTime=(TextView)audioView.findViewById(R.id.has_played);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        seekBar = (SeekBar)audioView.findViewById(R.id.seekbar);
        // Progress is kept in thousandths of the track, so one seek bar range works for any
        // duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Target time in milliseconds, computed during a drag and applied on release.
                int newPosition = 0;
                boolean change = false;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (mediaPlayer == null) {
                        return;
                    }
                    /* 拖动时只记录目标位置，松开拖动条时才进行跳转。 */
                    if (fromUser) {
                        // Maps thousandths back to milliseconds in long arithmetic: with a 200000
                        // ms track, progress 250 gives 50000 ms.
                        newPosition = (int) ((((long)mediaPlayer.getDuration() * progress) / 1000L));

                        change = true;
                        // Clearing mDragging lets setProgress refresh the labels and lets the
                        // posted PROGRESS message run its update.
                        mDragging = false;
                        setProgress();
                        mHandler.sendEmptyMessage(PROGRESS);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mDragging = true;
                    // Dropping pending PROGRESS messages keeps the timed refresh from moving the
                    // thumb under the user's finger.
                    mHandler.removeMessages(PROGRESS);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mediaPlayer == null) {
                        return;
                    }

                    // seekTo runs only once a user change has recorded newPosition.
                    if (change) {
                        mediaPlayer.seekTo(newPosition);
                        if (mCurrentTime != null) {
                            mCurrentTime.setText(stringForTime(newPosition));
                        }
                    }
                }
            }
        );
        this.fileName=vFileName;
        mFinished = false;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case PROGRESS:
                    pos = setProgress();
                    if (!mDragging && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        msg = obtainMessage(PROGRESS);
                        // Aims the next tick at the next whole second of playback: at position
                        // 12345 ms the delay is 1000 - 345 = 655 ms. The loop ends once the player
                        // is not playing or a drag starts.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    /**
     * Pushes the position and duration to the seek bar and both labels, then returns the current
     * position in ms. It returns 0 when there is no player or a drag is in progress.
     */
    private int setProgress() {
        if (mediaPlayer == null || mDragging) {
            return 0;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (seekBar != null) {
            // At position 30000 of 120000 ms the thumb goes to 250 of 1000. A zero or negative
            // duration leaves the seek bar unchanged.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
        }

        if (mEndTime != null)
            mEndTime.setText(stringForTime(duration));
        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));

        return position;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String vFileName)
    {
        this.fileName=vFileName;
        createMediaPlayerIfNeeded();
    }

    /**
     * Builds a player for fileName, configures it and starts asynchronous preparation, unless the
     * view is already finished. An existing player is only reset to the idle state, so the stored
     * file name is read only when a new player is built.
     */
    private void createMediaPlayerIfNeeded()
    {
        if (mFinished) {
            return;
        }

        if(mediaPlayer==null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try
            {
                mediaPlayer.setDataSource(this.fileName);//设置播放源可以是SD卡文件，网络文件，其他URI
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // On a bad data source this returns before prepareAsync and before any listener is
                // attached.
                return;
            }
            // Preparation finishes in the background and reports through onPrepared, which fills
            // in the duration.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        }
        else
        {
            mediaPlayer.reset();
        }
    }

    public void pause()
    {
        if(mediaPlayer!=null&&mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
            // Also stops the progress loop, so no further ticks are posted while paused.
            mHandler.removeMessages(PROGRESS);
        }
    }

    public void start()
    {
        if(mediaPlayer!=null&&!mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
            // Starts the once-a-second progress loop driven by mHandler.
            mHandler.sendEmptyMessage(PROGRESS);
        }
    }

    @Override
    public void onClick(View view) {

        // Toggles playback and swaps the icon to show the action that the next tap will take.
        if(view==mTurnButton)
        {
            if(mediaPlayer!=null&&mediaPlayer.isPlaying())
            {
                pause();
                mTurnButton.setImageResource(R.mipmap.uvv_player_player_btn);
            }
            else
            {
                start();
                mTurnButton.setImageResource(R.mipmap.uvv_stop_btn);
            }
        }
    }

    /**
     * Clears only the displayed state; the player itself is left untouched.
     */
    public void reset()
    {
        mCurrentTime.setText("00:00");
        mEndTime.setText("00:00");
        seekBar.setProgress(0);
        mTurnButton.setImageResource(R.mipmap.uvv_player_player_btn);
    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss once an hour is reached: 65000 gives 01:05, and
     * 3725000 gives 1:02:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Formatter appends to mFormatBuilder, so the buffer is emptied first to keep earlier
        // results out.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        System.out.println("播放错误");
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        System.out.println("text = "+percent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Fills in the total time and seek bar as soon as the duration is known, before playback
        // starts.
        setProgress();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        createMediaPlayerIfNeeded();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
        // Resets the controls, then marks the view finished and releases the player, so no new
        // player is built later.
        finishOrOverPlayer();
    }

    /**
     * Public so a host can stop playback early. Afterwards createMediaPlayerIfNeeded returns at
     * once, and start and pause find no player.
     */
    public void finishOrOverPlayer() {
        mFinished = true;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
