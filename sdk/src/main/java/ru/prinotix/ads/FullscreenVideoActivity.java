/*
 * Plays a single video URL full screen in a VideoView, with a tap layer that toggles a
 * MediaController and a spinner shown until the player reports a video size. The activity finishes
 * when playback completes or the player reports an error. Playing state and position are captured
 * in onPause and onSaveInstanceState and reapplied in onResume, so playback continues where it
 * stopped after a pause or a recreation.
 */
package ru.prinotix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class FullscreenVideoActivity extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	public static final String INTENT_PARAM_SOUCE_URL = "source_url";

	/**
	 * Shows video in separate activity.
	 * No need to call startActivity manually, this methods will do it automatically.
	 * @param context application or activity context
	 * @param videoUrl URL of video to show
	 */
	public static void show(Context context, String videoUrl) {
		Intent intent = new Intent(context, FullscreenVideoActivity.class);
		intent.putExtra(INTENT_PARAM_SOUCE_URL, videoUrl);
		context.startActivity(intent);
	}
	
	private VideoView videoView;
	private MediaController mediaController;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String sourceUrl = getIntent().getStringExtra(INTENT_PARAM_SOUCE_URL);

		// A missing or empty extra is a caller error and throws, while a URL that fails to parse
		// is only logged before the activity finishes.
		if (TextUtils.isEmpty(sourceUrl)) {
			throw new RuntimeException("You must supply video url in INTENT_PARAM_SOUCE_URL intent extra.");
		}

		Uri uri;
		try {
			uri = Uri.parse(sourceUrl);
		} catch (Exception e) {
			AdsLog.e("Cannot parse video url, is it valid? URL: \"" + sourceUrl + "\"");
			finish();
			return;
		}

		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout root = new RelativeLayout(this);
		setContentView(root);

		videoView = new VideoView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(videoView, params);

		videoView.setVideoURI(uri);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);

		// Toggle media controller visibility on click
		View toggleView = new View(this);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		toggleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMediaController();
			}
		});
		// Added after the video, so it sits on top and receives the taps.
		root.addView(toggleView, params);

		mediaController = new MediaController(this);
		mediaController.setAnchorView(root);
		mediaController.setMediaPlayer(videoView);
		mediaController.setVisibility(View.VISIBLE);

		progressBar = new ProgressBar(this);
		progressBar.setVisibility(View.INVISIBLE);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(progressBar, params);

		// Start playback only on a fresh launch, not when state is restored
		if (savedInstanceState == null) {
			progressBar.setVisibility(View.VISIBLE);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The spinner stays up until the player first reports a video size.
					mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
						@Override
						public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});

			videoView.start();
		}
	}

	/**
	 * True outside the resumed state; it starts true because onCreate runs before the first
	 * onResume.
	 */
	private boolean suspended = true;
	private boolean startOnResume;
	private int seekOnResume;

	/**
	 * Applies the state captured by onPause or onRestoreInstanceState: it seeks only to positions
	 * above 0 and starts only if the video was playing, so a paused video comes back paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		suspended = false;
		videoView.resume();
		if (seekOnResume > 0) {
			videoView.seekTo(seekOnResume);
		}
		if (startOnResume) {
			videoView.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		startOnResume = videoView.isPlaying();
		seekOnResume = videoView.getCurrentPosition();
		videoView.suspend();
		mediaController.hide();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// After onPause the player is suspended and these values were already captured there, so
		// they are re-read only while playback is still live.
		if (!suspended) {
			startOnResume = videoView.isPlaying();
			seekOnResume = videoView.getCurrentPosition();
		}
		outState.putBoolean("startOnResume", startOnResume);
		outState.putInt("seekOnResume", seekOnResume);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		startOnResume = savedInstanceState.getBoolean("startOnResume");
		seekOnResume = savedInstanceState.getInt("seekOnResume");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AdsLog.e("Cannot play video: media player error: " + what + " " + extra);
		finish();
		// Returning true tells MediaPlayer that the error is handled, so the completion listener
		// is not called as well.
		return true;
	}

	private void toggleMediaController() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}

}
