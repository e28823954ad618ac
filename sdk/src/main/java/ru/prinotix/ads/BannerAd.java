/*
 * Holds an MRAID banner's markup and tracking events, loads it into a SharedBannerModule to cache
 * it, and forwards impression and MRAID events to EventsTracker. cache() moves itself onto the
 * main looper and creates the module. While loading, it keeps a strong reference to the ad in a
 * static map and removes it once the module reports LOADED or FAILED. Caching status is read from
 * the module's web view state. A parceled BannerAd carries its module only as an id and looks it
 * up again with SharedBannerModule.getInstance.
 */
package ru.prinotix.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ru.prinotix.ads.mraid.MraidUtils;

class BannerAd extends Ad {

    public enum BannerType {
        MRAID
    }

    private String baseUrl;
    private BannerType type;
    private String content;
    private List<TrackingEvent> trackingEvents;
    /**
     * Makes CREATIVE_VIEW report at most once per ad, and is carried through the Parcel.
     */
    private boolean impressionReported;
    /**
     * Null until cache() or getSharedModule() creates it; cancelCaching() sets it back to null.
     */
    private SharedBannerModule sharedModule;

    /**
     * Throws on empty markup. A null or empty base URL uses a fixed default, and a null event list
     * becomes an empty list so reportTrackingEvents can always iterate.
     */
    BannerAd(String baseUrl, String content, List<TrackingEvent> trackingEvents) {
        if (TextUtils.isEmpty(content)) {
            throw new RuntimeException("Banner content cannot be empty");
        }
        if (TextUtils.isEmpty(baseUrl)) {
            this.baseUrl = "http://mobile.adserver.example/";
        } else {
            this.baseUrl = baseUrl;
        }
        this.type = BannerType.MRAID;
        // The stored content already includes the MRAID script, so getContent() returns markup
        // ready to load.
        this.content = MraidUtils.insertMraidScript(content);
        if (trackingEvents == null) {
            this.trackingEvents = new ArrayList<>();
        } else {
            this.trackingEvents = trackingEvents;
        }
    }

    @Override
    protected void onMraidEvent(TrackingEvent.Event eventType, String placementID) {
        reportTrackingEvents(eventType);
    }

    @Override
    protected void onImpression(String placementID) {
        if (!impressionReported) {
            impressionReported = true;
            reportTrackingEvents(TrackingEvent.Event.CREATIVE_VIEW);
        }
    }

    /**
     * Sends every event whose type matches. Repeatable events go out on each call and others only
     * the first time; for example, two calls for a non-repeatable type send that event once.
     */
    void reportTrackingEvents(TrackingEvent.Event trackingEventsType) {
        for (TrackingEvent event : trackingEvents) {
            if (event.getEvent() == trackingEventsType) {
                if (event.getEvent().isRepeatable() || !event.isReported()) {
                    AdsLog.v("Reporting ad event " + event);
                    event.setReported(true);
                    EventsTracker.getInstance().addEvent(event);
                }
            }
        }
    }

    @Override
    public float getCachingProgress() {
        // Progress is all or nothing: 1 when the web view is LOADED, otherwise 0. No intermediate
        // value is ever reported.
        if (isCached()) {
            return 1f;
        } else {
            return 0f;
        }
    }

    @Override
    public boolean isCaching() {
        return sharedModule != null && sharedModule.getWebViewState() == SharedBannerModule.WebViewState.LOADING;
    }

    @Override
    public boolean isCached() {
        return sharedModule != null && sharedModule.getWebViewState() == SharedBannerModule.WebViewState.LOADED;
    }

    /**
     * The reported flag makes sure listeners get at most one onAdCached or onAdCachingFailed.
     * LOADING and any later state changes are ignored.
     */
    private SharedBannerModule.OnWebViewStateChangedListener webViewStateListener = new SharedBannerModule.OnWebViewStateChangedListener() {

        private boolean reported = false;

        @Override
        public void onWebViewStateChanged(SharedBannerModule.WebViewState newState) {
            if (!reported) {
                if (newState == SharedBannerModule.WebViewState.LOADED) {
                    reported = true;
                    for (AdListener listener : listeners) {
                        listener.onAdCached(BannerAd.this);
                    }
                } else if (newState == SharedBannerModule.WebViewState.FAILED) {
                    reported = true;
                    for (AdListener listener : listeners) {
                        listener.onAdCachingFailed(BannerAd.this);
                    }
                }
            }
        }
    };

    /**
     * The state listener is registered before loadBanner, so a state change raised during loading
     * is still observed.
     */
    private void createSharedModule() {
        if (sharedModule != null) {
            throw new IllegalStateException("WebView already exists");
        }
        sharedModule = SharedBannerModule.newInstance();
        sharedModule.getWebViewStateChangeObserver().addWeakListener(webViewStateListener);
        sharedModule.loadBanner(this);
    }

    @Override
    public void cache() {
        Handler mainLoopHandler = new Handler(Looper.getMainLooper());

        // Runs before the looper hop, and runs again when the posted task executes.
        if (sharedModule != null) {
            AdsLog.w("Cache method was already called once");
            return;
        }
        // Off the main thread, cache() re-posts itself to the main looper, and the real work
        // always happens there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    cache();
                }
            });
            return;
        }
        // The static map keeps this ad reachable until one of the release callbacks below fires.
        retainInMemory();
        addAdListener(new AdListener() {
            @Override
            public void onAdCacheProgress(Ad adModel, float progress) {
                // DO NOTHING
            }

            @Override
            public void onAdCachingFailed(Ad adModel) {
                releaseFromMemory();
            }

            @Override
            public void onAdCached(Ad adModel) {
                releaseFromMemory();
            }
        });
        createSharedModule();
    }

    /**
     * Creates the module lazily without retaining the ad or adding the release listener. Only
     * cache() sets those up.
     */
    SharedBannerModule getSharedModule() {
        if (sharedModule == null) {
            createSharedModule();
        }
        return sharedModule;
    }

    @Override
    public void cancelCaching() {
        // Only drops the reference, so isCaching() and isCached() become false; the module itself
        // is not told to stop.
        sharedModule = null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    String getContent() {
        return content;
    }

    BannerType getContentType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Byte flags mark null lists and a null module, and the module is written by id only. The read
     * order in BannerAd(Parcel) must match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.baseUrl);
        dest.writeString(this.content);
        if (trackingEvents == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(trackingEvents);
        }
        dest.writeByte(impressionReported ? (byte) 1 : (byte) 0);
        if (sharedModule == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(sharedModule.getId());
        }
        dest.writeValue(this.type);
    }

    protected BannerAd(Parcel in) {
        this.baseUrl = in.readString();
        this.content = in.readString();
        if (in.readByte() == 1) {
            this.trackingEvents = new ArrayList<>();
            in.readList(this.trackingEvents, TrackingEvent.class.getClassLoader());
        } else {
            this.trackingEvents = null;
        }
        this.impressionReported = in.readByte() != 0;
        if (in.readByte() == 1) {
            int moduleId = in.readInt();
            sharedModule = SharedBannerModule.getInstance(moduleId);
        } else {
            sharedModule = null;
        }
        this.type = (BannerType) in.readValue(BannerType.class.getClassLoader());
    }

    public static final Parcelable.Creator<BannerAd> CREATOR = new Parcelable.Creator<BannerAd>() {
        public BannerAd createFromParcel(Parcel source) {
            return new BannerAd(source);
        }

        public BannerAd[] newArray(int size) {
            return new BannerAd[size];
        }
    };

    /**
     * Static, so entries stay alive across instances until releaseFromMemory removes them; the
     * keys are random UUID strings.
     */
    private static HashMap<String, BannerAd> adsBeingCached = new HashMap<>();

    private String generatedId;

    /**
     * Does nothing when already retained, so repeated calls add only one entry.
     */
    private void retainInMemory() {
        if (generatedId == null) {
            generatedId = UUID.randomUUID().toString();
            adsBeingCached.put(generatedId, this);
        }
    }

    private void releaseFromMemory() {
        if (generatedId != null) {
            adsBeingCached.remove(generatedId);
            generatedId = null;
        }
    }
}
