/*
 * Preloads an interstitial banner and then shows it full screen. preload requests one banner slot
 * sized to the display and caches the ad content; only after caching does it report the ad as
 * ready. Failures of the request or of caching go to the listener's failure callback. show passes
 * the BannerAd as a Parcelable extra to this activity. Its fullscreen BannerAdView stays hidden
 * while loading, applies the ad's orientation properties once displayed, and the activity finishes
 * on a load failure or a click.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

public class InterstitialBannerActivity extends OrientationPropertiesActivity {

	private static final String INTENT_PARAM_AD = "ad";

	public static void preload(String placementId, final OnPreloadListener listener) {
		preload(new AdRequest(), placementId, listener);
	}
	
	/**
	 * An empty placementId throws before any work starts, and a null request is replaced with a
	 * new one. The listener is called from the request and caching callbacks, so it must be
	 * non-null.
	 */
	public static void preload(AdRequest request, String placementId, final OnPreloadListener listener) {
		if (TextUtils.isEmpty(placementId)) {
			throw new IllegalStateException("You must provide a valid placementId");
		}

		if (request == null) {
			request = new AdRequest();
		}

		DisplayMetrics displayMetrics = PrinoTixInternal.getApplicationContext().getResources().getDisplayMetrics();
		// The slot uses the display's raw pixel size; for example, a 1080 x 1920 screen requests a
		// 1080 x 1920 banner.
		request.addSlot(AdRequest.AdType.BANNER, displayMetrics.widthPixels, displayMetrics.heightPixels, placementId);
		request.addAdRequestListener(new AdRequest.AdRequestListener() {

			@Override
			public void onRequestFinished(AdRequest request, boolean successful) {
				if (successful) {
					cacheAd(request.getAd());
				} else {
					listener.onInterstitialAdFailed(request.getErrorType(), request.getErrorDescription());
				}
			}

			@Override
			public void onRequestStarted(AdRequest request) {
			}

			// Ready is reported only after caching succeeds; cache progress is ignored.
			private void cacheAd(Ad ad) {
				ad.addAdListener(new Ad.AdListener() {

					@Override
					public void onAdCachingFailed(Ad ad) {
						listener.onInterstitialAdFailed(ErrorType.INTERNAL_ERROR, "Failed to cache ad content");
					}

					@Override
					public void onAdCached(Ad ad) {
						listener.onInterstitialAdReady(ad);
					}

					@Override
					public void onAdCacheProgress(Ad ad, float progress) {
					}

				});
				ad.cache();
			}
		});
		request.start();
	}
	
	/**
	 * Shows interstitial activity with supplied AD instance
	 * @param context application or activity context
	 * @param ad AD instance, must be a BannerAd
	 */
	public static void show(Context context, Ad ad) {
		// Any other Ad subclass is rejected with an exception.
		if (!(ad instanceof BannerAd)) {
			throw new IllegalArgumentException("InterstitialBannerActivity expects BannerAd, " 
					+ ad.getClass().getSimpleName() + " passed");
		}
		
		SharedBannerModule bannerModule = ((BannerAd)ad).getSharedModule();
		if (bannerModule != null) {
			// Asks the ad's shared module to delay garbage collection before the activity starts;
			// a BannerAd without a module skips this step.
			bannerModule.delayGarbageCollection();
		}
		
		Intent intent = new Intent(context, InterstitialBannerActivity.class);
		intent.putExtra(INTENT_PARAM_AD, ad);
		context.startActivity(intent);
	}
	
	private BannerAdView bannerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		RelativeLayout root = new RelativeLayout(this);
		setContentView(root);
		
		bannerView = new BannerAdView(this);
		bannerView.setId(3359829);
		bannerView.setFullscreen(true);
		bannerView.setBannerAdViewListener(adViewListener);
		root.addView(bannerView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		Intent intent = getIntent();
		// The ad comes from the Parcelable extra put by show; launching without that extra throws.
		if (intent.hasExtra(INTENT_PARAM_AD)) {
			Ad ad = intent.getParcelableExtra(INTENT_PARAM_AD);
			bannerView.showAd(ad);
		} else {
			throw new RuntimeException("You must specify INTENT_PARAM_PLACEMENT_ID Intent extra.");
		}
	}
	
	private BannerAdView.BannerAdViewListener adViewListener = new BannerAdView.BannerAdViewListener() {
		
		@Override
		public void onLoadingStarted(BannerAdView view) {
			// Hidden while loading, so only a displayed banner is ever seen.
			bannerView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onLoadingFailed(BannerAdView view, ErrorType type, String errorDescription) {
			finish();
		}
		
		@Override
		public void onBannerDisplayed(BannerAdView view) {
			// Orientation is applied before the view is made visible.
			applyOrientationProperties(view.getOrientationProperties());
			bannerView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onBannerClicked(BannerAdView view, String url) {
			finish();
		}
	};
	
	@Override
	protected void onResume() {
		// Each lifecycle call is forwarded to the banner view after the superclass call.
		super.onResume();
		bannerView.onResume();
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
	
	/**
	 * Provider of a listener for the state of preloading an interstitial banner.
	 * @see AdRequest
	 */
	public interface OnPreloadListener {
		public void onInterstitialAdReady(Ad ad);
		public void onInterstitialAdFailed(ErrorType errorType, String errorDescription);
	}
	
}
