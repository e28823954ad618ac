/*
 * Shows an MraidBannerAdView full-screen, built from the Bundle passed in the INTENT_PARAM_STATE
 * extra, and forwards the resume, pause and destroy callbacks to it. The activity finishes itself
 * as soon as the banner reports FAILED. Back presses are ignored while the banner is still loading
 * within the first 3 seconds after each resume.
 */
package ru.prinotix.ads;

import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ru.prinotix.ads.BannerAdViewImplementation.OnStateChangedListener;
import ru.prinotix.ads.BannerAdViewImplementation.State;

public class ExpandedBannerActivity extends OrientationPropertiesActivity {

	public static final String INTENT_PARAM_STATE = "INTENT_PARAM_STATE";

	private MraidBannerAdView bannerView;
	private long resumedAt;

	private static final long MIN_DELAY_BEFORE_CLOSE = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be called before setContentView, or Android rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The hardware acceleration flag only exists from API 11 (Honeycomb) on.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		RelativeLayout root = new RelativeLayout(this);
		setContentView(root);

		bannerView = new MraidBannerAdView(this);
		root.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		bannerView.setOnStateChangedListener(new OnStateChangedListener() {

			@Override
			public void onStateChanged(BannerAdViewImplementation banner, State oldState, State newState) {
				if (newState == State.FAILED) {
					finish();
				}
			}
		});
		bannerView.setData(getIntent().getBundleExtra(INTENT_PARAM_STATE));

		applyOrientationProperties(bannerView.getOrientationProperties());
	}

	@Override
	protected void onResume() {
		super.onResume();

		bannerView.onResume();
		// Sets the start of the window in which onBackPressed may ignore presses.
		resumedAt = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();

		bannerView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		bannerView.onDestroy();
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();

		// A press 1.2 s after resume while LOADING is ignored; one at 3.5 s, or in any other
		// state, closes the banner.
		if (now - resumedAt < MIN_DELAY_BEFORE_CLOSE && bannerView.getState() == State.LOADING)
			return;

		bannerView.close();
		super.onBackPressed();
	}
}
