/*
 * Gathers a snapshot of the Android device and its network, then turns it into a JSON object for
 * an ad request. The package-level constructor reads the IP addresses, SIM operator codes,
 * language, build data, active network kind and screen metrics once. Later, toJSON adds CPU-based
 * values to the ext object and writes out every field that is set. An instance can travel through
 * a Parcel: writeToParcel and the private Parcel constructor must keep the same field order, and
 * the ext object is not carried across.
 */
package ru.prinotix.ads.openrtb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.PrinoTixInternal;
import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.UDID;

class Device implements Parcelable {
	/**
	 * IPv4 or IPv6 address of the device, return null on failure
	 */
	static String getIPAddress(boolean useIPv4) {
	  // Picks the first non-loopback address of the requested family, in the order the interfaces
	  // and their addresses are listed; any exception along the way is logged and yields null.
	  try {
	    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	    for (NetworkInterface intf : interfaces) {
	      List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	      for (InetAddress addr : addrs) {
	        if (!addr.isLoopbackAddress()) {
	          String sAddr = addr.getHostAddress().toUpperCase(Locale.US);
	          boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
	          if (useIPv4) {
	            if (isIPv4) 
	              return sAddr;
	          } else {
	            if (!isIPv4) {
						// The text is upper-cased first, so a link-local "fe80::1%wlan0" becomes
						// "FE80::1%WLAN0" and is returned as "FE80::1".
						int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
						return delim<0 ? sAddr : sAddr.substring(0, delim);
					}
	          }
	        }
	      }
	    }
	  } catch (Exception ex) {
		  AdsLog.e("Cannot retrieve device ip address", ex);
	  }
	  return null;
	}
	
	private enum ConnectionType {
		UNKNOWN(0), ETHERNET(1), WIFI(2), CELLULAR_UNKNOWN(3),
		CELLULAR_2G(4), CELLULAR_3G(5), CELLULAR_4G(6);
		/**
		 * Numeric code written out as "connectiontype" by toJSON.
		 */
		private int val;

		private ConnectionType(int val) {
			this.val = val;
		}

		/**
		 * A null info, meaning no active network, maps to UNKNOWN. Mobile and WiMAX types are
		 * graded by subtype, and any subtype not listed falls back to CELLULAR_UNKNOWN.
		 */
		public static ConnectionType fromNetworkInfo(NetworkInfo info) {
			if (info == null)
				return UNKNOWN;

			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_WIMAX:
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					return CELLULAR_3G;
					
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return CELLULAR_4G;
					
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return CELLULAR_2G;
				
				default:
					return CELLULAR_UNKNOWN;
				}
				
			case ConnectivityManager.TYPE_WIFI:
				return WIFI;
				
			case ConnectivityManager.TYPE_ETHERNET:
				return ETHERNET;
			default:
				return UNKNOWN;
			}
		}
	}

	private String ipv4, ipv6;
	private Geo geo;
	private String carrier;
	private String language;
	private String manufacturer, model;
	private String os = "Android";
	private String osv;
	private int jsSupported = 1;
	private ConnectionType connectionType = ConnectionType.UNKNOWN;
	private int deviceType = 1;
	
	/**
	 * Holds the mcc, mnc and screen values from the constructor; toJSON adds to it and writes it
	 * as "ext".
	 */
	private JSONObject extension;
	
	Device() {
		extension = new JSONObject();
		ipv4 = getIPAddress(true);
		ipv6 = getIPAddress(false);
		
		geo = new Geo(true);
		
		
		Context context = PrinoTixInternal.getApplicationContext();
		
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Operator data is read only when the SIM is ready and reports a non-empty operator
			// code. Otherwise carrier, mcc and mnc stay unset.
			if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String simOperator = manager.getSimOperator();
				if (!TextUtils.isEmpty(simOperator)) {
					carrier = manager.getNetworkOperatorName();
					// The first three digits are the MCC and the rest the MNC, so "123045" gives
					// mcc 123 and mnc 45, because parseInt drops the leading zero. A code shorter
					// than three characters throws, and that exception is logged here.
					int mcc = Integer.parseInt(simOperator.substring(0, 3));
					int mnc = Integer.parseInt(simOperator.substring(3));
					extension.put("mcc", mcc);
					extension.put("mnc", mnc);
				}
			}
		} catch (Exception e) {
			AdsLog.w("Cannot get operator, mcc and mnc", e);
		}

		language = context.getResources().getConfiguration().locale.getLanguage();

		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		osv = Build.VERSION.RELEASE;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// May be null when nothing is connected, which fromNetworkInfo turns into UNKNOWN.
		NetworkInfo activeInfo = cm.getActiveNetworkInfo();
		connectionType = ConnectionType.fromNetworkInfo(activeInfo);
		
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			extension.put("density", metrics.density);
			extension.put("swidth", metrics.widthPixels);
			extension.put("sheight", metrics.heightPixels);
		} catch (JSONException e) {
			// JSONException is checked, so it is rewrapped as unchecked to keep the constructor's
			// signature free of it.
			throw new RuntimeException("Unknown internal error", e);
		}
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. The extension is not read,
	 * so it stays null until toJSON replaces it.
	 */
	private Device(Parcel in) {
		ipv4 = in.readString();
		ipv6 = in.readString();
		geo = (Geo) in.readValue(Geo.class.getClassLoader());
		carrier = in.readString();
		language = in.readString();
		manufacturer = in.readString();
		model = in.readString();
		os = in.readString();
		osv = in.readString();
		jsSupported = in.readInt();
		connectionType = (ConnectionType) in.readValue(ConnectionType.class.getClassLoader());
		deviceType = in.readInt();
	}
	
	public Geo getGeo() {
		return geo;
	}

	JSONObject toJSON() throws InvalidRequestException, JSONException {
		JSONObject json = new JSONObject();
		
		// Null fields are left out of the output rather than written as JSON null.
		if (ipv4 != null)
			json.put("ip", ipv4);
		if (ipv6 != null)
			json.put("ipv6", ipv6);
		if (geo != null)
			json.put("geo", geo.toJSON());
		
		json.put("dpidsha1", UDID.bestId());
		if (carrier != null)
			json.put("carrier", carrier);
		if (language != null)
			json.put("language", language);
		if (manufacturer != null)
			json.put("make", manufacturer);
		if (model != null)
			json.put("model", model);
		if (os != null)
			json.put("os", os);
		if (osv != null)
			json.put("osv", osv);
		json.put("js", jsSupported);
		json.put("connectiontype", connectionType.val);
		json.put("devicetype", deviceType);
		
		// Covers instances rebuilt from a Parcel. Such an instance ends up with an empty ext
		// object, so mcc, mnc and the screen values are absent.
		if (extension == null) {
			extension = new JSONObject();
		}
		
		// A value of 0 is handled below as unknown speed.
		long cpuFreq = CpuInfo.getCpuSpeedKHz();
		
		// MRAID is disabled on old API levels and on slow CPUs
		boolean mraidDisabled = false;
		mraidDisabled |= Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		// The threshold is in kHz, so 1000000 (1.0 GHz) disables MRAID, while 0 only skips this
		// check and omits "cpu_freq".
		mraidDisabled |= (cpuFreq != 0 && cpuFreq < 1200000);
		
		// put replaces existing keys, so repeated toJSON calls refresh these entries instead of
		// duplicating them.
		extension.put("mraid_disabled", mraidDisabled);
		extension.put("sdk_int", Integer.toString(Build.VERSION.SDK_INT));
		if (cpuFreq != 0)
			extension.put("cpu_freq", cpuFreq);
		extension.put("cpu_cores", CpuInfo.getCoresCount());
		
		json.put("ext", extension);
		return json;
	}

	//---------------------------------------------------------------------
	//
	//  Parcelable
	//
	//---------------------------------------------------------------------

	public int describeContents() {
		return 0;
	}

	/**
	 * The order of these writes is the format read back by Device(Parcel). Reordering one side
	 * without the other corrupts every later field.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ipv4);
		dest.writeString(ipv6);
		dest.writeValue(geo);
		dest.writeString(carrier);
		dest.writeString(language);
		dest.writeString(manufacturer);
		dest.writeString(model);
		dest.writeString(os);
		dest.writeString(osv);
		dest.writeInt(jsSupported);
		dest.writeValue(connectionType);
		dest.writeInt(deviceType);
	}

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {

		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}

		public Device[] newArray(int size) {
			return new Device[size];
		}
	};
}
