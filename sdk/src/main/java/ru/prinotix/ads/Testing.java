/*
 * Static helpers that obtain a banner ad, cache it and display it outside the normal placement
 * flow. An ad is built from an asset file, fetched from an HTTP URL, or requested for a placement
 * through AdRequest. loadBannerAd and cacheBannerAd report results through Callback, so a caller
 * can load, then cache, then show an ad on a BannerAdView. Both creation methods rethrow any
 * failure as a new Exception with the original as its cause.
 */
package ru.prinotix.ads;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("unused")
public class Testing {

    public interface Callback {

        void onSuccess(Ad ad);

        void onFailure();

    }

    public static Ad createBannerAd(Context context, String fileName) throws Exception {
        try {
            // The whole asset text becomes the second BannerAd argument; the first, which the URL
            // variant fills with the URL string, stays null here.
            String definition = InputStreamUtils.toString(new BufferedInputStream(context.getAssets().open(fileName)));
            return new BannerAd(null, definition, null);
        } catch (Exception e) {
            throw new Exception("Cannot create banner ad from local file", e);
        }
    }

    public static Ad createBannerAd(Context context, URL url) throws Exception {
        InputStream in = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 15 * 1000 = 15000 ms, so connecting and each read give up after 15 seconds.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            int responseCode = conn.getResponseCode();
            // Any status outside 200–299, such as 304 or 404, throws before the body is read, and
            // the catch below rewraps it.
            if (responseCode < 200 || responseCode >= 300) {
                throw new Exception("Server responded with code " + responseCode);
            }
            in = conn.getInputStream();
            Writer writer = new StringWriter();

            char[] buffer = new char[8 * 1024];
            // The body is decoded as UTF-8 whatever charset the response declares, and copied in
            // 8192-char chunks until read returns -1.
            Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            return new BannerAd(url.toString(), writer.toString(), null);

        } catch (Exception e) {
            throw new Exception("Cannot create banner ad from url", e);
        } finally {
            // Errors from close are ignored, so they never replace the returned ad or the
            // exception already thrown.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {}
        }
    }

    public static void showBannerAd(BannerAdView bannerView, Ad ad) {
        bannerView.showAd(ad);
    }

    /**
     * Builds a one-slot banner request; the callback fires only from onRequestFinished, with
     * getAd() passed on only when hasAds is true.
     */
    public static void loadBannerAd(String placementId, int width, int height, final Callback callback) {
        AdRequest adRequest = new AdRequest();
        adRequest.addSlot(AdRequest.AdType.BANNER, width, height, placementId);
        adRequest.addAdRequestListener(new AdRequest.AdRequestListener() {
            @Override
            public void onRequestStarted(AdRequest adRequest) {}

            @Override
            public void onRequestFinished(AdRequest adRequest, boolean hasAds) {
                if (hasAds) {
                    callback.onSuccess(adRequest.getAd());
                } else {
                    callback.onFailure();
                }
            }
        });
        adRequest.start();
    }

    public static void cacheBannerAd(Ad ad, final Callback callback) {
        // An ad that is already cached gets onSuccess at once on the calling thread, with no
        // listener added.
        if (ad.isCached()) {
            callback.onSuccess(ad);
        } else {
            // The listener is added before cache() starts so the outcome is not missed; progress
            // updates are ignored.
            ad.addAdListener(new Ad.AdListener() {
                @Override
                public void onAdCachingFailed(Ad ad) {
                    callback.onFailure();
                }

                @Override
                public void onAdCacheProgress(Ad ad, float progress) {}

                @Override
                public void onAdCached(Ad ad) {
                    callback.onSuccess(ad);
                }
            });
            ad.cache();
        }

    }

}
