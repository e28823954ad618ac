/*
 * Builds an OpenRTB bid request with one or more slots, posts it as JSON to the bid server on an
 * AsyncTask, and turns the VAST markup in each slot's bid into an Ad. The constructor creates the
 * BidRequest and attaches stored DSP cookies; the caller then adds slots and calls start, which
 * resets all state and runs BidRequestTask. Listeners hear about the start and the finish on the
 * main thread, and getAd returns results only after a successful finish. When the device is
 * offline, or when the HTTP request fails with anything other than 204, a previously cached
 * response for the same request is parsed instead, with VAST wrappers resolved from the cache. The
 * request and its results can also travel in a Parcel.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class AdRequest implements Parcelable {
	
	public enum AdType {
		VIDEO, BANNER
	}
	
	private static final String URL_BID_REQUEST_TEST = "http://tst.ads-platform.example/auth/get/";
	private static final String URL_BID_REQUEST_PROD = "https://rtb.ads-platform.example/auth/get/";
	
	/**
	 * The endpoint is chosen again on every request, depending on whether AdsManager reports a
	 * test device.
	 */
	private static String getBidRequestUrl() {
		if (AdsManager.getInstance().isTestDevice()) {
			return URL_BID_REQUEST_TEST;
		} else {
			return URL_BID_REQUEST_PROD;
		}
	}

	/**
	 * AsyncTask runs onPreExecute and onPostExecute on the main thread, so both callbacks arrive
	 * there.
	 */
	public static interface AdRequestListener {
		public void onRequestStarted(AdRequest request);
		public void onRequestFinished(AdRequest request, boolean successful);
	}
	
	void setPlacementId(String placementId) {
		this.placementId = placementId;
	}
	
	private String placementId;
	
	/**
	 * A request is refused while this placement still has undelivered tracking events, or when
	 * AdsManager flags an ad-network test device. In both cases the task returns false and
	 * errorDescription stays null.
	 */
	private boolean shouldFailRequest() {
		if (placementId != null) {
			if (EventsTracker.getInstance().hasPendingEvents(placementId)) {
				AdsLog.w("Denying ad request: cannot deliver previous tracking events");
				return true;
			}
		}
		if (AdsManager.getInstance().isAdNetworkTestDevice()) {
			return true;
		}
		return false;
	}
	
	private class BidRequestTask extends AsyncTask<BidRequest, Void, Boolean> {
		
		/**
		 * A missing active network counts as disconnected, which sends the task straight to the
		 * cache without any HTTP attempt.
		 */
		boolean isConnected() {
			Context context = AdsManager.getInstance().getApplicationContext();
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 

			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				return false;
			}

			return ni.isConnected();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			for (AdRequestListener l : listeners) {
				l.onRequestStarted(AdRequest.this);
			}
		}
		
		@Override
		protected Boolean doInBackground(BidRequest... params) {
			// Only the first parameter is read; start passes exactly one BidRequest.
			BidRequest request = params[0];
			
			if (shouldFailRequest()) {
				return false;
			}
			
			if (!isConnected()) {
    			return queryCache(request);
			}
			
	        HttpURLConnection connection = null;
	        DataOutputStream dataOutputStream = null;
	        InputStream inputStream = null;

	        try {
	        	URL url = new URL(getBidRequestUrl());
	        	connection = (HttpURLConnection) url.openConnection();
	        	
	        	// A connect or read timeout of 15 seconds throws, and the outer catch then falls
	        	// back to the cache.
	        	connection.setConnectTimeout(15000);
	        	connection.setReadTimeout(15000);
	        	connection.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
	    		connection.setRequestProperty("x-openrtb-version", "2.1");
	    		connection.setRequestProperty("Content-Type", "application/json");
	    		connection.setRequestProperty("Connection", "Keep-Alive"); 
	    		connection.setRequestProperty("Authorization", "Basic " + AdsManager.getInstance().getAuthorizationString());
	    		connection.setUseCaches(false);
	    		connection.setDoInput(true);
	    		connection.setDoOutput(true);
	    		
	    		dataOutputStream = new DataOutputStream(connection.getOutputStream());
	    		// The body is the BidRequest's JSON text from toString, encoded as UTF-8.
	    		dataOutputStream.write(request.toString().getBytes("UTF-8"));
	    		
	    		int responseCode = connection.getResponseCode();
	    		if (responseCode != 200) {
	    			// A 204 means no bids and fails with no cache fallback; every other non-200
	    			// status is retried from the cache.
	    			if (responseCode == 204) {
	    				// No bids
	    				AdsLog.d("OpenRTB response: no bids");
	    				errorDescription = "No bids";
	    				return false;
	    			} else {
	        			AdsLog.e("OpenRTB request failed with status code " + connection.getResponseCode());
	        			errorDescription = "Request failed with status code: " + responseCode;
	    				return queryCache(request);
	    			}
	    		}

	    		String response = InputStreamUtils.toString(connection.getInputStream());
    			AdsLog.d("Recieved openRTB response");
    			AdsLog.logLongText(response);
    			try {
    				// A response is cached only after it parses, keyed by the request. A parse
    				// failure is reported to ErrorReporter and fails with no cache fallback.
    				parseResponse(response, false);
    				AdsCache.getInstance().cacheResponse(request, response);
    				AdsLog.d("OpenRTB response parsed successfully");
    				return true;
    			} catch (Exception e) {
    				AdsLog.e("Failed to parse openRTB response", e);
    				errorDescription = "OpenRTB parsing error";
    				ErrorReporter.ParsingError error = new ErrorReporter.ParsingError(
    				        request.toString(), response, "Failed to parse openRTB response", e
    				);
    				ErrorReporter.getInstance().addError(error);
    				return false;
    			}
	        } catch (Exception e) {
    			// Any other exception, such as an I/O error or a timeout, records "Unknown error"
    			// and tries the cache.
    			AdsLog.e("Failed to perform openRTB request", e);
    			errorDescription = "Unknown error";
				return queryCache(request);
    		} finally {
    			try {
    				if (dataOutputStream != null) {
    					dataOutputStream.close();
    				}
    				if (inputStream != null) {
    					inputStream.close();
    				}
    			} catch (Exception ignore) {}
    		}
		}
		
		/**
		 * Returns false when nothing is cached for this request or the cached text fails to parse;
		 * errorDescription is left as it was.
		 */
		private boolean queryCache(BidRequest request) {
			String response = AdsCache.getInstance().getCachedResponse(request);
			if (response == null) {
				return false;
			}
			try {
				parseResponse(response, true);
				return true;
			} catch (Exception e) {
				AdsLog.e("Cannot parse cached ad response", e);
				return false;
			}
		}
		
		/**
		 * Rebuilds the ads map from scratch. Each slot with a bid has its VAST resolved and is
		 * turned into an Ad stamped with the BidRequest hash. A slot that fails is reported and
		 * skipped while the others continue, so the method throws only when no slot produced an
		 * ad.
		 */
		private void parseResponse(String response, boolean offline) throws UnsupportedEncodingException, JSONException, InvalidVASTException, Ad.InvalidAdException {
            int requestHash = AdRequest.this.request.hashCode();
			BidResponse rtbResponse = new BidResponse(new JSONObject(response));
			// Cookies from the bid response are stored, and the constructor attaches them to later
			// requests.
			if (rtbResponse.getCookies().size() > 0) {
				CookieManager.getInstance().setCookies(rtbResponse.getCookies());
			}
			// The map is filled on the background thread and read by getAd only after
			// onPostExecute sets finished.
			ads = new HashMap<Slot, Ad>();
			for (Slot slot : request.getSlots()) {
				Bid bid = rtbResponse.getBid(slot.getId());
				if (bid == null) {
					continue;
				}
				try {
					VASTDocument doc = VASTDocument.fromString(bid.getAdMarkup());
					VASTAd innerAd = doc.getAd();
					// Wrappers are followed until an inline ad is reached. A chain of wrapper,
					// wrapper, inline takes two fetches: online each fetched document is cached
					// under its URL, and offline it is read from the cache by that URL. createAd
					// then receives the outermost document.
					while (innerAd.getWrapper() != null) {
						AdsLog.v("Opening VAST wrapper for slot " + slot.getId());
						String url = innerAd.getWrapper().getNextVastUrl();
						if (offline) {
							String vast = AdsCache.getInstance().getCachedResponse(url);
							innerAd.getWrapper().open(vast);
						} else {
							String vast = innerAd.getWrapper().open();
							AdsCache.getInstance().cacheResponse(url, vast);
						}
						innerAd = innerAd.getWrapper().getAd();
					}
 					Ad ad = Ad.createAd(doc);
					ad.setRequestHashCode(requestHash);
					ads.put(slot, ad);
				} catch (Exception e) {
					AdsLog.e("Cannot parse ad for slot " + slot.getId(), e);
					ErrorReporter.ParsingError error = new ErrorReporter.ParsingError(
							AdRequest.this.request.toString(), response, "Cannot parse ad for slot " + slot.getId(), e
					);
					ErrorReporter.getInstance().addError(error);
				}
			}
			// This exception reaches the callers' catch blocks, which turn it into a false result.
			if (ads.size() == 0) {
    			throw new RuntimeException(
    					"Invalid openRTB response: no ads");
			}
			AdsLog.d("Final VAST response is ready");
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread: completion state is set before listeners are notified, so
			// they can call getAd at once.
			finished = true;
			finishedSuccessfully = result;
			for (AdRequestListener l : listeners) {
				l.onRequestFinished(AdRequest.this, finishedSuccessfully);
			}
		}
		
	}
	
	/**
	 * ads is null until a parse begins; finished and finishedSuccessfully together gate both getAd
	 * methods.
	 */
	private Map<Slot, Ad> ads;
	private BidRequest request;
	private BidRequestTask task;
	private boolean finished;
	private boolean finishedSuccessfully;
	private String errorDescription;
	
	/**
	 * AdsManager must be initialized first. Stored cookies go under the request extension
	 * "cookies" as an object keyed by cookie domain; a JSON error is logged and the request
	 * continues without cookies.
	 */
	public AdRequest() {
		if (!AdsManager.getInstance().isInitialized()) {
			throw new RuntimeException("You must initialize AdsManager before showing any ads");
		}
		request = new BidRequest();
		List<DspCookie> cookies = CookieManager.getInstance().getCookies();
		if (cookies.size() > 0) {
			try {
				JSONObject cookiesObject = new JSONObject();
				for (DspCookie cookie : cookies) {
					cookiesObject.put(cookie.getDomain(), cookie.getCookieAsJson());
				}
				request.getExtension().put("cookies", cookiesObject);
			} catch (JSONException e) {
				AdsLog.e("Cannot put cookies inside bid request", e);
			}	
		}
	}
	
	public AdRequest(AdType adType, int width, int height) {
		this();
		addSlot(adType, width, height);
	}
	
	/**
	 * Any type other than VIDEO becomes a banner slot.
	 */
	private Slot createSlot(AdType type, int width, int height) {
		Slot slot;
		if (type == AdType.VIDEO) {
			slot = new VideoSlot(width, height);
		} else {
			slot = new BannerSlot(width, height);
		}
		return slot;
	}
	
	public Slot addSlot(Slot slot) {
		request.addSlot(slot);
		return slot;
	}
	
	public Slot addSlot(AdType type, int width, int height) {
		Slot slot = createSlot(type, width, height);
		request.addSlot(slot);
		return slot;
	}
	
	public List<Slot> getSlots() {
		return request.getSlots();
	}
	
	/**
	 * Returns null before a successful finish or when no ad was built. With two slots and one
	 * filled, that one ad is returned; with both filled it throws, and getAd(Slot) must be used.
	 */
	public Ad getAd() {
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
	 * The lookup uses the Slot objects that were put into the request, so pass a slot returned by
	 * addSlot or getSlots.
	 */
	public Ad getAd(Slot slot) {
		if (!finished || !finishedSuccessfully) {
			return null;
		}
		return ads.get(slot);
	}
	
	/**
	 * A new task is created on each call, because an AsyncTask can execute only once; this also
	 * lets the same request be started again.
	 */
	public void start() {
		if (!AdsManager.getInstance().isInitialized()) {
			throw new IllegalStateException("You must initialize the AdsManager before showing any ads");
		}
		if (request.getSlots().size() == 0) {
			throw new IllegalStateException("You must add least one slot before executing AdRequest");
		}
		
		AdsLog.d("Starting openRTB: " + request.toString());
		
		// Earlier results are cleared so a rerun never exposes stale ads.
		ads = null;
		finished = false;
		finishedSuccessfully = false;
		errorDescription = null;
		
		task = new BidRequestTask();
		task.execute(request);
	}
	
	/**
	 * Marks the request as finished and unsuccessful right away, and does nothing if start was
	 * never called. If the cancel lands before the task completes, AsyncTask skips onPostExecute,
	 * so listeners get no onRequestFinished call.
	 */
	public void cancel() {
		if (task != null) {
			task.cancel(true);
            finished = true;
            finishedSuccessfully = false;
            errorDescription = "Cancelled";
		}
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean isSuccessful() {
		return finishedSuccessfully;
	}
	
	public String getErrorDescription() {
		return errorDescription;
	}
	
	/**
	 * A plain list; it is changed through the methods below and iterated in the task's main-thread
	 * callbacks.
	 */
	private List<AdRequestListener> listeners = new ArrayList<AdRequestListener>();
	
	public void addAdRequestListener(AdRequestListener l) {
		listeners.add(l);
	}
	
	public void removeAdRequestListener(AdRequestListener l) {
		listeners.remove(l);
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

	public int describeContents() {
        return 0;
    }

    /**
     * Writes, in order, the request, the ad count (or -1 for a null map), each slot and ad pair,
     * both flags as bytes, and the error text; the private constructor reads in the same order.
     * Listeners and the task are not written, so a restored request has neither.
     */
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeValue(request);
    	
    	if (this.ads == null) {
    	    dest.writeInt(-1);
    	} else {
            final int size = this.ads.size();
            dest.writeInt(size);
            
            Set<Slot> slots = this.ads.keySet();
            for (Slot slot : slots) {
                dest.writeValue(slot);
                dest.writeValue(this.ads.get(slot));                
            }
    	}
    	
    	dest.writeByte((byte) (finished ? 1 : 0));
    	dest.writeByte((byte) (finishedSuccessfully ? 1 : 0));
    	dest.writeString(errorDescription);
    }
    
    /**
     * A count of -1 leaves ads null, just as it was before a parse.
     */
    private AdRequest(Parcel src) {
    	request = (BidRequest) src.readValue(BidRequest.class.getClassLoader());
    	
        final int size = src.readInt();
        if (size != -1) {
            this.ads = new HashMap<Slot, Ad>(size);        
            for (int i = 0; i < size; i++) {
                final Slot slotKey = (Slot) src.readValue(Slot.class.getClassLoader());
                final Ad ad = (Ad) src.readValue(Ad.class.getClassLoader());
                this.ads.put(slotKey, ad);
            }
        }
    	
    	finished = src.readByte() != 0;
    	finishedSuccessfully = src.readByte() != 0;
    	errorDescription = src.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances through the private
     * constructor.
     */
    public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
        public AdRequest createFromParcel(Parcel in) {
            return new AdRequest(in);
        }

        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };
}
