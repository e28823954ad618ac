/*
 * Produces device identifiers. bestId prefers the Google Play services advertising id, falls back
 * to an installation id stored in a file, and finally to a random UUID kept for the process. A
 * missing advertising id is remembered in a static flag, so later calls skip the lookup. The
 * installation id is written once per file as a SHA-1 hex digest and cached in memory after the
 * first read.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class UDID {

	/**
	 * Returns the digest as lowercase hex, 40 characters for SHA-1.
	 */
	private static String sha1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
		mDigest.update(input.getBytes("iso-8859-1"), 0, input.length());
		return convertToHex(mDigest.digest());
	}

	/**
	 * Each byte becomes two lowercase hex characters, high nibble first; 0xA3 gives "a3". The
	 * do-while runs exactly twice per byte.
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static class AdvertisingId {
		/**
		 * Holds the limit-ad-tracking flag; bestId ignores the id when it is set.
		 */
		public final boolean disabled;
		public final String id;

		private AdvertisingId(boolean disabled, String id) {
			this.disabled = disabled;
			this.id = id;
		}
	}

	/**
	 * Set after an IOException or missing Play services, after which advertisingId returns null
	 * without calling out for the rest of the process; other exceptions leave it unset, so the
	 * lookup is retried.
	 */
	private static boolean advIdNotAvailable = false;
	private static String temporaryGeneratedUUID;

	/**
	 * The Play services call blocks, so this must run off the main thread; the
	 * IllegalStateException it raises there is rethrown unchecked.
	 */
	public static AdvertisingId advertisingId() {
		if (advIdNotAvailable) {
			return null;
		}
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AdsManager.getInstance().getApplicationContext());
			return new AdvertisingId(adInfo.isLimitAdTrackingEnabled(), adInfo.getId());
		} catch (IOException e) {
			AdsLog.w("Advertising id is not available - IOException");
			advIdNotAvailable = true;
		} catch (GooglePlayServicesNotAvailableException e) {
			AdsLog.w("Advertising id is not available - GooglePlayServicesNotAvailableException");
			advIdNotAvailable = true;
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			AdsLog.w("Failed to retrieve advertising id", e);
		}
		return null;
	}

	/**
	 * Created once per process and never stored, so it changes after a restart.
	 */
	private static String getTemporaryId() {
		if (TextUtils.isEmpty(temporaryGeneratedUUID)) {
			temporaryGeneratedUUID = UUID.randomUUID().toString();
		}
		return temporaryGeneratedUUID;
	}

	/**
	 * Missing Play services leads to the installation id, then to the temporary UUID if that
	 * fails. Any other failed lookup, an empty id, or limited ad tracking gives the temporary
	 * UUID, never the installation id.
	 */
	public static String bestId() {
		AdvertisingId advId = advertisingId();
		if (advIdNotAvailable) {
			try {
				return id();
			} catch (Exception e) {
				AdsLog.e("Cannot recover device id", e);
				return getTemporaryId();
			}
		}
		if (advId == null || advId.disabled || TextUtils.isEmpty(advId.id)) {
			return getTemporaryId();
		} else {
			return advId.id;
		}
	}

	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * Synchronized so the file is created and read once. On failure sID stays null, so the next
	 * call retries, and the error surfaces as a RuntimeException.
	 */
	public synchronized static String id() {
		if (sID == null) {
			File installation = new File(AdsManager.getInstance().getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Reads the whole file and decodes it with the default charset, the same one used by
		// getBytes when it was written.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	/**
	 * Sources are tried in order: ANDROID_ID, the telephony device id, then a random UUID; any
	 * exception also leads to the random UUID. The stored value is the 40-char SHA-1 hex, or the
	 * raw string if hashing fails. A failed write is logged and its file removed, so it is written
	 * again later.
	 */
	private static void writeInstallationFile(File installation) throws IOException {
		String idString = null;
		try {
			Context appContext = AdsManager.getInstance().getApplicationContext();
			String androidid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			// One specific ANDROID_ID value is treated as unusable and falls through to the
			// telephony device id.
			if (!TextUtils.isEmpty(androidid) && !"9774d56d682e549c".equals(androidid)) {
				// The prefix marks the source, and nameUUIDFromBytes gives the same UUID for the
				// same input.
				idString = "androidid|" + UUID.nameUUIDFromBytes(androidid.getBytes("utf8")).toString();
			} else {
				final TelephonyManager tManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				final String tmDevice = tManager.getDeviceId();
				if (tmDevice != null) {
					idString = "androidimei|" + UUID.nameUUIDFromBytes(tmDevice.getBytes("utf8")).toString();
				}
			}
		} catch (Exception e) {
			idString = null;
		}
		if (idString == null) {
			// Random fallback, so it differs for each newly written installation file.
			idString = "androidguid|" + UUID.randomUUID().toString();
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(installation);
			String finalId = null;
			try {
				finalId = sha1(idString);
			} catch (Exception e) {
				finalId = idString;
			}
			out.write(finalId.getBytes());
		} catch (Exception e) {
			AdsLog.w("Failed to save device id", e);
			installation.delete();
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}
}
