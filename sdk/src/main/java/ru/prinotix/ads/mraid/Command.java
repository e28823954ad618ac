/*
 * Each constant implements perform for one MRAID call, and execute is the shared entry point.
 * execute turns the query parameters into a map and runs perform. It reports a tracking event for
 * the constants built with tracked true, and turns any exception into an unsuccessful
 * CommandResult. The private helpers serve the calls that need more than one engine method: toJson
 * for the property setters; askToStorePicture, downloadPicture and savePicture for storing a
 * picture; and createCalendarEvent with parseDate for the calendar.
 */
package ru.prinotix.ads.mraid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.FullscreenVideoActivity;
import ru.prinotix.ads.MraidEngine;
import ru.prinotix.ads.TrackingEvent;
import ru.prinotix.ads.resources.Strings;

/**
 * One constant per MRAID call of the creative; the name is the host of its mraid:// URL,
 * upper-cased. The arguments are the URL's query parameters.
 */
public enum Command {

	CLOSE(false) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			engine.close();
		}
	},
	/**
	 * The url is optional: without it the banner itself expands.
	 */
	EXPAND(true) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			engine.expand(params.get("url"));
		}
	},
	RESIZE(true) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			engine.resize();
		}
	},
	OPEN(true) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			// getRequired throws for a missing or empty url, and execute turns that into a failed
			// result before the engine is touched.
			engine.openUrl(getRequired(params, "url"));
		}
	},
	PLAYVIDEO(true) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			FullscreenVideoActivity.show(engine.getCurrentActivity(), getRequired(params, "uri"));
		}
	},
	/**
	 * Succeeds once the question is shown; the download and its outcome are told by toasts.
	 */
	STOREPICTURE(true) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			askToStorePicture(engine.getCurrentActivity(), getRequired(params, "uri"));
		}
	},
	/**
	 * The parameter event holds the MRAID calendar event as JSON.
	 */
	CREATECALENDAREVENT(true) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			createCalendarEvent(engine.getCurrentActivity(), new JSONObject(getRequired(params, "event")));
		}
	},
	USECUSTOMCLOSE(false) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			// Only true or false, in any letter case, is accepted. Anything else fails instead of
			// being quietly read as false by Boolean.parseBoolean.
			String value = getRequired(params, "useCustomClose");
			if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
				throw new IllegalArgumentException("Parameter useCustomClose must be true or false, not " + value);
			}
			engine.setUseCustomClose(Boolean.parseBoolean(value));
		}
	},
	/**
	 * A size equal to the screen size becomes ExpandProperties.FULLSCREEN.
	 */
	SETEXPANDPROPERTIES(false) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			ExpandProperties properties = new ExpandProperties(toJson(params));
			properties.normalize(engine.getCurrentActivity());
			engine.setExpandProperties(properties);
		}
	},
	SETRESIZEPROPERTIES(false) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			engine.setResizeProperties(new ResizeProperties(toJson(params)));
		}
	},
	SETORIENTATIONPROPERTIES(false) {
		@Override
		protected void perform(MraidEngine engine, Map<String, String> params) throws Exception {
			engine.setOrientationProperties(new OrientationProperties(toJson(params)));
		}
	};

	/**
	 * Connect and read timeout of a picture download, in milliseconds.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Tried in turn; each must consume the whole date. Offsets are first rewritten to +hhmm.
	 */
	private static final String[] DATE_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm"
	};

	/**
	 * Whether execute reports a tracking event after a success. The closing command,
	 * USECUSTOMCLOSE and the property-setting commands are untracked.
	 */
	private final boolean tracked;

	private Command(boolean tracked) {
		this.tracked = tracked;
	}

	protected abstract void perform(MraidEngine engine, Map<String, String> params) throws Exception;

	/**
	 * Any failure, a missing or bad argument included, gives an unsuccessful result with its
	 * message. A tracked command reports its tracking event after it succeeds.
	 */
	public CommandResult execute(MraidEngine engine, List<NameValuePair> parameters) {
		// A name given twice keeps its last value, because a later put replaces the earlier one.
		Map<String, String> params = new HashMap<String, String>();
		for (NameValuePair pair : parameters) {
			params.put(pair.getName(), pair.getValue());
		}
		try {
			perform(engine, params);
			if (tracked) {
				// Reported only after perform returns, so a failed command is never tracked.
				engine.onMraidEvent(TrackingEvent.Event.fromMraidCommand(this));
			}
			return new CommandResult(true, null);
		} catch (Exception e) {
			AdsLog.e("Mraid command " + this + " failed", e);
			// Falls back to toString for an exception without a message, so the result always
			// carries some text.
			return new CommandResult(false, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private static String getRequired(Map<String, String> params, String name) {
		String value = params.get(name);
		// TextUtils.isEmpty treats null and the empty string alike, so a parameter given as url=
		// counts as missing.
		if (TextUtils.isEmpty(value)) {
			throw new IllegalArgumentException("Missing required parameter " + name);
		}
		return value;
	}

	/**
	 * "true"/"false" become booleans and whole numbers become ints, so the properties' getInt and
	 * getBoolean read them; anything else stays a string.
	 */
	private static JSONObject toJson(Map<String, String> params) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getValue();
			Object jsonValue = value;
			if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
				jsonValue = Boolean.parseBoolean(value);
			} else if (value != null && value.matches("-?\\d{1,9}")) {
				jsonValue = Integer.parseInt(value);
			}
			json.put(param.getKey(), jsonValue);
		}
		return json;
	}

	private static void askToStorePicture(Activity activity, final String url) {
		// The download thread and its toasts keep only the application context, not the activity,
		// which may already be finished by the time they run.
		final Context context = activity.getApplicationContext();
		new AlertDialog.Builder(activity)
			.setMessage(Strings.DOWNLOAD_IMAGE_PROMT.getString(activity))
			.setPositiveButton(Strings.DOWNLOAD_IMAGE_SAVE.getString(activity), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing is downloaded unless the user accepts; cancelling only dismisses the
					// dialog.
					downloadPicture(context, url);
				}
			})
			.setNegativeButton(Strings.DOWNLOAD_IMAGE_CANCEL.getString(activity), null)
			.show();
	}

	private static void downloadPicture(final Context context, final String url) {
		showToast(context, Strings.DOWNLOAD_STARTED);
		// The network and file work runs off the main thread, where Android forbids network
		// access.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File file = savePicture(url);
					// Lets the gallery see the new picture.
					MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
					AdsLog.v("Picture " + url + " saved to " + file);
					showToast(context, Strings.DOWNLOAD_FINISHED);
				} catch (Exception e) {
					AdsLog.e("Failed to save picture " + url, e);
					showToast(context, Strings.DOWNLOAD_FAILED);
				}
			}
		}, "MraidStorePicture").start();
	}

	/**
	 * Downloads into the public Pictures directory of external storage. A partial file is
	 * deleted.
	 */
	private static File savePicture(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			// Any status outside 2xx fails before a file is created, so nothing is left behind.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Cannot create directory " + directory);
			}
			String name = URLUtil.guessFileName(url, connection.getHeaderField("Content-Disposition"), connection.getContentType());
			// guessFileName picks a name from the URL, the Content-Disposition header and the MIME
			// type. The time prefix keeps two saves with the same name from overwriting each
			// other: a URL ending in cat.jpg gives a name such as 123_cat.jpg, where 123 is the
			// current time in milliseconds.
			File file = new File(directory, System.currentTimeMillis() + "_" + name);
			try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// A copy that fails partway deletes the partial file before the error is passed on
				// to the caller.
				file.delete();
				throw e;
			}
			return file;
		} finally {
			// Disconnected in every case, whether the save succeeded or failed.
			connection.disconnect();
		}
	}

	private static void showToast(final Context context, final Strings text) {
		// Posted to the main looper because the download thread has no looper, and showing a Toast
		// needs one.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text.getString(context), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Opens the calendar's insert screen filled from the MRAID event: summary (or else
	 * description) as title, description, location, start and end. start is required.
	 */
	private static void createCalendarEvent(Activity activity, JSONObject event) throws JSONException {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		String description = getString(event, "description");
		String summary = getString(event, "summary");
		String location = getString(event, "location");
		String start = getString(event, "start");
		String end = getString(event, "end");
		// Without a start date the command fails and no calendar screen opens.
		if (start == null) {
			throw new IllegalArgumentException("Calendar event has no start");
		}
		// If both summary and description are missing, the title extra is null.
		intent.putExtra(CalendarContract.Events.TITLE, summary != null ? summary : description);
		if (description != null) {
			intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		}
		if (location != null) {
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		}
		// parseDate throws for an unreadable date, which also fails the command before the
		// calendar opens.
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDate(start));
		if (end != null) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDate(end));
		}
		activity.startActivity(intent);
	}

	private static String getString(JSONObject json, String name) throws JSONException {
		// isNull covers both an absent key and a JSON null, so either gives null rather than an
		// exception or the text null.
		return json.isNull(name) ? null : json.getString(name);
	}

	/**
	 * Reads W3C dates such as 2012-12-21T10:30:15-05:00 or 2012-12-21T15:30:15.000Z into
	 * milliseconds.
	 */
	private static long parseDate(String value) {
		// A trailing Z becomes +0000, and a trailing offset with a colon loses the colon, so that
		// it matches the Z pattern letter: -05:00 becomes -0500. Only the end of the string is
		// changed.
		String normalized = value.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String pattern : DATE_PATTERNS) {
			ParsePosition position = new ParsePosition(0);
			// A new formatter for each attempt, in the US locale and the default time zone, so a
			// date without an offset is read as local time.
			Date date = new SimpleDateFormat(pattern, Locale.US).parse(normalized, position);
			// The full-length check stops a shorter pattern from accepting only a prefix. For
			// example, 2012-12-21T10:30:15 fails the three offset patterns and then matches
			// yyyy-MM-dd'T'HH:mm:ss exactly.
			if (date != null && position.getIndex() == normalized.length()) {
				return date.getTime();
			}
		}
		throw new IllegalArgumentException("Unparseable calendar date: " + value);
	}
}
