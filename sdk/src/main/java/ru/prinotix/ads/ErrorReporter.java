/*
 * Collects reportable errors and sends them to a logging endpoint in batches. addError appends to
 * a shared list and pushes a single main-thread send back to 5 seconds after the latest error, so
 * a burst of errors goes out as one request. When that runnable fires, it copies the list into a
 * SendErrorsTask and clears it under the same lock. The task builds {"errors": [...]} from each
 * error's toJson and posts it as UTF-8 JSON. A failed batch is only logged and is not queued
 * again.
 */
package ru.prinotix.ads;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum ErrorReporter {

	INSTANCE;

	public static ErrorReporter getInstance() {
		return INSTANCE;
	}

	/**
	 * Used whenever customUrl is null or empty at the moment of sending.
	 */
	private static final String SERVER_URL = "https://rtb.adserver.example/auth/log";

	/**
	 * Like AdRequest.customUrl: a null or empty customUrl falls back to SERVER_URL.
	 */
	static String customUrl;

	private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	/**
	 * Renders the full printed stack trace, including causes, as one string.
	 */
	private static String throwableToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	public interface ReportableError {
		public JSONObject toJson() throws JSONException;
	}

	/**
	 * A null request or response becomes "", and the description is joined to the stack trace with
	 * "|". For example, "bad json" with no exception gives "bad json|".
	 */
	public static class ParsingError implements ReportableError {

		private String request, response, description;

		public ParsingError(String request, String response, String description, Exception error) {
			this.request = request == null ? "" : request;
			this.response = response == null ? "" : response;
			StringBuilder builder = new StringBuilder();
			if (description != null) {
				builder.append(description);
			}
			builder.append("|");
			if (error != null) {
				builder.append(throwableToString(error));
			}
			this.description = builder.toString();
		}

		@Override
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("platform", "android");
			// The version is read when the JSON is built, not when the error is created.
			json.put("sdk_version", AdsManager.getInstance().getVersion());
			json.put("request", request);
			json.put("response", response);
			json.put("desc", description);
			return json;
		}
	}

	/**
	 * Guarded by the enum instance's monitor: addError is synchronized on it, and send locks
	 * ErrorReporter.INSTANCE, which is the same object.
	 */
	private ArrayList<ReportableError> errors = new ArrayList<ErrorReporter.ReportableError>();

	public synchronized void addError(ReportableError error){
		errors.add(error);
		// Removing before posting keeps one pending send. Errors added at 0 s and 3 s are sent
		// together at 8 s.
		mainThreadHandler.removeCallbacks(send);
		mainThreadHandler.postDelayed(send, 5000);
	}

	private class SendErrorsTask extends AsyncTask<Void, Void, Boolean> {

		private ArrayList<ReportableError> errorsToSend;

		public SendErrorsTask(List<ReportableError> errors) {
			super();
			// Copied because send clears the shared list right after creating the task.
			this.errorsToSend = new ArrayList<ErrorReporter.ReportableError>(errors);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			AdsLog.w("Attempting to send " + errorsToSend.size() + " errors to server");

			DataOutputStream ostream = null;
			JSONObject data = null;

			try {
				JSONArray array = new JSONArray();

				// If any one error fails to serialize, the whole batch is dropped.
				for (ReportableError error : errorsToSend) {
					array.put(error.toJson());
				}

				data = new JSONObject();
				data.put("errors", array);
			} catch (JSONException ex) {
				AdsLog.e("Cannot form errors data", ex);
				return false;
			}

			try {
				// setDoOutput(true) makes HttpURLConnection use POST; the endpoint is chosen again
				// on every send.
				URL url = new URL(TextUtils.isEmpty(customUrl) ? SERVER_URL : customUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				ostream = new DataOutputStream(connection.getOutputStream());
				ostream.write(data.toString().getBytes("UTF-8"));

				// Only 200 counts as success, so 201 or 204 are logged as failures.
				int code = connection.getResponseCode();
				connection.disconnect();

				if (code == HttpURLConnection.HTTP_OK) {
					AdsLog.w("Sent " + errorsToSend.size() + " errors");
					return true;
				} else {
					AdsLog.e("Failed to send " + errorsToSend.size() + " errors to server, status code = " + code);
					return false;
				}
			} catch (Exception ex) {
				AdsLog.e("Failed to send " + errorsToSend.size() + " errors to server", ex);
				return false;
			} finally {
				// A failure while closing is swallowed, so it cannot change the returned result.
				try {
					if (ostream != null) {
						ostream.close();
					}
				} catch (Exception ex) {
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

	}

	private Runnable send = new Runnable(){

		@Override
		public void run() {
			// Same lock as addError, so no error is added between the copy and the clear.
			synchronized (ErrorReporter.INSTANCE) {
				if (errors.size() > 0){
					new SendErrorsTask(errors).execute();
					errors.clear();
				}
			}
		}

	};

}
