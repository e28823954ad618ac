package ru.prinotix.ads;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;

import ru.prinotix.ads.openrtb.Locator;

/**
 * The main class of the SDK.
 *
 */
public class AdsManager {

    private volatile static AdsManager instance;

    /**
     * Returns manager instance. Thread safe.
     *
     * @return {@link AdsManager} instance.
     */
    public static AdsManager getInstance() {
        // Double-checked locking. The volatile field makes the constructed instance fully visible
        // to other threads, and the local copy avoids a second volatile read on the fast path.
        AdsManager localInstance = instance;
        if (localInstance == null) {
            synchronized (AdsManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AdsManager();
                }
            }
        }
        return localInstance;
    }

    private final String SDK_VERSION = "2.8";

    private AdsManager() {
        // empty
    }

    private Context applicationContext;
    private boolean initialized = false;
    private File cacheDir;
    private File filesDir;
    private boolean isTablet;

    /**
     * Initializes this instance of {@link AdsManager}. You must call this method before any adsmanager usage.
     *
     * @param context        Context from which {@link AdsManager} will be initialized.
     * @param loggingEnabled Whether logs output is enabled.
     * @param logLevel       Lowest level of logs output.
     */
    public void initialize(Context context, boolean loggingEnabled, int logLevel) {
        // Later calls are ignored, even when they pass different logging settings.
        if (initialized) {
            AdsLog.w("AdsManager.initialize(Context) is called but AdsManager is already initialized");
            return;
        }
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        // Only the application context is kept, so the singleton never holds an Activity.
        context = context.getApplicationContext();
        this.applicationContext = context;
        EventsTracker.getInstance().initialize(applicationContext);
        AdsCache.getInstance().initialize(applicationContext);
        Locator.getInstance();
        AdsLog.logEnabled = loggingEnabled;
        AdsLog.lowestLevel = logLevel;
        // AdRequest checks only this flag, and it is set before the directories below exist.
        initialized = true;
        AdsLog.i("Initializing AdsManager"
                + "\nsdk version = " + SDK_VERSION
                + "\nlogs level = " + AdsLog.lowestLevel);
        // Prefers the external cache and falls back to the internal one. If both are null,
        // cacheDir stays null and getCacheDir() returns null.
        File cacheRoot = context.getExternalCacheDir();
        if (cacheRoot != null) {
            cacheDir = new File(cacheRoot, "prinotix/");
        } else {
            cacheRoot = context.getCacheDir();
            if (cacheRoot != null) {
                cacheDir = new File(cacheRoot, "prinotix/");
            }
        }
        filesDir = new File(context.getFilesDir(), "prinotix/files/");
        if (cacheDir != null) {
            if (cacheDir.exists()) {
                File[] oldFiles = cacheDir.listFiles();
                if (oldFiles != null) for (File oldFile : oldFiles) oldFile.delete();
                cacheDir.delete();
            }
            cacheDir.mkdirs();
        }
        filesDir.mkdirs();
        Resources res = applicationContext.getResources();
        // Treated as a tablet when both sides are at least 600 dp. For example, at density 2.0
        // that means at least 1200 px each way.
        int dp600 = PrinoTixInternal.dpToPx(res, 600);
        if (res.getDisplayMetrics().widthPixels >= dp600 && res.getDisplayMetrics().heightPixels >= dp600) {
            isTablet = true;
        }
        AdsLog.i("This device id is: " + UDID.id() + ".\n" +
                " To enabled test mode, ");
    }

    Context getApplicationContext() {
        return applicationContext;
    }

    boolean isInitialized() {
        return initialized;
    }

    File getFilesDir() {
        return filesDir;
    }

    File getCacheDir() {
        return cacheDir;
    }

    boolean isLoggingEnabled() {
        return AdsLog.logEnabled;
    }

    /**
     * Returns this SDK version.
     *
     * @return SDK version
     */
    public String getVersion() {
        return SDK_VERSION;
    }

    boolean isTablet() {
        return isTablet;
    }

    private Appearance appearance = Appearance.DEFAULT;

    /**
     * Returns global SDK appearance set earlier with setGlobalAppearance method.
     * If it was not set, returns Appearance.DEFAULT.
     */
    public Appearance getGlobalAppearance() {
        return appearance;
    }

    /**
     * The method allows to change SDK color theme globally.
     *
     * @param appearance
     */
    public void setGlobalAppearance(Appearance appearance) {
        if (appearance == null) {
            throw new NullPointerException(
                    "Apperance cannot be null. Use Appearance.DEFAULT for default apperance.");
        }
        this.appearance = appearance;
    }
}
