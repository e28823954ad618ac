/*
 * One CookieManager serves the whole process, with the default in-memory store and a policy that
 * accepts every cookie. storeCookies files a response's cookies under its URL, and setCookies adds
 * the matching ones to a later request.
 */
package ru.prinotix.ads;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Keeps the ad server's cookies for the process and sends them back with later requests.
 */
class HttpCookieManager {

    private static final HttpCookieManager INSTANCE = new HttpCookieManager();

    static HttpCookieManager getInstance() {
        return INSTANCE;
    }

    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * Must be called before the connection connects.
     */
    void setCookies(HttpURLConnection connection) throws Exception {
        // The URL is converted because CookieManager works on URIs.
        URI uri = connection.getURL().toURI();
        Map<String, List<String>> headers = cookies.get(uri, connection.getRequestProperties());
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                // Values are added rather than set, so a header that is already present keeps its
                // earlier values as well.
                connection.addRequestProperty(header.getKey(), value);
            }
        }
    }

    void storeCookies(HttpURLConnection connection) throws Exception {
        // getHeaderFields sends the request if it has not been sent yet, so the cookies stored are
        // those of the response.
        cookies.put(connection.getURL().toURI(), connection.getHeaderFields());
    }
}
