/*
 * Owns one JavaScript-enabled web view built on a MutableContextWrapper, so the same view can move
 * between activities by swapping the wrapper's base context instead of being recreated.
 * attachToActivity first detaches from any previous activity, then rebases the context and adds
 * the view to a parent. detachFromActivity removes the view, may leave a ShadowWebView snapshot in
 * the old layout, and can move the view back into a surviving shadow in another activity. A check
 * message repeating every five seconds detaches from a finishing activity, and load state runs
 * EMPTY, LOADING, then LOADED or FAILED, reported to observer listeners.
 */
package ru.prinotix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Picture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "UseSparseArrays", "ClickableViewAccessibility" })
class SharedBannerModule {

	public static interface OnWebViewMovedListener {
		public void onWebViewMoved(WebView webView, ViewGroup oldParent, ViewGroup newParent);
	}

	public static interface OnWebViewStateChangedListener {
		public void onWebViewStateChanged(WebViewState state);
	}

	public static enum WebViewState {
		EMPTY, LOADING, LOADED, FAILED
	}

	// Keyed by id with weak values, so a registered module can still be collected; after that
	// getInstance returns null for its id.
	private static Map<Integer, WeakReference<SharedBannerModule>> instances = new TreeMap<>();
	private static int nextId = 1;
	private static final int CHECK_INTERVAL = 5000;

	// Ids start at 1 and grow by one per call, and the lock stops two callers from sharing an id;
	// the constructor registers the new module in the map.
	public static synchronized SharedBannerModule newInstance() {
		return new SharedBannerModule(nextId++);
	}

	// Returns null both for an id never issued and for a module that has been collected.
	public static synchronized SharedBannerModule getInstance(int id) {
		WeakReference<SharedBannerModule> ref = instances.get(id);
		if (ref != null) {
			return ref.get();
		}
		return null;
	}

	private int id;

	private ExtendedWebView webView;
	private MraidEngine mraidEngine;
	private WebViewState currentState = WebViewState.EMPTY;
	private Context applicationContext;
	private MutableContextWrapper webViewContext;
	private Observer<OnWebViewStateChangedListener> webViewStateObserver = new Observer<>();
	// Detach appends shadows at the tail and returnToShadow pops from the head, so the earliest
	// remaining shadow is tried first; weak references let shadows that were collected be skipped.
	private LinkedList<WeakReference<ShadowWebView>> shadows = new LinkedList<>();

	// Static, so the handler holds no implicit reference to the enclosing module; the module is
	// passed in through WeakReferenceHandler.
	private static class WeakCheckHandler extends WeakReferenceHandler<SharedBannerModule> {

		public WeakCheckHandler(SharedBannerModule module) {
			super(module);
		}

		@Override
		protected void handleMessage(SharedBannerModule module, Message msg) {
			// A finishing activity gets a detach with no shadow and no return, and with temporary
			// false, so the view is also paused.
			Context checkedContext = module.webViewContext.getBaseContext();
			if (checkedContext instanceof Activity) {
				if (((Activity) checkedContext).isFinishing()) {
					module.detachFromActivity((Activity) checkedContext, false, false, false);
				}
			}
			// Rescheduling on every message keeps the check running every CHECK_INTERVAL (5000)
			// ms.
			module.checkHandler.sendEmptyMessageDelayed(0, CHECK_INTERVAL);
		}
	};

	private WeakReferenceHandler<SharedBannerModule> checkHandler = new WeakCheckHandler(this);

	// Private so ids come only from newInstance; the view starts on the application context until
	// attachToActivity supplies an activity.
	private SharedBannerModule(int id) {
		this.id = id;
		applicationContext = AdsManager.getInstance().getApplicationContext();
		webViewContext = new MutableContextWrapper(applicationContext);
		webView = new ExtendedWebView(webViewContext);
		webView.setOwner(this);
		// Field initializers such as webViewClient run before this constructor body, so the client
		// is already set here; the field keeps the weakly added listener alive.
		webView.getWebViewClientObserver().addWeakListener(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setLogTag(toString());
		// setMediaPlaybackRequiresUserGesture exists only from API 17 on, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		// With a cache directory, resources come from the cache when present and from the network
		// otherwise.
		if (AdsManager.getInstance().getCacheDir() != null) {
			webView.getSettings().setAppCachePath(AdsManager.getInstance().getCacheDir().getAbsolutePath());
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// Starts the finishing-activity check loop for this module.
		checkHandler.sendEmptyMessageDelayed(0, CHECK_INTERVAL);
		instances.put(id, new WeakReference<>(this));
		AdsLog.v(toString() + " created");
	}

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A page that failed to load stays FAILED; the web view still reports it finished.
			if (currentState != WebViewState.FAILED) {
				setWebViewState(WebViewState.LOADED);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The onPageFinished guard then keeps this FAILED state instead of overwriting it with
			// LOADED.
			setWebViewState(WebViewState.FAILED);
		}
	};

	// Detaching from the old activity uses temporary=true, so the view is not paused on the way
	// across; a shadow is left behind only when the new activity is an ExpandedBannerActivity. The
	// parent itself is not null-checked.
	public void attachToActivity(Activity activity, ViewGroup parent, RelativeLayout.LayoutParams lp) {
		if (activity == null) {
			throw new NullPointerException();
		}
		Context oldContext = webViewContext.getBaseContext();
		if (oldContext instanceof Activity) {
			detachFromActivity((Activity) oldContext, activity instanceof ExpandedBannerActivity, false, true);
		}
		AdsLog.v(toString() + " attached to activity " + activity.getClass().getSimpleName());
		webViewContext.setBaseContext(activity);
		parent.addView(webView, lp);
		webView.onResume();
	}

	@SuppressWarnings("deprecation")
	public void moveWebView(final ViewGroup from, final ViewGroup to, RelativeLayout.LayoutParams lp, final OnWebViewMovedListener listener) {
		if (from.getContext() != to.getContext()) {
			throw new RuntimeException("You can only use move to move webView in one activity");
		} else {
			final Context context = from.getContext();
			final ShadowWebView shadow = new ShadowWebView(context);
			shadow.captureView(webView);
			from.removeView(webView);
			to.addView(webView, lp);
			// Added after the web view, so the snapshot draws on top until onNewPicture removes
			// it.
			to.addView(shadow, lp);
			webView.setPictureListener(new WebView.PictureListener() {
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					to.removeView(shadow);
					webView.setPictureListener(null);
					if (listener != null) {
						listener.onWebViewMoved(webView, from, to);
					}
				}
			});
		}
	}

	// Leaves no shadow but tries to put the view back into a shadow in another activity; the view
	// is paused only if it detached and had nowhere to return.
	public void detachFromActivity(Activity activity) {
		detachFromActivity(activity, false, true, false);
	}

	// leaveShadow keeps a snapshot in the old parent and records it; returnToShadow pops shadows
	// until one from a different activity is found; temporary skips onPause. Example: detaching
	// from activity A with a live shadow in activity B moves the view into B, so returnedToShadow
	// is true and no pause follows.
	private void detachFromActivity(final Activity activity, boolean leaveShadow, boolean returnToShadow, boolean temporary) {
		boolean detached = false;
		boolean returnedToShadow = false;
		// If the given activity is not the current base context, the view is left alone, but the
		// returnToShadow part below still runs.
		if (webViewContext.getBaseContext() == activity) {
			AdsLog.v(toString() + " detached from activity " + activity.getClass().getSimpleName());
			if (webView.getParent() != null) {
				final ViewGroup parent = (ViewGroup) webView.getParent();
				if (leaveShadow) {
					AdsLog.v(toString() + " leaving shadow on activity " + activity.getClass().getSimpleName());
					ShadowWebView shadow = new ShadowWebView(activity);
					shadow.captureView(webView);
					// Reuses the web view's layout params so the snapshot fills the same spot.
					parent.addView(shadow, (RelativeLayout.LayoutParams) webView.getLayoutParams());
					shadows.add(new WeakReference<>(shadow));
				}
				parent.removeView(webView);
			}
			// Back on the application context, the view no longer refers to the departed activity.
			webViewContext.setBaseContext(applicationContext);
			detached = true;
		}
		if (returnToShadow) {
			ShadowWebView shadow = null;
			// Popped shadows that were collected or belong to the same activity are dropped, not
			// put back.
			while (shadows.size() > 0) {
				shadow = shadows.pop().get();
				if (shadow != null && shadow.getContext() != activity) {
					AdsLog.v(toString() + " returning to shadow on activity " + activity.getClass().getSimpleName());
					Activity shadowActivity = (Activity) shadow.getContext();
					final ViewGroup shadowParent = (ViewGroup) shadow.getParent();
					// The view takes the shadow's parent and params; bringChildToFront keeps the
					// snapshot above it until the next picture removes it.
					attachToActivity(shadowActivity, shadowParent, (RelativeLayout.LayoutParams) shadow.getLayoutParams());
					shadowParent.bringChildToFront(shadow);
					final View shadowToRemove = shadow;
					// After the next layout pass the MRAID engine reports its state once, then the
					// listener removes itself.
					shadowParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							getMraidEngine().reportMraidState();
							shadowParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
					webView.setPictureListener(new WebView.PictureListener() {
						@Override
						@Deprecated
						public void onNewPicture(WebView view, Picture picture) {
							shadowParent.removeView(shadowToRemove);
							webView.setPictureListener(null);
						}
					});
					returnedToShadow = true;
					break;
				}
			}
		}
		// Pauses only when the view really left an activity, the detach is not a hand-over to
		// another activity, and it did not return to a shadow.
		if (detached && !temporary && !returnedToShadow) {
			webView.onPause();
		}
	}

	public Activity getCurrentActivity() {
		Context baseContext = webViewContext.getBaseContext();
		if (baseContext instanceof Activity) {
			return (Activity) baseContext;
		}
		return null;
	}

	// Returns params only for the context the view is attached to, and only when they are
	// RelativeLayout params; otherwise null.
	public RelativeLayout.LayoutParams getLayoutParams(Context context) {
		if (webViewContext.getBaseContext() == context) {
			ViewGroup.LayoutParams lp = webView.getLayoutParams();
			if (lp instanceof RelativeLayout.LayoutParams) {
				return (RelativeLayout.LayoutParams) lp;
			}
		}
		return null;
	}

	// Ignored for any context other than the current one.
	public void setLayoutParams(Context context, RelativeLayout.LayoutParams params) {
		if (webViewContext.getBaseContext() == context) {
			webView.setLayoutParams(params);
		}
	}

	// Single use: any state but EMPTY, including FAILED, throws. The MRAID engine is created
	// before loading so it is ready when the page runs.
	public void loadBanner(BannerAd banner) {
		if (currentState != WebViewState.EMPTY) {
			throw new IllegalStateException("Web view is already loaded");
		} else {
			setWebViewState(WebViewState.LOADING);
			if (banner.getContentType() == BannerAd.BannerType.MRAID) {
				mraidEngine = new MraidEngine(this, webView);
			}
			webView.loadDataWithBaseURL(banner.getBaseUrl(), banner.getContent(), "text/html", "UTF-8", null);
		}
	}

	public void executeJavascript(String javascript) {
		// A javascript: URL runs the script in the currently loaded page.
		webView.loadUrl("javascript:" + javascript);
	}

	public WebViewState getWebViewState() {
		return currentState;
	}

	// Listeners hear only real changes; setting the same state again is silent.
	private void setWebViewState(WebViewState newState) {
		if (currentState != newState) {
			currentState = newState;
			for (OnWebViewStateChangedListener listener : webViewStateObserver.getListeners()) {
				listener.onWebViewStateChanged(currentState);
			}
		}
	}

	public Observer<OnWebViewStateChangedListener> getWebViewStateChangeObserver() {
		return webViewStateObserver;
	}

	public int getId() {
		return id;
	}

	public ExtendedWebView getWebView() {
		return webView;
	}

	public MraidEngine getMraidEngine() {
		return mraidEngine;
	}

	/* Some hooks to call from activity */

	public void onResume() {
	}

	// Empty hook; calling it has no effect.
	public void onPause() {
	}

	// Empty hook; calling it has no effect.
	public void onDestroy() {
	}

	// Because the registry holds only a weak reference, the pending runnable keeps getInstance(id)
	// able to find the module for about 10000 ms even with no other strong reference.
	public void delayGarbageCollection() {
		// The runnable holds a reference to this module until it runs
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				getId();
			}
		}, 10000);
	}

	@Override
	public String toString() {
		return "[SBM#" + id + "]";
	}
}
