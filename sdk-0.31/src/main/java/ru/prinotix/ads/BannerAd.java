/*
 * Holds one banner creative with its impression and tracking URLs, reports its impression and
 * click through EventsTracker, and precaches it by loading it into an off-screen WebView. cache()
 * creates that WebView, and its client callbacks update progress, set the cached flag and notify
 * listeners. A non-null webView means a load is in flight. Parceling keeps the companion, both URL
 * lists, the two flags and requestHash but not the WebView or progress, so a restored ad is never
 * mid-load.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.prinotix.ads.vast.CompanionAd;
import ru.prinotix.ads.vast.TrackingEvent;
import ru.prinotix.ads.vast.VASTImpression;

/**
 * Баннерная реклама
 */
class BannerAd extends Ad {

    /**
     * Source of the click-through and click-tracking URLs, the inline HTML or content URL, and the
     * banner size.
     */
    private CompanionAd companion;
    private List<VASTImpression> vastImpressions;
    private List<TrackingEvent> trackingEvents;
    /**
     * Set on the first onImpression call so impressions go out once per object; it is also
     * parceled, so a restored ad does not report again.
     */
    private boolean impressionReported;
    /**
     * Key passed to AdsCache.deleteCache after a successful click.
     */
    private int requestHash;
    /**
     * Non-null only while a load is in flight; the callbacks compare their view with it to ignore
     * cancelled or replaced loaders.
     */
    private WebView webView;
    private boolean cached;
    /**
     * Fraction from 0 to 1 taken from WebView progress, e.g. 45 becomes 0.45.
     */
    private float loadingProgress;

    BannerAd(CompanionAd companion, List<VASTImpression> vastImpressions, List<TrackingEvent> trackingEvents) {
        this.companion = companion;
        this.vastImpressions = vastImpressions;
        this.trackingEvents = trackingEvents;
    }

    @Override
    void setRequestHashCode(int hashCode) {
        requestHash = hashCode;
    }

    @Override
    int getRequestHashCode() {
        return requestHash;
    }

    @Override
    protected void onImpression() {
        // The no-argument form reports with an empty placement id.
        onImpression("");
    }

    /**
     * Регистрация показа рекламы
     * @param placementId - идентификатор места показа
     */
    void onImpression(String placementId) {
        // Only the first call sends anything; later calls do nothing, even with a different
        // placementId.
        if(!impressionReported) {
            impressionReported = true;

            for(VASTImpression impression : vastImpressions) {
                AdsLog.v("Reporting impression: " + impression.getUrl());
                EventsTracker.getInstance().addEvent(impression.getUrl(), placementId);
            }

            // отправляем ещё не отправленные события просмотра креатива
            for(TrackingEvent event : trackingEvents) {
                // Only CREATIVE_VIEW events not yet marked are sent, and each is marked before it
                // is queued, so no event is queued twice.
                if(event.isReported() || event.getEvent() != TrackingEvent.Event.CREATIVE_VIEW)
                    continue;

                AdsLog.v("Reporting video ad event " + event);
                event.setReported(true);
                EventsTracker.getInstance().addEvent(event.getUrl(), placementId);
            }
            // Pushes the queued impression and view events out now instead of leaving them in the
            // tracker's queue.
            EventsTracker.getInstance().forceSend();
        }
    }

    public String getClickThroughUrl() {
        return companion.getClickThrough();
    }

    @Override
    protected boolean onClick(Context context) {
        // With an empty click-through the method returns false and sends no click tracking.
        if(!TextUtils.isEmpty(companion.getClickThrough())) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(companion.getClickThrough()));
                context.startActivity(browserIntent);

                // Click tracking is queued only after startActivity returns; if no activity can
                // open the URI, the exception is logged and false is returned.
                if (!TextUtils.isEmpty(companion.getClickTracking())) {
                    AdsLog.v("Reporting click event: " + companion.getClickTracking());
                    EventsTracker.getInstance().addEvent(companion.getClickTracking());
                }

                // After a handled click, drops the AdsCache entry keyed by this ad's requestHash.
                AdsCache.getInstance().deleteCache(requestHash);

                return true;

            } catch (Exception er) {
                AdsLog.e("Cannot proceed click event", er);
            }
        }
        return false;
    }

    /**
     * Skipping has no effect for banners.
     */
    @Override
    protected void onSkip() {

    }

    @Override
    public float getCachingProgress() {
        // When no load is running, the result is 1 if cached and 0 otherwise; during a load it is
        // the last reported fraction.
        if(!isCaching())
            return cached ? 1 : 0;
        return loadingProgress;
    }

    @Override
    public boolean isCaching() {
        return webView != null;
    }

    @Override
    public boolean isCached() {
        return cached;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        // Only the first of finish or error from the current loader reaches listeners. A page that
        // fails can still fire onPageFinished afterwards, and it is then neither marked cached nor
        // reported twice; a cancelled or earlier loader is ignored the same way.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(view == webView) {
                // webView is cleared before listeners run, so inside onAdCached isCaching() is
                // false and getCachingProgress() returns 1.
                cached = true;
                webView = null;
                view.destroy();
                for (AdListener listener : listeners)
                    listener.onAdCached(BannerAd.this);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(view == webView) {
                // cached stays false on error, so a later cache() call starts a fresh load.
                webView = null;
                view.destroy();
                for (AdListener listener : listeners)
                    listener.onAdCachingFailed(BannerAd.this);
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Every progress step updates the fraction and notifies all listeners, e.g. 73 becomes
            // 0.73.
            loadingProgress = newProgress / 100f;
            for(AdListener listener : listeners)
                listener.onAdCacheProgress(BannerAd.this, loadingProgress);
        }
    };

    @Override
    public void cache() {
        // Returns with no callback while a load is running or once cached.
        if(webView != null || cached)
            return;

        AdsLog.d("Caching banner");

        File cacheDir = AdsManager.getInstance().getCacheDir();
        if(cacheDir == null) {
            AdsLog.w("Cannot cache banner ad: check that sd card is writable and you've declared WRITE_EXTERNAL_STORAGE permission");
            // The failure is posted rather than called directly, so listeners hear it after
            // cache() returns. The no-argument Handler binds to the calling thread's Looper, so
            // cache() needs a thread that has one.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    for(AdListener listener : listeners)
                        listener.onAdCachingFailed(BannerAd.this);
                }
            });
            return;
        }

        // Uses the application context, so the loader holds no Activity.
        webView = new WebView(AdsManager.getInstance().getApplicationContext());
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);
        // The app cache lives in the SDK cache directory, and LOAD_CACHE_ELSE_NETWORK serves
        // resources from it when present and falls back to the network otherwise.
        webView.getSettings().setAppCachePath(cacheDir.getAbsolutePath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Inline HTML wins over the content URL; the base URL lets relative links in the HTML
        // resolve.
        if(!TextUtils.isEmpty(getContent()))
            webView.loadDataWithBaseURL("http://mobile.adserver.example/", getContent(), "text/html", "UTF-8", null);
        else
            webView.loadUrl(getContentUrl());
    }

    @Override
    public void cancelCaching() {
        // Stops and destroys the loader and clears webView so its later callbacks fail the
        // identity check; listeners are not told of the cancel.
        if(webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    String getContent() {
        return companion.getContent();
    }

    String getContentUrl() {
        return companion.getContentUrl();
    }

    /**
     * Size is worked out by the companion from the container size in pixels.
     */
    int getWidth(int containerSizePx) {
        return companion.getWidth(containerSizePx);
    }

    int getHeight(int containerSizePx) {
        return companion.getHeight(containerSizePx);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor. Each list is preceded by a byte, 1
        // when present and 0 when null, so a null list and an empty list stay distinct.
        dest.writeValue(companion);
        if (vastImpressions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(vastImpressions);
        }
        if (trackingEvents == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(trackingEvents);
        }
        dest.writeByte((byte) (impressionReported ? 0x01 : 0x00));
        dest.writeByte((byte) (cached ? 0x01 : 0x00));
        dest.writeInt(requestHash);

    }

    /**
     * webView and loadingProgress are not restored, so a restored ad reports isCaching() as false.
     */
    protected BannerAd(Parcel in) {
        companion = (CompanionAd) in.readValue(CompanionAd.class.getClassLoader());
        if (in.readByte() == 0x01) {
            vastImpressions = new ArrayList<VASTImpression>();
            in.readList(vastImpressions, VASTImpression.class.getClassLoader());
        } else {
            vastImpressions = null;
        }
        if (in.readByte() == 0x01) {
            trackingEvents = new ArrayList<TrackingEvent>();
            in.readList(trackingEvents, TrackingEvent.class.getClassLoader());
        } else {
            trackingEvents = null;
        }
        impressionReported = in.readByte() != 0x00;
        cached = in.readByte() != 0x00;
        requestHash = in.readInt();
    }

    public static final Parcelable.Creator<BannerAd> CREATOR = new Parcelable.Creator<BannerAd>() {
        @Override
        public BannerAd createFromParcel(Parcel in) {
            return new BannerAd(in);
        }

        @Override
        public BannerAd[] newArray(int size) {
            return new BannerAd[size];
        }
    };
}
