package com.renvoria.waimai.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

/**
 * The hold-to-talk button: pressing it records the microphone into the save path, letting go ends
 * the recording and tells the listener the file and how long it ran. A press shorter than a second,
 * or one the system takes away (cancel), keeps no recording.
 */
public class RecordButton extends Button {
	private static final String TAG = "RecordButton";
	private static final long MIN_DURATION = 1000;

	/** Told of a finished recording: its file and its length in milliseconds. */
	public interface OnFinishedRecordListener {
		void onFinishedRecord(String audioPath, long duration);
	}

	private String mSavePath;
	private OnFinishedRecordListener mListener;
	private MediaRecorder mRecorder;
	private long mStartTime;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The file each recording is written to (a new one replaces the last). */
	public void setSavePath(String path) {
		mSavePath = path;
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				startRecording();
				return true;
			case MotionEvent.ACTION_UP:
				setPressed(false);
				finishRecording(true);
				return true;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				finishRecording(false);
				return true;
			default:
				return true;
		}
	}

	private void startRecording() {
		if (mSavePath == null || mRecorder != null) {
			return;
		}
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(mSavePath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e(TAG, "recording not started: " + e);
			recorder.release();
			Toast.makeText(getContext(), "录音失败，请检查麦克风权限", Toast.LENGTH_SHORT).show();
			return;
		}
		mRecorder = recorder;
		mStartTime = SystemClock.elapsedRealtime();
		setText("松开 结束");
	}

	private void finishRecording(boolean keep) {
		if (mRecorder == null) {
			return;
		}
		long duration = SystemClock.elapsedRealtime() - mStartTime;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded yet
			keep = false;
		}
		mRecorder.release();
		mRecorder = null;
		setText("按住 说话");
		if (keep && duration < MIN_DURATION) {
			Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
			keep = false;
		}
		if (!keep) {
			new File(mSavePath).delete();
		} else if (mListener != null) {
			mListener.onFinishedRecord(mSavePath, duration);
		}
	}
}
