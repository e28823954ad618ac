/*
 * Collects errors and uploads them to a log endpoint as one JSON batch. addError queues an error
 * and restarts a five-second timer on the main looper, so a burst of errors is sent together five
 * seconds after the last one. The send Runnable hands the queue to SendErrorsTask and clears it.
 * The task builds an "errors" array from each error's toJson and posts it with Basic
 * authorization. A batch that fails to send is not queued again.
 */
package ru.prinotix.ads;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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

    private static final String SERVER_URL = "https://rtb.adserver.example/auth/log";
    /**
     * Bound to the main looper, so the timer and the AsyncTask start run on the main thread
     * whichever thread called addError.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Pending errors; guarded by the instance lock that addError and send share.
     */
    private ArrayList<ReportableError> errors = new ArrayList<>();

    /**
     * A JSONException from any single error drops the whole batch it is in.
     */
    public interface ReportableError {
        JSONObject toJson() throws JSONException;
    }

    public static class ParsingError implements ReportableError {
        private String request;
        private String response;
        private String description;

        /**
         * Null request or response becomes "", and the description and stack trace are joined by
         * "|", e.g. description "bad json" with no exception gives "bad json|".
         */
        public ParsingError(String request, String response, String description, Exception exception) {
            this.request = request == null ? "" : request;
            this.response = response == null ? "" : response;
            StringBuilder str = new StringBuilder();
            if(description != null)
                str.append(description);
            str.append("|");
            if(exception != null)
                str.append(throwableToString(exception));
            this.description = str.toString();
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("platform", "android");
            json.put("sdk_version", AdsManager.getInstance().getVersion());
            json.put("request", request);
            json.put("response", response);
            json.put("desc", description);
            return json;
        }
    }

    /**
     * Добавляет ошибку для дальнейшей отправки на сервер
     */
    public synchronized void addError(ReportableError error) {
        errors.add(error);
        // Cancel-and-repost debounce: errors added at 0 s and 3 s are sent together at 8 s.
        mainThreadHandler.removeCallbacks(send);
        mainThreadHandler.postDelayed(send, 5000);
    }

    private Runnable send = new Runnable() {
        @Override
        public void run() {
            // Same lock as addError, so no error is added between the copy and the clear.
            synchronized (ErrorReporter.INSTANCE) {
                if(errors.size() > 0) {
                    // The task constructor copies the list, so clearing it afterwards does not
                    // empty the batch.
                    new SendErrorsTask(errors).execute();
                    errors.clear();
                }
            }
        }
    };

    /**
     * Gives the full printed stack trace, including causes, as text.
     */
    private static String throwableToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    private class SendErrorsTask extends AsyncTask<Void,Void,Boolean> {

        private ArrayList<ReportableError> errorsToSend;

        public SendErrorsTask(List<ReportableError> errorsToSend) {
            this.errorsToSend = new ArrayList<>(errorsToSend);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AdsLog.w("Attempting to send " + errorsToSend.size() + " errors to server");

            String data = null;

            try {
                JSONArray array = new JSONArray();
                for (ReportableError error : errorsToSend) {
                    array.put(error.toJson());
                }
                JSONObject obj = new JSONObject();
                obj.put("errors", array);
                data = obj.toString();
            } catch (JSONException e) {
                AdsLog.e("Cannot form errors data", e);
                // A failure to build the JSON drops the batch with no retry.
                return false;
            }

            OutputStream ostream = null;
            InputStream input = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(SERVER_URL);

                connection = (HttpURLConnection)url.openConnection();

                // Connect and read each time out after 15 s; a timeout lands in the generic catch.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                connection.setRequestProperty("User-Agent", "prinotix-android-sdk/" + AdsManager.getInstance().getVersion());
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Basic " + AdsManager.getInstance().getAuthorizationString());
                connection.setUseCaches (false);
                connection.setDoInput(true);
                // setDoOutput(true) makes HttpURLConnection send the request as a POST.
                connection.setDoOutput(true);

                //Send request
                ostream = new DataOutputStream(connection.getOutputStream ());
                // The body is the JSON text encoded as UTF-8.
                ostream.write(data.getBytes("UTF-8"));

                int responseCode = connection.getResponseCode();

                // Only status 200 counts as success; any other code, other 2xx included, is logged
                // as a failure.
                if(responseCode == 200) {
                    AdsLog.w("Sent " + errorsToSend.size() + " errors");
                    return true;
                } else {
                    AdsLog.e("Failed to send " + errorsToSend.size() +" errors to server, status code = " + responseCode);
                    return false;
                }

            } catch (Exception er) {
                // Any exception is logged and the method then returns false.
                AdsLog.e("Failed to send " + errorsToSend.size() + " errors to server", er);
            } finally {
                // Close errors are ignored, and the connection is disconnected on every path.
                try {
                    if (ostream != null)
                        ostream.close();
                    if (input != null)
                        input.close();
                } catch (Exception ignore) {
                }
                if (connection != null)
                    connection.disconnect();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
