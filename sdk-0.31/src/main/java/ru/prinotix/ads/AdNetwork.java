/*
 * Lists the third-party networks that can fill a banner slot; the only constant here is backed by
 * the AdMob SDK. Each constant carries the config class it expects and implements three steps:
 * createBannerView builds a view sized to the slot, showAd turns the OpenRTB BidRequest targeting
 * into the network's own request and relays results through UnifiedAdListener, and destroy tears
 * the view down. Callers must pass a config of the constant's config class, because it is cast
 * without a check, and must hand the view that createBannerView returned to both showAd and
 * destroy.
 */
package ru.prinotix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.View;

import com.google.ads.AdListener;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

import ru.prinotix.ads.openrtb.BidRequest;
import ru.prinotix.ads.openrtb.User;

public enum AdNetwork {
    
    /**
     * The pixel size is converted to dp and matched against the standard AdMob sizes before a
     * custom size is built; for example, a 320x50 dp slot becomes BANNER.
     */
    ADMOB(AdMobConfig.class) {

        @Override
        View createBannerView(AdNetworkConfig config, Context context, int width, int height) {
            AdsLog.d("AdMob: creating view");
            Resources res = context.getResources();
            int dpWidth = Appearance.pxToDp(res, width);
            int dpHeight = Appearance.pxToDp(res, height);
            AdSize adSize;
            // Both dimensions must match exactly, and each standard size is tried in turn; any
            // other size falls through to the custom branch.
            if (dpWidth == AdSize.BANNER.getWidth() && dpHeight == AdSize.BANNER.getHeight()) {
                AdsLog.v("AdMob: selecting banner size BANNER");
                adSize = AdSize.BANNER;
            } else if (dpWidth == AdSize.IAB_MRECT.getWidth() && dpHeight == AdSize.IAB_MRECT.getHeight()) {
                AdsLog.v("AdMob: selecting banner size IAB_MRECT");
                adSize = AdSize.IAB_MRECT;
            } else if (dpWidth == AdSize.IAB_BANNER.getWidth() && dpHeight == AdSize.IAB_BANNER.getHeight()) {
                AdsLog.v("AdMob: selecting banner size IAB_BANNER");
                adSize = AdSize.IAB_BANNER;
            } else if (dpWidth == AdSize.IAB_LEADERBOARD.getWidth() && dpHeight == AdSize.IAB_LEADERBOARD.getHeight()) {
                AdsLog.v("AdMob: selecting banner size IAB_LEADERBOARD");
                adSize = AdSize.IAB_LEADERBOARD;
            } else {
                int adWidth;
                // The raw pixel width is compared with the display width, so only a slot that
                // spans the whole screen asks for a full-width banner.
                if (width == res.getDisplayMetrics().widthPixels) {
                    // -1 requests a full-width banner
                    adWidth = -1;
                } else {
                    adWidth = Appearance.pxToDp(res, width);
                }
                int adHeight = 0;
                // Heights are snapped down into bands: 32–49 dp becomes 32, 50–89 becomes 50, and
                // 90–139 becomes 90, so a 70 dp slot requests 50. Heights below 32 or from 140 up
                // are passed through unchanged.
                if (dpHeight >= 32 && dpHeight < 50) {
                    adHeight = 32;
                } else if (dpHeight >= 50 && dpHeight < 90) {
                    adHeight = 50;
                } else if (dpHeight >= 90 && dpHeight < 140) {
                    adHeight = 90;
                } else {
                    adHeight = dpHeight;
                }
                
                adSize = new AdSize(adWidth, adHeight);
                AdsLog.v("AdMob: selecting banner size custom: " + adWidth + " x " + adHeight);
            }
            
            // The context must be an Activity and the config an AdMobConfig; either cast throws
            // ClassCastException otherwise.
            return new AdView((Activity)context, adSize, ((AdMobConfig)config).getPublisherId());
        }
        
        @Override
        void showAd(AdNetworkConfig config, View banner, BidRequest request, final UnifiedAdListener listener) {
            com.google.ads.AdRequest mobRequest = new com.google.ads.AdRequest();
            // Keywords from the app, the app content and the user are all added. Each TreeSet
            // sorts its list and removes duplicates, and the TreeSet constructor throws
            // NullPointerException if any of these lists is null.
            mobRequest.addKeywords(new TreeSet<String>(request.getApp().getKeywords()));
            mobRequest.addKeywords(new TreeSet<String>(request.getApp().getContent().getKeywords()));
            mobRequest.addKeywords(new TreeSet<String>(request.getUser().getKeywords()));
            List<String> testDevices = ((AdMobConfig)config).getTestDevices();
            if (testDevices != null) {
                for (String testId : testDevices) {
                    mobRequest.addTestDevice(testId);
                }
            }
            // Only a birth year is known, so the birthday is set to 1 February of that year; a
            // year of zero or less means unknown, and no birthday is set.
            if (request.getUser().getYearOfBirth() > 0) {
                Calendar calendar = new GregorianCalendar(request.getUser().getYearOfBirth(), Calendar.FEBRUARY, 1);
                mobRequest.setBirthday(calendar);
            }
            User.Gender gender = request.getUser().getGender();
            if (gender != null) {
                // OTHER, and any value the switch does not list, maps to UNKNOWN; a null gender
                // leaves the AdMob gender unset.
                com.google.ads.AdRequest.Gender adMobGender = com.google.ads.AdRequest.Gender.UNKNOWN;
                switch (gender) {
                case FEMALE:
                    adMobGender = com.google.ads.AdRequest.Gender.FEMALE;
                    break;
                case MALE:
                    adMobGender = com.google.ads.AdRequest.Gender.MALE;
                    break;
                case OTHER:
                    adMobGender = com.google.ads.AdRequest.Gender.UNKNOWN;
                    break;
                }
                mobRequest.setGender(adMobGender);
            }
            Location location = request.getUserLocation();
            if (location != null) {
                mobRequest.setLocation(location);
            }
            AdsLog.d("AdMob: starting request");
            ((AdView)banner).setAdListener(new AdListener() {
                
                // Each AdMob callback receives the AdView that loaded it, so the cast to View
                // hands the same banner back to the unified listener.
                @Override
                public void onReceiveAd(com.google.ads.Ad ad) {
                    AdsLog.d("AdMob: request finished");
                    listener.onLoadingFinished((View)ad);
                }
                
                // Opening a full-screen ad and leaving the app are both reported as a click.
                @Override
                public void onPresentScreen(com.google.ads.Ad ad) {
                    listener.onBannerClicked((View)ad);
                }
                
                @Override
                public void onLeaveApplication(com.google.ads.Ad ad) {
                    listener.onBannerClicked((View)ad);
                }
                
                @Override
                public void onFailedToReceiveAd(com.google.ads.Ad ad, com.google.ads.AdRequest.ErrorCode err) {
                    AdsLog.d("AdMob: request failed: " + err);
                    listener.onLoadingFailed((View)ad, err.toString());
                }
                
                @Override
                public void onDismissScreen(com.google.ads.Ad ad) {
                    // Do nothing
                }

            });
            ((AdView)banner).loadAd(mobRequest);
        }

        @Override
        void destroy(AdNetworkConfig config, View banner) {
            AdsLog.d("AdMob: destroying view");
            AdView adView = (AdView)banner;
            adView.stopLoading();
            adView.destroy();
        }

    };
    
    public static abstract class AdNetworkConfig {
        
    }
    
    public static abstract class AdMobConfig extends AdNetworkConfig {
        
        public abstract String getPublisherId();
        
        public abstract List<String> getTestDevices();
    }
    
    /**
     * Records which config subclass this network expects, so callers can look it up through
     * getConfigClass.
     */
    private Class<? extends AdNetworkConfig> configClass;
    
    AdNetwork(Class<? extends AdNetworkConfig> configClass) {
        this.configClass = configClass;
    }
    
    Class<? extends AdNetworkConfig> getConfigClass() {
        return configClass;
    }
    
    abstract View createBannerView(AdNetworkConfig config, Context context, int width, int height);
    
    /**
     * Network-neutral callbacks that the network implementations invoke; the banner argument is
     * the view that loaded or was clicked.
     */
    interface UnifiedAdListener {
        void onLoadingFinished(View banner);
        void onBannerClicked(View banner);
        void onLoadingFailed(View banner, String reason);
    }
    
    abstract void showAd(AdNetworkConfig config, View banner, BidRequest request, final UnifiedAdListener listener);
    
    abstract void destroy(AdNetworkConfig config, View banner);
}
