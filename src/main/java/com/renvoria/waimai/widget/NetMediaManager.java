package com.renvoria.waimai.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.WaiMaiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a voice note that lives on the server (an errand's attachment): fetches it into the app's
 * cache (off the main thread) and plays that file, one at a time. The listener hears when it has
 * played to its end, or at once when it could not be fetched or played.
 */
public class NetMediaManager {
	private static final String TAG = "NetMediaManager";
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static MediaPlayer mPlayer;

	public static void playSound(final String url, final MediaPlayer.OnCompletionListener onCompletionListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = fetch(url);
				main.post(new Runnable() {
					@Override
					public void run() {
						play(file, onCompletionListener);
					}
				});
			}
		}, "NetMediaManager").start();
	}

	private static void play(File file, MediaPlayer.OnCompletionListener onCompletionListener) {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		} else {
			mPlayer.reset();
		}
		try {
			if (file == null) {
				throw new IllegalStateException("not fetched");
			}
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnCompletionListener(onCompletionListener);
			mPlayer.setDataSource(file.getAbsolutePath());
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "can't play " + file + ": " + e);
			mPlayer.reset();
			onCompletionListener.onCompletion(mPlayer);
		}
	}

	/** The sound at url, saved in the cache; null when it can't be had. */
	private static File fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(Global.attachUrl(url)).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			File dir = new File(WaiMaiApplication.getInstance().getCacheDir(), "voice");
			dir.mkdirs();
			File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (Exception e) {
			Log.w(TAG, "voice not fetched: " + url + " (" + e + ")");
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
