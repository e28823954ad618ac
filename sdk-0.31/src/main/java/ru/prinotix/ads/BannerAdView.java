/*
 * Shows one banner ad at a time inside a RelativeLayout. It requests an ad, renders the ad's HTML
 * or URL in a WebView and scales the page to the measured space; when the request fails, it falls
 * back to a view from an additional ad network. A single State value drives everything: the showAd
 * variants reset the view and pick the starting state, then the request listener, the WebView
 * callbacks and the external network's listener move it on, and refreshInterface turns each state
 * into the visibility of the WebView, capture overlay, click catcher and external banner.
 * onMeasure records the usable size and reports zero size unless a banner is shown or refreshing,
 * so a showAd call made before that size is known waits in WAITING for a later measure pass. After
 * each impression a delayed message reruns the same request when a refresh interval is set, and
 * the request, ad, state, interval and click behavior survive instance-state saving.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;

import ru.prinotix.ads.openrtb.BannerSlot;

public class BannerAdView extends RelativeLayout {
    /**
     * Paints this view's background and then the WebView container onto its own canvas. It is
     * added after the container, so when visible it lies over the live WebView. refreshInterface
     * shows it only in the two refresh states, and refreshAd invalidates it right before making it
     * visible.
     */
    private class CaptureView extends View {
        public CaptureView(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
        }

        /**
         * The background goes first so the areas behind the transparent WebView look as they do in
         * the real container.
         */
        protected void onDraw(Canvas canvas) {
            Drawable background = BannerAdView.this.getBackground();
            if (background != null) background.draw(canvas);

            webViewContainer.draw(canvas);
        }
    }

    /**
     * Turns a delayed MESSAGE_REFRESH into a refreshAd call on the banner passed to handleMessage;
     * any other message code is ignored.
     */
    private static class RefreshHandler extends WeakReferenceHandler<BannerAdView> {
        public RefreshHandler(BannerAdView reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(BannerAdView banner, Message msg) {
            if (msg.what == MESSAGE_REFRESH) {
                banner.refreshAd();
            }
        }
    }

    /**
     * The finishing and failing callbacks of the request, the WebView and the external network
     * check this value and return without acting when it is not the state they expect, so late
     * results are dropped.
     */
    private static enum State {
        // Initial state
        // Transitions to:
        // - WAITING when showAd() is called without valid size
        // - SENDING_REQUEST when showAd() is called
        // - LOADING_BANNER when showAd(Ad) is called
        IDLE,

        // Internal, entered after showAd() without valid size
        // Transitions to:
        // - SENDING_REQUEST once a valid size is measured
        WAITING,

        // Internal, entered when sending request to Ad Camp ad server
        // Transitions to:
        // - LOADING_BANNER if request is successful
        // - LOADING_EXTERNAL if request is unsuccessful and external network is available
        // - FAILED if request is unsuccessful
        SENDING_REQUEST,

        // Internal, entered when refreshing request is being sent
        // Transitions to:
        // - REFRESHING_BANNER if request is successful
        // - LOADING_EXTERNAL or FAILED if request is unsuccessful
        REFRESHING_REQUEST,

        // Entered when loading banner: WebView.loadUrl after sending successful Ad request
        // Transitions to:
        // - SHOWING_BANNER after onPageFinished
        // - FAILED after onReceivedError
        LOADING_BANNER,

        // Entered when loading a refreshed banner
        // Transitions to:
        // - SHOWING_BANNER after onPageFinished
        // - FAILED after onReceivedError
        REFRESHING_BANNER,

        // Entered when banner is loaded
        // Transitions to:
        // - LOADING_BANNER if activity is restored by system
        // - REFRESHING_REQUEST when refresh interval has passed
        SHOWING_BANNER,

        // Entered when loading fails
        FAILED,

        // Entered when loading banner from external network
        // Transitions to:
        // - SHOWING_EXTERNAL if external network succeeded
        // - FAILED if external network failed
        LOADING_EXTERNAL,

        // Entered when showing banner from external network
        // Transitions to:
        // - SENDING_REQUEST if activity is restored by system
        // - IDLE if view size decreases
        SHOWING_EXTERNAL
    }

    /**
     * Only message code used with refreshHandler. onBannerSizeDetermined removes any pending copy
     * before sending a new one, and showAd and resetState remove it, so at most one refresh is
     * pending.
     */
    private static final int MESSAGE_REFRESH = 1;

    private RefreshHandler refreshHandler = new RefreshHandler(this);
    /**
     * Static, so all instances share one handler, and each non-edit-mode constructor replaces it
     * with a new one on the main looper. It moves bridge size results and the resize and
     * size-recheck runnables onto the main thread.
     */
    private static Handler mainThreadHandler;
    /**
     * A random UUID per view unless setPlacementId replaces it. startAdRequest copies it into the
     * request on every start, and onImpression reports it.
     */
    private String placementId;
    private State state = State.IDLE;

    // State-less fields (available in every state)
    private RelativeLayout webViewContainer;
    private WebView webView;
    private CaptureView captureView;
    private View clicksInterceptor;
    /**
     * Set only in the constructor from AdsManager. When it is null, a failed request goes straight
     * to FAILED instead of loading an external banner.
     */
    private AdNetwork additionalAdNetwork; //тут хранится указатель на сеть
    private AdNetwork.AdNetworkConfig additionalAdNetworkConfig;
    // State-full fields (available in certain states)
    private AdRequest request; // set when showing via AdRequest
    private BannerAd ad; // which PrinoTix ad to show: SHOWING_BANNER, LOADING_BANNER, REFRESHING_BANNER
    private View additionalAdBanner; // banner from external network: LOADING_EXTERNAL, SHOWING_EXTERNAL
    private long refreshInterval; // requested refresh interval: SHOWING_BANNER, REFRESHING_REQUEST, REFRESHING_BANNER

    /**
     * Set only by onBannerSizeDetermined and cleared by loadAd and resetState. In SHOWING_BANNER
     * it decides whether the WebView is visible.
     */
    private boolean pictureAvailable; // whether there is picture ready to draw
    /**
     * Content size before scaling. -1 means unknown, and in that case onPageFinished measures the
     * page with injected JavaScript.
     */
    private int pictureWidth; // ширина картинки баннера
    private int pictureHeight; // высота картинки баннера
    /**
     * MATCH_PARENT (-1) marks a size that has not been measured yet. onMeasure replaces it with
     * the first non-zero measured width, and showAd waits in WAITING while either target still
     * holds it.
     */
    private int targetViewWidth = ViewGroup.LayoutParams.MATCH_PARENT; // измеренная ширина view
    private int targetViewHeight = ViewGroup.LayoutParams.MATCH_PARENT; // измеренная высота view

    /* Constructors */
    public BannerAdView(Context context) {
        this(context, null);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerAdView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor only a black placeholder with a label is added before returning, so
        // the WebView, overlays and handler are never created there; onMeasure checks isInEditMode
        // before collapsing the view.
        if (isInEditMode()) {
            // Fake view for layout editor

            View view = new View(context);
            view.setBackgroundColor(Color.BLACK);
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            TextView text = new TextView(context);
            text.setText("BannerAdView");
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            text.setTextColor(Color.WHITE);
            addView(text, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            return;
        }

        mainThreadHandler = new Handler(Looper.getMainLooper());
        placementId = UUID.randomUUID().toString();

        // Child order sets drawing and touch order: the WebView container first, then the capture
        // overlay, then the click catcher. An external banner view, when one is created, is added
        // after them.
        webViewContainer = new RelativeLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webViewContainer, params);

        // Initialize WebView
        webView = new WebView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // From API 17 the size script calls the HTMLOUT bridge directly. On older versions no
        // bridge is added, so the script falls back to prompt(), which webChromeClient intercepts
        // and turns into the same gotContentSize call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
        } else {
            webView.setWebChromeClient(webChromeClient);
        }
        webView.getSettings().setSupportZoom(false);
        // кэширование
        if (AdsManager.getInstance().getCacheDir() != null) {
            // The app cache is enabled only when AdsManager provides a directory, and cached
            // copies are then preferred over the network.
            webView.getSettings().setAppCachePath(AdsManager.getInstance().getCacheDir().getAbsolutePath());
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Swallow move events
        webView.setOnTouchListener(new OnTouchListener() {
            // Returning true only for ACTION_MOVE consumes drags so the page does not scroll,
            // while other touch events still reach the WebView.
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // Center webView in its container
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Centered so that a WebView narrowed by resizeBanner sits in the middle of the container.
        params.addRule(CENTER_IN_PARENT);
        webViewContainer.addView(webView, params);

        // Initialize CaptureView
        captureView = new CaptureView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            captureView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(captureView, params);

        // Initialize view to catch clicks
        clicksInterceptor = new View(context);
        // Acts only when an ad exists and its onClick returns true. The configured OnClickBehavior
        // runs before the listener is told, so with CLOSE_AD the view is already reset when
        // onBannerClicked arrives.
        clicksInterceptor.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (ad != null && ad.onClick(getContext())) {
                    onClickBehavior.onClick(BannerAdView.this);
                    if (listener != null)
                        listener.onBannerClicked(BannerAdView.this, ad.getClickThroughUrl());
                }
            }
        });
        // Added last among the fixed children, so it lies on top and receives taps over the banner
        // whenever refreshInterface makes it visible.
        addView(clicksInterceptor, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Check additional networks
        if (AdsManager.getInstance().getAdditionalAdNetwork() != null) {
            // ensureAdditionalAdBannerDoesntExist looks for a child with the android.R.id.custom
            // id and, if one is found, removes it and has the network destroy it.
            additionalAdNetwork = AdsManager.getInstance().getAdditionalAdNetwork();
            additionalAdNetworkConfig = AdsManager.getInstance().getAdditionalAdNetworkConfig();
            ensureAdditionalAdBannerDoesntExist(); // уничтожить предыдущую рекламу
        }

        // The state is still IDLE here, so this hides the WebView, capture overlay and click
        // catcher.
        refreshInterface();
    }

    /**
     * Parcel image of the fields needed to resume. The WebView, overlays, external banner, content
     * size and listener are not part of it, so onRestoreInstanceState rebuilds what it needs by
     * reloading.
     */
    private static class SavedState extends View.BaseSavedState {
        AdRequest request;
        BannerAd ad;
        BannerAdView.State state;
        long refreshInterval;
        OnClickBehavior onClickBehavior;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the values in the order writeToParcel writes them: request, ad, state, interval,
         * click behavior. Changing one side without the other breaks the restore.
         */
        private SavedState(Parcel in) {
            super(in);
            this.request = (AdRequest) in.readValue(AdRequest.class.getClassLoader());
            this.ad = (BannerAd) in.readValue(Ad.class.getClassLoader());
            this.state = (State) in.readValue(BannerAdView.State.class.getClassLoader());
            this.refreshInterval = in.readLong();
            this.onClickBehavior = (OnClickBehavior) in.readValue(OnClickBehavior.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeValue(this.request);
            dest.writeValue(this.ad);
            dest.writeValue(this.state);
            dest.writeLong(this.refreshInterval);
            dest.writeValue(this.onClickBehavior);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        AdsLog.v("Saving BannerAdView state");
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.request = request;
        savedState.ad = ad;
        savedState.state = state;
        savedState.refreshInterval = refreshInterval;
        savedState.onClickBehavior = onClickBehavior;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable in) {
        AdsLog.v("Restoring BannerAdView state");
        if (!(in instanceof SavedState)) {
            super.onRestoreInstanceState(in);
            return;
        }

        SavedState ss = (SavedState) in;
        super.onRestoreInstanceState(ss.getSuperState());
        request = ss.request;
        ad = ss.ad;
        state = ss.state;
        refreshInterval = ss.refreshInterval;
        onClickBehavior = ss.onClickBehavior;
        // Registering the listener again makes the restored request report its result to this
        // view.
        if (request != null)
            request.addAdRequestListener(requestListener); // перезапустить выполнение запроса

        // Restart requests or loading if needed
        if (state == State.SENDING_REQUEST || state == State.REFRESHING_REQUEST
            || state == State.LOADING_EXTERNAL || state == State.SHOWING_EXTERNAL) {
            startAdRequest(); // запрос на рекламу
            state = State.SENDING_REQUEST; // отправка запроса
        } else if (state == State.LOADING_BANNER || state == State.REFRESHING_BANNER) {
            loadAd(); // загрузить рекламу
        } else if (state == State.SHOWING_BANNER) {
            state = State.LOADING_BANNER;
            loadAd(); // загрузить рекламу
        }

        refreshInterface();
    }

    /* Additional network support */
    private void ensureAdditionalAdBannerExists() {
        // Does nothing without an external network or when the view already exists. Otherwise it
        // reuses a child with the android.R.id.custom id, or asks the network for a view of the
        // current target size and adds it hidden; only refreshInterface in SHOWING_EXTERNAL shows
        // it.
        if (additionalAdNetwork == null) return;
        if (additionalAdBanner != null) return;

        // Reuse an already existing view with this id, if any
        additionalAdBanner = findViewById(android.R.id.custom);
        if (additionalAdBanner == null) {
            additionalAdBanner = additionalAdNetwork.createBannerView(additionalAdNetworkConfig, getContext(), targetViewWidth, targetViewHeight);
            additionalAdBanner.setId(android.R.id.custom);
            additionalAdBanner.setVisibility(GONE);
            addView(additionalAdBanner, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    private void ensureAdditionalAdBannerDoesntExist() {
        // Finds the external view through the field or its id, detaches it and lets the network
        // destroy it. The field is then null, so ensureAdditionalAdBannerExists creates a fresh
        // view.
        if (additionalAdNetwork == null) return;

        if (additionalAdBanner == null)
            additionalAdBanner = findViewById(android.R.id.custom);
        if (additionalAdBanner != null) {
            removeView(additionalAdBanner);
            additionalAdNetwork.destroy(additionalAdNetworkConfig, additionalAdBanner);
            additionalAdBanner = null;
        }
    }

    private void ensureAdditionalAdBannerHidden() {
        // Called at the start of every refreshInterface, so the external view stays visible only
        // while the SHOWING_EXTERNAL branch turns it back on.
        if (additionalAdBanner != null)
            additionalAdBanner.setVisibility(GONE); // скрыть баннер
    }

    /**
     * request must be non-null here for its bid request. This is reached only from a failed ad
     * request. The callbacks act only while the view still waits for this external load, so a
     * callback arriving after another showAd or a reset is ignored.
     */
    private void showAdditionalAd() {
        // LOADING_EXTERNAL is set before the network is asked to show, so callbacks that fire
        // during that call still pass the state checks below.
        ensureAdditionalAdBannerExists();
        state = State.LOADING_EXTERNAL; // состояние загрузка баннера
        refreshInterface();

        if (listener != null)
            listener.onLoadingStarted(this);

        AdsLog.d("No banner ad from PrinoTix, loading from " + additionalAdNetwork.toString());
        additionalAdNetwork.showAd(additionalAdNetworkConfig, additionalAdBanner, request.getBidRequest(),
            new AdNetwork.UnifiedAdListener() {

                public void onLoadingFinished(View bannerView) {
                    if (state != State.LOADING_EXTERNAL)
                        return;
                    AdsLog.d("Displaying banner from " + additionalAdNetwork.toString());
                    state = State.SHOWING_EXTERNAL; // состояние отображение баннера
                    refreshInterface();

                    if (listener != null)
                        listener.onBannerDisplayed(BannerAdView.this);
                }

                public void onLoadingFailed(View bannerView, String errorDescription) {
                    if (state != State.LOADING_EXTERNAL)
                        return;
                    AdsLog.d("Cannot load banner from " + additionalAdNetwork.toString() + ", error: " + errorDescription);
                    state = State.FAILED;
                    refreshInterface();
                    if (listener != null)
                        listener.onLoadingFailed(BannerAdView.this, errorDescription);
                }

                // External clicks are reported whatever the state, with an empty click-through
                // URL, and no OnClickBehavior is applied to them.
                public void onBannerClicked(View bannerView) {
                    if (listener != null)
                        listener.onBannerClicked(BannerAdView.this, "");
                }
            });
    }

    /* JavaScriptInterface передача данных */
    private class JavaScriptInterface {
        /**
         * Can be called by the JavaScript bridge off the main thread and also from onJsPrompt, so
         * the result is posted to the main thread before any view is touched. A null value becomes
         * 10; width "320" and height "50" lead to onBannerSizeDetermined(320, 50).
         */
        @JavascriptInterface
        public void gotContentSize(final String width, final String height) {
            AdsLog.v("Banner content size: " + width + " x " + height);
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    onBannerSizeDetermined(width == null ? 10 : Integer.parseInt(width), height == null ? 10 : Integer.parseInt(height));
                }
            });
        }
    }

    /* WebView auto resize */
    private final float MAX_SCALE = 1.0f;

    /**
     * Fits the content into the target size, with body zoom capped at 1.0. Example: target 1080 x
     * 150 px, density 3, content 320 x 50. scaleW is 3.375 and scaleH is 3, so scale is 3, which
     * equals the cap, and the zoom is 1.0. Width is min(1080, 960) = 960 and height is 150, which
     * fills the target, so the width loses one dp and ends at 957.
     */
    private void resizeBanner() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float deviceDensity = dm.density;
        float scaleW = (float) targetViewWidth / (float) pictureWidth;
        float scaleH = (float) targetViewHeight / (float) pictureHeight;
        float scale = Math.min(scaleW, scaleH);
        scale = Math.min(scale, MAX_SCALE * deviceDensity);
        // A scale equal to the density means zoom 1.0, because the content size is in CSS units
        // and the target is in pixels.
        float htmlBodyScale = scale / deviceDensity;

        AdsLog.v("Html body scale: " + htmlBodyScale);

        // The WebView's own layout params are changed in place and take effect on the next layout
        // pass.
        LayoutParams params = (LayoutParams) webView.getLayoutParams();
        params.width = (int) Math.min(targetViewWidth, Math.ceil(pictureWidth * scale));
        params.height = (int) Math.min(targetViewHeight, Math.ceil(pictureHeight * scale)); // высоту баннера

        // Shrink the banner by one dp on sides that don't fill the target size
        if (params.width == targetViewWidth && params.height < targetViewHeight)
            params.height -= 1.f * deviceDensity;
        // The short side shrinks only when the other side fills the target. The compound
        // assignment truncates back to int, so with density 1.5 a height of 100 becomes 98.
        if (params.height == targetViewHeight && params.width < targetViewWidth)
            params.width -= 1.f * deviceDensity;

        // When neither side fills the target, both sides lose one dp.
        if (params.width < targetViewWidth && params.height < targetViewHeight) {
            params.width -= 1.f * deviceDensity;
            params.height -= 1.f * deviceDensity;
        }

        AdsLog.v("Width diag: pic:" + pictureWidth + " scale:" + scaleW + " final:" + params.width + " max:" + targetViewWidth);
        AdsLog.v("Height diag: pic:" + pictureHeight + " scale:" + scaleH + " final:" + params.height + " max:" + targetViewHeight);

        // Locale.US keeps "." as decimal separator
        webView.loadUrl(String.format(Locale.US, "javascript:document.body.style.zoom = %f;", htmlBodyScale));
    }

    /**
     * Records the content size, scales the WebView, counts the impression, schedules the next
     * refresh and notifies the listener, in that order. ad must be non-null here.
     */
    private void onBannerSizeDetermined(int width, int height) { // динамическое изменение размера рекламы
        pictureWidth = width;
        pictureHeight = height;
        pictureAvailable = true;
        resizeBanner();
        webView.requestLayout();

        // Refresh interface after a delay
        postDelayed(new Runnable() {
            // The WebView stays invisible until this runs, because onPageFinished does not refresh
            // the interface. The banner appears 500 ms after the zoom script was sent, with
            // visibility taken from the state at that moment.
            public void run() {
                refreshInterface();
                requestLayout();
            }
        }, 500);

        ad.onImpression(placementId); // сообщение о том что это увидел пользователь

        // Refresh timing starts at the impression, and only a positive interval schedules one; ads
        // shown by showAd(Ad) have interval 0. The earlier message is removed first so a second
        // size report does not stack two refreshes.
        if (refreshInterval > 0) {
            refreshHandler.removeMessages(MESSAGE_REFRESH);
            refreshHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, refreshInterval);
        }

        if (listener != null)
            listener.onBannerDisplayed(BannerAdView.this);
    }

    /**
     * Builds a javascript: URL that walks the body's top-level children and keeps the largest
     * offsetWidth and the largest offsetHeight separately, so children of 300 x 50 and 320 x 40
     * give 320,50. Nodes without offset sizes, such as text, never pass the comparisons. The
     * result goes through the HTMLOUT bridge when present and otherwise through a prompt titled
     * HTMLOUT.
     */
    private String getJavascriptCode() {
        StringBuilder b = new StringBuilder();
        b.append("javascript:(function() { ");

        b.append("\tvar child = document.body.firstChild;");
        b.append("\tvar width = 0;");
        b.append("\tvar height = 0;");
        b.append("\twhile (child) {"); // поиск максимального размера баннера
        b.append("\t\tif (child.offsetWidth > width)");
        b.append("\t\t\twidth = child.offsetWidth;");
        b.append("\t\tif (child.offsetHeight > height)");
        b.append("\t\t\theight = child.offsetHeight;");
        b.append("\t\tchild = child.nextSibling;");
        b.append("\t}");

        b.append("\tif (window.HTMLOUT) window.HTMLOUT.gotContentSize(width, height);"); // отсылает данные полученные из JS
        b.append("\telse prompt('HTMLOUT', width + ',' + height);");
        b.append("})()");
        return b.toString();
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Takes only a prompt titled HTMLOUT whose default text is two digit groups joined by
            // a comma, such as "320,50"; any other prompt gets the default handling. confirm()
            // closes the dialog before the size is passed on.
            if (!"HTMLOUT".equals(message) || defaultValue == null || !defaultValue.matches("\\d+,\\d+"))
                return super.onJsPrompt(view, url, message, defaultValue, result);
            String[] size = defaultValue.split(",");
            result.confirm();
            new JavaScriptInterface().gotContentSize(size[0], size[1]);
            return true;
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Ignores pages that finish outside the two load states, for example after a reset or
            // after a load error.
            if (state != State.LOADING_BANNER && state != State.REFRESHING_BANNER)
                return;
            AdsLog.v("Loaded banner");
            state = State.SHOWING_BANNER;

            // A size supplied by the ad is used at once. Otherwise the size script is injected,
            // and its answer arrives later through gotContentSize.
            if (!pictureAvailable) {
                if (pictureWidth > 0 && pictureHeight > 0)
                    onBannerSizeDetermined(pictureWidth, pictureHeight);
                else
                    webView.loadUrl(getJavascriptCode());
            }

            requestLayout();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            AdsLog.v("On page error");

            // Errors are reported only while a banner page is loading; in other states they are
            // only logged.
            if (state == State.LOADING_BANNER || state == State.REFRESHING_BANNER) { // сбой загрузки
                AdsLog.v("Failed to load banner");
                state = State.FAILED;
                refreshInterface();

                if (listener != null)
                    listener.onLoadingFailed(BannerAdView.this, description);
            }
        }
    };

    /* Requesting banner */
    private static final long MIN_INTERVAL = 20 * 1000;
    /**
     * Intervals are in milliseconds; checkRefreshInterval enforces the 20 s minimum and this 200 s
     * maximum.
     */
    private static final long MAX_INTERVAL = 200 * 1000;

    /**
     * Clamps a requested interval: a negative value becomes 0, 0 stays 0 and means no refresh,
     * 5000 becomes 20000, 300000 becomes 200000, and 60000 is kept.
     */
    private static long checkRefreshInterval(long interval) { // проверка интервала обновления
        if (interval < 0) {
            AdsLog.w("Got refresh interval = " + interval + ", assuming 0 was passed");
            return 0;
        } else if (interval == 0)
            return 0;
        else if (interval < MIN_INTERVAL) {
            AdsLog.w("Invalid refresh interval = " + interval +
                ", interval must be at least " + MIN_INTERVAL +
                "ms; assuming interval = " + MIN_INTERVAL);
            return MIN_INTERVAL;
        } else if (interval > MAX_INTERVAL) {
            AdsLog.w("Invalid refresh interval = " + interval +
                ", interval must be at most " + MAX_INTERVAL +
                "ms; assuming interval = " + MAX_INTERVAL);
            return MAX_INTERVAL;
        }
        return interval;
    }

    public void showAd() {
        showAd(0);
    }

    /**
     * When both targets are measured, it builds a request of that size. Otherwise it only stores
     * the raw interval and enters WAITING, and the recheckSize runnable posted by onMeasure calls
     * this again. The interval is clamped only on the path through showAd(AdRequest, long).
     */
    public void showAd(long refreshInterval) {
        refreshHandler.removeMessages(MESSAGE_REFRESH); // удалить обновление
        this.refreshInterval = refreshInterval;

        if (targetViewWidth != LayoutParams.MATCH_PARENT && targetViewHeight != LayoutParams.MATCH_PARENT) // если параметры контейнера установлены то запустить отображение
            showAd(targetViewWidth, targetViewHeight, refreshInterval);
        else
            state = State.WAITING;
    }

    public void showAd(int width, int height) {
        showAd(width, height, 0);
    }

    /**
     * Wraps the size in a new banner AdRequest; the slot checks and the rest of the start-up
     * happen in showAd(AdRequest, long).
     */
    public void showAd(int width, int height, long refreshInterval) { // загрузка
        showAd(new AdRequest(AdRequest.AdType.BANNER, width, height), refreshInterval);
    }

    /**
     * Requires request to be set. The placement id is copied before every start, because refreshes
     * rerun the same request object.
     */
    private void startAdRequest() {
        request.setPlacementId(placementId);
        request.start();
    }

    private AdRequest.AdRequestListener requestListener = new AdRequest.AdRequestListener() {
        // Passes the start on to the listener without checking the state or which request started.
        public void onRequestStarted(AdRequest request) {
            AdsLog.v("Ad request started");
            if (listener != null)
                listener.onLoadingStarted(BannerAdView.this);
        }

        public void onRequestFinished(AdRequest request, boolean successful) {
            AdsLog.v("Ad request finished");
            // Only the current request, while still awaited, goes on: an earlier request replaced
            // by showAd, or one whose banner was closed meanwhile, is ignored.
            if (request != BannerAdView.this.request || (state != State.SENDING_REQUEST && state != State.REFRESHING_REQUEST))
                return;
            // A refresh keeps its REFRESHING_ form, so refreshInterface leaves the WebView, click
            // catcher and overlay visible while the new page loads.
            if (successful) {
                ad = (BannerAd) request.getAd();

                if (state == State.SENDING_REQUEST)
                    state = State.LOADING_BANNER;
                else
                    state = State.REFRESHING_BANNER;
                loadAd(); // показать рекламу

            } else if (additionalAdNetwork != null) {
                showAdditionalAd(); // ошибка загрузки из PrinoTix и замещение баннера
            } else {
                state = State.FAILED; // сбой
                if (listener != null)
                    listener.onLoadingFailed(BannerAdView.this, request.getErrorDescription());
            }
            // Runs after every branch. After the external branch it repeats the refresh that
            // showAdditionalAd already did.
            refreshInterface();
        }
    };

    public void showAd(AdRequest request) {
        showAd(request, 0);
    }

    /**
     * Rejects any request without exactly one BannerSlot before touching the current state, so a
     * bad argument leaves the shown banner alone. A request that already finished successfully is
     * not sent again; its ad is loaded directly. Otherwise the request is started and the view
     * waits in SENDING_REQUEST for requestListener.
     */
    public void showAd(AdRequest request, long refreshInterval) throws IllegalArgumentException { // генерация исключения
        if (request.getSlots().size() != 1)
            throw new IllegalArgumentException("Request must contain exactly 1 slot. Perform request manually and call showAd(Ad)");
        if (!(request.getSlots().get(0) instanceof BannerSlot))
            throw new IllegalArgumentException("Request must contain BannerSlot, not " + request.getSlots().get(0).getClass().getSimpleName());

        resetState(); // остановка всех действий

        this.refreshInterval = checkRefreshInterval(refreshInterval); // интервал обновления баннера
        this.request = request; // запрос
        this.request.addAdRequestListener(requestListener);
        if (request.isFinished() && request.isSuccessful()) {
            this.ad = (BannerAd) request.getAd();
            state = State.LOADING_BANNER;
            if (listener != null)
                listener.onLoadingStarted(this);
            loadAd();
        } else {
            startAdRequest(); // запрос на рекламу
            state = State.SENDING_REQUEST; // отправка запроса
        }
        refreshInterface();
    }

    /**
     * Shows an ad obtained elsewhere, with no request. The refresh interval is forced to 0, so no
     * refresh is scheduled, and anything but a BannerAd is rejected before the current state is
     * reset.
     */
    public void showAd(Ad ad) throws IllegalArgumentException {
        if (!(ad instanceof BannerAd))
            throw new IllegalArgumentException("BannerAdView expects BannerAd, " + ad.getClass().getSimpleName() + " passed");

        resetState();
        this.refreshInterval = 0;
        this.ad = (BannerAd) ad;

        state = State.LOADING_BANNER;
        refreshInterface();
        if (listener != null)
            listener.onLoadingStarted(this);
        loadAd();
    }

    /**
     * Reruns the stored request only when the active network reports connected. Otherwise nothing
     * changes, and since no message is scheduled, periodic refresh stops until another impression.
     * The overlay is invalidated and shown so it paints the current banner over the WebView while
     * the new one loads.
     */
    private void refreshAd() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo(); // проверка состояния интернет соединения
        if (ni != null && ni.isConnected()) {
            startAdRequest(); // запрос на рекламу
            state = State.REFRESHING_REQUEST;
            captureView.invalidate();
            captureView.setVisibility(VISIBLE);
        }
    }

    private void loadAd() {
        // Clears pictureAvailable so the coming onPageFinished decides the size. If the ad gives a
        // positive width and height for the current target, that size is used; otherwise -1 means
        // measure by script. The WebView is blanked, then loads the inline HTML if the ad has any
        // and the content URL otherwise.
        if (ad == null)
            throw new NullPointerException();

        pictureAvailable = false;

        // Use the ad's own size if it is known
        if (ad.getWidth(targetViewWidth) > 0 && ad.getHeight(targetViewHeight) > 0) { // вернуть размер изображения в пикселях
            pictureWidth = ad.getWidth(targetViewWidth);
            pictureHeight = ad.getHeight(targetViewHeight);
        } else {
            pictureWidth = -1;
            pictureHeight = -1;
        }

        webView.clearView(); // очистка
        if (!TextUtils.isEmpty(ad.getContent())) {
            AdsLog.v("Loading banner: " + ad.getContent());
            webView.loadDataWithBaseURL("http://ads.example/", ad.getContent(), "text/html", "UTF-8", null);
        } else {
            AdsLog.v("Loading banner from url: " + ad.getContentUrl());
            webView.loadUrl(ad.getContentUrl());
        }
        webView.requestLayout();
    }

    /**
     * Returns the view to IDLE without clearing ad or request. It cancels the pending refresh,
     * forgets the content size, stops the WebView and hides it and the click catcher. It also
     * restores the WebView to full size, so the next page is laid out at full size until
     * resizeBanner narrows it.
     */
    private void resetState() {
        refreshHandler.removeMessages(MESSAGE_REFRESH); // отменить запланированное обновление

        state = State.IDLE;

        pictureAvailable = false;
        pictureWidth = -1;
        pictureHeight = -1;
        webView.stopLoading();
        webView.setVisibility(INVISIBLE);

        LayoutParams params = (LayoutParams) webView.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        webView.requestLayout();

        clicksInterceptor.setVisibility(INVISIBLE);
        requestLayout();
    }

    /**
     * Loading, waiting, idle and failed states hide everything. Refresh states show the WebView,
     * click catcher and overlay together. SHOWING_BANNER shows the WebView once the size is known,
     * and the click catcher only when the ad has a click-through URL. SHOWING_EXTERNAL shows only
     * the external view that showAdditionalAd created.
     */
    private void refreshInterface() {
        AdsLog.v("Refreshing banner view for state " + state);
        ensureAdditionalAdBannerHidden(); // спрятать доп рекламу
        switch (state) {
            case IDLE:
            case FAILED:
                webView.setVisibility(INVISIBLE);
                clicksInterceptor.setVisibility(INVISIBLE);
                captureView.setVisibility(INVISIBLE);
                break;

            case WAITING:
                webView.setVisibility(INVISIBLE);
                clicksInterceptor.setVisibility(INVISIBLE);
                captureView.setVisibility(INVISIBLE);
                break;

            case LOADING_BANNER:
            case SENDING_REQUEST:
                webView.setVisibility(INVISIBLE);
                clicksInterceptor.setVisibility(INVISIBLE);
                captureView.setVisibility(INVISIBLE);
                break;

            case REFRESHING_BANNER:
            case REFRESHING_REQUEST:
                webView.setVisibility(VISIBLE);
                clicksInterceptor.setVisibility(VISIBLE);
                captureView.setVisibility(VISIBLE);
                break;

            case SHOWING_BANNER:
                webView.setVisibility(pictureAvailable ? VISIBLE : INVISIBLE);
                clicksInterceptor.setVisibility(TextUtils.isEmpty(ad.getClickThroughUrl()) ? INVISIBLE : VISIBLE);
                captureView.setVisibility(INVISIBLE);

                break;

            case LOADING_EXTERNAL:
                webView.setVisibility(INVISIBLE);
                clicksInterceptor.setVisibility(INVISIBLE);
                captureView.setVisibility(INVISIBLE);
                break;

            case SHOWING_EXTERNAL:
                webView.setVisibility(INVISIBLE);
                clicksInterceptor.setVisibility(INVISIBLE);
                captureView.setVisibility(INVISIBLE);
                additionalAdBanner.setVisibility(VISIBLE);

                break;
        }
    }

    public boolean isShowingAd() { // что отображается
        // True in both refresh states as well; LOADING_BANNER and LOADING_EXTERNAL do not count as
        // showing.
        return EnumSet.of(State.REFRESHING_BANNER, State.REFRESHING_REQUEST, State.SHOWING_BANNER, State.SHOWING_EXTERNAL).contains(state);
    }

    /**
     * WAITING and SENDING_REQUEST count as loading. The refresh states count as both showing and
     * loading.
     */
    public boolean isLoadingAd() { // что загружается
        // IDLE, FAILED, SHOWING_BANNER and SHOWING_EXTERNAL return false.
        return EnumSet.of(State.REFRESHING_BANNER, State.REFRESHING_REQUEST, State.LOADING_BANNER, State.LOADING_EXTERNAL, State.WAITING, State.SENDING_REQUEST).contains(state);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) { // при изменении размера view
        // Only a shrink from an earlier real size matters, and only for external banners, whose
        // view was built for the old size. The view resets to IDLE and the external view is
        // destroyed, with no automatic reload, so a new showAd is needed. The layout request is
        // posted so it runs after the current layout pass.
        super.onSizeChanged(w, h, oldw, oldh);

        if (oldw > 0 && oldh > 0 && (w < oldw || h < oldh)) {
            if (state == State.LOADING_EXTERNAL || state == State.SHOWING_EXTERNAL) { // прятать сторонние рекламы которые были загружены
                AdsLog.w("Banner size decreased, destroying external banner view...");
                resetState(); // остановка загрузки
                ensureAdditionalAdBannerDoesntExist(); // уничтожить внешний баннер
                post(new Runnable() {
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
    }

    private int dpToPx(int dp) {
        // Rounds dp to pixels; 320 dp at density 2.75 gives 880 px.
        float pxDensity = getResources().getDisplayMetrics().density;
        return Math.round(dp * pxDensity);
    } // получения параметров плотности из приложения

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MIN_VALUE means no minimum. An explicit size in the layout params becomes the
        // minimum. WRAP_CONTENT becomes a standard banner size, 320 x 50 dp on phones and 768 x 90
        // dp on tablets. MATCH_PARENT leaves no minimum.
        int minWidth = Integer.MIN_VALUE;
        int minHeight = Integer.MIN_VALUE;

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params.width > 0)
            minWidth = params.width;
        else if (params.width == LayoutParams.WRAP_CONTENT)
            minWidth = AdsManager.getInstance().isTablet() ? dpToPx(768) : dpToPx(320); // стандартный размер баннера для WRAP_CONTENT
        if (params.height > 0)
            minHeight = params.height; // параметры высоты
        else if (params.height == LayoutParams.WRAP_CONTENT)
            minHeight = AdsManager.getInstance().isTablet() ? dpToPx(90) : dpToPx(50);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSize < minWidth) {
            // A smaller spec is raised to the minimum, and UNSPECIFIED becomes EXACTLY. With
            // WRAP_CONTENT at density 2, an UNSPECIFIED 0 width becomes EXACTLY 640.
            widthSize = minWidth;
            if (widthMode == MeasureSpec.UNSPECIFIED)
                widthMode = MeasureSpec.EXACTLY;
        }

        // WRAP_CONTENT also caps the size at the standard one: an AT_MOST 1080 width at density 2
        // becomes 640 and keeps the AT_MOST mode.
        if (params.width == LayoutParams.WRAP_CONTENT && widthSize > minWidth)
            widthSize = minWidth;

        if (heightSize < minHeight) {
            heightSize = minHeight;
            if (heightMode == MeasureSpec.UNSPECIFIED)
                heightMode = MeasureSpec.EXACTLY;
        }

        if (params.height == LayoutParams.WRAP_CONTENT && heightSize > minHeight)
            heightSize = minHeight;

        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));

        // The target is taken from the superclass measurement before any collapse below. Zero
        // measurements are skipped, so a 0 x 0 result never overwrites a known target.
        int oldTargetWidth = targetViewWidth;
        int oldTargetHeight = targetViewHeight;
        if (getMeasuredWidth() != 0)
            targetViewWidth = getMeasuredWidth();
        if (getMeasuredHeight() != 0)
            targetViewHeight = getMeasuredHeight();

        // Check if target size has changed
        if (oldTargetWidth != targetViewWidth || oldTargetHeight != targetViewHeight) {
            AdsLog.v("Changing banner target size from: " + oldTargetWidth + "x" + oldTargetHeight +
                " to: " + targetViewWidth + "x" + targetViewHeight);
            // Only a shown banner is rescaled. The posted runnable is deduplicated by
            // removeCallbacks and rechecks state and sizes when it runs.
            if (state == State.SHOWING_BANNER) {
                // Re-resize banner
                mainThreadHandler.removeCallbacks(resizeBanner);
                mainThreadHandler.post(resizeBanner);
            }
        }

        // The target size is already recorded above, so the ad is still fitted to the space the
        // parent offered while the view reports 0 x 0.
        if (!EnumSet.of(State.SHOWING_BANNER, State.REFRESHING_BANNER, State.REFRESHING_REQUEST, State.SHOWING_EXTERNAL).contains(state) && !isInEditMode()) {
            // Take no space unless a banner is shown or being refreshed
            setMeasuredDimension(0, 0);
        }

        // A pending showAd resumes from here: recheckSize runs after this pass and starts the
        // request once both targets are known.
        if (state == State.WAITING) {
            mainThreadHandler.removeCallbacks(recheckSize);
            mainThreadHandler.post(recheckSize);
        }
    }

    private Runnable recheckSize = new Runnable() { // запуск показа после получения размеров
        public void run() {
            // The state is checked again because another showAd may have left WAITING before this
            // runs. showAd(long) is then called with the stored interval and now takes the sized
            // path.
            if (state == State.WAITING && targetViewWidth != LayoutParams.MATCH_PARENT && targetViewHeight != LayoutParams.MATCH_PARENT) {
                showAd(refreshInterval);
            }
        }
    };

    private Runnable resizeBanner = new Runnable() {
        public void run() {
            // State and sizes may change between the post and this run, and resizeBanner divides
            // by the content size, so all of them are checked again.
            if (state == State.SHOWING_BANNER && pictureWidth > 0 && pictureHeight > 0 && targetViewWidth != LayoutParams.MATCH_PARENT && targetViewHeight != LayoutParams.MATCH_PARENT)
                resizeBanner();
        }
    };

    /* Getters/setters */
    public Ad getAd() {
        // Returns the last ad set. resetState does not clear it, so it can be non-null in IDLE or
        // FAILED.
        return ad;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        // Takes effect at the next request start and the next impression, since both read the
        // field at that time.
        this.placementId = placementId;
    }

    /**
     * Decides what a tap does to the view. The click catcher applies it after the ad accepts the
     * click and before the listener is told, and the choice is saved with the instance state.
     */
    public enum OnClickBehavior {
        DO_NOTHING {
            @Override
            void onClick(BannerAdView bannerView) {
            }
        },
        CLOSE_AD {
            @Override
            void onClick(BannerAdView bannerView) {
                // Resets to IDLE, hiding the banner; the next measure pass then reports 0 x 0.
                bannerView.resetState();
            }
        },
        REFRESH_AD {
            @Override
            void onClick(BannerAdView bannerView) {
                // Only a view shown from a request can refresh. A tap refreshes at once, whatever
                // the refresh interval.
                if (bannerView.request != null)
                    bannerView.refreshAd(); // обновить рекламу
            }
        };

        abstract void onClick(BannerAdView bannerView); // событие при нажатии на рекламу что должно произойти
    }

    private OnClickBehavior onClickBehavior = OnClickBehavior.CLOSE_AD; // закрыть при нажатии на рекламу

    public OnClickBehavior getOnClickBehavior() {
        return onClickBehavior;
    }

    public void setOnClickBehavior(OnClickBehavior onClickBehavior) {
        // null is rejected; DO_NOTHING turns click handling off.
        if (onClickBehavior == null)
            throw new NullPointerException("Null behavior is not allowed, did you mean OnClickBehavior.DO_NOTHING?");
        this.onClickBehavior = onClickBehavior;
    }

    /**
     * onLoadingStarted comes from a request start, a direct ad load or an external load.
     * onLoadingFailed carries the error text of the request, the WebView or the external network.
     * onBannerDisplayed follows a determined content size or a loaded external banner.
     * onBannerClicked gets the ad's click-through URL, or an empty string for external banners.
     */
    public interface BannerAdViewListener {
        void onLoadingStarted(BannerAdView bannerView);


        void onLoadingFailed(BannerAdView bannerView, String errorDescription);

        void onBannerDisplayed(BannerAdView bannerView);

        void onBannerClicked(BannerAdView bannerView, String clickThroughUrl);
    }

    /**
     * May be null, and every call site checks it before use. It is not saved with the instance
     * state.
     */
    private BannerAdViewListener listener;

    public BannerAdViewListener getBannerAdViewListener() {
        return listener;
    }


    public void setBannerAdViewListener(BannerAdViewListener listener) {
        this.listener = listener;
    }


}
