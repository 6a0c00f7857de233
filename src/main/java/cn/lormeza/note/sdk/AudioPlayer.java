/*
 * Wraps a single MediaPlayer behind a shared instance. init releases the old player and prepares a
 * new one, and the setters then bind controls with values read from that player. play and pause
 * switch the buttons and start or stop a main-thread updater that moves the seek bar and the
 * elapsed label every 500 ms. At the end of playback, onCompletion shows the full duration and
 * calls the registered listeners. release frees the player and unbinds everything.
 */
package cn.lormeza.note.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plays one audio file at a time and drives the player controls given to it: the play and pause
 * buttons (one of them shown at a time), the seek bar and the elapsed and total time labels.
 * init opens a file, play starts it, release stops it and lets go of the views.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {
	private static final int UPDATE_INTERVAL_MS = 500;
	private static AudioPlayer sInstance;

	/**
	 * This handler runs on the main looper, so the updater touches views on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mPlayer;
	private View mPlayView;
	private View mPauseView;
	private SeekBar mSeekBar;
	private TextView mRuntimeView;
	private TextView mTotalTimeView;
	private final List<OnCompletionListener> mCompletionListeners = new ArrayList<OnCompletionListener>();

	/**
	 * The updater reschedules itself only while playing, so it stops by itself after a pause or at
	 * the end.
	 */
	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mPlayer == null) {
				return;
			}
			showPosition(mPlayer.getCurrentPosition());
			if (mPlayer.isPlaying()) {
				mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
			}
		}
	};

	public static synchronized AudioPlayer getInstance() {
		if (sInstance == null) {
			sInstance = new AudioPlayer();
		}
		return sInstance;
	}

	/**
	 * Opens and prepares the file; throws IOException when it can't be played.
	 */
	public AudioPlayer init(Context context, Uri uri) throws IOException {
		// The release clears views and listeners too, so the setters and addOnCompletionListener
		// must be called after init.
		release();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, uri);
			player.prepare();
		} catch (IOException e) {
			// A player that fails to open is freed, and mPlayer stays null, so play and pause do
			// nothing.
			player.release();
			throw e;
		}
		player.setOnCompletionListener(this);
		mPlayer = player;
		return this;
	}

	public AudioPlayer setPlayView(View view) {
		mPlayView = view;
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		return this;
	}

	public AudioPlayer setPauseView(View view) {
		mPauseView = view;
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
			}
		});
		return this;
	}

	public AudioPlayer setSeekBar(SeekBar seekBar) {
		mSeekBar = seekBar;
		// The maximum is the duration in ms, so progress equals the position in ms. Called before
		// init, the bar gets a maximum of 0.
		seekBar.setMax(getDuration());
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only a user's drag seeks. The calls to setProgress from showPosition arrive with
				// fromUser false, which avoids a seek loop.
				if (fromUser && mPlayer != null) {
					mPlayer.seekTo(progress);
					showPosition(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		return this;
	}

	public AudioPlayer setRuntimeView(TextView view) {
		mRuntimeView = view;
		view.setText(formatTime(0));
		return this;
	}

	public AudioPlayer setTotalTimeView(TextView view) {
		mTotalTimeView = view;
		view.setText(formatTime(getDuration()));
		return this;
	}

	public AudioPlayer addOnCompletionListener(OnCompletionListener listener) {
		mCompletionListeners.add(listener);
		return this;
	}

	public void play() {
		if (mPlayer == null) {
			return;
		}
		mPlayer.start();
		showPlaying(true);
		// Any pending update is removed before posting, so pressing play twice starts only one
		// update chain.
		mHandler.removeCallbacks(mProgressUpdater);
		mHandler.post(mProgressUpdater);
	}

	public void pause() {
		if (mPlayer == null) {
			return;
		}
		// It pauses only while playing, but it stops the updater and switches the buttons in every
		// case.
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mHandler.removeCallbacks(mProgressUpdater);
		showPlaying(false);
	}

	/**
	 * Stops playback, frees the player and forgets the views and listeners. Safe to call when
	 * nothing is playing.
	 */
	public void release() {
		mHandler.removeCallbacks(mProgressUpdater);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mSeekBar != null) {
			mSeekBar.setOnSeekBarChangeListener(null);
		}
		mPlayView = null;
		mPauseView = null;
		mSeekBar = null;
		mRuntimeView = null;
		mTotalTimeView = null;
		mCompletionListeners.clear();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.removeCallbacks(mProgressUpdater);
		// The position is set to the full duration, so the bar and label reach the end.
		showPosition(getDuration());
		showPlaying(false);
		// Copied, because a listener may call release, which clears the list.
		List<OnCompletionListener> listeners = new ArrayList<OnCompletionListener>(mCompletionListeners);
		for (OnCompletionListener listener : listeners) {
			listener.onCompletion(mp);
		}
	}

	private int getDuration() {
		if (mPlayer == null) {
			return 0;
		}
		// MediaPlayer reports -1 when the duration is unknown, and this clamps that to 0.
		return Math.max(mPlayer.getDuration(), 0);
	}

	private void showPlaying(boolean playing) {
		if (mPlayView != null) {
			mPlayView.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (mPauseView != null) {
			mPauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void showPosition(int positionMs) {
		if (mSeekBar != null) {
			mSeekBar.setProgress(positionMs);
		}
		if (mRuntimeView != null) {
			mRuntimeView.setText(formatTime(positionMs));
		}
	}

	/**
	 * Milliseconds as m:ss, e.g. 75000 as 1:15.
	 */
	private static String formatTime(int ms) {
		// Integer division drops milliseconds. For example, 75999 becomes 75 s, which shows as
		// 1:15.
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
