package com.renvoria.waimai.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one voice note file at a time (the errand screen's own recording): a new sound replaces
 * the one playing; pause and resume follow the screen, release frees the player.
 */
public class MediaManager {
	private static final String TAG = "MediaManager";
	private static MediaPlayer mPlayer;
	private static boolean isPause;

	/** Plays the file from its start; the listener hears when it has played to its end. */
	public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.reset();
					return false;
				}
			});
		} else {
			mPlayer.reset();
		}
		try {
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnCompletionListener(onCompletionListener);
			mPlayer.setDataSource(filePath);
			mPlayer.prepare();
			mPlayer.start();
			isPause = false;
		} catch (Exception e) {
			Log.e(TAG, "can't play " + filePath + ": " + e);
			mPlayer.reset();
		}
	}

	/** Pauses the sound that is playing (if any). */
	public static void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			isPause = true;
		}
	}

	/** Goes on with a sound that pause() stopped. */
	public static void resume() {
		if (mPlayer != null && isPause) {
			mPlayer.start();
			isPause = false;
		}
	}

	public static void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		isPause = false;
	}
}
