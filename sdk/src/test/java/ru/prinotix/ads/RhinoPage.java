/*
 * Plays a WebView's page in Rhino for Robolectric tests: loadDataWithBaseURL builds one shared
 * scope and then runs the page's inline scripts, and every later javascript: URL from loadUrl runs
 * in that same scope. Both are posted to the main looper, so nothing runs until the test idles it,
 * and the page is always set up before any script the SDK sends after it. The page reaches the SDK
 * through the ANDROIDMRAID object that toJs builds from the registered interface. setFrame, draw
 * and showWindow let tests drive the layout, redraw and window-visibility callbacks that a real
 * engine and window manager would fire.
 */
package ru.prinotix.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: a Robolectric shadow of WebView that plays the page in Mozilla Rhino. The page's
 * inline scripts (the MRAID bridge that insertMraidScript put in, then the creative's) run with
 * window as the global scope and ANDROIDMRAID bound to the web view's own bridge object; every
 * javascript: URL the SDK loads is kept and runs in the same scope. As in a WebView, the page and
 * each script run after the caller's task. It also plays the engine's part in sizing the view
 * and drawing, and the window manager's in showing a window.
 */
@Implements(WebView.class)
public class RhinoPage extends ShadowWebView {

    /**
     * (?is) makes the match case-insensitive and lets . cross newlines; the lazy body stops at the
     * first closing tag, so group 1 holds the tag's attributes and group 2 its inline source.
     */
    private static final Pattern SCRIPT = Pattern.compile("(?is)<script([^>]*)>(.*?)</script>");
    /**
     * One factory for all pages; each call opens a Context on the current thread and closes it
     * when the lambda returns.
     */
    private static final ContextFactory RHINO = new ContextFactory();

    /**
     * The WebView this shadow stands for, which Robolectric injects.
     */
    @RealObject private WebView real;
    private Scriptable scope;
    /**
     * Kept so that draw() can call back the listener that the SDK registered.
     */
    private WebView.PictureListener pictureListener;
    /** The scripts the SDK sent with loadUrl, in order. */
    public final List<String> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // Read now, on the caller's task, so the scope is built with the interface registered when
        // the page was loaded.
        Object bridge = getJavascriptInterface("ANDROIDMRAID");
        // The scope is only assigned inside this task, so an eval before the looper runs would use
        // a null scope.
        new Handler(Looper.getMainLooper()).post(() -> {
            scope = RHINO.call(cx -> {
                // -1 runs scripts in Rhino's interpreter instead of compiling them to Java
                // classes.
                cx.setOptimizationLevel(-1);
                ScriptableObject global = cx.initStandardObjects();
                // window is the global object itself, so window.foo and a bare foo name the same
                // property.
                global.put("window", global, global);
                global.put("ANDROIDMRAID", global, toJs(bridge, global));
                return global;
            });
            // The page's scripts run in document order, each in the shared scope, so later scripts
            // see what earlier ones defined.
            Matcher script = SCRIPT.matcher(data);
            while (script.find()) {
                // Scripts with a src attribute are skipped: only inline code is played.
                if (!script.group(1).contains("src=")) {
                    eval(script.group(2));
                }
            }
        });
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The URL is also recorded by Robolectric's own shadow before it is evaluated here.
        super.loadUrl(url);
        // Other URLs are passed on to the superclass shadow and are not evaluated.
        if (url.startsWith("javascript:")) {
            String script = url.substring("javascript:".length());
            sent.add(script);
            // Recorded at once but run later, after the page task that loadDataWithBaseURL posted
            // earlier, because the looper runs tasks in FIFO order.
            new Handler(Looper.getMainLooper()).post(() -> eval(script));
        }
    }

    /** Runs the script in the page at once; its value as a string. */
    public String eval(String script) {
        // Synchronous, unlike loadUrl; it needs the scope, so the page task must already have run.
        return RHINO.call(cx -> Context.toString(cx.evaluateString(scope, script, "page", 1, null)));
    }

    /** As a WebView does, the page reaches the object's @JavascriptInterface methods only. */
    private static Scriptable toJs(Object object, ScriptableObject global) {
        // The object gets the global scope's prototypes, so it acts like any other page object.
        Scriptable js = Context.getCurrentContext().newObject(global);
        // Only declared methods are read, so annotated methods inherited from a superclass are not
        // reachable from the page.
        for (Method method : object.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                js.put(method.getName(), js, new LambdaFunction(global, method.getName(), 1, (cx, s, self, args) -> {
                    try {
                        // Every argument is converted with Context.toString, so bridge methods
                        // must take String parameters; a JS call with a number passes its string
                        // form.
                        return method.invoke(object, Arrays.stream(args).map(Context::toString).toArray());
                    } catch (ReflectiveOperationException e) {
                        // The lambda can't throw checked exceptions, so a failed reflective call
                        // is rethrown unchecked and ends the eval.
                        throw new RuntimeException(e);
                    }
                }));
            }
        }
        return js;
    }

    /** The engine sizes its view (Robolectric's does nothing, so the view would stay 0 x 0). */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs View's own frame logic through WebView.PrivateAccess, so the width and height
        // become what the layout gave.
        return real.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void setPictureListener(WebView.PictureListener listener) {
        pictureListener = listener;
    }

    /** The engine has drawn a new picture of the page. */
    @SuppressWarnings("deprecation")
    public void draw() {
        if (pictureListener != null) {
            // The picture is passed as null, so a listener must not read it.
            pictureListener.onNewPicture(real, null);
        }
    }

    /** The window manager tells the activity's window that it is shown. */
    public static void showWindow(Activity activity) {
        // dispatchAppVisibility is not public API, so it is called reflectively on the decor
        // view's ViewRootImpl; the activity must already be set up so that it has one.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }
}
