/*
 * A WebView for ad banners that installs its own WebViewClient, WebChromeClient and two JavaScript
 * bridges, and fans their events out to listener sets exposed through Observer getters instead of
 * letting callers replace them. It works out whether it is truly visible from its attach, view and
 * window visibility, and notifies listeners on each change. While visible, it reports its position
 * in dip after layouts, throttled through the main-thread handler. Content size is measured by
 * injected JavaScript that calls back through the HTMLOUT bridge. After setOwner, a 15-second poll
 * waits for the owning module to be collected, then detaches the view, drops any Activity context
 * and blanks the page.
 */
package ru.prinotix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import ru.prinotix.ads.mraid.WindowUtils;

/*package*/ class ExtendedWebView extends WebView {


    /**
     * Shared by all instances so that each view gets a distinct id; counting starts at 33333.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(33333);
    /**
     * Lock-free: reads the current value, computes the next one, and returns the read value only
     * if compareAndSet succeeds; a losing thread retries with the fresh value. For example,
     * reading 0x00FFFFFF returns that id and stores 1 as the next one.
     */
    public static int generateUniqueViewId() {
        while (true) {
            final int result = sNextGeneratedId.get();

            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 0x00000001; // Roll over to 1, not 0.

            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }


    /**
     * Main-thread handler shared by all instances; it runs the finalizer poll, the content-size
     * callbacks and the throttled size reports.
     */
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());




    /**
     * Weak, so this view does not keep its owner alive; the finalizer tears down once get()
     * returns null. It is set only by setOwner, which must run before the finalizer first runs.
     */
    private WeakReference<SharedBannerModule> ownerRef;

    /**
     * Runs on the main thread every 15 s. While the owner is reachable it reposts itself; once the
     * owner is collected it tears the view down and does not repost, which ends the loop.
     */
    private Runnable finalizerRunnable = new Runnable() {
        @Override
        public void run() {
            if (ownerRef.get() == null) {
                AdsLog.v(ExtendedWebView.this.toString() + " finalizing webView...");
                if (getParent() != null) {
                    ViewGroup parentGroup = (ViewGroup)getParent();
                    parentGroup.removeView(ExtendedWebView.this);
                }
                // The cast requires that the view was created with a MutableContextWrapper.
                // Swapping an Activity base for the application context stops the view from
                // holding on to that Activity.
                MutableContextWrapper contextWrapper = (MutableContextWrapper)getContext();
                Context baseContext = contextWrapper.getBaseContext();
                if (baseContext instanceof Activity) {
                    contextWrapper.setBaseContext(AdsManager.getInstance().getApplicationContext());
                }
                // Loading about:blank replaces whatever the ad page was running.
                ExtendedWebView.this.loadUrl("about:blank");
            } else {
                mainThreadHandler.postDelayed(finalizerRunnable, 15000);
            }
        }
    };
    /**
     * Schedules the first finalizer check 15 s from now.
     */
    void setOwner(SharedBannerModule sharedModule) {
        this.ownerRef = new WeakReference<SharedBannerModule>(sharedModule);
        mainThreadHandler.postDelayed(finalizerRunnable, 15000);
    }

    private Observer<ExtendedWebView.MraidCommandClient> mraidObserver = new Observer<ExtendedWebView.MraidCommandClient>();
    /**
     * Exposed to page script as ANDROIDMRAID. executeCommand parses the string with URI.create and
     * passes the same URI to each MraidCommandClient on the calling thread, which for
     * JavaScript-interface calls is a WebView background thread, not the main thread.
     */
    private class MraidInterface {
        @JavascriptInterface
        public void executeCommand(final String commandString) {
            URI command =  URI.create(commandString);
            Iterable<MraidCommandClient> listeners = mraidObserver.getListeners();
            for (MraidCommandClient client : listeners) {
                client.processCommand(command);
            }
        }
    }

    private Observer<ExtendedWebView.OnContentSizeListener> contentSizeObserver = new Observer<ExtendedWebView.OnContentSizeListener>();
    /**
     * Exposed to page script as HTMLOUT; it receives the result of the script injected by
     * recalculateContentSize.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void gotContentSize(final String width, final String height) {
            AdsLog.v(ExtendedWebView.this.toString() + " Banner content size: " + width + " x " + height);
            // Listeners run on the main thread because bridge calls arrive on a background thread.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null argument falls back to 10; for example, ("320", null) reports 320 x
                    // 10.
                    int w = width == null ? 10 : Integer.parseInt(width);
                    int h = height == null ? 10 : Integer.parseInt(height);
                    for (OnContentSizeListener listener : contentSizeObserver.getListeners()) {
                        listener.onContentSizeChanged(w, h);
                    }
                }
            });
        }
    }

    private boolean attached;
    private boolean viewVisible;
    private boolean windowVisible;
    /**
     * Derived value: true only when attached, viewVisible and windowVisible all hold;
     * recheckVisibility is the only method that changes it.
     */
    private boolean visible;
    /**
     * Last reported position in dip; it starts as all zeros, so any nonzero measurement is
     * reported.
     */
    private WindowUtils.ViewPosition position;

    private Observer<ExtendedWebView.OnVisibilityChangeListener> visibilityObserver = new Observer<ExtendedWebView.OnVisibilityChangeListener>();
    private Observer<ExtendedWebView.OnGeometryChangeListener> geometryObserver = new Observer<ExtendedWebView.OnGeometryChangeListener>();

    private String logTag;

    /**
     * Uses the super setters because the overrides below throw; callers add behaviour through the
     * observers instead of replacing these clients and bridges.
     */
    public ExtendedWebView(Context context) {
        super(context);
        attached = false;
        visible = false;
        position = new WindowUtils.ViewPosition(0, 0, 0, 0);
        super.setId(generateUniqueViewId());
        super.setWebViewClient(webViewClient);
        super.setWebChromeClient(webChromeClient);
        super.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
        super.addJavascriptInterface(new MraidInterface(), "ANDROIDMRAID");
    }




    /**
     * Listeners that receive each WebViewClient callback after the internal client has handled it.
     */
    private Observer<WebViewClient> webViewClientObserver = new Observer<WebViewClient>();


    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Reset on every finished page, so the view background stays transparent whatever the
            // page set.
            setBackgroundColor(Color.TRANSPARENT);
            for (WebViewClient client : webViewClientObserver.getListeners()) {
                client.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            for (WebViewClient client : webViewClientObserver.getListeners()) {
                client.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            for (WebViewClient client : webViewClientObserver.getListeners()) {
                client.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The result is OR-ed over the base client and every listener, so a single true stops
            // the WebView from loading the URL itself.
            boolean r = super.shouldOverrideUrlLoading(view, url);
            for (WebViewClient client : webViewClientObserver.getListeners()) {
                r |= client.shouldOverrideUrlLoading(view, url);
            }
            return r;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // Refuse pages with SSL certificate errors
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks the message as handled; when logging is off, false leaves it to
            // the WebView's default handling.
            if (AdsManager.getInstance().isLoggingEnabled()) {
                StringBuilder message = new StringBuilder();
                message.append(ExtendedWebView.this.toString()).append(" JS ").append(consoleMessage.lineNumber());
                message.append(": ").append(consoleMessage.message());
                message.append(" (").append(consoleMessage.sourceId()).append(")");
                // Maps each console level to the matching AdsLog level; any other level is logged
                // as an error.
                switch (consoleMessage.messageLevel()) {
                    case ERROR:
                        AdsLog.e(message.toString());
                        break;
                    case WARNING:
                        AdsLog.w(message.toString());
                        break;
                    case TIP:
                        AdsLog.i(message.toString());
                        break;
                    case LOG:
                        AdsLog.v(message.toString());
                        break;
                    case DEBUG:
                        AdsLog.d(message.toString());
                        break;
                    default:
                        AdsLog.e(message.toString());
                }
                return true;
            } else {
                return false;
            }
        }
    };




    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // isShown also accounts for ancestors' visibility, as in onVisibilityChanged.
        viewVisible = this.isShown();
        windowVisible = getWindowVisibility() == VISIBLE;
        // May turn visible on, which notifies listeners and queues a size check.
        recheckVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching forces visible to false, which notifies listeners and makes any pending
        // throttle check do nothing.
        attached = false;
        recheckVisibility();
    }

    /**
     * Limits reportSize to about once per 50 ms, and only while attached and visible.
     * previousCheck starts at 0, so the first check reports at once. Later checks within 50 ms
     * replace any pending report with one delayed by 50 ms. For example, checks at t=1000, 1030
     * and 1060 give a report at 1000 and one at 1110.
     */
    private Runnable checkIfNeedSizeReport = new Runnable() {
        @Override
        public void run() {
            if (attached && visible) {
                long now = System.currentTimeMillis();
                if (now - previousCheck > 50) {
                    reportSize.run();
                } else {
                    mainThreadHandler.removeCallbacks(reportSize);
                    mainThreadHandler.postDelayed(reportSize, 50);
                }
                previousCheck = now;
            }
        }
    };

    /**
     * Time in ms of the last throttle check; it is only read and written on the main thread.
     */
    private long previousCheck;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Posted rather than run inline, so the check happens after this layout pass has finished.
        post(checkIfNeedSizeReport);
    }

    private Runnable reportSize = new Runnable() {
        @Override
        public void run() {
            // The cache is updated before listeners run, so getPosition already returns the new
            // value inside their callbacks.
            WindowUtils.ViewPosition newPosition = WindowUtils.getViewPositionDip(getContext(), ExtendedWebView.this);
            if (!newPosition.equals(position)) {//debounce
                position = newPosition;
                Iterable<OnGeometryChangeListener> listeners = geometryObserver.getListeners();
                for (OnGeometryChangeListener listener : listeners) {
                    listener.onPositionChanged(position);
                }
            }
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Uses isShown rather than the visibility argument, because changedView may be an ancestor
        // rather than this view.
        viewVisible = this.isShown();
        recheckVisibility();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        windowVisible = visibility == VISIBLE;
        recheckVisibility();
    }

    /**
     * The single place where visible changes. Listeners fire only on a transition; for example,
     * attaching while shown gives one true and detaching gives one false. A size check is queued
     * on every call while visible, even without a transition.
     */
    private void recheckVisibility() {
        boolean newVisible = attached && viewVisible && windowVisible;
        if (visible != newVisible) {//debounce
            visible = newVisible;
            Iterable<OnVisibilityChangeListener> listeners = visibilityObserver.getListeners();
            for (OnVisibilityChangeListener visibilityListener : listeners) {
                visibilityListener.onVisibilityChanged(visible);
            }
        }
        if (visible) {
            post(checkIfNeedSizeReport);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public WindowUtils.ViewPosition getPosition() {
        return position;
    }

    /**
     * Injects script that walks only the body's direct children and takes the largest width and
     * the largest height separately, so children of 300x50 and 200x250 report 300 x 250. An empty
     * body reports 0 x 0. The result arrives later through HTMLOUT and goes to the content-size
     * listeners.
     */
    public void recalculateContentSize() {
        StringBuilder builder = new StringBuilder();
        builder
            .append("javascript:(function() { ")
            .append("\tvar child = document.body.firstChild;")
            .append("\tvar width = 0;")
            .append("\tvar height = 0;")
            .append("\twhile (child) {")
            .append("\t\tif (child.offsetWidth > width)")
            .append("\t\t\twidth = child.offsetWidth;")
            .append("\t\tif (child.offsetHeight > height)")
            .append("\t\t\theight = child.offsetHeight;")
            .append("\t\tchild = child.nextSibling;")
            .append("\t}")
            .append("\twindow.HTMLOUT.gotContentSize(width, height);")
        .append("})()");
        this.loadUrl(builder.toString());
    }

    public Observer<WebViewClient> getWebViewClientObserver() {
        return webViewClientObserver;
    }

    public Observer<OnGeometryChangeListener> getGeometryObserver() {
        return geometryObserver;
    }

    public Observer<OnVisibilityChangeListener> getVisibilityObserver() {
        return visibilityObserver;
    }

    public Observer<OnContentSizeListener> getContentSizeObserver() {
        return contentSizeObserver;
    }

    public Observer<MraidCommandClient> getMraidObserver() {
        return mraidObserver;
    }

    /**
     * Disabled
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Throws so the internal client stays installed; register through getWebViewClientObserver
        // instead. The chrome client and the two bridges are locked the same way below.
        throw new UnsupportedOperationException();
    }

    /**
     * Disabled
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        throw new UnsupportedOperationException();
    }

    /**
     * Disabled
     */
    @Override
    public void addJavascriptInterface(Object object, String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * Makes onPause and onResume idempotent: a repeated call in the same state returns without
     * doing anything.
     */
    private boolean paused;

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        if (!paused) {
            AdsLog.v(this.toString() + " paused");
            paused = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // These methods are API11+
                super.onPause();
            }
        }

    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        if (paused) {
            AdsLog.v(this.toString() + " resumed");
            paused = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onResume();
            }
        }
    }

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public String toString() {
        // Used as the prefix of every log line from this view; until setLogTag is called it is
        // null, which string concatenation prints as "null".
        return logTag;
    }

    public interface OnContentSizeListener {
        public void onContentSizeChanged(int width, int height);
    }

    public interface OnGeometryChangeListener {
        public void onPositionChanged(WindowUtils.ViewPosition position);
    }

    public interface OnVisibilityChangeListener {
        public void onVisibilityChanged(boolean visible);
    }


    public interface MraidCommandClient {
        public void processCommand(URI command);
    }

}
