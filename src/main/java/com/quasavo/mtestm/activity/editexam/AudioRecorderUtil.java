package com.quasavo.mtestm.activity.editexam;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone as AAC (.m4a) into a new file in the given folder. While recording,
 * onUpdate reports the level and elapsed time every 100 ms; stopRecord ends it and calls onStop
 * with the file. Callbacks run on the main thread.
 */
public class AudioRecorderUtil {

    private static final String TAG = "AudioRecorderUtil";

    private static final int UPDATE_INTERVAL = 100;

    public interface OnAudioStatusUpdateListener {
        /**
         * @param db   current level in decibels
         * @param time elapsed time in ms
         */
        void onUpdate(double db, long time);

        void onStop(String filePath);
    }

    private final String mFolderPath;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnAudioStatusUpdateListener mListener;

    private MediaRecorder mMediaRecorder;

    private String mFilePath;

    private long mStartTime;

    private long mDuration;

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaRecorder == null) {
                return;
            }
            int amplitude = mMediaRecorder.getMaxAmplitude();
            double db = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
            mHandler.postDelayed(this, UPDATE_INTERVAL);
            if (mListener != null) {
                mListener.onUpdate(db, System.currentTimeMillis() - mStartTime);
            }
        }
    };

    public AudioRecorderUtil(String folderPath) {
        mFolderPath = folderPath;
    }

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener listener) {
        mListener = listener;
    }

    public boolean isStarted() {
        return mMediaRecorder != null;
    }

    /**
     * Length in ms of the last finished recording.
     */
    public long duration() {
        return mDuration;
    }

    public void startRecord() {
        if (mMediaRecorder != null) {
            return;
        }
        File folder = new File(mFolderPath);
        folder.mkdirs();
        mFilePath = new File(folder, System.currentTimeMillis() + ".m4a").getAbsolutePath();
        mDuration = 0;
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(mFilePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecord failed", e);
            recorder.release();
            return;
        }
        mMediaRecorder = recorder;
        mStartTime = System.currentTimeMillis();
        mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL);
    }

    public void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        mHandler.removeCallbacks(mUpdateRunnable);
        MediaRecorder recorder = mMediaRecorder;
        mMediaRecorder = null;
        mDuration = System.currentTimeMillis() - mStartTime;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured; the file is then unusable.
            Log.e(TAG, "stopRecord failed", e);
            mDuration = 0;
            new File(mFilePath).delete();
        }
        recorder.release();
        if (mListener != null) {
            mListener.onStop(mFilePath);
        }
    }
}
