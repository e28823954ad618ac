package ru.prinotix.ads;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class used to configure PrinoTix SDK and apply global settings.
 */
public class AdsManager {

	/**
	 * volatile is required for the double-checked locking in getInstance(), so other threads never
	 * see a partly constructed instance.
	 */
	private static volatile AdsManager instance;

	/**
	 * Returns instanse of AdsManager singleton.
	 */
	public static AdsManager getInstance() {
		if (instance == null) {
			synchronized (AdsManager.class) {
				if (instance == null) {
					instance = new AdsManager();
				}
			}
		}
		return instance;
	}

	private AdsManager() {
	}

	private final String SDK_VERSION = "0.31";

	private Context applicationContext;
	private boolean initialized = false;

	private File filesDir;
	private File cacheDir;

	private String appId;
	private String appSecret;

	/**
	 * Used to initialize SDK with default parameters.
	 * 
	 * @param context
	 *            current context or application context.
	 */
	public void initialize(Context context) {

		// Fills appId, appSecret and the log settings from prinotix.xml, which the call below then
		// reads back from those fields. This throws if the settings resource is missing or cannot
		// be parsed.
		parseSettingsXml(context);
		selectDefaultVideo(context);

		initialize(context,
				appId,
				appSecret,
				AdsLog.logEnabled,
				AdsLog.lowestLevel);
	}

	/**
	 * Used to initialize SDK with provided parameters.
	 * 
	 * @param context
	 *            current context or application context.
	 * @param appId
	 *            PrinoTix application identifier.
	 * @param appSecret
	 *            PrinoTix application secret key.
	 */
	public void initialize(Context context, String appId, String appSecret) {
		// Log.INFO matches "info" in the level mapping of parseSettingsXml.
		initialize(context,
				appId,
				appSecret,
				true,
				Log.INFO);
	}

	/**
	 * Used to initialize SDK with provided parameters.
	 * 
	 * @param context
	 *            current context or application context.
	 * @param appId
	 *            PrinoTix application identifier.
	 * @param appSecret
	 *            PrinoTix application secret key.
	 * @param enableLogcat
	 *            enable or disable logcat prints.
	 * @param loggingLowestLevel
	 *            lowest log messages level.
	 */
	public void initialize(Context context, String appId, String appSecret,
			boolean enableLogcat, int loggingLowestLevel) {

		// Only the first call takes effect; the arguments of later calls are ignored.
		if (initialized) {
			AdsLog.w("AdsManager.initialize(Context) is called but AdsManager is already initialized");
			return;
		}

		if (context == null) {
			throw new NullPointerException("Context cannot be null");
		}

		// Only the application context is kept, so the singleton does not hold on to an Activity.
		context = context.getApplicationContext();
		this.applicationContext = context;

		EventsTracker.getInstance().initialize(context);
		CookieManager.getInstance().initialize(context);
		AdsCache.getInstance().initialize(context);

		this.appId = appId;
		this.appSecret = appSecret;
		AdsLog.logEnabled = enableLogcat;
		AdsLog.lowestLevel = loggingLowestLevel;

		initialized = true;
		AdsLog.i("Initializing AdsManager\n"
				+ "sdk version = " + SDK_VERSION + "\n"
				+ "app id = " + appId + "\n"
				+ "logs level = " + AdsLog.lowestLevel);

		// External cache is preferred, then internal cache. If both are null, cacheDir stays null
		// and callers of getCacheDir() must handle that.
		File potentialCacheDir = context.getExternalCacheDir();
		if (potentialCacheDir != null) {
			cacheDir = new File(potentialCacheDir, "prinotix/");
		} else {
			potentialCacheDir = context.getCacheDir();
			if (potentialCacheDir != null) {
				cacheDir = new File(potentialCacheDir, "prinotix/");
			}
		}

		filesDir = new File(context.getFilesDir(), "prinotix/files/");

		if (cacheDir != null) {
			if (cacheDir.exists()) {
				File[] oldFiles = cacheDir.listFiles();
				if (oldFiles != null)
					for (File oldFile : oldFiles)
						oldFile.delete();
				cacheDir.delete();
			}
			cacheDir.mkdirs();
		}
		filesDir.mkdirs();

		Resources res = applicationContext.getResources();
		// Both dimensions are tested, so the result does not depend on the current orientation.
		// Example: at density 2.0 the threshold is 1200 px, so a 1200x1920 screen counts as a
		// tablet.
		int px600 = Appearance.dpToPx(res, 600);
		if (res.getDisplayMetrics().widthPixels >= px600
				&& res.getDisplayMetrics().heightPixels >= px600)
			isTablet = true;

		AdsLog.i("This device id is: "
				+ UDID.id()
				+ ".\n"
				+ " To enabled test mode, add \nAdsManager.getInstance().addTestDevice(\""
				+ UDID.id() + "\");\n" + " call right after AdsManager.getInstance().initialize()");
	}

	/**
	 * Returns application context used in sdk initialize method;
	 */
	public Context getApplicationContext() {
		return applicationContext;
	}

	boolean isInitialized() {
		return initialized;
	}

	private List<DefaultVideo> defaultVideos = new ArrayList<DefaultVideo>();

	private void parseSettingsXml(Context context) {
		Resources resources = context.getResources();
		int settingsResourceId = resources.getIdentifier("prinotix", "xml",
				context.getPackageName());

		// fall back to the older settings file name
		if (settingsResourceId == 0)
			settingsResourceId = resources.getIdentifier("vi", "xml",
					context.getPackageName());

		// Fails fast when neither prinotix.xml nor vi.xml exists in res/xml.
		if (settingsResourceId == 0) {
			throw new RuntimeException(
					"Cannot find prinotix.xml in res/xml folder.");
		}
		try {
			XmlResourceParser parser = resources.getXml(settingsResourceId);
			int eventType = parser.next();
			String currentTagName = null;
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					currentTagName = parser.getName();
					if (currentTagName.equalsIgnoreCase("video")) {
						DefaultVideo video = new DefaultVideo();
						// A missing attribute gives 0, which selectDefaultVideo treats as "no size
						// requirement".
						video.smallestWidth = parser.getAttributeIntValue(null, "smallest_width", 0);
						video.smallestHeight = parser.getAttributeIntValue(null, "smallest_height", 0);
						defaultVideos.add(video);
					}
				} else if (eventType == XmlResourceParser.END_TAG) {
					currentTagName = null;
				} else if (eventType == XmlResourceParser.TEXT) {
					String textValue = parser.getText();
					if (currentTagName.equalsIgnoreCase("app_id")) {
						this.appId = textValue;
					} else if (currentTagName.equalsIgnoreCase("app_secret")) {
						this.appSecret = textValue;
					} else if (currentTagName.equalsIgnoreCase("enabled")) {
						AdsLog.logEnabled = ParseUtils.objToBoolean(textValue);
					} else if (currentTagName.equalsIgnoreCase("level")) {
						// Values 2 to 6 are the android.util.Log priorities VERBOSE to ERROR.
						// Unknown text falls back to INFO.
						if (textValue.equalsIgnoreCase("verbose")) {
							AdsLog.lowestLevel = Log.VERBOSE;
						} else if (textValue.equalsIgnoreCase("debug")) {
							AdsLog.lowestLevel = Log.DEBUG;
						} else if (textValue.equalsIgnoreCase("info")) {
							AdsLog.lowestLevel = Log.INFO;
						} else if (textValue.equalsIgnoreCase("warn")) {
							AdsLog.lowestLevel = Log.WARN;
						} else if (textValue.equalsIgnoreCase("error")) {
							AdsLog.lowestLevel = Log.ERROR;
						} else {
							AdsLog.lowestLevel = Log.INFO;
						}
					} else if (currentTagName.equalsIgnoreCase("video")) {
						// Text inside a video element becomes the filename of the most recently
						// started video.
						defaultVideos.get(defaultVideos.size() - 1).filename = textValue;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException(
					"Cannot parse prinotix.xml file. Please check file syntax.",
					e);
		}
	}

	static class DefaultVideo {
		int smallestWidth;
		int smallestHeight;
		String filename;
		Uri uri;
	}

	private DefaultVideo defaultVideo;

	private void selectDefaultVideo(Context context) {

		Resources resources = context.getResources();
		int displayWidth = resources.getDisplayMetrics().widthPixels;
		int displayHeight = resources.getDisplayMetrics().heightPixels;
		for (DefaultVideo video : defaultVideos) {

			if (video.smallestWidth == 0 && video.smallestHeight == 0) {
				if (defaultVideo == null) { // first video without size requirements
					defaultVideo = video;
				}
				// else we already have some video without size requirements
			} else {
				// video with size requirements
				if (video.smallestWidth <= displayWidth && video.smallestHeight <= displayHeight) {
					if (defaultVideo == null) {
						defaultVideo = video;
					} else {
						int dvdim1 = Math.max(defaultVideo.smallestWidth, defaultVideo.smallestHeight);
						int dvdim2 = Math.min(defaultVideo.smallestWidth, defaultVideo.smallestHeight);
						int vdim1 = Math.max(video.smallestWidth, video.smallestHeight);
						int vdim2 = Math.min(video.smallestWidth, video.smallestHeight);
						// A candidate replaces the current choice only if it is at least as big on
						// both sorted sides and bigger on one. Any fitting sized video beats an
						// unsized one (0,0). Example: with current 800x480, 1280x720 wins, while
						// 600x600 loses to 800x480.
						if (vdim1 - dvdim1 >= 0 && vdim2 - dvdim2 >= 0 && (vdim1 - dvdim1) + (vdim2 - dvdim2) > 0) {
							defaultVideo = video; // pick bigger video
						}
					}
				}
			}
		}
		if (defaultVideo != null) {
			// The name is tried as written first. Failing that, the extension is stripped:
			// "intro.mp4" gives "intro", and "a.b.mp4" gives "a.b" because the match is greedy.
			// The extension may be 1 to 4 characters.
			int videoId = resources.getIdentifier(defaultVideo.filename, "raw", context.getPackageName());
			if (videoId == 0) {
				String videoName = null;
				// try to cut file extension
				final Pattern filenamePattern = Pattern
						.compile("(.+)(\\..{1,4})");
				final Matcher matcher = filenamePattern.matcher(defaultVideo.filename);
				if (matcher.find()) {
					videoName = matcher.group(1);
					videoId = resources.getIdentifier(videoName, "raw", context.getPackageName());
				}
				if (videoId == 0) {
					throw new RuntimeException("Video "
							+ defaultVideo.filename
							+ " not found in res/raw folder.");
				}
			}
			// The URI refers to the raw resource by its numeric id, not by its name.
			defaultVideo.uri = Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + videoId);
		}
	}

	File getFilesDir() {
		return this.filesDir;
	}

	File getCacheDir() {
		return this.cacheDir;
	}

	DefaultVideo getDefaultVideo() {
		return defaultVideo;
	}

	/**
	 * Returns PrinoTix application id used by sdk initialize method
	 */
	public String getPublisherAppId() {
		return appId;
	}

	/**
	 * Returns PrinoTix application secret key used by sdk initialize method
	 */
	public String getPublisherAppSecret() {
		return appSecret;
	}

	/**
	 * "appId:appSecret" is Base64-encoded without line breaks, as used in HTTP Basic credentials.
	 * A null field is formatted as the text "null".
	 */
	String getAuthorizationString() {
		String authString = String.format(Locale.US,
				"%s:%s",
				appId,
				appSecret);
		return Base64.encodeToString(authString.getBytes(),
				Base64.NO_WRAP);
	}

	public boolean isLoggingEnabled() {
		return AdsLog.logEnabled;
	}

	private TreeSet<String> testDevices = new TreeSet<String>();

	public boolean isTestDevice() {
		return testDevices.contains(UDID.id());
	}

	/**
	 * Enable test mode on device with specified deviceId.
	 * 
	 * @param deviceId
	 *            The deviceId of device which must receive test bids. Print UDID.id()
	 *            into logcat during SDK initialization.
	 */
	public void addTestDevice(String deviceId) {
		// deviceId must not be null.
		if (deviceId.equals(UDID.id())) {
			AdsLog.i("Test mode is enabled");
		}
		testDevices.add(deviceId);
	}

	/**
	 * @return current PrinoTix SDK version
	 */
	public String getVersion() {
		return SDK_VERSION;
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

	private AdNetwork additionalAdNetwork;

	private AdNetwork.AdNetworkConfig additionalAdNetworkConfig;

	/**
	 * Sets additional ad network together with its config. The config must be
	 * an instance of the network's config class. Passing null as network
	 * removes the additional ad network.
	 */
	public void setAdditionalAdNetwork(AdNetwork adNetwork,AdNetwork.AdNetworkConfig config) {
		this.additionalAdNetwork = adNetwork;
		if (adNetwork != null) {
			if (config == null) {
				throw new NullPointerException("You must supply ad network config as instance of class"
						+ adNetwork.getConfigClass().getCanonicalName());
			}
			// The config must be an instance of the network's own config class.
			if (!adNetwork.getConfigClass().isInstance(config)) {
				throw new IllegalArgumentException("Expected an instance of class "
						+ adNetwork.getConfigClass().getCanonicalName());
			}
			this.additionalAdNetworkConfig = config;
		} else {
			this.additionalAdNetworkConfig = null;
		}
	}

	AdNetwork getAdditionalAdNetwork() {
		return additionalAdNetwork;
	}

	AdNetwork.AdNetworkConfig getAdditionalAdNetworkConfig() {
		return additionalAdNetworkConfig;
	}

	private TreeSet<String> adNetworkTestDevices = new TreeSet<String>();

	boolean isAdNetworkTestDevice() {
		return adNetworkTestDevices.contains(UDID.id());
	}

	/**
	 * Enable test mode for additional ad networks on device with specified deviceId.
	 *
	 * @param deviceId
	 *            The deviceId of device which must receive test bids. Print
	 *            UDID.id() into logcat and pass it here.
	 */
	public void addAdNetworkTestDevice(String deviceId) {
		if (deviceId.equals(UDID.id())) {
			AdsLog.i("Additional ad network test mode is enabled");
		}
		adNetworkTestDevices.add(deviceId);
	}

	private boolean isTablet;

	boolean isTablet() {
		return isTablet;
	}

}
