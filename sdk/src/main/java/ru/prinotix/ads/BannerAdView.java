/*
 * Loads and shows banner ads through two implementation views: the primary one is visible, and the
 * secondary one loads out of sight. showAd builds a BannerSlot from the measured size, the
 * placement id and any targeting fields, then starts the AdRequest or reuses one that has already
 * finished. A successful result goes to loadAd, which creates an invisible secondary banner. When
 * that banner reports it is SHOWING, swapBanners promotes it and tears down the old primary on a
 * later pass. Calls made before the first measure are deferred until onMeasure posts recheckSize.
 * The request, placement, primary banner state and targeting survive recreation through
 * SavedState.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.prinotix.ads.mraid.OrientationProperties;
import ru.prinotix.ads.openrtb.BannerSlot;
import ru.prinotix.ads.openrtb.CreativeAttributes;
import ru.prinotix.ads.openrtb.ExpandableDirection;
import ru.prinotix.ads.openrtb.Position;

public class BannerAdView extends RelativeLayout {
	
	private String placementId;
	/** Target view size. For use with AdSlot generation */
	private int targetViewWidth = -1, targetViewHeight = -1; //XXX: both -1 means invalid
	/**
	 * Set when showAd ran before a size was known; recheckSize clears it before retrying.
	 */
	private boolean waitingForTargetSize;	
	/**
	 * The visible banner; isShowingAd and getAd depend on it being non-null.
	 */
	private BannerAdViewImplementation bannerPrimary;
	/**
	 * A banner still loading, kept INVISIBLE until it reaches SHOWING and swapBanners makes it
	 * primary.
	 */
	private BannerAdViewImplementation bannerSecondary;
	/**
	 * The last request given to showAd; resetState cancels it and SavedState keeps it as bytes.
	 */
	private AdRequest request;
	private boolean fullscreen;
	/**
	 * Targeting values copied into each new slot, and only when non-null; changes take effect on
	 * the next showAd.
	 */
	private Position position;
	private ArrayList<CreativeAttributes> blockedAttributes;
	private ArrayList<ExpandableDirection> possibleExpandDirections;

	public BannerAdView(Context context) {
		this(context, null, 0);
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout editor only a black placeholder with a centred label is shown, and no
		// attributes are read.
		if (isInEditMode()) {
			{
				View view = new View(context);
				view.setBackgroundColor(Color.BLACK);
				this.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}

			{
				TextView textView = new TextView(context);
				textView.setText("BannerAdView");
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				textView.setTextColor(Color.WHITE);
				this.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}
		else if (attrs != null) {
			// Stays null when the attribute is absent, in which case showAd throws until
			// setPlacementId is called.
			placementId = attrs.getAttributeValue("http://prinotix.ru/android/scheme", "placementId");
		}
	}

	/**
	 * Parcel layout rule: each nullable field is preceded by a presence byte of 0 or 1, and this
	 * constructor must read fields in exactly the order writeToParcel writes them.
	 */
	private static class SavedState extends BaseSavedState {
		/**
		 * The request is held as marshalled bytes; setRequest and getRequest convert it.
		 */
		byte[] requestData;
		String placementId;
		Bundle primaryBannerState;
		boolean fullscreen;
		Position position;
		ArrayList<CreativeAttributes> blockedAttributes;
		ArrayList<ExpandableDirection> possibleExpandDirections;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) throws JSONException {
			super(in);

			if (in.readByte() == 1) {
				// The explicit length written ahead of the array lets it be allocated at the right
				// size before readByteArray fills it.
				requestData = new byte[in.readInt()];
				in.readByteArray(requestData);
			}

			placementId = (in.readByte() == 0) ? null : in.readString();

			primaryBannerState = (in.readByte() == 0) ? null : in.readBundle();

			// fullscreen has no presence byte and is always one byte, 1 for true.
			fullscreen = in.readByte() == 1;

			// writeValue and readValue carry null themselves, so position needs no presence byte.
			position = (Position) in.readValue(Position.class.getClassLoader());

			if (in.readByte() == 1) {
				blockedAttributes = new ArrayList<CreativeAttributes>();
				in.readList(blockedAttributes, CreativeAttributes.class.getClassLoader());
			}
			else {
				blockedAttributes = null;
			}
			if (in.readByte() == 1) {
				possibleExpandDirections = new ArrayList<ExpandableDirection>();
				in.readList(possibleExpandDirections, ExpandableDirection.class.getClassLoader());
			}
			else {
				possibleExpandDirections = null;
			}
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Write order here must mirror the reading constructor field for field.
			super.writeToParcel(dest, flags);

			if (requestData == null) {
				dest.writeByte((byte) 0);
			}
			else {
				dest.writeByte((byte) 1);
				dest.writeInt(requestData.length);
				dest.writeByteArray(requestData);
			}

			if (placementId == null) {
				dest.writeByte((byte) 0);
			}
			else {
				dest.writeByte((byte) 1);
				dest.writeString(placementId);
			}

			if (primaryBannerState == null) {
				dest.writeByte((byte) 0);
			}
			else {
				dest.writeByte((byte) 1);
				dest.writeBundle(primaryBannerState);
			}

			dest.writeByte((byte) (fullscreen ? 1 : 0));
			dest.writeValue(position);
			
			if (blockedAttributes == null) {
				dest.writeByte((byte) 0);
			}
			else {
				dest.writeByte((byte) 1);
				dest.writeList(blockedAttributes);
			}
			if (possibleExpandDirections == null) {
				dest.writeByte((byte) 0);
			}
			else {
				dest.writeByte((byte) 1);
				dest.writeList(possibleExpandDirections);
			}
		}

		/**
		 * Parcelable requires this static CREATOR; a JSONException from the constructor is
		 * rethrown as an unchecked RuntimeException.
		 */
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				try {
					return new SavedState(in);
				} catch (JSONException jsone) {
					throw new RuntimeException("Cannot deserialize BannerAdView");
				}
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public void setRequest(AdRequest request) {
			if (request == null) {
				this.requestData = null;
			}
			else {
				// A null request is stored as null bytes, which getRequest turns back into null.
				this.requestData = ParcelableUtil.marshall(request);
			}
		}

		public AdRequest getRequest() {
			if (requestData == null) {
				return null;
			}

			// Each call rebuilds a separate AdRequest from the bytes and recycles the temporary
			// parcel afterwards.
			Parcel parcel = ParcelableUtil.unmarshall(requestData);
			AdRequest result = AdRequest.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			return result;
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only the primary banner's state is saved; a banner still loading in bannerSecondary is
		// not kept.
		AdsLog.v("Saving BannerAdView state");

		Parcelable superState = super.onSaveInstanceState();

		SavedState savedState = new SavedState(superState);

		savedState.setRequest(request);
		savedState.placementId = placementId;

		if (bannerPrimary != null) {
			savedState.primaryBannerState = bannerPrimary.saveToBundle();
		}
		
		savedState.fullscreen = isFullscreen();
		
		savedState.position = position;
		savedState.blockedAttributes = blockedAttributes;
		savedState.possibleExpandDirections = possibleExpandDirections;

		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable in) {
		AdsLog.v("Restoring BannerAdView state");

		// State that is not ours goes straight to the superclass.
		if (!(in instanceof SavedState)) {
			super.onRestoreInstanceState(in);
			return;
		}

		SavedState ss = (SavedState) in;
		super.onRestoreInstanceState(ss.getSuperState());

		this.request = ss.getRequest();
		this.placementId = ss.placementId;
		// Fullscreen is restored first so the recreated banner below gets the restored value.
		setFullscreen(ss.fullscreen);
		
		position = ss.position;
		blockedAttributes = ss.blockedAttributes;
		possibleExpandDirections = ss.possibleExpandDirections;

		// Registers this view's listener on the restored request so its start and finish events
		// reach this view.
		if (request != null) {
			request.addAdRequestListener(requestListener);
		}

		if (ss.primaryBannerState != null) {
			// The restored banner is shown at once as primary, without the secondary load and
			// swap, so no impression or onBannerDisplayed is reported here.
			bannerPrimary = BannerAdViewImplementation.createBanner(getContext(), ss.primaryBannerState, this);
			bannerPrimary.setFullscreen(isFullscreen());
			bannerPrimary.restoreFromBundle(ss.primaryBannerState);

			bannerPrimary.setOnStateChangedListener(null);
			bannerPrimary.setOnActionPerformedListener(primaryBannerListener);
			attachBanner(bannerPrimary);
			bannerPrimary.setVisibility(VISIBLE);
		}
	}

	public void showAd() {
		// Uses a fresh default request.
		showAd(new AdRequest());
	}
	
	public void showAd(AdRequest request) {
		// Checked before any state is reset, so a failed call leaves the current banner in place.
		if (TextUtils.isEmpty(placementId)) {
			throw new IllegalStateException("You must set placementId before attempting to show an ad");
		}

		if (request == null) {
			request = new AdRequest();
		}

		// Destroys both banners and cancels the previous request before the new one replaces it.
		resetState();
		this.request = request;

		// Example: after a measure of 1080x150 px, the slot asks for 1080x150.
		if (targetViewWidth != -1 && targetViewHeight != -1) {
			BannerSlot slot = new BannerSlot(targetViewWidth, targetViewHeight);
			slot.setPlacementId(placementId);
			
			if(position != null){
				slot.setPosition(position);
			}
			if(blockedAttributes != null){
				slot.setBlockedAttributes(blockedAttributes);
			}
			if(possibleExpandDirections != null){
				slot.setPossibleExpandDirections(possibleExpandDirections);
			}
			this.request.addSlot(slot);
			this.request.addAdRequestListener(requestListener);

			//check if no such banner loaded
			if (this.request.isFinished() && request.isSuccessful()) {
				this.loadAd((BannerAd) this.request.getAd());
			}
			else {
				this.startAdRequest();
			}
		}
		else {
			// With no measured size yet, recheckSize calls showAd again with this request after
			// the next measure pass.
			this.waitingForTargetSize = true;
		}
	}

	/**
	 * Bypasses the request path and loads a given ad at once; an ad that is not a BannerAd fails
	 * the cast.
	 */
	void showAd(Ad ad) {
		resetState();
		loadAd((BannerAd) ad);
	}

	private void startAdRequest() {
		//safe slot submission ensures we get proper PlacementId
		BannerSlot slot = (BannerSlot) request.getSlots().get(0);
		if (TextUtils.isEmpty(slot.getPlacementId())) {
			if (TextUtils.isEmpty(placementId)) {
				throw new RuntimeException("You must specify placementId for this BannerView using BannerView.setPlacementId(String placementId) or Slot.setPlacementId(String placementId) before starting the ad request");
			}
			else {
				slot.setPlacementId(placementId);
			}
		}

		request.start();
	}

	/**
	 * Forwards the start event. A successful result holding a BannerAd goes to loadAd; anything
	 * else is reported as a failure, falling back to INTERNAL_ERROR when the request gives no
	 * error type.
	 */
	private AdRequest.AdRequestListener requestListener = new AdRequest.AdRequestListener() {
		@Override
		public void onRequestStarted(AdRequest request) {
			AdsLog.v("Ad request started");
			if (listener != null) {
				listener.onLoadingStarted(BannerAdView.this);
			}
		}

		@Override
		public void onRequestFinished(AdRequest request, boolean successful) {
			AdsLog.v("Ad request finished");

			if (successful) {
				Ad newAd = request.getAd();

				if (newAd != null && newAd instanceof BannerAd) {
					loadAd((BannerAd) newAd);
				}
				else {
					if (newAd != null) {
						AdsLog.e("Received invalid ad type");
					}

					// A success with no ad, or with a non-banner ad, is turned into a failure so
					// the listener still hears about it.
					successful = false;
				}
			}

			if (!successful) {
				ErrorType errorType = (request.getErrorType() != null) ? request.getErrorType() : ErrorType.INTERNAL_ERROR;
				
				if (listener != null) {
					listener.onLoadingFailed(BannerAdView.this, errorType, request.getErrorDescription());
				}
			}
		}
	};

	private void attachBanner(final BannerAdViewImplementation banner) {
		// Each banner fills the whole view, and one added later is drawn above those added
		// earlier.
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(banner, params);
	}

	private void detachBanner(final BannerAdViewImplementation banner) {
		this.removeView(banner);
	}

	private void swapBanners() {
		// Only called from secondaryBannerListener once the loading banner reaches SHOWING.
		if (bannerSecondary == null) {
			throw new NullPointerException("Cannot swap banners, no banner is loading");
		}

		AdsLog.v("Swapping banners");

		final BannerAdViewImplementation oldBanner = bannerPrimary;

		if (bannerPrimary != null) {
			bannerPrimary.setOnActionPerformedListener(null);
			// The old banner is drawn above the newly visible one until the posted runnable
			// removes it.
			bringChildToFront(bannerPrimary);
		}

		//prepare
		bannerPrimary = bannerSecondary;
		bannerSecondary = null;

		// The promoted banner no longer needs state callbacks; its clicks are now forwarded
		// through primaryBannerListener.
		bannerPrimary.setOnStateChangedListener(null);
		bannerPrimary.setOnActionPerformedListener(primaryBannerListener);
		bannerPrimary.setVisibility(VISIBLE);

		if (bannerPrimary.getAd() != null) {
			// The impression is recorded with the view's placement id at the moment the banner
			// becomes primary.
			bannerPrimary.getAd().onImpression(placementId);
		}

		if (listener != null) {
			listener.onBannerDisplayed(BannerAdView.this);
		}

		//destroy
		post(new Runnable() {
			@Override
			public void run() {
				if (oldBanner != null) {
					oldBanner.onPause();
					oldBanner.onDestroy();
					oldBanner.resetState(false);
					detachBanner(oldBanner);
				}

				BannerAdView.this.requestLayout();
			}
		});
	}

	private void destroyPrimaryBanner() {		
		if (bannerPrimary != null) {
			AdsLog.v("Destroying primary banner");

			// The click listener is cleared first so no callbacks arrive during pause, destroy and
			// detach.
			bannerPrimary.setOnActionPerformedListener(null);
			bannerPrimary.onPause();
			bannerPrimary.onDestroy();
			bannerPrimary.resetState();
			detachBanner(bannerPrimary);	
			bannerPrimary = null;

			requestLayout();
		}
	}
	
	private void destroySecondaryBanner() {
		if (bannerSecondary != null) {
			AdsLog.v("Destroying secondary banner");

			bannerSecondary.setOnStateChangedListener(null);
			bannerSecondary.onPause();
			bannerSecondary.onDestroy();
			bannerSecondary.resetState();
			detachBanner(bannerSecondary);
			bannerSecondary = null;
		}
	}

	private void loadAd(final BannerAd ad) {
		if (ad == null) {
			throw new NullPointerException();
		}

		// Replaces any earlier banner still loading; for example, two quick successes leave only
		// the second one loading.
		destroySecondaryBanner();

		bannerSecondary = BannerAdViewImplementation.createBanner(getContext(), placementId, ad, this);
		bannerSecondary.setFullscreen(isFullscreen());

		bannerSecondary.setVisibility(INVISIBLE);
		attachBanner(bannerSecondary);
		// Passes the current target, which may still be -1x-1 when showAd(Ad) is called before any
		// measure.
		bannerSecondary.onTargetSizeChanged(targetViewWidth, targetViewHeight);
		bannerSecondary.setOnStateChangedListener(secondaryBannerListener);
		bannerSecondary.loadAd();
	}

	private BannerAdViewImplementation.OnActionPerformedListener primaryBannerListener = new BannerAdViewImplementation.OnActionPerformedListener() {
		@Override
		public void onOpenUrl(BannerAdViewImplementation banner, String url) {
			if (listener != null) {
				listener.onBannerClicked(BannerAdView.this, url);
			}
		}
	};

	private BannerAdViewImplementation.OnStateChangedListener secondaryBannerListener = new BannerAdViewImplementation.OnStateChangedListener() {		
		@Override
		public void onStateChanged(BannerAdViewImplementation banner, BannerAdViewImplementation.State oldState, BannerAdViewImplementation.State newState) {
			// LOADING to SHOWING promotes the banner. LOADING to FAILED discards it and reports
			// INTERNAL_ERROR, leaving the current primary shown.
			if (oldState == BannerAdViewImplementation.State.LOADING && newState == BannerAdViewImplementation.State.SHOWING) {
				swapBanners();
			}
			else if (oldState == BannerAdViewImplementation.State.LOADING && newState == BannerAdViewImplementation.State.FAILED) {
				destroySecondaryBanner();

				if (listener != null) {
					listener.onLoadingFailed(BannerAdView.this, ErrorType.INTERNAL_ERROR, "Failed to display banner");
				}
			}
		}
	};

	void resetState() {
		// Used by showAd before every new load and by onDestroy; it detaches both banners and
		// cancels the request.
		destroyPrimaryBanner();
		destroySecondaryBanner();

		if (request != null) {
			request.cancel();
		}
	}

	public boolean isShowingAd() {
		return bannerPrimary != null;
	}

	public boolean isLoadingAd() {
		return bannerSecondary != null;
	}

	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	private static int getOptimalHeight(Context context) {
		// Fixed at 50 dp whatever the context.
		return 50;
	}
	
	/**
	 * Positive layout sizes win. Otherwise the minimum width is 768 dp on tablets and 320 dp
	 * elsewhere, and the minimum height is 50 dp. Example at density 2.0 on a phone with
	 * WRAP_CONTENT: a parent offering 1080 px makes minWidth 640, and since 1080 is larger than
	 * 640 the width becomes 640 EXACTLY; the height becomes 100 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		//check MeasureSpec
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int minWidth = Integer.MIN_VALUE;
		int minHeight = Integer.MIN_VALUE;

		ViewGroup.LayoutParams params = getLayoutParams();

		if (params.width > 0) {
			minWidth = params.width;
			widthSize = params.width;
		}
		else {
			minWidth = AdsManager.getInstance().isTablet() ? dpToPx(768) : dpToPx(320);
		}
		this.setMinimumWidth(minWidth);

		if (params.height > 0) {
			minHeight = params.height;
			heightSize = params.height;
		}
		else {
			minHeight = dpToPx(getOptimalHeight(getContext()));
		}
		this.setMinimumHeight(minHeight);

		//adjust MeasureSpecs for WRAP_CONTENT
		if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (widthSize == 0 || widthSize > minWidth) {
				widthSize = minWidth;
				widthMode = MeasureSpec.EXACTLY;
			}
		}

		if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (heightSize == 0 || heightSize > minHeight) {
				heightSize = minHeight;
				heightMode = MeasureSpec.EXACTLY;
			}
		}

		//measure children
		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));

		//check for size change
		int oldTargetWidth = targetViewWidth, oldTargetHeight = targetViewHeight;

		// A zero measured dimension keeps the previous target instead of overwriting it.
		if (getMeasuredWidth() != 0) {
			targetViewWidth = getMeasuredWidth();
		}

		if (getMeasuredHeight() != 0) {
			targetViewHeight = getMeasuredHeight();
		}

		if (oldTargetWidth != targetViewWidth || oldTargetHeight != targetViewHeight) {
			AdsLog.v("Changing banner target size from: " + oldTargetWidth + "x" + oldTargetHeight + " to: " + targetViewWidth + "x" + targetViewHeight);

			// Removing before posting keeps at most one resize pending however many measures
			// happen.
			removeCallbacks(resizeBanner);
			post(resizeBanner);
		}

		// With no primary banner the view reports 0x0 and takes no space. The target size was
		// already captured above from the superclass's measurement.
		if (!isShowingAd() && !isInEditMode()) {
			setMeasuredDimension(0, 0);
		}

		// Retries a deferred showAd after this measure, once the target size is known.
		if (waitingForTargetSize) {
			removeCallbacks(recheckSize);
			post(recheckSize);
		}
	}
	
	private Runnable recheckSize = new Runnable() {
		
		@Override
		public void run() {
			// Re-enters showAd with the stored request. A null request becomes a new default one
			// there.
			if (waitingForTargetSize && targetViewWidth != -1 && targetViewHeight != -1) {
				waitingForTargetSize = false;
				showAd(request); //restarts the process
			}
		}
	};

	private Runnable resizeBanner = new Runnable() {
		@Override
		public void run() {
			// Pushes the latest target size to whichever banners exist.
			if (bannerPrimary != null) {
				bannerPrimary.onTargetSizeChanged(targetViewWidth, targetViewHeight);
			}

			if (bannerSecondary != null) {
				bannerSecondary.onTargetSizeChanged(targetViewWidth, targetViewHeight);
			}
		}
	};

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Only logs a shrink; the banners are resized through onMeasure and resizeBanner.
		if (oldw > 0 && oldh > 0 && (w < oldw || h < oldh)) {
			AdsLog.w("Banner size decreased");
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// visibility may belong to an ancestor. Clearing the targets makes the next showAd wait
		// for a fresh measure.
		if (visibility == GONE) {
			targetViewWidth = targetViewHeight = -1;
		}
	}

	Ad getAd() {
		// Only the visible banner's ad counts; an ad still loading is not returned.
		if (bannerPrimary != null) {
			return bannerPrimary.getAd();
		}

		return null;
	}

	public String getPlacementId() {
		return placementId;
	}

	public void setPlacementId(String placementId) {
		this.placementId = placementId;
	}

	boolean isFullscreen() {
		return fullscreen;
	}

	void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	private BannerAdViewListener listener;

	public BannerAdViewListener getBannerAdViewListener() {
		return listener;
	}

	public void setBannerAdViewListener(BannerAdViewListener listener) {
		this.listener = listener;
	}

	/**
	 * The host has to forward its lifecycle here; each existing banner is forwarded the same call.
	 */
	public void onResume() {
		if (bannerPrimary != null) {
			bannerPrimary.onResume();
		}
		if (bannerSecondary != null) {
			bannerSecondary.onResume();
		}
	}

	public void onPause() {
		if (bannerPrimary != null) {
			bannerPrimary.onPause();
		}
		if (bannerSecondary != null) {
			bannerSecondary.onPause();
		}
	}

	public void onDestroy() {
		if (bannerPrimary != null) {
			bannerPrimary.onDestroy();
		}
		if (bannerSecondary != null) {
			bannerSecondary.onDestroy();
		}

		// After onDestroy on each banner, resetState pauses, destroys, detaches and clears both
		// banners and cancels the request.
		resetState();
	}

	OrientationProperties getOrientationProperties() {
		// Only MRAID banners supply orientation properties; any other case returns null.
		if (bannerPrimary instanceof MraidBannerAdView) {
			return ((MraidBannerAdView) bannerPrimary).getOrientationProperties();
		}

		return null;
	}

	public interface BannerAdViewListener {
		void onLoadingStarted(BannerAdView bannerAdView);
		void onLoadingFailed(BannerAdView bannerAdView, ErrorType errorType, String errorDescription);
		void onBannerDisplayed(BannerAdView bannerAdView);
		void onBannerClicked(BannerAdView bannerAdView, String url);
	}

	BannerAdViewImplementation.State getState() {
		// The primary banner's state takes precedence; with no banner at all the state is IDLE.
		if (bannerPrimary != null) {
			return bannerPrimary.getState();
		}
		else if (bannerSecondary != null) {
			return bannerSecondary.getState();
		}

		return BannerAdViewImplementation.State.IDLE;
	}
	/**
	 * Set ad position.
	 *
	 * @param position ad position.
	 */
	public void setPosition(Position position) {
		this.position = position;
	}

	/**
	 * Set possible directions to expand.
	 *
	 * @param possibleExpandDirections expand's directions.
	 */
	public void setPossibleExpandDirections(final List<ExpandableDirection> possibleExpandDirections) {

		// The list is copied, so later changes to the caller's list do not affect slots built
		// afterwards.
		if (possibleExpandDirections == null) {
			this.possibleExpandDirections = null;
		} else {
			this.possibleExpandDirections = new ArrayList<ExpandableDirection>(possibleExpandDirections);
		}

	}

	/**
	 * Set blocked attributes.
	 *
	 * @param blockedAttributes blocked attributes.
	 */
	public void setBlockedAttributes(final List<CreativeAttributes> blockedAttributes) {

		// Copied for the same reason as the expand directions; null means no blocked attributes
		// are sent.
		if (blockedAttributes == null) {
			this.blockedAttributes = null;
		} else {
			this.blockedAttributes = new ArrayList<CreativeAttributes>(blockedAttributes);
		}
	}
	
	/**
	 * User event type. Used in the trackUserEvent method.
	 */
	public enum UserEvent {
		/**
		 * Each value carries the tracking event type it reports.
		 */
		USER_EVENT_1(TrackingEvent.Event.USER_EVENT_1),
		USER_EVENT_2(TrackingEvent.Event.USER_EVENT_2),
		USER_EVENT_3(TrackingEvent.Event.USER_EVENT_3);

		private final TrackingEvent.Event trackingEventType;

		UserEvent(final TrackingEvent.Event trackingEventType) {
			this.trackingEventType = trackingEventType;
		}
	}

	/**
	 * Track pre-defined user event.
	 *
	 * Ad should be displayed in the BannerAdView to correctly report this action.
	 *
	 * @param event user event.
	 */
	public void trackUserEvent(final UserEvent event) {
		// Reports only through the displayed primary banner's ad; if no banner is shown, the event
		// is only logged.
		final Ad ad = getAd();

		if(ad != null && ad instanceof BannerAd) {
			((BannerAd) ad).reportTrackingEvents(event.trackingEventType);
		} else {
			AdsLog.w("Cannot report user event " + event + ": no ad is displayed inside this BannerAdView");
		}
	}
}
