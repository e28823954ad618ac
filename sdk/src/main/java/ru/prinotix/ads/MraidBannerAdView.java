/*
 * Shows an MRAID rich-media banner whose WebView and MraidEngine belong to a SharedBannerModule
 * taken from the BannerAd, and maps the module's load state and the engine's container state onto
 * this view's state, layout and close control. One of the setData overloads must run exactly once.
 * loadAd then attaches the shared web view to the hosting activity and subscribes to the module's
 * and engine's observers, after which refresh reacts to load changes. resize lifts the web view
 * into an overlay over the root view and animates it to the requested rectangle. expand packs
 * state into a Bundle for ExpandedBannerActivity, and close undoes whichever state is active.
 */
package ru.prinotix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.prinotix.ads.mraid.ContainerState;
import ru.prinotix.ads.mraid.ExpandProperties;
import ru.prinotix.ads.mraid.OrientationProperties;
import ru.prinotix.ads.mraid.ResizeProperties;
import ru.prinotix.ads.mraid.WindowUtils;
import ru.prinotix.ads.resources.Drawables;

public class MraidBannerAdView extends BannerAdViewImplementation implements MraidEngine.MraidListener {
	
	private String placementId;
	private BannerAd ad;
	/**
	 * Set by whichever setData overload runs first; a second call of either overload throws.
	 */
	private boolean initialized;
	
	/**
	 * Lazily built overlay: a full-screen layout added to the root view, holding a sub-layout that
	 * carries the web view and close controls while the banner is resized.
	 */
	private ViewGroup detachedContainer, detachedSubcontainer;
	private SharedBannerModule sharedModule;
	private ImageView closeImage;
	private View closeRegion;
	/**
	 * When true, loadAd reports an INTERSTITIAL placement and refresh puts the engine straight
	 * into EXPANDED.
	 */
	private boolean intrestitial;
	/**
	 * Only set by the two-argument constructor; close(boolean) hands off to it when no MRAID state
	 * applies.
	 */
	private BannerAdView container;
	/**
	 * Becomes true once close has handed off to the container, so later resetState calls do
	 * nothing.
	 */
	private boolean closed = false;
	
	private static final String STATE_KEY_PLACEMENT_ID = "STATE_KEY_PLACEMENT_ID";
	private static final String STATE_KEY_AD = "STATE_KEY_AD";
	private static final String STATE_KEY_EXTERNAL_URL = "STATE_KEY_EXTERNAL_URL";
	
	public MraidBannerAdView(Context context) {
		this(context, null, 0);
	}

	public MraidBannerAdView(Context context, BannerAdView container) {
		this(context, null, 0);
		this.container = container;
	}

	public MraidBannerAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MraidBannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	synchronized void setData(String placementId, BannerAd ad) {
		if (!initialized) {
			this.initialized = true;
		} else {
			throw new IllegalStateException(getClass().getSimpleName() + " is already initialized");
		}
		
		this.placementId = placementId;
		this.ad = ad;
	}
	
	/**
	 * Restores from a saved Bundle rather than raw data, and marks the view interstitial first so
	 * the loadAd inside restoreFromBundle sets the INTERSTITIAL placement and refresh moves to
	 * EXPANDED.
	 */
	synchronized void setData(Bundle defaultState) {
		if (!initialized) {
			this.initialized = true;
			this.intrestitial = true;
		} else {
			throw new IllegalStateException(getClass().getSimpleName() + " is already initialized");
		}
		restoreFromBundle(defaultState);		
	}

	public void setIntrestitial(boolean intrestitial) {
		this.intrestitial = intrestitial;
	}
	
	public boolean isIntrestitial() {
		return intrestitial;
	}

	public ContainerState getMraidState() {
		return sharedModule.getMraidEngine().getMraidState();
	}

	@Override
	public void onResume() {
		// Reattaches the shared web view when the module reports another activity as current.
		// Needs loadAd to have run, since sharedModule is null before that, and the context must
		// be an Activity.
		if (sharedModule.getCurrentActivity() != getContext()) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			sharedModule.attachToActivity((Activity) getContext(), this, params);
		}
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onDestroy() {
		// sharedModule is only assigned in loadAd, so a view destroyed before loading has nothing
		// to detach.
		if (sharedModule != null) {
			sharedModule.detachFromActivity((Activity) getContext());
		}
	}
	
	@Override
	public Bundle saveToBundle() {
		// Extends the superclass state with the placement id and the ad, which is stored as a
		// Parcelable.
		Bundle state = super.saveToBundle();
		state.putString(STATE_KEY_PLACEMENT_ID, placementId);
		state.putParcelable(STATE_KEY_AD, ad);
		return state;
	}

	@Override
	public void restoreFromBundle(Bundle state) {
		super.restoreFromBundle(state);
		// The Bundle needs the SDK's class loader to unmarshal the Parcelable BannerAd.
		state.setClassLoader(BannerAd.class.getClassLoader());
		placementId = state.getString(STATE_KEY_PLACEMENT_ID);
		ad = (BannerAd) state.getParcelable(STATE_KEY_AD);
		// Must precede the state check below, because loadAd is what assigns sharedModule.
		loadAd();
		// An expanded banner gets its close controls here, pinned top-right, since refresh alone
		// does not create them.
		if (sharedModule.getMraidEngine().getMraidState() == ContainerState.EXPANDED) {
			createCloseButton(MraidBannerAdView.this);
			setCloseButtonPosition(ResizeProperties.CloseButtonPosition.TOP_RIGHT);
			refreshCloseButtonVisibility();
		}
		adjustWebViewLayout(); 
	}
	
	@Override
	public BannerAd getAd() {
		return ad;
	}
	
	/**
	 * Kept in a field so this view holds a strong reference to the listener it registers through
	 * addWeakListener.
	 */
	private SharedBannerModule.OnWebViewStateChangedListener webViewStateChangeListener = new SharedBannerModule.OnWebViewStateChangedListener() {
		@Override
		public void onWebViewStateChanged(SharedBannerModule.WebViewState newState) {
			refresh(newState);
		}
	};
	
	/**
	 * Ignores its argument and rereads the module's current state; any state other than LOADING,
	 * FAILED or LOADED leaves the view state unchanged.
	 */
	private void refresh(SharedBannerModule.WebViewState newState) {
		if (sharedModule.getWebViewState() == SharedBannerModule.WebViewState.LOADING) {
			setState(BannerAdViewImplementation.State.LOADING);
		} else if (sharedModule.getWebViewState() == SharedBannerModule.WebViewState.FAILED) {
			setState(BannerAdViewImplementation.State.FAILED);
		} else if (sharedModule.getWebViewState() == SharedBannerModule.WebViewState.LOADED) {
			setState(BannerAdViewImplementation.State.SHOWING);
			
			// Orientations other than portrait and landscape send nothing to the engine.
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				sharedModule.getMraidEngine().setOrientation(MraidEngine.Orientation.PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				sharedModule.getMraidEngine().setOrientation(MraidEngine.Orientation.LANDSCAPE);
			}
			
			if (isIntrestitial()) {
				sharedModule.getMraidEngine().setMraidState(ContainerState.EXPANDED, false);
			} else {
				sharedModule.getMraidEngine().setMraidState(ContainerState.DEFAULT, false);
			}
			
			requestLayout();
			// One-shot listener: after the next layout pass it posts the state report, so the ad
			// hears its state once the view has its size, then unregisters itself.
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					MraidBannerAdView.this.post(new Runnable() {
						@Override
						public void run() {
							sharedModule.getMraidEngine().reportMraidState();
						}
					});
					
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		} 
	}
	
	@Override
	public void loadAd() {
		// Requires ad to be set by setData or restoreFromBundle. Fullscreen views are also
		// reported to the engine as INTERSTITIAL.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		setState(BannerAdViewImplementation.State.LOADING);		
		
		sharedModule = ad.getSharedModule();
		sharedModule.getWebViewStateChangeObserver().addWeakListener(webViewStateChangeListener);		
		sharedModule.getMraidEngine().getMraidObserver().addWeakListener(this);
		sharedModule.getMraidEngine().setPlacementType(isIntrestitial() || isFullscreen() ? MraidEngine.PlacementType.INTERSTITIAL : MraidEngine.PlacementType.INLINE);
		sharedModule.attachToActivity((Activity)getContext(), this, params);
		adjustWebViewLayout(); 
		
		// Called directly so a web view that has already finished loading is handled without
		// waiting for a change event.
		refresh(sharedModule.getWebViewState());
		
		// Fullscreen views always get a close control, positioned top-right.
		if (isFullscreen()) {
			createCloseButton(MraidBannerAdView.this);
			setCloseButtonPosition(ResizeProperties.CloseButtonPosition.TOP_RIGHT);
			refreshCloseButtonVisibility();
		}
	}
	
	@Override
	public void resetState() {
		resetState(true);		
	}

	@Override
	public void resetState(boolean clearParentState) {
		// Guards against closing twice after the container has already been reset through this
		// view.
		if (!closed) {
			close(clearParentState);
		}
	}

	/**
	 * Edits in place the params the module returns, then requests layout. EXPANDED uses the expand
	 * properties in dp, so width 320 becomes dpToPx(320), or MATCH_PARENT for the FULLSCREEN
	 * value. Fullscreen fills the parent, and every other case leaves the size alone.
	 */
	private void adjustWebViewLayout() {
		RelativeLayout.LayoutParams params = sharedModule.getLayoutParams(getContext());
		if (params == null) {
			return;
		}
		
		if (getMraidState() == ContainerState.EXPANDED) {
			ExpandProperties expandProperties = sharedModule.getMraidEngine().getExpandProperties();
			if (expandProperties.getWidth() == ExpandProperties.FULLSCREEN) {
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				params.width = PrinoTixInternal.dpToPx(getResources(), expandProperties.getWidth());
			}
			if (expandProperties.getHeight() == ExpandProperties.FULLSCREEN) {
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				params.height = PrinoTixInternal.dpToPx(getResources(), expandProperties.getHeight());
			}
			requestLayout();
		} else if (isFullscreen()) {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			requestLayout();
		}
		// if isIntrestitial() - not change size
	}
	
	private void setCloseButtonPosition(ResizeProperties.CloseButtonPosition position) {
		// The image and region share one 50 dp params object, replacing the 48 dp size set in
		// createCloseButton. Must run after createCloseButton, since both views are dereferenced.
		int closeButtonSizePx = PrinoTixInternal.dpToPx(getResources(), 50);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeButtonSizePx, closeButtonSizePx);
		// Only the RESIZED state honours the requested position; every other state pins the
		// control top-right.
		if (getMraidState() == ContainerState.RESIZED) {
			switch (position) {
			case BOTTOM_CENTER:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case BOTTOM_LEFT:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case BOTTOM_RIGHT:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			case CENTER:
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				break;
			case TOP_CENTER:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case TOP_LEFT:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case TOP_RIGHT:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			default:
				break;
			}
		} else	{
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		
		closeImage.setLayoutParams(params);
		closeRegion.setLayoutParams(params);
	}

	/**
	 * Does nothing until createCloseButton has run. Expanded or fullscreen views always keep the
	 * tap region; the image stays hidden until the engine is ready and again when the ad asks for
	 * a custom close. Resized views keep only the invisible region.
	 */
	private void refreshCloseButtonVisibility() {
		if (closeImage == null || closeRegion == null) {
			return;
		} else if (isFullscreen() || getMraidState() == ContainerState.EXPANDED) {
			MraidEngine engine = sharedModule.getMraidEngine();
			if (engine.isReady()) {
				ExpandProperties expandProperties = engine.getExpandProperties();
				this.closeImage.setVisibility(expandProperties.isUseCustomClose() ? View.GONE : View.VISIBLE);
			} else {
				closeImage.setVisibility(View.GONE);
			}
			closeRegion.setVisibility(View.VISIBLE);
		} else if (getMraidState() == ContainerState.RESIZED) {
			closeImage.setVisibility(View.GONE);
			closeRegion.setVisibility(View.VISIBLE);
		} else {
			closeImage.setVisibility(View.GONE);
			closeRegion.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks direct children only, not deeper descendants.
	 */
	private boolean isChildOf(View childView, ViewGroup parentView) {
		int childCount = parentView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (parentView.getChildAt(i) == childView) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The region is added after the image so it lies on top and receives the taps. It gets the
	 * container's default layout params until setCloseButtonPosition sizes it. A tap goes through
	 * close(), which also sends the tracking event.
	 */
	private void createCloseButton(ViewGroup view) {
		closeImage = new ImageView(getContext());
		closeImage.setImageDrawable(Drawables.CLOSE_BUTTON.getDrawable(getContext()));
		int closeButtonSizePx = PrinoTixInternal.dpToPx(getResources(), 48);
		view.addView(closeImage, closeButtonSizePx, closeButtonSizePx);

		closeRegion = new View(getContext());
		closeRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MraidBannerAdView.this.close();
			}
		});
		view.addView(closeRegion);
	}

	/**
	 * Built once and reused. The outer layout is padded by the status bar height, so margins on
	 * the sub-layout are measured from below the status bar.
	 */
	private void createDetachedContainer() {
		if (detachedContainer == null)
		{
			// Assumes the root view is a ViewGroup.
			ViewGroup appContentView = (ViewGroup) getRootView();

			detachedContainer = new RelativeLayout(getContext());
			detachedContainer.setPadding(0, WindowUtils.getStatusBarHeightPx(getContext()), 0, 0);
			ViewGroup.LayoutParams rootContainerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			appContentView.addView(detachedContainer, rootContainerParams);

			detachedSubcontainer = new RelativeLayout(getContext());
			rootContainerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			detachedContainer.addView(detachedSubcontainer, rootContainerParams);

			createCloseButton(detachedSubcontainer);
			setCloseButtonPosition(ResizeProperties.CloseButtonPosition.TOP_RIGHT);
		}
	}

	/**
	 * The listener is always notified: by moveWebView after a move, or directly with the
	 * sub-layout as both parents when the web view is already there.
	 */
	private void detachDefaultWebView(final SharedBannerModule.OnWebViewMovedListener listener) {
		createDetachedContainer();
		ViewGroup appContentView = (ViewGroup) getRootView();

		// On first detach, the sub-layout is placed at the web view's current rectangle and the
		// web view is moved in to fill it, so it appears not to move until the animation starts.
		if (!isChildOf(sharedModule.getWebView(), detachedSubcontainer))
		{
			ViewGroup originParent = (ViewGroup) sharedModule.getWebView().getParent();

			// remember original position
			final WindowUtils.ViewPosition currentPosition = sharedModule.getWebView().getPosition();

			// detach
			detachedSubcontainer.setLayoutParams(positionToParams(getContext(), currentPosition));

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			sharedModule.moveWebView(originParent, detachedSubcontainer, params, listener);
		}
		else
		{
			listener.onWebViewMoved(sharedModule.getWebView(), detachedSubcontainer, detachedSubcontainer);
		}

		// show
		detachedSubcontainer.bringChildToFront(closeImage);
		// Raises the close controls above the web view and the overlay above the root view's other
		// children.
		detachedSubcontainer.bringChildToFront(closeRegion);
		appContentView.bringChildToFront(detachedContainer);
	}

	/**
	 * Linear interpolation in dp, converted to px, and only for axes that change. For example,
	 * width 320 to 480 at t = 0.5 gives 320 + round(80) = 400 dp.
	 */
	private void interpolate(RelativeLayout.LayoutParams params, WindowUtils.ViewPosition from, WindowUtils.ViewPosition to, float t) {
		if (from.width != to.width) {
			params.width = PrinoTixInternal.dpToPx(getResources(), from.width + Math.round(t * (to.width - from.width)));
		}
		if (from.height != to.height) {
			params.height = PrinoTixInternal.dpToPx(getResources(), from.height + Math.round(t * (to.height - from.height)));
		}

		if (from.x != to.x) {
			params.leftMargin = PrinoTixInternal.dpToPx(getResources(), from.x + Math.round(t * (to.x - from.x)));
		}
		if (from.y != to.y) {
			params.topMargin = PrinoTixInternal.dpToPx(getResources(), from.y + Math.round(t * (to.y - from.y)));
		}
	}

	/**
	 * Duration is 1.75 ms per dp of the largest change across width, height, x and y. For example,
	 * a 160 dp move lasts 280 ms; no change at all gives a zero duration.
	 */
	private void animateDetachedPosition(final View view, final WindowUtils.ViewPosition from, final WindowUtils.ViewPosition to, Animation.AnimationListener listener) {
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				interpolate(params, from, to, interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setAnimationListener(listener);
		float msPerDip = 1.75f;
		int dpMax = 0;
		if (Math.abs(from.width - to.width) > dpMax) {
			dpMax = Math.abs(from.width - to.width);
		}
		if (Math.abs(from.height - to.height) > dpMax) {
			dpMax = Math.abs(from.height - to.height);
		}
		if (Math.abs(from.x - to.x) > dpMax) {
			dpMax = Math.abs(from.x - to.x);
		}
		if (Math.abs(from.y - to.y) > dpMax) {
			dpMax = Math.abs(from.y - to.y);
		}
		animation.setDuration(Math.round(dpMax * msPerDip));
		// Cancels any running animation so two transitions never write the same params at once.
		if (view.getAnimation() != null) {
			view.getAnimation().cancel();
			view.setAnimation(null);
		}
		view.startAnimation(animation);
	}

	/**
	 * The offsets are relative to the current position. Without allowOffscreen the rectangle is
	 * shifted back inside the screen, then clamped at zero. For example, on a 360 dp screen, x 300
	 * with width 100 overflows by 40, so x becomes 260. A rectangle wider than the screen ends at
	 * x 0 and still extends past the right edge.
	 */
	private static WindowUtils.ViewPosition resizeViewPosition(Context context, WindowUtils.ViewPosition currentPosition, ResizeProperties resizeProperties) {
		int screenWidth = WindowUtils.getScreenWidthDip(context);
		int screenHeight = WindowUtils.getScreenHeightDip(context, false);

		int x = currentPosition.x + resizeProperties.getOffsetX();
		int y = currentPosition.y + resizeProperties.getOffsetY();
		int width = resizeProperties.getWidth();
		int height = resizeProperties.getHeight();

		// adjust coordinates if not allowOffscreen
		if (!resizeProperties.isAllowOffscreen()) {
			if (x + width > screenWidth) {
				x -= (x + width) - screenWidth;
			}
			if (x < 0) {
				x = 0;
			}
			if (y + height > screenHeight) {
				y -= (y + height) - screenHeight;
			}
			if (y < 0) {
				y = 0;
			}
		}

		return new WindowUtils.ViewPosition(x, y, width, height);
	}

	/**
	 * Converts a dp rectangle into px size and left/top margins for a RelativeLayout child.
	 */
	private static RelativeLayout.LayoutParams positionToParams(Context context, WindowUtils.ViewPosition position) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(PrinoTixInternal.dpToPx(context.getResources(), position.width), PrinoTixInternal.dpToPx(context.getResources(), position.height));
		params.leftMargin = PrinoTixInternal.dpToPx(context.getResources(), position.x);
		params.topMargin = PrinoTixInternal.dpToPx(context.getResources(), position.y);
		return params;
	}

	/**
	 * Allowed only from DEFAULT or RESIZED, only for inline banners, and only once resize
	 * properties are set; otherwise it throws.
	 */
	public void resize() {
		if (getMraidState() == ContainerState.DEFAULT || getMraidState() == ContainerState.RESIZED) {
			// resize
		} else {
			throw new IllegalStateException("Invalid banner state: " + getMraidState());
		}
		
		if (isIntrestitial() || isFullscreen()) {
			throw new IllegalStateException("Interstitial banner cannot be resized");
		}
		
		final ResizeProperties resizeProperties = sharedModule.getMraidEngine().getResizeProperties();
		if (resizeProperties == null) {
			throw new NullPointerException("Resize properties must be set before calling resize()");
		}

		final WindowUtils.ViewPosition currentPosition = sharedModule.getWebView().getPosition();
		final WindowUtils.ViewPosition newPosition = resizeViewPosition(getContext(), currentPosition, resizeProperties);
		// The animation starts only once the web view has reached the sub-layout, but the state
		// below is set to RESIZED right after this call returns.
		detachDefaultWebView(new SharedBannerModule.OnWebViewMovedListener() {
			@Override
			public void onWebViewMoved(WebView webView, ViewGroup originParent, ViewGroup newParent) {
				animateDetachedPosition(detachedSubcontainer, currentPosition, newPosition, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
			}
		});

		sharedModule.getMraidEngine().setMraidState(ContainerState.RESIZED);
		// Places the close control where the resize properties ask, then shows only its invisible
		// tap region.
		setCloseButtonPosition(resizeProperties.getCloseButtonPosition());
		refreshCloseButtonVisibility();
	}
	
	/**
	 * Allowed from DEFAULT or RESIZED. Interstitial or fullscreen banners may expand only to an
	 * external URL, which is added to the saved state under its own key when non-empty.
	 */
	public void expand(String url) {
		ContainerState currentState = sharedModule.getMraidEngine().getMraidState();
		if (currentState == ContainerState.DEFAULT || currentState == ContainerState.RESIZED) {
			// expand
		} else {
			throw new IllegalStateException("Invalid banner state: " + currentState);
		}
		
		if (!(isIntrestitial() || isFullscreen()) || !TextUtils.isEmpty(url)) {
			// expand
		} else {
			throw new IllegalStateException("Interstitial banner cannot be expanded");
		}
		
		// Switches the engine to EXPANDED before saving state; restoreFromBundle adds a close
		// control when the engine reports EXPANDED.
		sharedModule.getMraidEngine().setMraidState(ContainerState.EXPANDED, false);

		Bundle state = saveToBundle();
		if (!TextUtils.isEmpty(url)) {
			state.putString(STATE_KEY_EXTERNAL_URL, url);
		}
		Intent i = new Intent(getContext(), ExpandedBannerActivity.class);
		i.putExtra(ExpandedBannerActivity.INTENT_PARAM_STATE, state);
		getContext().startActivity(i);
	}
	
	/**
	 * Opens the URL through an ACTION_VIEW intent, then tells the action listener if one is set.
	 */
	public void openUrl(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		getContext().startActivity(browserIntent);
		
		if (getOnActionPerformedListener() != null) {
			getOnActionPerformedListener().onOpenUrl(this, url);
		}
	}
	
	/**
	 * Interstitial or resized banners report MRAID_COLLAPSE, and all others report MRAID_CLOSE,
	 * before closing with the parent state cleared.
	 */
	public void close() {
		ContainerState state = sharedModule.getMraidEngine().getMraidState();
		if (isIntrestitial() || state == ContainerState.RESIZED) {
			onMraidEvent(TrackingEvent.Event.MRAID_COLLAPSE);
		} else {
			onMraidEvent(TrackingEvent.Event.MRAID_CLOSE);
		}
		close(true);				
	}

	/**
	 * Interstitials reset the engine to an inline DEFAULT placement and finish the SDK activity
	 * hosting them. Fullscreen views in DEFAULT just finish it. Resized views animate back.
	 * Otherwise the container is reset, but only when clearParentState is true; with false, only
	 * the close visibility is refreshed.
	 */
	public void close(boolean clearParentState) {
		ContainerState state = sharedModule.getMraidEngine().getMraidState();
		if (isIntrestitial()) {
			sharedModule.getMraidEngine().setPlacementType(MraidEngine.PlacementType.INLINE);
			sharedModule.getMraidEngine().setMraidState(ContainerState.DEFAULT, false);	
			
			Activity activity = (Activity) getContext(); 
			if (activity instanceof ExpandedBannerActivity || activity instanceof InterstitialBannerActivity) {
				activity.finish();
			}
		} else if (state == ContainerState.DEFAULT && isFullscreen()) {
			Activity activity = (Activity) getContext(); 
			if (activity instanceof ExpandedBannerActivity || activity instanceof InterstitialBannerActivity) {
				activity.finish();
			}
		} else if (state == ContainerState.RESIZED) {
			// Both positions are in dip: the web view's current place and this view's own place,
			// which is the animation's target.
			final WindowUtils.ViewPosition currentPosition = WindowUtils.getViewPositionDip(getContext(), sharedModule.getWebView());
			final WindowUtils.ViewPosition originalPosition = WindowUtils.getViewPositionDip(getContext(), MraidBannerAdView.this);
			animateDetachedPosition(detachedSubcontainer, currentPosition, originalPosition, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Posted so the web view moves back into this view after the animation's end
					// callback has returned.
					post(new Runnable() {
						@Override
						public void run() {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							sharedModule.moveWebView(detachedSubcontainer, MraidBannerAdView.this, params, new SharedBannerModule.OnWebViewMovedListener() {
								@Override
								public void onWebViewMoved(WebView webView, ViewGroup originParent, ViewGroup newParent) {
									
								}
							});
						}
					});
				}
			});
			
			// Set to DEFAULT at once, before the animation and the move back have finished.
			sharedModule.getMraidEngine().setMraidState(ContainerState.DEFAULT);
		} else if (container != null && clearParentState) {
			// Set before resetting the container, so a resetState that reaches this view again
			// does nothing.
			closed = true;
			container.resetState();
		}
		
		refreshCloseButtonVisibility();
	}
	
	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					sharedModule.getMraidEngine().setOrientation(MraidEngine.Orientation.PORTRAIT);
				} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					sharedModule.getMraidEngine().setOrientation(MraidEngine.Orientation.LANDSCAPE);
				}
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	public OrientationProperties getOrientationProperties() {
		return sharedModule.getMraidEngine().getOrientationProperties();
	}

	@Override
	public void ready() {
		refreshCloseButtonVisibility();
	}

	@Override
	public void onExpandPropertiesChanged(ExpandProperties newProperties) {
		refreshCloseButtonVisibility();
	}

	@Override
	public void onMraidEvent(TrackingEvent.Event command) {
		// Forwards the tracking event to the ad together with this view's placement id.
		getAd().onMraidEvent(command, placementId);
	}	
}
