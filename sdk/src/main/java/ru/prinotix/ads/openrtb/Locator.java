/*
 * Tracks the device's best known location as a process-wide singleton and reports changes to
 * registered LocatorListener objects. On first use it seeds currentLocation from the last known
 * network and GPS fixes and tries to register a passive listener that stays on for the singleton's
 * life. requestLocationUpdates adds short, throttled bursts of active network and GPS updates that
 * end after 30 seconds or as soon as a good-enough fix arrives. Every candidate fix passes through
 * isBetterLocation before setCurrentLocation stores it and notifies listeners; update callbacks
 * and the stop timer run on the main looper.
 */
package ru.prinotix.ads.openrtb;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import ru.prinotix.ads.PrinoTixInternal;
import ru.prinotix.ads.AdsLog;

/**
 * Enum singleton. The first access runs the constructor, which needs PrinoTixInternal's application
 * context to be available.
 */
public enum Locator {
	
	INSTANCE;
	
	public static Locator getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Used both to hop requestLocationUpdates onto the main thread and to schedule the timed stop
	 * of active updates.
	 */
	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	
	private LocationManager manager;
	
	/**
	 * Start as true only when the device lists the provider; turned off if reading its last fix
	 * throws SecurityException, after which that provider is never used again.
	 */
	private boolean hasGpsSupport;
	private boolean hasNetworkSupport;
	
	private static final int SUFFICIENT_RECENCY_MS = 5 * 60 * 1000; //5 minutes
	private static final float SUFFICIENT_ACCURACY_M = 100;
	private static final int MINUTE_MS = 60 * 1000;
	private static final int MAX_UPDATING_TIME_MS = 30 * 1000;
	private static final int MAX_UPDATING_FREQUENCY_MS = 3 * MINUTE_MS;
	
	/**
	 * Wall-clock time of the last active burst, zero until the first one, which is what lets the
	 * first call through the throttle.
	 */
	private long lastLocationUpdatesRequest;
	
	
	//make singleton
	Locator() {
		AdsLog.v("Starting locator");
		
		// Requires the application context to be set up already; the enum constructor runs on
		// first access of INSTANCE.
		manager = (LocationManager) PrinoTixInternal.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		
		hasGpsSupport = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
		hasNetworkSupport = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
		
		AdsLog.i("Coarse location enabled: "+hasNetworkSupport);
		AdsLog.i("GPS location enabled: "+hasGpsSupport);
				
				
        // The network fix is taken without comparison because currentLocation is still null here;
        // the GPS fix below only replaces it if isBetterLocation says so.
        if (hasNetworkSupport) try {
            Location lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            AdsLog.v("Last known network location: " + locationToString(lastLocation));
            if (lastLocation != null) setCurrentLocation(lastLocation);
        } catch (SecurityException e) {
            hasNetworkSupport = false;
            AdsLog.w("Coarse location is disallowed. Add ACCESS_COARSE_LOCATION permission to support automatic location tracking.");
        }

        if (hasGpsSupport) try {
            Location lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            AdsLog.v("Last known gps location: " +locationToString(lastLocation));
            if (isBetterLocation(lastLocation, currentLocation)) setCurrentLocation(lastLocation);
        } catch (SecurityException e) {
            hasGpsSupport = false;
            AdsLog.w("GPS location is disallowed. Add ACCESS_FINE_LOCATION permission to support automatic location tracking.");
        }

        try {
            // Stays registered permanently (at least 1 minute and 100 m apart) and picks up fixes
            // requested by others, on the main looper. stopLocationUpdates does not remove it.
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MINUTE_MS, 100, passiveLocationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            AdsLog.w("Passive location is disallowed. Add ACCESS_FINE_LOCATION permission to support automatic location tracking.");
        }
	}
	
	/**
	 * Receives fixes produced for other requesters, with no active request of its own.
	 */
	private LocationListener passiveLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
            AdsLog.v("Passive location listener recieved location: "+locationToString(location));
			if (isBetterLocation(location, currentLocation)) setCurrentLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}		
	};
	
	
	/**
	 * Active listener registered only during a burst and removed by stopLocationUpdates.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
            AdsLog.v("Active location listener recieved location: "+locationToString(location));
			if (isBetterLocation(location, currentLocation)) setCurrentLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}		
	};
	
	public void requestLocationUpdates() {
		// Off the main thread the call re-posts itself and returns, so the throttle fields are
		// only touched from one thread.
		if (Looper.myLooper()!=Looper.getMainLooper()) {
			mainLoopHandler.post(new Runnable() {
				@Override
				public void run() {
					requestLocationUpdates();
				}
			});
			return;
		}

		long now = new Date().getTime();
		// Throttle: with a fix, at most one burst per 3 minutes; without one, one per 31 seconds,
		// so a burst (30 s) has always ended before the next starts. Example: no fix and a request
		// 20 s after the last burst returns early; at 35 s it proceeds.
		if ((currentLocation!=null && now-lastLocationUpdatesRequest<MAX_UPDATING_FREQUENCY_MS) 
		 || (currentLocation==null && now-lastLocationUpdatesRequest<MAX_UPDATING_TIME_MS+1000)) return;

        AdsLog.v("Location updates requested");
		
		lastLocationUpdatesRequest = now;
		
		// Zero time and distance minimums ask for every fix the providers produce, which is why
		// the burst is bounded by the delayed stop below.
		if (hasNetworkSupport) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		if (hasGpsSupport) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

		// Each burst schedules its own stop 30 s later, even if a good fix already stopped updates
		// earlier; removing updates twice is harmless here.
		mainLoopHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			 stopLocationUpdates();
			}
		}, MAX_UPDATING_TIME_MS);
		
	}
	
	
	private void stopLocationUpdates() {
		AdsLog.v("Location updates stoped");
		manager.removeUpdates(locationListener);
		// A burst that ends with no fix at all is what flags the location as undeterminable and
		// notifies listeners.
		if (currentLocation==null) setCannotDetermineLocation(true);
	}
	
	
	/**
	 * Providers lost to a SecurityException count as disabled without querying the manager.
	 */
	public boolean isAnyLocationServiceEnabled() {
		boolean netEnabled = hasNetworkSupport?manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER):false;
		boolean gpsEnabled = hasGpsSupport?manager.isProviderEnabled(LocationManager.GPS_PROVIDER):false;
		return netEnabled || gpsEnabled;
	}
	
	
	private boolean cannotDetermineLocation;
	
	private void setCannotDetermineLocation(boolean value) {
		cannotDetermineLocation = value;
		// Only setting the flag notifies; clearing it is silent. The listener list is copied so a
		// listener may remove itself from inside the callback.
		if (value) for (LocatorListener l:new ArrayList<LocatorListener>(listeners)) l.onCannotDetermineLocation();
	}
	
	public boolean cannotDetermineLocation() {
		return cannotDetermineLocation;
	}
	
	
	private Location currentLocation;
	
	/**
	 * Callers pass only non-null fixes, but the null branch keeps the store safe: no listeners are
	 * notified and nothing stops.
	 */
	private void setCurrentLocation(Location l) {
		AdsLog.v("New location set: "+locationToString(l));
		
		currentLocation = l;
		if (l!=null) {
			boolean locationIsGoodEnough = isLocationGoodEnough(l);
			// Any real fix clears the undeterminable flag, even a poor one.
			setCannotDetermineLocation(false);
			for (LocatorListener locListener : new ArrayList<LocatorListener>(listeners)) locListener.onLocationUpdated(l, locationIsGoodEnough);
		}
		// A fresh, accurate fix ends the active burst early, saving power; the passive listener
		// keeps running.
		if (isLocationGoodEnough(l)) stopLocationUpdates();
	}
	
	
	public boolean hasValidCurrentLocation() {
		return isLocationGoodEnough(currentLocation);
	}
	
	public Location getCurrentLocation() {
		return currentLocation;
	}
	

	/* Location listeners support
	 * 
	 */
	
	private List<LocatorListener> listeners = new LinkedList<LocatorListener>();
	
	public void addLocatorListener(LocatorListener l) {
		// Duplicates are ignored, so a listener is notified once per event however often it
		// registers.
		if (!listeners.contains(l)) listeners.add(l);
	}
	
	public void removeLocatorListener(LocatorListener l) {
		listeners.remove(l);
	}
	
	public interface LocatorListener {
		public void onLocationUpdated(Location loc, boolean locationIsGoodEnough);
		public void onCannotDetermineLocation();
	}

	
	/*Location determination logic below:
	 */	
	
	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 * @return True if new Location is better, false otherwise.
	 */	
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Decision order: null loses, no current fix wins, then age beyond 5 minutes decides
        // outright, then accuracy. Example: a fix 2 minutes newer with accuracy 150 m against 50 m
        // has delta 100, less accurate but not by over 200, so it wins only if both come from the
        // same provider.
        if (location == null) return false; //no location at all
        
        if (currentBestLocation == null) return true; // A new location is always better than no location
        

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > SUFFICIENT_RECENCY_MS;
        boolean isSignificantlyOlder = timeDelta < -SUFFICIENT_RECENCY_MS;
        boolean isNewer = timeDelta > 0;

        // If it's been more than five minutes since the current location, use the new location
        if (isSignificantlyNewer) return true;
        // If the new location is more than five minutes older, it must be worse
        else if (isSignificantlyOlder) return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) return true;
        else if (isNewer && !isLessAccurate) return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true; 
        else return false;
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null provider names count as the same provider.
        if (provider1 == null) return provider2 == null; 
        return provider1.equals(provider2);
    }
    
    /**
     * Used only in log output; the good/better labels are judged against the current fix at the
     * time of logging.
     */
    private String locationToString(Location l) {
    	if (l==null) return "unknown";
    	boolean isGoodEnough = isLocationGoodEnough(l);
    	boolean isBetter = isBetterLocation(l, currentLocation);
    	return (isGoodEnough?"good ":"bad ")+(isBetter?"better ":"worse ")+l.toString();
    }
    
    /**
     * Good enough means taken under 5 minutes ago by the wall clock and reported accuracy under
     * 100 m; both limits are strict, so exactly 100 m fails.
     */
    private static boolean isLocationGoodEnough(Location l) {
    	if (l==null) return false;
    	long recency = new Date().getTime() - l.getTime();
    	float accuracy = l.getAccuracy();
    	return (recency < SUFFICIENT_RECENCY_MS && accuracy < SUFFICIENT_ACCURACY_M);
    }

}
