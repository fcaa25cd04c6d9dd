/*
 * Shows a play/pause button, elapsed and total time labels and a seek bar for one audio file, and
 * drives an Android MediaPlayer behind them. The player is built when the view is attached or the
 * file name is set, prepared asynchronously, and released for good on detach. While playing, a
 * Handler message loop refreshes the bar and labels about once a second. The seek bar uses a fixed
 * 0 to 1000 scale mapped to and from milliseconds.
 */
package com.quasavo.mtestm.questionview;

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

public class AudioPlayerView  extends LinearLayout implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener
{
	private ImageButton mTurnButton;
	private TextView mEndTime;
	private TextView mCurrentTime;
	private SeekBar seekBar;

	private String fileName;
	/**
	 * Set once the player is torn down; from then on createMediaPlayerIfNeeded returns at once, so
	 * neither reattaching nor setFileName brings playback back.
	 */
	private boolean mFinished;

	private MediaPlayer mediaPlayer;

	/**
	 * True while the user holds the seek bar thumb; setProgress and the refresh loop leave the bar
	 * alone meanwhile.
	 */
	private boolean mDragging;
	private static final int PROGRESS = 1;

	public AudioPlayerView(Context context, String fileName)
	{
		super(context);

		setOrientation(HORIZONTAL);
		setPadding(Globals.dpToPx(0), Globals.dpToPx(10), Globals.dpToPx(0), Globals.dpToPx(10));
		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Globals.dpToPx(60)));

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.audio_view, this);

		mTurnButton = (ImageButton) contentView.findViewById(R.id.turn_button);
		mTurnButton.setOnClickListener(this);

		mEndTime = (TextView)contentView.findViewById(R.id.duration);
		mCurrentTime = (TextView)contentView.findViewById(R.id.has_played);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		seekBar = (SeekBar) contentView.findViewById(R.id.seekbar);
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int newPosition = 0;
			boolean change = false;

			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
				mDragging = false;
				if (mediaPlayer == null) return;

				// Seeks to the last position picked by dragging, then restarts the refresh loop,
				// which keeps going only while the player is playing.
				if (change)
				{
					mediaPlayer.seekTo(newPosition);
					if (mCurrentTime != null)
					{
						mCurrentTime.setText(stringForTime(newPosition));
					}
				}
				setProgress();
				mHandler.sendEmptyMessage(PROGRESS);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				mDragging = true;
				mHandler.removeMessages(PROGRESS);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
				if (mediaPlayer == null) return;

				if (fromuser)
				{
					// Maps the 0-1000 bar value to milliseconds; the long cast keeps the multiply
					// from overflowing an int. E.g. duration 200000 ms at progress 250 gives 50000
					// ms.
					long newposition = (long) mediaPlayer.getDuration() * progress / 1000;
					newPosition = (int) newposition;
					change = true;
				}

			}
		});

		this.fileName = fileName;
		mFinished = false;
	}

	StringBuilder mFormatBuilder;
	Formatter mFormatter;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case PROGRESS:
					int pos = setProgress();
					if (!mDragging && mediaPlayer != null && mediaPlayer.isPlaying()) {
						// schedule the next refresh at the start of the next whole second
						Message msg = obtainMessage(PROGRESS);
						// E.g. pos 12345 ms gives a delay of 655 ms, so the next refresh lands at
						// 13000 ms and the labels tick on whole seconds.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
			}

		}
	};

	private int setProgress()
	{
		// Returns 0 without touching the UI when there is no player or a drag is in progress.
		if (mediaPlayer == null || mDragging) return 0;

		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (seekBar != null)
		{
			if (duration > 0)
			{
				// E.g. position 30000 of duration 120000 gives 250; a duration of zero or less
				// leaves the bar as it is.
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

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
		createMediaPlayerIfNeeded();
	}

	private void createMediaPlayerIfNeeded()
	{
		if (mFinished)
		{
			return;
		}
		// An existing player is reset, released and dropped, and the method calls itself once to
		// build a fresh one for the current fileName.
		if (mediaPlayer == null)
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try
			{
				mediaPlayer.setDataSource(fileName);
			}catch (IOException e)
			{
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = null;
				return;
			}
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
		}else
		{
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			createMediaPlayerIfNeeded();
		}
	}

	public void pause()
	{
		if (mediaPlayer == null) return;

		if (mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			mHandler.removeMessages(PROGRESS);
		}
	}

	public void start()
	{
		if (mediaPlayer == null) return;

		if (!mediaPlayer.isPlaying())
		{
			mediaPlayer.start();
			mHandler.sendEmptyMessage(PROGRESS);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == mTurnButton)
		{
			// Toggles between pause and start and swaps the icon to match; with no player the tap
			// is ignored.
			if (mediaPlayer != null && mediaPlayer.isPlaying())
			{
				this.pause();
				mTurnButton.setImageResource(R.mipmap.uvv_player_player_btn);
			}else if (mediaPlayer != null)
			{
				this.start();
				mTurnButton.setImageResource(R.mipmap.uvv_stop_btn);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int i, int j)
	{
		System.out.println("播放错误");
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaplayer) {

	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		createMediaPlayerIfNeeded();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// The UI is reset before the player is released, and mFinished stays set, so a detached
		// view cannot play again.
		reset();

		finishOrOverPlayer();
	}

	public void reset()
	{
		mCurrentTime.setText("00:00");
		mEndTime.setText("00:00");
		seekBar.setProgress(0);
		mTurnButton.setImageResource(R.mipmap.uvv_player_player_btn);
	}

	public void finishOrOverPlayer()
	{
		mFinished = true;
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The Formatter appends to the shared builder, so it is cleared first; otherwise each call
		// would also return all earlier strings. E.g. 3725000 ms gives 1:02:05 and 65000 ms gives
		// 01:05.
		mFormatBuilder.setLength(0);
		if (hours > 0) {
				return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer player, int percent)
	{
		System.out.println("text = " + percent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		// Preparation finishing does not start playback; this only fills in the duration and
		// position labels, and the user starts playing with the button.
		this.setProgress();
	}
}
