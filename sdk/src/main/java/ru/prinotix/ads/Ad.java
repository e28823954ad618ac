package ru.prinotix.ads;

import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.prinotix.ads.vast.VASTDocument;

/**
 * Subclasses are Parcelable so AdRequest can write them into its own parcel, keyed by slot.
 */
public abstract class Ad implements Parcelable {

	abstract float getCachingProgress();

	abstract boolean isCaching();

	abstract boolean isCached();

	/**
	 * Starts caching of this ad. You can subscribe on caching progress and caching completion events using
	 * {@link AdListener AdListener} interface.
	 */
	abstract void cache();

	abstract void cancelCaching();

	interface AdListener {

		void onAdCacheProgress(Ad adModel, float progress);

		void onAdCached(Ad adModel);

		void onAdCachingFailed(Ad adModel);
	}

	/**
	 * A copy-on-write list makes each dispatch loop run over a snapshot. Listeners added or
	 * removed during a callback cause no ConcurrentModificationException and take effect from the
	 * next dispatch.
	 */
	protected List<AdListener> listeners = new CopyOnWriteArrayList<>();

	void addAdListener(AdListener listener) {
		listeners.add(listener);
	}

	void removeAdListener(AdListener listener) {
		listeners.remove(listener);
	}

	protected Ad() {
	}

	/**
	 * A VAST document (wrappers already opened) with a Linear becomes a LinearVideoAd; banners
	 * are MRAID, not VAST, so anything else is rejected.
	 */
	static Ad createAd(VASTDocument document) throws InvalidAdException {
		if (document.getLinear() != null) {
			return new LinearVideoAd(document.getLinear(), document.getImpressions(), document.getTrackingEvents(), document.getClickEvent());
		}
		throw new InvalidAdException("Unknown ad type");
	}

	static class InvalidAdException extends Exception {

		private static final long serialVersionUID = 6353329435747226233L;

		private InvalidAdException() {
			super();
		}

		private InvalidAdException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		private InvalidAdException(String detailMessage) {
			super(detailMessage);
		}

		private InvalidAdException(Throwable throwable) {
			super(throwable);
		}
	}

	protected abstract void onImpression(String placementID);

	protected abstract void onMraidEvent(TrackingEvent.Event eventType, String placementID);
}
