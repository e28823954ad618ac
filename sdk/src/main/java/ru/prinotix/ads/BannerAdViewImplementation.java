/*
 * Declares the base view type for banner ads: it owns the lifecycle state (IDLE, LOADING, SHOWING,
 * FAILED), the target size, the fullscreen flag and two listeners, while subclasses do the loading
 * and showing. The static createBanner factories build the single concrete kind,
 * MraidBannerAdView, either from a placement id and ad or from a saved Bundle. saveToBundle writes
 * the class name, target size and state under fixed keys, and restoreFromBundle reads back the
 * size and state. State changes reach the OnStateChangedListener only through setState.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

abstract class BannerAdViewImplementation extends RelativeLayout {

	private static final String STATE_KEY_IMPLEMENTATION = "STATE_KEY_IMPLEMENTATION";
	private static final String STATE_KEY_TARGET_WIDTH = "STATE_KEY_TARGET_WIDTH";
	private static final String STATE_KEY_TARGET_HEIGHT = "STATE_KEY_TARGET_HEIGHT";
	private static final String STATE_KEY_STATE = "STATE_KEY_STATE";

	/**
	 * Rejects a null ad before any view is built, so a view is never created without data; the
	 * placement id is passed through without a check.
	 */
	public static BannerAdViewImplementation createBanner(Context context, String placementId, BannerAd ad, BannerAdView container){
		if (ad == null){
			throw new NullPointerException("Ad cannot be null");
		}

		MraidBannerAdView bannerView = new MraidBannerAdView(context, container);
		bannerView.setData(placementId, ad);

		return bannerView;
	}

	public static BannerAdViewImplementation createBanner(Context context, Bundle state, BannerAdView container){
		// Sets the loader used to unparcel stored values, so SDK classes kept in the bundle, such
		// as the serialized State, can be resolved.
		state.setClassLoader(BannerAd.class.getClassLoader());

		// Only the stored class name is read here; width, height and state are read by
		// restoreFromBundle.
		String implementation = state.getString(STATE_KEY_IMPLEMENTATION);

		// saveToBundle stores the canonical name, such as "ru.prinotix.ads.MraidBannerAdView", so
		// a suffix match finds the kind. A bundle without this key gives null, and endsWith then
		// throws NullPointerException.
		if (implementation.endsWith("MraidBannerAdView")){
			return new MraidBannerAdView(context, container);
		} else {
			throw new RuntimeException("Cannot restore banner of type " + implementation);
		}
	}
	
	/**
	 * Construct a new banner view using the given Context.
	 * 
	 * @param context
	 *            The Context.
	 */
	public BannerAdViewImplementation(Context context) {
		this(context, null);
	}

	/**
	 * Construct a new banner view using the given Context and AttributeSet.
	 * 
	 * @param context
	 *            The Context.
	 * @param attrs
	 *            The AttributeSet passed in from the Android framework.
	 */
	public BannerAdViewImplementation(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Construct a new banner view using the given Context, AttributeSet and
	 * default style.
	 * 
	 * @param context
	 *            The Context.
	 * @param attrs
	 *            The AttributeSet passed in from the Android framework.
	 */
	public BannerAdViewImplementation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract void onResume();

	public abstract void onPause();
	
	public abstract void onDestroy();

	/**
	 * Keys match those read by restoreFromBundle and the restoring createBanner, so both sides
	 * must change together.
	 */
	public Bundle saveToBundle(){
		Bundle bundle = new Bundle();

		bundle.putString(STATE_KEY_IMPLEMENTATION, getClass().getCanonicalName());
		bundle.putInt(STATE_KEY_TARGET_WIDTH, targetViewWidth);
		bundle.putInt(STATE_KEY_TARGET_HEIGHT, targetViewHeight);
		// State is an enum and therefore Serializable, which lets it go into the bundle directly.
		bundle.putSerializable(STATE_KEY_STATE, state);

		return bundle;
	}

	/**
	 * A missing int key gives 0, and a missing state key gives null, which replaces the IDLE
	 * default.
	 */
	public void restoreFromBundle(Bundle state){
		targetViewWidth = state.getInt(STATE_KEY_TARGET_WIDTH);
		targetViewHeight = state.getInt(STATE_KEY_TARGET_HEIGHT);
		this.state = (State)state.getSerializable(STATE_KEY_STATE);
	}

	public abstract BannerAd getAd();

	public abstract void loadAd();

	public abstract void resetState();

	public abstract void resetState(boolean ignoreAutoRefresh);

	public interface OnStateChangedListener {
		public void onStateChanged(BannerAdViewImplementation banner, State oldState, State newState);
	}

	public interface OnActionPerformedListener {
		public void onOpenUrl(BannerAdViewImplementation banner, String url);
	}

	public enum State{
		IDLE, LOADING, SHOWING, FAILED
	}

	private State state = State.IDLE;

	private OnStateChangedListener listener;

	private OnActionPerformedListener actionListener;

	public State getState() {
		return state;
	}

	/**
	 * Notifies only on a real change: IDLE to LOADING calls the listener with (this, IDLE,
	 * LOADING), while setting LOADING again does nothing.
	 */
	protected void setState(State state) {
		if (this.state != state){
			State old = this.state;
			this.state = state;

			if (listener != null){
				listener.onStateChanged(this, old, state);
			}
		}
	}

	private int targetViewWidth;
	private int targetViewHeight;

	/**
	 * Only stores the numbers; nothing here resizes or relayouts the view.
	 */
	public void onTargetSizeChanged(int width, int height) {
		targetViewWidth = width;
		targetViewHeight = height;
	}

	public int getTargetWidth() {
		return targetViewWidth;
	}

	public int getTargetHeight() {
		return targetViewHeight;
	}

	private boolean fullscreen;

	public boolean isFullscreen() {
		return fullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	public OnStateChangedListener getOnStateChangedListener() {
		return listener;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	public OnActionPerformedListener getOnActionPerformedListener() {
		return actionListener;
	}

	public void setOnActionPerformedListener(OnActionPerformedListener actionListener) {
		this.actionListener = actionListener;
	}

}
