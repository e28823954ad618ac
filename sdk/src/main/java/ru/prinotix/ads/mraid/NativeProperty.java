/*
 * Each constant pushes one piece of device or container state into an MRAID web view by building a
 * JavaScript string and passing it to MraidEngine.executeJavascript. Most constants wrap an object
 * fragment in window.mraidbridge.fireChangeEvent through sendChangeEvent. MAX_SIZE, both POSITION
 * constants and both ORIENTATION constants run their own scripts instead. Device facts come from
 * the Context chosen by getContext and from the static capability probes, which ask the
 * PackageManager whether any activity answers a given intent.
 */
package ru.prinotix.ads.mraid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;

import java.util.List;
import java.util.Locale;

import ru.prinotix.ads.PrinoTixInternal;
import ru.prinotix.ads.MraidEngine;

public enum NativeProperty {

	PLACEMENT {
		public void sendCurrentState(MraidEngine mraidEngine) {
			sendChangeEvent(
					mraidEngine,
					String.format(Locale.US, "placementType: '%s'",
							mraidEngine.getPlacementType().getValue()));
		}
	},
	SUPPORTS {
		public void sendCurrentState(MraidEngine mraidEngine) {
			Context context = getContext(mraidEngine);
			// Booleans are written as the bare words true or false, so the fragment parses as a
			// JavaScript object literal with boolean members, not strings.
			String event = String.format(
					Locale.US,
					"supports: {sms: %s, tel: %s, calendar: %s, storePicture: %s, inlineVideo: %s}",
					isSmsAvailable(context) ? "true" : "false",
					isTelAvailable(context) ? "true" : "false",
					isCalendarAvailable(context) ? "true" : "false",
					isStorePictureSupported(context) ? "true" : "false",
					isInlineVideoAvailable(context) ? "true" : "false");

			sendChangeEvent(mraidEngine, event);
		}
	},

	SCREEN_SIZE {
		public void sendCurrentState(MraidEngine mraidEngine) {
			Context context = getContext(mraidEngine);
			int width = WindowUtils.getScreenWidthDip(context);
			// SCREEN_SIZE passes true to getScreenHeightDip while MAX_SIZE passes false, so the
			// two heights may differ; ExpandProperties.normalize accepts either one as full
			// screen.
			int height = WindowUtils.getScreenHeightDip(context, true);
			String event = String.format(Locale.US,
					"screenSize: {width: %d, height: %d}", width, height);
			sendChangeEvent(mraidEngine, event);
		}
	},

	VIEWABLE {
		public void sendCurrentState(MraidEngine mraidEngine) {
			boolean isViewable = mraidEngine.isVisible();
			String event = String.format(Locale.US, "viewable: %s",
					isViewable ? "true" : "false");
			sendChangeEvent(mraidEngine, event);
		}
	},

	MAX_SIZE {
		public void sendCurrentState(MraidEngine mraidEngine) {
			Context context = getContext(mraidEngine);
			int maxSizeWidth = WindowUtils.getScreenWidthDip(context);
			// Sent as a direct mraid.setMaxSize call rather than a change event; a 360x640 dip
			// screen yields mraid.setMaxSize({width:360,height:640});
			int maxSizeHeight = WindowUtils.getScreenHeightDip(context, false);
			String js = String.format(Locale.US,
					"mraid.setMaxSize({width:%d,height:%d});", maxSizeWidth,
					maxSizeHeight);
			mraidEngine.executeJavascript(js);
		}
	},

	DEFAULT_POSITION {
		public void sendCurrentState(MraidEngine mraidEngine) {
			// The string form of getDefaultPosition is inserted verbatim as the call argument, so
			// it must already be a valid JavaScript expression such as an object literal.
			String js = "mraid.setDefaultPosition("
					+ mraidEngine.getDefaultPosition() + ");";
			mraidEngine.executeJavascript(js);
		}
	},

	CURRENT_POSITION {
		public void sendCurrentState(MraidEngine mraidEngine) {
			String js = "mraid.setCurrentPosition("
					+ mraidEngine.getCurrentPosition() + ");";
			mraidEngine.executeJavascript(js);
		}
	},

	CONTAINER_STATE {
		public void sendCurrentState(MraidEngine mraidEngine) {
			sendChangeEvent(
					mraidEngine,
					"state: '"
							+ mraidEngine.getMraidState().toString()
									.toLowerCase(Locale.US) + "'");
		}
	},

	ORIENTATION_DEFINE {
		public void sendCurrentState(MraidEngine engine) {
			// Redefines window.orientation as a getter that returns the engine's value; page code
			// that reacts to the orientationchange event dispatched by ORIENTATION_NOTIFY reads
			// through this getter.
			StringBuilder javascript = new StringBuilder();
			javascript.append(
					"window.__defineGetter__('orientation', function() { return ")
					.append(engine.getOrientation().getValue()).append(";});");
			engine.executeJavascript(javascript.toString());
		}
	},

	ORIENTATION_NOTIFY {
		public void sendCurrentState(MraidEngine engine) {
			StringBuilder javascript = new StringBuilder();
			// An immediately invoked function keeps the event variable out of the page's global
			// scope; the event bubbles and cannot be cancelled.
			javascript.append("(function(){").append(
					"var event = document.createEvent('Events');").append(
					"event.initEvent('orientationchange', true, false);")
					.append("window.dispatchEvent(event);").append("})();");
			engine.executeJavascript(javascript.toString());
		}
	};

	public abstract void sendCurrentState(MraidEngine mraidEngine);

	protected void sendChangeEvent(MraidEngine mraidEngine, String event) {
		String js = "window.mraidbridge.fireChangeEvent({" + event + "});";
		mraidEngine.executeJavascript(js);
	}

	protected Context getContext(MraidEngine mraidEngine) {
		// Prefers the engine's current activity and falls back to the application context when
		// there is none.
		Context activity = mraidEngine.getCurrentActivity();
		return activity != null ? activity : PrinoTixInternal
				.getApplicationContext();
	}

	protected int pxToDp(Context context, int px) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(px / density);
	}

	private static boolean canHandleIntent(Context context, Intent intent) {
		// With flags 0 the query also counts activities that lack the default category; any
		// non-empty result reports the capability as available.
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				0);
		return list.size() > 0;
	}

	public static boolean isTelAvailable(Context context) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"));
		return canHandleIntent(context, intent);
	}

	public static boolean isSmsAvailable(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:"));
		return canHandleIntent(context, intent);
	}

	public static boolean isStorePictureSupported(Context context) {
		// Returns true only when external storage is mounted and WRITE_EXTERNAL_STORAGE is granted
		// to this process or its caller; if either check fails, the result is false.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED))
			if (context
					.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				return true;
		return false;
	}

	public static boolean isCalendarAvailable(Context context) {
		// CalendarContract exists only from API 14, so older devices report false without building
		// the intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setData(CalendarContract.Events.CONTENT_URI);
			return canHandleIntent(context, intent);
		}
		return false;
	}

	public static boolean isInlineVideoAvailable(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
