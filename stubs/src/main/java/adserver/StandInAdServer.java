/*
 * Stand-in for the ad server, which can't be had here: an HTTP server on 127.0.0.1 that answers
 * the SDK's OpenRTB bid requests with one bid per impression and records every tracking hit
 * (README, "Stand-ins").
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths: POST /openrtb (bid requests), /creative.html, /landing, /media/video.mp4,
 * /vast/inline?imp=..&placement=.., and anything else (e.g. /track/NAME?imp=..&placement=..,
 * or a POSTed error report), which is answered 200 with an empty body. Every request is recorded
 * as path plus query, and the body of every POST is kept.
 * An impression with placement "nobid" makes the answer a 204, one with "broken" a 200 whose
 * body isn't JSON; a video impression with placement "wrapper" gets a VAST Wrapper that points
 * at /vast/inline.
 */
public class StandInAdServer {

    public static final String NO_BID_PLACEMENT = "nobid";
    public static final String BROKEN_PLACEMENT = "broken";
    public static final String WRAPPER_PLACEMENT = "wrapper";

    private static final String[] EXT_EVENTS = {"eventClose", "eventExpand", "eventCollapse",
            "eventResize", "eventOpen", "eventUser1", "eventUser2", "eventUser3"};
    private static final String[] VAST_EVENTS = {"creativeView", "start", "firstQuartile",
            "midpoint", "thirdQuartile", "complete", "skip"};

    private final List<String> hits = new ArrayList<String>();
    private final ReentrantLock hitsLock = new ReentrantLock();
    private final Condition hitAdded = hitsLock.newCondition();
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;
    private ExecutorService executor;
    /** Kept after stop(), so a request to it then fails to connect. */
    private volatile String baseUrl;

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The value for AdRequest.customUrl. */
    public String getBidUrl() {
        return getBaseUrl() + "/openrtb";
    }

    /** Paths with their queries, e.g. "/track/nurl?imp=1&placement=banner1", in arrival order. */
    public List<String> getHits() {
        hitsLock.lock();
        try {
            return new ArrayList<String>(hits);
        } finally {
            hitsLock.unlock();
        }
    }

    /**
     * The first hit starting with prefix, waiting up to timeoutMs for it; null on timeout. The
     * time left is kept by awaitNanos: under Robolectric, System.currentTimeMillis() called from
     * this class reads the paused SystemClock, which doesn't move while a test waits.
     */
    public String awaitHit(String prefix, long timeoutMs) throws InterruptedException {
        hitsLock.lock();
        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            String hit = findHit(prefix);
            while (hit == null && nanos > 0) {
                nanos = hitAdded.awaitNanos(nanos);
                hit = findHit(prefix);
            }
            return hit;
        } finally {
            hitsLock.unlock();
        }
    }

    private String findHit(String prefix) {
        for (String hit : hits) {
            if (hit.startsWith(prefix)) {
                return hit;
            }
        }
        return null;
    }

    /** The bodies of the POST requests received (bid requests, error reports), in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is kept before the hit is recorded, so awaitHit(path) implies it.
            if (exchange.getRequestMethod().equals("POST")) {
                synchronized (requests) {
                    requests.add(body);
                }
            }
            hitsLock.lock();
            try {
                hits.add(query == null ? path : path + "?" + query);
                hitAdded.signalAll();
            } finally {
                hitsLock.unlock();
            }
            if (path.equals("/openrtb")) {
                answerBidRequest(exchange, body);
            } else if (path.equals("/creative.html")) {
                String placement = param(query, "placement", "creative");
                send(exchange, 200, "text/html; charset=utf-8", mraidCreative(param(query, "imp", "1"), placement));
            } else if (path.equals("/landing")) {
                send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body><h1>Landing page</h1></body></html>");
            } else if (path.equals("/vast/inline")) {
                send(exchange, 200, "application/xml; charset=utf-8",
                        vastInLine(param(query, "imp", "1"), param(query, "placement", WRAPPER_PLACEMENT)));
            } else if (path.equals("/media/video.mp4")) {
                send(exchange, 200, "video/mp4", videoBytes());
            } else {
                send(exchange, 200, null, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private void answerBidRequest(HttpExchange exchange, String text) throws IOException {
        JSONObject response;
        try {
            JSONObject request = new JSONObject(text);
            JSONArray imps = request.getJSONArray("imp");
            JSONArray bids = new JSONArray();
            for (int i = 0; i < imps.length(); i++) {
                JSONObject imp = imps.getJSONObject(i);
                String placement = placementOf(imp);
                if (placement.equals(NO_BID_PLACEMENT)) {
                    send(exchange, 204, null, new byte[0]);
                    return;
                }
                if (placement.equals(BROKEN_PLACEMENT)) {
                    send(exchange, 200, "application/json", "{\"broken\":");
                    return;
                }
                bids.put(bid(imp.getString("id"), placement, imp.has("video")));
            }
            response = new JSONObject();
            response.put("id", request.getString("id"));
            response.put("seatbid", new JSONArray().put(new JSONObject().put("bid", bids)));
        } catch (JSONException e) {
            send(exchange, 400, null, new byte[0]);
            return;
        }
        send(exchange, 200, "application/json", response.toString());
    }

    /** The placement is sent in imp.ext.placement_id; tagid is the fall-back. */
    private static String placementOf(JSONObject imp) {
        JSONObject ext = imp.optJSONObject("ext");
        String placement = ext == null ? "" : ext.optString("placement_id", "");
        return placement.isEmpty() ? imp.optString("tagid", "") : placement;
    }

    private JSONObject bid(String impId, String placement, boolean video) throws JSONException {
        JSONObject bid = new JSONObject();
        bid.put("id", "bid-" + impId);
        bid.put("impid", impId);
        String markup;
        if (!video) {
            markup = mraidCreative(impId, placement);
        } else if (placement.equals(WRAPPER_PLACEMENT)) {
            markup = vastWrapper(impId, placement);
        } else {
            markup = vastInLine(impId, placement);
        }
        bid.put("adm", markup);
        bid.put("nurl", track("nurl", impId, placement));
        JSONObject ext = new JSONObject();
        for (String event : EXT_EVENTS) {
            ext.put(event, track(event, impId, placement));
        }
        bid.put("ext", ext);
        return bid;
    }

    /** &lt;base&gt;/track/NAME?imp=IMP&amp;placement=PLACEMENT */
    public String track(String name, String impId, String placement) {
        return getBaseUrl() + "/track/" + name + "?imp=" + encode(impId) + "&placement=" + encode(placement);
    }

    private String mraidCreative(String impId, String placement) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<script src=\"mraid.js\"></script></head><body style=\"margin:0\">"
                + "<div id=\"ad\" style=\"width:320px;height:50px;background:#36c\">"
                + "<a href=\"#\" onclick=\"mraid.open('" + getBaseUrl() + "/landing'); return false;\">"
                + "Stand-in ad " + escape(placement) + "/" + escape(impId) + "</a></div>"
                + "<script>function shown() { document.getElementById('ad').title = mraid.getState(); }"
                + " if (mraid.getState() === 'loading') { mraid.addEventListener('ready', shown); }"
                + " else { shown(); }</script></body></html>";
    }

    private String vastInLine(String impId, String placement) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n");
        xml.append("<Ad id=\"inline-").append(escape(impId)).append("\">\n<InLine>\n");
        xml.append("<AdSystem>Stand-in</AdSystem>\n<AdTitle>Stand-in video</AdTitle>\n");
        xml.append("<Impression>").append(escape(track("impression", impId, placement))).append("</Impression>\n");
        xml.append("<Creatives>\n<Creative>\n<Linear skipoffset=\"00:00:05\">\n");
        xml.append("<Duration>00:00:10</Duration>\n<TrackingEvents>\n");
        for (String event : VAST_EVENTS) {
            xml.append("<Tracking event=\"").append(event).append("\">")
                    .append(escape(track(event, impId, placement))).append("</Tracking>\n");
        }
        xml.append("</TrackingEvents>\n<VideoClicks>\n");
        xml.append("<ClickThrough>").append(escape(getBaseUrl() + "/landing")).append("</ClickThrough>\n");
        xml.append("<ClickTracking>").append(escape(track("click", impId, placement))).append("</ClickTracking>\n");
        xml.append("</VideoClicks>\n<MediaFiles>\n");
        xml.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">")
                .append(escape(getBaseUrl() + "/media/video.mp4")).append("</MediaFile>\n");
        xml.append("</MediaFiles>\n</Linear>\n</Creative>\n</Creatives>\n</InLine>\n</Ad>\n</VAST>\n");
        return xml.toString();
    }

    /** The wrapper's own Linear tracks start and complete beside the InLine's events. */
    private String vastWrapper(String impId, String placement) {
        String inline = getBaseUrl() + "/vast/inline?imp=" + encode(impId) + "&placement=" + encode(placement);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n"
                + "<Ad id=\"wrapper-" + escape(impId) + "\">\n<Wrapper>\n"
                + "<AdSystem>Stand-in</AdSystem>\n"
                + "<VASTAdTagURI>" + escape(inline) + "</VASTAdTagURI>\n"
                + "<Impression>" + escape(track("wrapperImpression", impId, placement)) + "</Impression>\n"
                + "<Creatives>\n<Creative>\n<Linear>\n<TrackingEvents>\n"
                + "<Tracking event=\"start\">" + escape(track("wrapperStart", impId, placement)) + "</Tracking>\n"
                + "<Tracking event=\"complete\">" + escape(track("wrapperComplete", impId, placement)) + "</Tracking>\n"
                + "</TrackingEvents>\n</Linear>\n</Creative>\n</Creatives>\n</Wrapper>\n</Ad>\n</VAST>\n";
    }

    /** An MP4 "ftyp" box followed by a "free" box: 512 bytes that look like the start of a video. */
    private static byte[] videoBytes() {
        byte[] data = new byte[512];
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, data, 0, ftyp.length);
        int free = data.length - ftyp.length;
        byte[] header = {(byte) (free >>> 24), (byte) (free >>> 16), (byte) (free >>> 8), (byte) free,
                'f', 'r', 'e', 'e'};
        System.arraycopy(header, 0, data, ftyp.length, header.length);
        return data;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** An empty body is sent with Content-Length 0; HEAD gets the headers only. */
    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, body.length == 0 || head ? -1 : body.length);
        if (body.length > 0 && !head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        }
    }

    /** The decoded value of name in a query such as "imp=1&placement=x", or fallback. */
    private static String param(String query, String name, String fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return fallback;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** For XML text and HTML: &amp;, &lt;, &gt; and quotes. */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
