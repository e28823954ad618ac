/*
 * Defines the abstract ad that a parsed VAST document turns into, and the factory that picks its
 * concrete type. createAd builds a linear video ad when the document has a linear creative, falls
 * back to a banner built from the companion, and rejects anything else. Subclasses supply caching,
 * the impression, click and skip hooks, and the hash of the request that produced the ad, while
 * this class keeps the listeners they notify during caching.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.prinotix.ads.vast.VASTDocument;

public abstract class Ad implements Parcelable {
    
    /**
     * Callbacks that subclasses fire while an ad's media is cached: repeated progress updates,
     * then exactly one of cached or failed.
     */
    public interface AdListener {
        public void onAdCacheProgress(Ad ad, float progress);
        public void onAdCached(Ad ad);
        public void onAdCachingFailed(Ad ad);
    }
    
    /**
     * Thrown by createAd when a document has neither a linear nor a companion creative; the
     * private constructors can still be reached from Ad because it is the enclosing class.
     */
    static class InvalidAdException extends Exception {

        private static final long serialVersionUID = 6353329435747226233L;
        
        @SuppressWarnings("unused")
        private InvalidAdException() {
            super();
        }
        
        private InvalidAdException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        
        private InvalidAdException(String detailMessage) {
            super(detailMessage);
        }
        
        @SuppressWarnings("unused")
        private InvalidAdException(Throwable throwable) {
            super(throwable);
        }
    }
    
    /**
     * Linear wins when both are present, so a document with a linear and a companion becomes a
     * LinearVideoAd and the companion is dropped; only the linear ad receives the click event.
     */
    static Ad createAd(VASTDocument document) throws InvalidAdException {
        if (document.getLinear() != null) {
            return new LinearVideoAd(
                    document.getLinear(),
                    document.getImpressions(), 
                    document.getTrackingEvents(),
                    document.getClickEvent());
            
        } else if (document.getCompanion() != null) {
            return new BannerAd(
                    document.getCompanion(),
                    document.getImpressions(), 
                    document.getTrackingEvents());
            
        } else {
            throw new InvalidAdException("Unknown ad type");
        }
    }
    
    protected Ad() {
        super();
    }
    
    protected abstract void onImpression();
    
    protected abstract boolean onClick(Context context);
    
    protected abstract void onSkip();
    
    public abstract float getCachingProgress();
    
    public abstract boolean isCaching();
    
    public abstract boolean isCached();
    
    public abstract void cache();
    
    public abstract void cancelCaching();
    
    /**
     * AdRequest stamps each ad it builds with the hash of the BidRequest it came from, and reads
     * it back through the getter below.
     */
    abstract void setRequestHashCode(int requestHash);
    
    abstract int getRequestHashCode();
    
    /**
     * A copy-on-write list lets a listener add or remove itself inside a callback without a
     * ConcurrentModificationException; duplicates are kept, and remove drops only the first match.
     */
    protected List<AdListener> listeners = new CopyOnWriteArrayList<AdListener>();
    
    public void addAdListener(AdListener l) {
        listeners.add(l);
    }
    
    public void removeAdListener(AdListener l) {
        listeners.remove(l);
    }

}
