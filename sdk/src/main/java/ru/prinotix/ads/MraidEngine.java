/*
 * Bridges an MRAID ad page in a WebView to native code. The engine listens for geometry,
 * visibility and MRAID callbacks on the ExtendedWebView, and for URL loads on the shared module's
 * WebView, where links with the "mraid" scheme become Command runs on the main thread. Placement,
 * container state, orientation, properties and default position are kept here and pushed to the
 * page through NativeProperty.sendCurrentState, by most setters only after the one-time ready
 * switch. Native actions go to the MraidListener whose context is the current activity, and
 * results return to the page through window.mraidbridge calls in javascript: URLs.
 */
package ru.prinotix.ads;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.Locale;

import org.apache.http.client.utils.URLEncodedUtils;

import ru.prinotix.ads.mraid.Command;
import ru.prinotix.ads.mraid.CommandResult;
import ru.prinotix.ads.mraid.ContainerState;
import ru.prinotix.ads.mraid.ExpandProperties;
import ru.prinotix.ads.mraid.NativeProperty;
import ru.prinotix.ads.mraid.OrientationProperties;
import ru.prinotix.ads.mraid.ResizeProperties;
import ru.prinotix.ads.mraid.WindowUtils;

public class MraidEngine implements ExtendedWebView.MraidCommandClient {

	public enum PlacementType {
		INLINE("inline"),
		INTERSTITIAL("interstitial");

        private final String value;

        private PlacementType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
	}

	public enum Orientation {
		PORTRAIT("0"),
		LANDSCAPE("90");

        private final String value;

        private Orientation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
	}

	private SharedBannerModule sharedModule;
	private ExtendedWebView webView;
	/**
	 * Bound to the main looper, so command handling and the listener's ready() callback always run
	 * on the UI thread, whatever thread posted them.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Set to true once by checkReady and never set back to false in this class; until then, nearly
	 * every property change is stored but not sent to the page.
	 */
	private boolean ready;
	private ContainerState mraidState;
	private PlacementType placementType;
	private Orientation orientation;

	private ExpandProperties expandProperties;
	private ResizeProperties resizeProperties;
	private OrientationProperties orientationProperties;
	/**
	 * Starts as an all-zero rectangle; it is replaced by geometry updates received while the state
	 * is LOADING or DEFAULT.
	 */
	private WindowUtils.ViewPosition defaultPosition;

	public MraidEngine(SharedBannerModule sharedModule, ExtendedWebView webView) {

		this.sharedModule = sharedModule;
		this.webView = webView;

		// Field initializers run before the constructor body, so these listener fields, and
		// webViewClient used below, are already set here even though they are declared later.
		webView.getGeometryObserver().addWeakListener(geometryListener);
		webView.getVisibilityObserver().addWeakListener(visibilityListener);
		webView.getMraidObserver().addWeakListener(this);

		ready = false;
		mraidState = ContainerState.LOADING;
		placementType = PlacementType.INLINE;
		orientation = Orientation.PORTRAIT;

		expandProperties = new ExpandProperties(webView.getContext());
		resizeProperties = null;
		orientationProperties = new OrientationProperties();
		defaultPosition = new WindowUtils.ViewPosition(0, 0, 0, 0);

		sharedModule.getWebView().getWebViewClientObserver().addWeakListener(webViewClient);
	}

	private WebViewClient webViewClient = new WebViewClient(){
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ("mraid".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                processCommand(URI.create(url));
                return true;
            }
            else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    };

    private ExtendedWebView.OnGeometryChangeListener geometryListener = new ExtendedWebView.OnGeometryChangeListener() {

		@Override
		public void onPositionChanged(WindowUtils.ViewPosition newPosition) {
			// Only positions reported in LOADING or DEFAULT become the default position, so an
			// expanded or resized layout never overwrites it.
			if (mraidState == ContainerState.LOADING || mraidState == ContainerState.DEFAULT) {
				MraidEngine.this.setDefaultPosition(newPosition);
			}
			if (ready) {
				notifyPropertiesChanged(NativeProperty.CURRENT_POSITION);
			}
			// Called after the notify step so that, on the first qualifying callback,
			// CURRENT_POSITION is sent once, inside checkReady's full batch, not twice.
			checkReady();

		}

	};

	private ExtendedWebView.OnVisibilityChangeListener visibilityListener = new ExtendedWebView.OnVisibilityChangeListener() {

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (ready) {
				notifyPropertiesChanged(NativeProperty.VIEWABLE);

			}
			checkReady();
		}

	};

	public boolean isReady() {
		return ready;
	}

	/**
	 * Runs at most once: it needs the view visible with a valid position. LOADING becomes DEFAULT
	 * for inline and EXPANDED for interstitial; the throw is reached only when placementType was
	 * set to null.
	 */
	private void checkReady() {
		if (!ready && webView.isVisible() && webView.getPosition().isValid()) {
			ready = true;
			if (mraidState == ContainerState.LOADING) {
				if (placementType == PlacementType.INLINE) {
					mraidState = ContainerState.DEFAULT;
				}
				else if (placementType == PlacementType.INTERSTITIAL) {
					mraidState = ContainerState.EXPANDED;
				}
				else {
					throw new RuntimeException("Invalid placement type: "+placementType);
				}
			}
			// The full property set is sent before fireReadyEvent, so the page already has state
			// when its ready handlers run; the listener's ready() is posted and runs afterwards.
			notifyPropertiesChanged(
				NativeProperty.PLACEMENT,
				NativeProperty.SUPPORTS,
				NativeProperty.SCREEN_SIZE,
				NativeProperty.VIEWABLE,
				NativeProperty.MAX_SIZE,
				NativeProperty.DEFAULT_POSITION,
				NativeProperty.CURRENT_POSITION,
				NativeProperty.CONTAINER_STATE,
				NativeProperty.ORIENTATION_DEFINE);
			notifyReady();
			handler.post(new Runnable(){
				@Override public void run() {
					getCurrentMraidListener().ready();
				}
			});
		}
	}

	public void setMraidState(ContainerState mraidState) {
		setMraidState(mraidState, true);
	}

	/**
	 * Sends CONTAINER_STATE only when ready, the state really changed and notify is true; passing
	 * false updates quietly, and reportMraidState can send it later.
	 */
	public void setMraidState(ContainerState mraidState, boolean notify) {
		ContainerState oldState = this.mraidState;
		this.mraidState = mraidState;
		if (ready && mraidState != oldState && notify) {
			notifyPropertiesChanged(NativeProperty.CONTAINER_STATE);
		}
	}

	/**
	 * Sends the state even before ready and even when it has not changed.
	 */
	public void reportMraidState() {
		notifyPropertiesChanged(NativeProperty.CONTAINER_STATE);
	}

	public ContainerState getMraidState() {
		return mraidState;
	}

	public void setPlacementType(PlacementType placementType) {
		PlacementType oldType = this.placementType;
		this.placementType = placementType;
		if (ready && placementType != oldType) {
			notifyPropertiesChanged(NativeProperty.PLACEMENT);
		}
	}

	public PlacementType getPlacementType() {
		return placementType;
	}

	public void setOrientation(Orientation orientation) {
		Orientation oldOrientation = this.orientation;
		this.orientation = orientation;
		// An orientation change alters the reported sizes, so both size properties are resent
		// along with the two orientation properties.
		if (ready && orientation != oldOrientation) {
			notifyPropertiesChanged(NativeProperty.MAX_SIZE);
			notifyPropertiesChanged(NativeProperty.SCREEN_SIZE);
			notifyPropertiesChanged(NativeProperty.ORIENTATION_DEFINE);
			notifyPropertiesChanged(NativeProperty.ORIENTATION_NOTIFY);
		}
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setExpandProperties(ExpandProperties properties) {
		this.expandProperties = properties;
		// getCurrentMraidListener throws when no activity is attached or no listener matches it,
		// so this call fails in those cases after the field is already replaced.
		getCurrentMraidListener().onExpandPropertiesChanged(properties);
	}

	public void setUseCustomClose(boolean useCustomClose) {
		// expandProperties can be null after setExpandProperties(null), so a default instance is
		// built before the flag is set.
		if (expandProperties == null) {
			expandProperties = new ExpandProperties(webView.getContext());
		}
		expandProperties.setUseCustomClose(useCustomClose);
		getCurrentMraidListener().onExpandPropertiesChanged(expandProperties);
	}

	public ExpandProperties getExpandProperties() {
		return expandProperties;
	}

	public void setResizeProperties(ResizeProperties properties) {
		this.resizeProperties = properties;
	}

	public ResizeProperties getResizeProperties() {
		return resizeProperties;
	}

	public void setOrientationProperties(OrientationProperties properties) {
		this.orientationProperties = properties;
	}

	public OrientationProperties getOrientationProperties() {
		return orientationProperties;
	}

	public void setDefaultPosition(WindowUtils.ViewPosition defaultPosition) {
		this.defaultPosition = defaultPosition;
		if (ready) {
			notifyPropertiesChanged(NativeProperty.DEFAULT_POSITION);
		}
	}

	public WindowUtils.ViewPosition getDefaultPosition() {
		return defaultPosition;
	}

	public boolean isVisible() {
		return webView.isVisible();
	}

	public WindowUtils.ViewPosition getCurrentPosition() {
        return webView.getPosition();
	}

	/**
	 * The work is posted to the main thread, so this returns at once. nativeCallComplete is sent
	 * for every command, and always before any error event.
	 */
	public void processCommand(final URI uri) {
		handler.post(new Runnable() {
			@Override public void run() {
		        final String commandString = uri.getHost();
		        Command command;
		        try {
		            // An unknown name makes valueOf throw; a URI without a host gives a null name,
		            // and the resulting exception is caught the same way, reported as "null" by
		            // escapeJsString.
		            command = Command.valueOf(commandString.toUpperCase(Locale.US));
		        }
		        catch (Exception e) {
		            AdsLog.e("Mraid command not found: "+commandString);
		            notifyCommandComplete(commandString);
		            notifyError(commandString, "Command not found: "+commandString);
		            return;
		        }

		        CommandResult result;
		        try {
		        	// A detached banner is turned into a failed CommandResult carrying this
		        	// message instead of reaching the command.
		        	if (getCurrentActivity() == null) {
		        		throw new Exception("Cannot perform mraid on detached banner.");
		        	}
		            result = command.execute(MraidEngine.this, URLEncodedUtils.parse(uri, "UTF-8"));
		        }
		        catch (Exception e) {
		            AdsLog.e("Failed to perform mraid command", e);
		            // getMessage() may be null; escapeJsString then sends the text "null" to the
		            // page.
		            result = new CommandResult(false, e.getMessage());
		        }

		        notifyCommandComplete(commandString);
		        if (!result.isSuccessful()) {
		            notifyError(commandString, result.getErrorMessage());
		        }
		    }
		});
	}

	private void notifyPropertiesChanged(NativeProperty... properties){
		for (int i=0; i < properties.length; i++) {
			properties[i].sendCurrentState(this);
		}
	}

	private void notifyReady() {
		webView.loadUrl("javascript:window.mraidbridge.fireReadyEvent();");
	}

	private void notifyCommandComplete(String requestedCommand) {
		webView.loadUrl("javascript:window.mraidbridge.nativeCallComplete('"+escapeJsString(requestedCommand)+"');");
	}

	private void notifyError(String requestedCommand, String message) {
		String js = String.format(Locale.US, "javascript:window.mraidbridge.fireErrorEvent('%s', '%s');", escapeJsString(message), escapeJsString(requestedCommand));
		webView.loadUrl(js);
	}

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format(Locale.US, "\\u%04x", (int) c));
					}
					else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * MRAID INTERFACE
	 */

	public interface MraidListener {

		Context getContext();

		void ready();

		void expand(String url);

		void resize();

		void close();

		void openUrl(String url);

		void onExpandPropertiesChanged(ExpandProperties properties);

		void onMraidEvent(TrackingEvent.Event event);

	}

	/**
	 * Holds one listener per hosting context; getCurrentMraidListener picks from it by identity
	 * with the current activity.
	 */
	private Observer<MraidListener> mraidObserver = new Observer<MraidListener>();

	public Observer<MraidListener> getMraidObserver() {
		return mraidObserver;
	}

	/**
	 * Matching uses ==, not equals, and the first match wins. A missing activity gives
	 * IllegalStateException and no matching listener gives RuntimeException; every delegating
	 * method below can therefore throw.
	 */
	private MraidListener getCurrentMraidListener() {
		Context currentContext = getCurrentActivity();
		if (currentContext == null) {
			throw new IllegalStateException("Recieved mraid command while view is detached");
		}
		for (MraidListener listener : mraidObserver.getListeners()) {
			if (listener.getContext() == currentContext) {
				return listener;
			}
		}
		throw new RuntimeException("No listener added for context "+currentContext.getClass().getSimpleName());
	}

    /**
     * These delegations are called by commands run from processCommand, where any exception thrown
     * here is caught and reported to the page as a failed command.
     */
    public void expand(String url) {
    	getCurrentMraidListener().expand(url);
    }

    public void resize() {
    	getCurrentMraidListener().resize();
    }

    public void close() {
    	getCurrentMraidListener().close();
    }

	public void openUrl(String url) {
		getCurrentMraidListener().openUrl(url);
	}

	public void onMraidEvent(TrackingEvent.Event event) {
		getCurrentMraidListener().onMraidEvent(event);
	}

	/**
	 * Script goes through the shared module rather than straight to webView, unlike the bridge
	 * notifications above, which call webView.loadUrl.
	 */
	public void executeJavascript(String js){
		sharedModule.executeJavascript(js);
	}

	public Activity getCurrentActivity(){
		return sharedModule.getCurrentActivity();
	}

	@Override
	public String toString(){
		return sharedModule.toString() + " [MRAID] ";
	}

}
