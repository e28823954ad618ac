/*
 * Sends a BidRequest built from the added slots to the bid endpoint on a background AsyncTask,
 * then turns the JSON bid response into ads stored per slot. start() needs an initialized
 * AdsManager and at least one slot, and it resets all result fields before each run. Listeners
 * hear onRequestStarted from onPreExecute and onRequestFinished from onPostExecute. The background
 * task writes the ads map and error fields, and the getters read them. getAd and getAd(Slot)
 * return ads only once finished and finishedSuccessfully are both true. Request, ads and status
 * flags can be carried through a Parcel, but listeners and the running task are not.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.openrtb.App;
import ru.prinotix.ads.openrtb.BannerSlot;
import ru.prinotix.ads.openrtb.Bid;
import ru.prinotix.ads.openrtb.BidRequest;
import ru.prinotix.ads.openrtb.BidResponse;
import ru.prinotix.ads.openrtb.Slot;
import ru.prinotix.ads.openrtb.User;
import ru.prinotix.ads.openrtb.VideoSlot;
import ru.prinotix.ads.vast.InvalidVASTException;
import ru.prinotix.ads.vast.VASTAd;
import ru.prinotix.ads.vast.VASTDocument;

/**
 * One OpenRTB bid request with one or more slots. After a successful run, each slot that received
 * a bid maps to a BannerAd, or a LinearVideoAd for a video slot. start() clears earlier results,
 * so the same request can run again.
 */
public class AdRequest implements Parcelable {

    /**
     * Default endpoint, used whenever customUrl is null or empty.
     */
    private static final String URL_BID_REQUEST_PROD = "https://ssp.adserver.example/rtb/1.0/get";

    /**
     * Static, so an override applies to every AdRequest in the process; getBidRequestUrl reads it
     * on each call.
     */
    static String customUrl;

    /**
     * start() sets this to null, and parseResponse replaces it with a fresh map. Once
     * finishedSuccessfully is true it is non-null, because success requires parseResponse to have
     * completed.
     */
    private Map<Slot, Ad> ads;
    /**
     * Set to true either by onPostExecute or at once by cancel().
     */
    private boolean finished;
    private boolean finishedSuccessfully;
    private String errorDescription;
    /**
     * Stays null after success and after a cancel, so a caller must check isSuccessful before
     * relying on it.
     */
    private ErrorType errorType;
    private BidRequest request;
    /**
     * Holds the most recent task; cancel() does nothing until start() has created one.
     */
    private BidRequestTask task;

    private static String getBidRequestUrl() {
        if (TextUtils.isEmpty(customUrl)) {
            return URL_BID_REQUEST_PROD;
        } else {
            return customUrl;
        }
    }

    /**
     * A non-static inner class, so the background code writes AdRequest's errorDescription,
     * errorType and ads fields directly.
     */
    private class BidRequestTask extends AsyncTask<BidRequest, Void, Boolean> {

        /**
         * A missing active network counts as offline, which makes doInBackground fail fast with
         * NO_CONNECTION and skip the HTTP call.
         */
        boolean isConnected() {
            Context context = AdsManager.getInstance().getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) {
                return false;
            } else {
                return ni.isConnected();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            for (AdRequestListener listener : listeners) {
                listener.onRequestStarted(AdRequest.this);
            }
        }

        /**
         * Returns true only for an HTTP 200 whose body parses into at least one ad. A 204 gives
         * NO_ADS, any other status gives INTERNAL_ERROR, a parse failure gives INTERNAL_ERROR and
         * any thrown I/O or setup exception gives NO_CONNECTION.
         */
        protected Boolean doInBackground(BidRequest... params) {
            BidRequest request = params[0];
            if (!isConnected()) {
                errorDescription = "No internet connection";
                errorType = ErrorType.NO_CONNECTION;
                return false;
            }
            OutputStream ostream = null;
            try {
                // Serialized once, so the body that is logged, the body that is sent and the copy
                // in any parsing error report all match.
                String requestStr = request.toString();
                if (AdsLog.logEnabled && AdsLog.lowestLevel >= Log.VERBOSE) {
                    AdsLog.d("Starting openRTB");
                    AdsLog.d("Request id: " + request.getRequestId());
                    AdsLog.v("Starting ad request with url : " + getBidRequestUrl());
                    AdsLog.v("Request body: ");
                    AdsLog.logLongText(requestStr);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(getBidRequestUrl()).openConnection();
                // Each of the connect and read timeouts is 15 s. Running out of either one throws,
                // which the outer catch maps to NO_CONNECTION.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Connection", "Keep-Alive");
                // Cookies and headers must be set before getOutputStream, because that call opens
                // the connection and the request properties can no longer change.
                HttpCookieManager.getInstance().setCookies(connection);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                ostream = new DataOutputStream(connection.getOutputStream());
                ostream.write(requestStr.getBytes("UTF-8"));
                // Blocks until the body is sent and the status line is read.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Cookies are stored only from successful responses; 204 and error responses
                    // leave the cookie jar as it was.
                    HttpCookieManager.getInstance().storeCookies(connection);
                    String response = InputStreamUtils.toString(connection.getInputStream());
                    AdsLog.d("Recieved openRTB response");
                    AdsLog.logLongText(response);
                    try {
                        parseResponse(response);
                        AdsLog.d("OpenRTB response parsed successfully");
                        return true;
                    } catch (Exception e) {
                        AdsLog.e("Failed to parse openRTB response", e);
                        errorDescription = "OpenRTB parsing error";
                        errorType = ErrorType.INTERNAL_ERROR;
                        // The report carries both the request and the response text, so a
                        // malformed bid can be reproduced.
                        ErrorReporter.ParsingError error = new ErrorReporter.ParsingError(requestStr, response, "Failed to parse openRTB response", e);
                        ErrorReporter.getInstance().addError(error);
                        return false;
                    }
                } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    AdsLog.d("OpenRTB response: no bids");
                    errorDescription = "No bids";
                    errorType = ErrorType.NO_ADS;
                    return false;
                } else {
                    AdsLog.e("OpenRTB request failed with status code " + connection.getResponseCode());
                    errorDescription = "Request failed with status code: " + responseCode;
                    errorType = ErrorType.INTERNAL_ERROR;
                    return false;
                }
            } catch (Exception e) {
                AdsLog.e("Failed to perform openRTB request", e);
                errorDescription = "Unknown error";
                errorType = ErrorType.NO_CONNECTION;
                return false;
            } finally {
                // A cancel() during the request keeps its own description and null error type.
                if (isCancelled()) {
                    errorDescription = "Cancelled";
                    errorType = null;
                }
                try {
                    if (ostream != null)
                        ostream.close();
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * Only slots with a matching bid get an ad; others stay absent, so getAd(Slot) returns
         * null for them. A video slot's bid is VAST, its wrappers opened in turn until the InLine.
         * A bid with empty markup makes BannerAd throw, and bad VAST throws too, which fails the
         * whole response. No ads at all also throws, and the caller reports either case as
         * INTERNAL_ERROR.
         */
        private void parseResponse(String response) throws UnsupportedEncodingException, JSONException, Ad.InvalidAdException, InvalidVASTException {
            BidResponse rtbResponse = new BidResponse(new JSONObject(response));
            // A new map for each run, so results from an earlier start() never mix with this one.
            ads = new HashMap<>();
            for (Slot slot : request.getSlots()) {
                Bid bid = rtbResponse.getBid(slot.getId());
                if (bid != null && slot instanceof VideoSlot) {
                    VASTDocument doc = VASTDocument.fromString(bid.getAdMarkup());
                    // Each wrapper's open() runs before its getAd() is read for the next step. The
                    // loop stops at the first ad with no wrapper, which is treated as the InLine.
                    for (VASTAd innerAd = doc.getAd(); innerAd.getWrapper() != null; innerAd = innerAd.getWrapper().getAd()) {
                        innerAd.getWrapper().open();
                    }
                    // The cast relies on createAd returning a video ad; any other outcome throws
                    // InvalidAdException, which fails the whole parse.
                    VideoAd videoAd = (VideoAd) Ad.createAd(doc);
                    // Records which BidRequest produced this video ad.
                    videoAd.setRequestHashCode(request.hashCode());
                    ads.put(slot, videoAd);
                } else if (bid != null) {
                    // A null base URL makes BannerAd fall back to its built-in default.
                    BannerAd bannerAd = new BannerAd(null, bid.getAdMarkup(), bid.getTrackingEvents());
                    ads.put(slot, bannerAd);
                }
            }
            if (ads.size() == 0) {
                throw new RuntimeException("Invalid openRTB response: no ads");
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // AsyncTask skips onPostExecute after cancel(), so on that path finished is set by
            // cancel() instead.
            finished = true;
            finishedSuccessfully = result;
            for (AdRequestListener listener : listeners) {
                listener.onRequestFinished(AdRequest.this, finishedSuccessfully);
            }
        }
    }

    enum AdType {
        VIDEO, BANNER
    }

    /**
     * Throws at construction rather than at start(), so no request object exists before the SDK is
     * initialized.
     */
    public AdRequest() {
        if (!AdsManager.getInstance().isInitialized()) {
            throw new RuntimeException("You must initialize AdsManager before showing any ads");
        }
        request = new BidRequest();
    }

    /**
     * Shortcut for a request with a single slot that has no placement ID.
     */
    AdRequest(AdType adType, int width, int height) {
        this();
        addSlot(adType, width, height, null);
    }

    /**
     * Any type other than VIDEO, including null, produces a BannerSlot.
     */
    private Slot createSlot(AdType type, int width, int height, String placementID) {
        Slot slot;
        if (type == AdType.VIDEO) {
            slot = new VideoSlot(width, height);
        } else {
            slot = new BannerSlot(width, height);
        }
        slot.setPlacementId(placementID);
        return slot;
    }

    Slot addSlot(Slot slot) {
        request.addSlot(slot);
        return slot;
    }

    Slot addSlot(AdType type, int width, int height, String placementID) {
        Slot slot = createSlot(type, width, height, placementID);
        request.addSlot(slot);
        return slot;
    }

    List<Slot> getSlots() {
        return request.getSlots();
    }

    /**
     * Meant for single-slot requests. It returns null until a successful finish, and throws when
     * the map holds more than one ad so that callers do not get an arbitrary one.
     */
    Ad getAd() {
        if (!finished || !finishedSuccessfully) {
            return null;
        }
        if (ads.size() == 0) {
            return null;
        }
        if (ads.size() > 1) {
            throw new RuntimeException("This AdRequest contains multiple ads. Use getAd(Slot) method.");
        }
        return ads.values().iterator().next();
    }

    /**
     * Returns null while running, after failure or cancel, and for a slot that received no bid.
     * Lookup uses the Slot instances that were added to this request.
     */
    Ad getAd(Slot slot) {
        if (!finished || !finishedSuccessfully) {
            return null;
        }
        return ads.get(slot);
    }

    /**
     * Clearing results before execute lets the same AdRequest run again, and getters return null
     * or false until the new run finishes. Calling start() while a task is still running starts a
     * second task that writes the same fields.
     */
    void start() {
        if (!AdsManager.getInstance().isInitialized()) {
            throw new IllegalStateException("You must initialize the AdsManager before showing any ads");
        }
        if (request.getSlots().size() == 0) {
            throw new IllegalStateException("You must add least one slot before executing AdRequest");
        }
        ads = null;
        finished = false;
        finishedSuccessfully = false;
        errorDescription = null;
        errorType = null;
        task = new BidRequestTask();
        task.execute(request);
    }

    /**
     * Marks the request finished and failed at once. cancel(true) may interrupt the blocking
     * network call, and the task's finally block also records the cancellation.
     */
    void cancel() {
        if (task != null) {
            task.cancel(true);
            finished = true;
            finishedSuccessfully = false;
            errorDescription = "Cancelled";
            errorType = null;
        }
    }

    boolean isFinished() {
        return finished;
    }

    boolean isSuccessful() {
        return finishedSuccessfully;
    }

    String getErrorDescription() {
        return errorDescription;
    }

    ErrorType getErrorType() {
        return errorType;
    }

    interface AdRequestListener {

        void onRequestStarted(AdRequest adRequest);

        void onRequestFinished(AdRequest adRequest, boolean successful);
    }

    /**
     * Iterated in onPreExecute and onPostExecute; it is not written to the Parcel.
     */
    private List<AdRequestListener> listeners = new ArrayList<>();

    void addAdRequestListener(AdRequestListener listener) {
        listeners.add(listener);
    }

    void removeAdRequestListener(AdRequestListener listener) {
        listeners.remove(listener);
    }

    public App getApp() {
        return request.getApp();
    }

    BidRequest getBidRequest() {
        return request;
    }

    public User getUser() {
        return request.getUser();
    }

    public List<String> getBlockedCategories() {
        return request.getBlockedCategories();
    }

    public void setBlockedCategories(java.util.List<String> categories) {
        request.setBlockedCategories(categories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match AdRequest(Parcel). A size of -1 marks a null ads map, so "never
     * parsed" can be told apart from an empty map.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.request);
        if (this.ads == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(this.ads.size());
            for (Map.Entry<Slot, Ad> entry : this.ads.entrySet()) {
                dest.writeValue(entry.getKey());
                dest.writeValue(entry.getValue());
            }
        }
        dest.writeByte(finished ? (byte) 1 : (byte) 0);
        dest.writeByte(finishedSuccessfully ? (byte) 1 : (byte) 0);
        dest.writeString(this.errorDescription);
        dest.writeValue(this.errorType);
    }

    /**
     * Listeners and task are not restored, so a rebuilt request ignores cancel() and notifies no
     * one until listeners are added and start() runs again.
     */
    private AdRequest(Parcel src) {
        this.request = (BidRequest) src.readValue(BidRequest.class.getClassLoader());
        int adsSize = src.readInt();
        if (adsSize != -1) {
            this.ads = new HashMap<>(adsSize);
            for (int i = 0; i < adsSize; i++) {
                Slot key = (Slot) src.readValue(Slot.class.getClassLoader());
                Ad value = (Ad) src.readValue(Ad.class.getClassLoader());
                this.ads.put(key, value);
            }
        }
        this.finished = src.readByte() != 0;
        this.finishedSuccessfully = src.readByte() != 0;
        this.errorDescription = src.readString();
        this.errorType = (ErrorType) src.readValue(ErrorType.class.getClassLoader());
    }

    public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
        public AdRequest createFromParcel(Parcel in) {
            return new AdRequest(in);
        }

        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };
}
