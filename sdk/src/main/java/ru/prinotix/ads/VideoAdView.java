package ru.prinotix.ads;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

import ru.prinotix.ads.openrtb.VideoSlot;

/**
 * Plays video ads. Takes all SDK features into one simple component - place this component into
 * layout, then call showAd() and get your ad playing.
 * <br/><br/>
 * VideoAdView serves as parent component for Video ads, so you must call onPause() and
 * onResume() methods of this component in appropriate activity methods (see their docs for details)
 */
public class VideoAdView extends RelativeLayout {
    /**
     * Lifecycle: IDLE, then WAITING (no size yet) or SENDING_REQUEST, then LOADING_VIDEO, then
     * PLAYING, ending in FINISHED or FAILED. IDLE, FAILED and FINISHED hide the view.
     */
    private enum State {
        IDLE,
        WAITING,
        SENDING_REQUEST,
        LOADING_VIDEO,
        PLAYING,
        FAILED,
        FINISHED,
    }

    private VideoView videoView;

    private Appearance appearance;
    private AdRequest request;
    private VideoAd ad;
    private RelativeLayout subcontainer;
    private View screen;
    private ProgressBar loadingIndicator;

    private ProgressBar timeBar;
    private Button skipButton;
    private TextView adTitle;
    private TextView skipAfter;
    private String skipAfterFormat;

    private Handler mainThreadHandler;

    private State state = State.IDLE;

    /**
     * Constructs new VideoAdView. See #android.widget.RelativeLayout
     *
     * @param context A context to attach to this View
     */
    public VideoAdView(Context context) {
        this(context, null, 0);
    }
    /**
     * Constructs new VideoAdView. See #android.widget.RelativeLayout
     *
     * @param context A context to attach to this View
     * @param attrs Layout attributes
     */
    public VideoAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Constructs new VideoAdView. See #android.widget.RelativeLayout
     *
     * @param context  A context to attach to this View
     * @param attrs    Layout attributes
     * @param defStyle Style elements
     */
    public VideoAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        // In edit mode only a placeholder is built and the constructor returns early. All other
        // fields stay null there.
        if (isInEditMode()) {
            View fakeBackground = new View(context);
            fakeBackground.setBackgroundColor(Color.BLACK);
            addView(fakeBackground, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            TextView fakeText = new TextView(context);
            fakeText.setText("VideoAdView");
            fakeText.setGravity(Gravity.CENTER);
            fakeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            fakeText.setTextColor(Color.WHITE);
            addView(fakeText, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return;
        }


        // The progress and impression runnables touch views, so they are posted to the main
        // looper.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        appearance = AdsManager.getInstance().getGlobalAppearance();

        subcontainer = new RelativeLayout(context);

        subcontainer.setBackgroundColor(Color.BLACK);
        LayoutParams params;
        {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(subcontainer, params);
            subcontainer.setVisibility(INVISIBLE);
        }

        videoView = new VideoView(context);
        // The video surface is placed as a media overlay so the controls added after it can draw
        // over the video.
        videoView.setZOrderMediaOverlay(true);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnInfoListener(infoListener);
        {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            subcontainer.addView(videoView, params);
        }

        // A black cover hides the video surface until state reaches PLAYING.
        screen = new View(context);
        screen.setBackgroundColor(Color.BLACK);
        {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            subcontainer.addView(screen, params);
        }

        loadingIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            subcontainer.addView(loadingIndicator, params);
        }

        float scale = getResources().getDisplayMetrics().density;
        // All spacing derives from the rounded 16dp value by integer halving. At density 1.5 this
        // gives dp16 = 24, dp8 = 12 and dp4 = 6.
        int dp16 = Math.round(16 * scale);
        int dp8 = dp16 / 2;
        int dp4 = dp8 / 2;

        timeBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        timeBar.setProgressDrawable(appearance.getProgressDrawable(getContext()));
        timeBar.setBackgroundDrawable(appearance.getProgressBackgroundDrawable(getContext()));
        // A max of 100 is a placeholder until the ad duration replaces it.
        timeBar.setMax(100);
        timeBar.setProgress(0);
        {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, dp4);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            subcontainer.addView(timeBar, params);
            timeBar.setVisibility(INVISIBLE);
        }

        int textStyle = appearance.getTextStyle(getContext());
        skipButton = new Button(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Enforces a minimum skip button size of 80dp by 40dp (dp8 * 10 by dp8 * 5) while
                // keeping any larger measured size.
                if (getMeasuredWidth() < dp8 * 10 || getMeasuredHeight() < dp8 * 5) {
                    int width = Math.max(getMeasuredWidth(), dp8 * 10);
                    int height = Math.max(getMeasuredHeight(), dp8 * 5);
                    setMeasuredDimension(width, height);
                }
            }
        };
        if (textStyle != 0) {
            skipButton.setTextAppearance(context, textStyle);
        } else {
            skipButton.setTextColor(appearance.getDefaultTextColor());
        }
        skipButton.setBackgroundDrawable(appearance.getSkipButtonDrawable(getContext()));
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click with no ad is ignored. ad.onSkip() must run before finishPlayback(),
                // which sets ad to null.
                if (ad != null) {
                    ad.onSkip();
                    finishPlayback();
                    if (listener != null) {
                        listener.onVideoSkipped(VideoAdView.this);
                    }
                }
            }
        });
        {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.bottomMargin = dp8;
            params.rightMargin = dp8;
            subcontainer.addView(skipButton, params);
            skipButton.setVisibility(INVISIBLE);
        }

        adTitle = new TextView(getContext());
        if (textStyle != 0) {
            adTitle.setTextAppearance(context, textStyle);
        } else {
            adTitle.setTextColor(appearance.getDefaultTextColor());
        }
        adTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, Math.round(48 * scale));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.bottomMargin = dp8;
            params.leftMargin = dp4;
            subcontainer.addView(adTitle, params);
        }

        skipAfter = new TextView(getContext());
        if (textStyle != 0) {
            skipAfter.setTextAppearance(context, textStyle);
        } else {
            skipAfter.setTextColor(appearance.getDefaultTextColor());
        }
        skipAfter.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, Math.round(48 * scale));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.bottomMargin = dp8;
            params.rightMargin = dp4;
            subcontainer.addView(skipAfter, params);
            skipAfter.setVisibility(INVISIBLE);
        }

        String skip = getStringById("prinotix_skip");
        String adstr = getStringById("prinotix_ad");
        String skipAfterText = getStringById("prinotix_skip_after");
        if (skipAfterText != null) {
            // A custom prinotix_skip_after string must contain %s or %1$s, because it is later
            // passed to String.format with the remaining time.
            if (skipAfterText.indexOf("%s") == -1 && skipAfterText.indexOf("%1$s") == -1) {
                throw new RuntimeException("prinotix_skip_after string must contain a %s placeholder.");
            }
        }
        // Built-in texts apply only when the host app does not define the resource. Russian is
        // used for a "ru" locale and English for every other locale.
        String lang = Locale.getDefault().getLanguage();
        if (lang.equalsIgnoreCase("ru")) {
            if (skip == null) skip = "Пропустить";
            if (adstr == null) adstr = "Реклама";
            if (skipAfterText == null) skipAfterText = "Пропустить через %s";
        } else {
            if (skip == null) skip = "Skip";
            if (adstr == null) adstr = "Ad";
            if (skipAfterText == null) skipAfterText = "Skip after %s";
        }
        skipButton.setText(skip);
        adTitle.setText(adstr);
        skipAfterFormat = skipAfterText;

        subcontainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks count only while PLAYING and only when ad.onClick() accepts them. The
                // listener is called before finishPlayback() because the click-through URL is read
                // from ad, which finishPlayback() clears.
                if (state == State.PLAYING && ad != null && ad.onClick(getContext())) {
                    if (listener != null) {
                        listener.onVideoClicked(VideoAdView.this, ad.getClickThroughUrl());
                    }
                    finishPlayback();
                }
            }
        });

        resetState();
        refreshInterface();
    }

    private boolean suspended;
    private int videoPosition;

    /**
     * Resumes component after an activity's onResume() call
     */
    public void onResume() {
        suspended = false;
        videoView.resume();
        if (state == State.LOADING_VIDEO || state == State.PLAYING) {
            // Playback resumes from the position cached in onPause(), but only while an ad is
            // loading or playing.
            videoView.seekTo(videoPosition);
            videoView.start();
        }
    }

    /**
     * Suspends component on an activity's onPause() call
     */
    public void onPause() {
        suspended = true;
        // The position is captured before suspend(), so that onResume() and onSaveInstanceState()
        // can use it while the player is suspended.
        videoPosition = videoView.getCurrentPosition();
        videoView.suspend();
    }

    private String getStringById(String stringId) {
        // Resources are looked up by name, so the host app can override texts without the SDK
        // declaring them. A missing name returns null.
        int resId = getResources().getIdentifier(stringId, "string", getContext().getPackageName());
        if (resId == 0) {
            return null;
        }
        return getContext().getString(resId);
    }

    private static class SavedState extends BaseSavedState {
        AdRequest request;
        VideoAd ad;
        State state;
        int maxProgress;
        int currentProgress;
        int currentTime;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            // Fields must be read in the same order writeToParcel writes them.
            request = (AdRequest)in.readValue(AdRequest.class.getClassLoader());
            ad = (VideoAd)in.readValue(VideoAd.class.getClassLoader());
            state = (State)in.readValue(State.class.getClassLoader());
            maxProgress = in.readInt();
            currentProgress = in.readInt();
            currentTime = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // writeValue accepts only types Parcel knows, such as Parcelable or Serializable, so
            // AdRequest and VideoAd must be one of those. The enum state goes through as
            // Serializable.
            dest.writeValue(request);
            dest.writeValue(ad);
            dest.writeValue(state);
            dest.writeInt(maxProgress);
            dest.writeInt(currentProgress);
            dest.writeInt(currentTime);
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
        AdsLog.v("Saving VideoAdView state");
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.request = request;
        savedState.ad = ad;
        savedState.state = state;
        savedState.maxProgress = timeBar.getMax();
        savedState.currentProgress = timeBar.getProgress();
        // While suspended, the player position is not read; the cached value is saved instead. A
        // player that is not playing saves 0.
        if (suspended) {
            savedState.currentTime = videoPosition;
        } else {
            savedState.currentTime = videoView.isPlaying() ? videoView.getCurrentPosition() : 0;
        }
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        AdsLog.v("Restoring VideoAdView state");
        // Any state not produced by this class goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        request = ss.request;
        ad = ss.ad;
        this.state = ss.state;
        timeBar.setMax(ss.maxProgress);
        timeBar.setProgress(ss.currentProgress);
        videoPosition = ss.currentTime;
        // The restored request is a fresh object from the parcel with no listeners attached, so
        // requestListener has to be added again.
        if (request != null) {
            request.addAdRequestListener(requestListener);
        }
        // An interrupted request is restarted, and an ad that was loading or playing is started
        // again from its URI.
        switch (this.state) {
            case SENDING_REQUEST:
                request.start();
                break;
            case LOADING_VIDEO:
            case PLAYING:
                startPlayback();
                break;
            default:
                // do nothing
                break;
        }

        refreshInterface();
    }

    /**
     * Stops current activity (if any) and sets state to IDLE
     */
    private void resetState() {
        AdsLog.v("Reseting videoAdView state");
        // onVideoInterrupted fires only when something was in progress (WAITING, SENDING_REQUEST,
        // LOADING_VIDEO or PLAYING) and is being dropped. Terminal and idle states stay silent.
        if (state != State.IDLE &&
                state != State.FAILED &&
                state != State.FINISHED &&
                listener != null) {
            listener.onVideoInterrupted(this);
        }
        state = State.IDLE;
        // Playback stops before request and ad are released, so no player callback sees a
        // half-reset view.
        videoView.stopPlayback();
        if (this.request != null) {
            this.request.cancel();
            this.request = null;
        }
        if (this.ad != null) {
            this.ad.cancelCaching();
            this.ad = null;
        }

        timeBar.setProgress(0);
        timeBar.setMax(100);
        videoPosition = 0;
        // updateProgress re-posts itself forever, and this is the only place that stops it. Any
        // path that leaves playback must go through resetState().
        mainThreadHandler.removeCallbacks(updateProgress);
    }

    /**
     * Updates interface appearance according to current state
     */
    private void refreshInterface() {
        // Also hides the countdown label, which only updateProgress shows.
        AdsLog.v("refreshing interface in state " + state);
        switch (state) {
            case IDLE:
            case FAILED:
            case FINISHED:
                subcontainer.setVisibility(INVISIBLE);
                videoView.setVisibility(INVISIBLE);
                break;
            case SENDING_REQUEST:
            case LOADING_VIDEO:
            case WAITING:
                subcontainer.setVisibility(VISIBLE);
                screen.setVisibility(VISIBLE);
                videoView.setVisibility(VISIBLE);
                loadingIndicator.setVisibility(VISIBLE);
                timeBar.setVisibility(INVISIBLE);
                skipButton.setVisibility(INVISIBLE);
                adTitle.setVisibility(VISIBLE);
                skipAfter.setVisibility(INVISIBLE);
                break;
            case PLAYING:
                subcontainer.setVisibility(VISIBLE);
                screen.setVisibility(INVISIBLE);
                videoView.setVisibility(VISIBLE);
                loadingIndicator.setVisibility(INVISIBLE);
                timeBar.setVisibility(VISIBLE);
                // When the player is not playing, the position is treated as 0, so the skip button
                // stays hidden until the offset is reached.
                int currentPosition = videoView.isPlaying() ? videoView.getCurrentPosition() : 0;
                // A canSkipAfter() value of -1 means the ad is never skippable. Otherwise it is a
                // millisecond offset compared against the player position.
                boolean canSkip = ad.canSkipAfter() != -1 && currentPosition >= ad.canSkipAfter();
                skipButton.setVisibility(canSkip ? VISIBLE : INVISIBLE);
                adTitle.setVisibility(VISIBLE);
                break;
        }
    }

    private String timeToString(int seconds) {
        // Formats as minutes:seconds with two-digit seconds, so 125 becomes "2:05". Input is
        // seconds, not milliseconds.
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    private void refreshTimes() {
        if (videoView.isPlaying()) {
            if (ad.canSkipAfter() != -1) {
                boolean canSkip = videoView.getCurrentPosition() >= ad.canSkipAfter();
                if (!canSkip) {
                    // Converts the remaining milliseconds to whole seconds, rounded to nearest.
                    // For example, with a skip offset of 5000 and position 1300, (3700 + 500) /
                    // 1000 = 4 gives "0:04".
                    skipAfter.setText(String.format(skipAfterFormat, timeToString((ad.canSkipAfter() - videoView.getCurrentPosition() + 500) / 1000)));
                }
            }
        } else {
            // The countdown text is cleared whenever the video is not playing.
            skipAfter.setText("");
        }
    }

    /**
     * Sends request for an Ad and shows it into VideoAdView. Size of an asset is determined by VideoAdView size.
     * Impressions and clicks are reported automatically.
     * <br/><br/>
     * As soon as a new request is performed, current ad and playback process is stopped, view is hidden and
     * reset to starting position.
     * <br/><br/>
     * Note: if VideoAdView was not measured yet, request is sent as soon as onSizeChanged() was called with
     * new size values
     */
    public void showAd() {
        resetState();
        // With no size yet, the view waits in WAITING. onSizeChanged() sends the request once both
        // dimensions are positive.
        if (getWidth() == 0 || getHeight() == 0) {
            state = State.WAITING;
            refreshInterface();
        } else {
            showAd(getWidth(), getHeight());
        }
    }

    /**
     * Sends request for an Ad with given size and shows it into VideoAdView. Impressions and clicks are
     * reported automatically.
     * <br/><br/>
     * As soon as a new request is performed, current ad and playback process is stopped, view is hidden and
     * reset to starting position.
     *
     * @param width Width of an asset, pixels
     * @param height Height of an asset, pixels
     */
    public void showAd(int width, int height) {
        showAd(new AdRequest(AdRequest.AdType.VIDEO, width, height));
    }

    private AdRequest.AdRequestListener requestListener = new AdRequest.AdRequestListener() {
        @Override
        public void onRequestStarted(AdRequest request) {
            if (listener != null) {
                listener.onLoadingStarted(VideoAdView.this);
            }
            refreshInterface();
        }

        @Override
        public void onRequestFinished(AdRequest request, boolean successful) {
            if (successful) {
                // The time bar's max is the ad duration, and progress is set from the player
                // position in milliseconds. Duration must therefore be in milliseconds for the bar
                // to fill.
                ad = (VideoAd)request.getAd();
                timeBar.setMax(ad.getDuration());
                state = State.LOADING_VIDEO;
                startPlayback();
            } else {
                state = State.FAILED;
                refreshInterface();
                if (listener != null) {
                    listener.onLoadingFailed(VideoAdView.this, request.getErrorDescription());
                }
            }
        }
    };

    /**
     * Sends given AdRequest and shows obtained ad into VideoAdView.
     * Impressions are reported automatically.
     * <br/><br/>
     * As soon as a new request is performed, current ad and playback process is stopped, view is hidden and
     * reset to starting position.
     *
     * @param request Request to be performed. Must contain exactly 1 video slot.
     */
    public void showAd(AdRequest request) {
        // Only single-slot video requests are accepted here, because exactly one VideoAd is
        // played.
        if (request.getSlots().size() != 1) {
            throw new IllegalArgumentException("Request must contain exactly 1 slot. " +
                    "Perform request manually and call showAd(Ad)");
        }
        if (!(request.getSlots().get(0) instanceof VideoSlot)) {
            throw new IllegalArgumentException("Request must contain VideoSlot, not " +
                    request.getSlots().get(0).getClass().getSimpleName());
        }
        resetState();
        this.request = request;
        this.request.addAdRequestListener(requestListener);
        this.request.start();
        // State is set after start(), and the request listener later replaces it with
        // LOADING_VIDEO or FAILED.
        state = State.SENDING_REQUEST;
        requestLayout();
        refreshInterface();
    }

    /**
     * Plays pre-fetched ad into VideoAdView.
     * Impressions are reported automatically.
     * <br/><br/>
     * Current ad and playback process is stopped, view is hidden and reset to starting position.
     *
     * @param ad Ad to be played.
     */
    public void showAd(Ad ad) {
        if (!(ad instanceof VideoAd)) {
            throw new IllegalArgumentException("VideoAdView expects VideoAd, " + ad.getClass().getSimpleName() + " passed");
        }
        resetState();
        this.ad = (VideoAd)ad;
        timeBar.setMax(this.ad.getDuration());
        state = State.LOADING_VIDEO;
        startPlayback();
    }

    /**
     * Returns current ad or null, if no ad is playing
     * @return Current ad or null
     */
    public Ad getAd() {
        return ad;
    }

    /**
     * Handles size change. If WAITING ad request is pending, this is used to perform it
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (state == State.WAITING && w > 0 && h > 0) {
            // The waiting ad is carried out, not dropped, so showAd's reset reports no interruption.
            state = State.IDLE;
            showAd(w, h);
        }
    }

    private Runnable updateProgress = new Runnable() {
        private int previousPosition = 0;

        @Override
        public void run() {
            if (videoView.isPlaying()) {
                int currentPosition = videoView.getCurrentPosition();
                timeBar.setProgress(currentPosition);

                if (ad.canSkipAfter() != -1) {
                    boolean canSkip = currentPosition >= ad.canSkipAfter();
                    skipButton.setVisibility(canSkip ? VISIBLE : INVISIBLE);
                    skipAfter.setVisibility(canSkip ? INVISIBLE : VISIBLE);
                } else {
                    skipButton.setVisibility(INVISIBLE);
                    skipAfter.setVisibility(INVISIBLE);
                }

                refreshTimes();

                // reportEvents receives the current position in milliseconds on every tick, so
                // tracking granularity is about 250 ms.
                ad.reportEvents(currentPosition);

                // position not advancing means playback is buffering
                if (previousPosition == currentPosition) {
                    loadingIndicator.setVisibility(VISIBLE);
                } else {
                    loadingIndicator.setVisibility(INVISIBLE);
                }
                previousPosition = currentPosition;
            }
            // The re-post happens even when the video is not playing, so the loop keeps ticking
            // through buffering and pauses until resetState() removes it.
            mainThreadHandler.postDelayed(updateProgress, 250);
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Reports the full duration before finishPlayback(), because finishPlayback() clears
            // ad through resetState().
            ad.reportEvents(ad.getDuration());
            finishPlayback();
            if (listener != null) {
                listener.onVideoFinished(VideoAdView.this);
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            finishPlayback();
            if (listener != null) {
                listener.onVideoFailed(VideoAdView.this, "Cannot play video: MediaPlayer error: " + what + " " + extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            AdsLog.v("On prepaired");
            if (listener != null) {
                listener.onVideoReady(VideoAdView.this);
            }
            // Only a LOADING_VIDEO view moves to PLAYING. onVideoStarted is still sent in any
            // state.
            if (state == State.LOADING_VIDEO) {
                state = State.PLAYING;

                // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17. Older devices detect
                // the first frame by polling the position instead of through infoListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mainThreadHandler.postDelayed(checkImpressionRunnable, 100);
                }
            }
            if (listener != null) {
                listener.onVideoStarted(VideoAdView.this);
            }
        }
    };

    private Runnable checkImpressionRunnable = new Runnable() {
        @Override
        public void run() {
            if (state != State.PLAYING) {
                return;
            }
            // Polls every 50 ms until the position leaves 0, then reports the impression once.
            // Polling stops silently if state leaves PLAYING first.
            if (videoView.getCurrentPosition() == 0) {
                mainThreadHandler.postDelayed(this, 50);
            } else {
                ad.onImpression();
                refreshInterface();
            }
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            AdsLog.v("Info: " + what + " " + extra);
            // The impression is counted when the first video frame is rendered, not when the
            // player is prepared.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                ad.onImpression();
                refreshInterface();
            }
            return true;
        }
    };

    private void startPlayback() {
        // Always forces LOADING_VIDEO, including when called from state restoration with PLAYING.
        state = State.LOADING_VIDEO;
        refreshInterface();
        try {
            AdsLog.d("Playing ad from " + ad.getUri().toString());
            videoView.setVideoURI(Uri.parse(ad.getUri()));
            videoView.start();
        } catch (Exception e) {
            AdsLog.e("Cannot playback ad", e);
        }
        mainThreadHandler.post(updateProgress);
    }

    private void finishPlayback() {
        // State is set to FINISHED before resetState() so that resetState() does not report
        // onVideoInterrupted for a normal end, skip, click or error.
        state = State.FINISHED;
        resetState();
        refreshInterface();
        EventsTracker.getInstance().forceSend();
    }

    /**
     * Checks if VideoAdView is currently playing an ad
     * @return True if VideoAdView is currently playing an ad, false otherwise
     */
    public boolean isPlaying() {
        // WAITING and SENDING_REQUEST also count as playing, since an ad is on its way.
        return state != State.IDLE && state != State.FAILED && state != State.FINISHED;
    }

    private VideoAdViewListener listener;

    /**
     * Gets listener that receives events.
     */
    public VideoAdViewListener getVideoAdViewListener() {
        return listener;
    }
    /**
     * Sets listener that receives events.
     */
    public void setVideoAdViewListener(VideoAdViewListener listener) {
        this.listener = listener;
    }

    public interface VideoAdViewListener {
        /**
         * Called when loading ad is started.
         *
         * @param videoAdView Video ad view that have called listener
         */
        void onLoadingStarted(VideoAdView videoAdView);
        /**
         * Called when loading ad has failed
         *
         * @param videoAdView Video ad view that have called listener
         * @param error Error description
         */
        void onLoadingFailed(VideoAdView videoAdView, String error);
        /**
         * Called when ad loading is finished and player is ready to show ad
         *
         * @param videoAdView Video ad view that have called listener
         */
        void onVideoReady(VideoAdView videoAdView);
        /**
         * Called when ad started playing
         *
         * @param videoAdView Video ad view that have called listener
         */
        void onVideoStarted(VideoAdView videoAdView);
        /**
         * Called when user clicked "Skip" and video was removed from screen
         *
         * @param videoAdView Video ad view that have called listener
         */
        void onVideoSkipped(VideoAdView videoAdView);
        /**
         * Called when playback of ad video has failed
         *
         * @param videoAdView Video ad view that have called listener
         * @param error Error description
         */
        void onVideoFailed(VideoAdView videoAdView, String error);
        /**
         * Called when user clicks video ad and redirect happens
         *
         * @param videoAdView Video ad view that have called listener
         * @param url Redirect url
         */
        void onVideoClicked(VideoAdView videoAdView, String url);
        /**
         * Called when ad reached its end and video was removed from screen
         *
         * @param videoAdView Video ad view that have called listener
         */
        void onVideoFinished(VideoAdView videoAdView);
        /**
         * Called when ad was interrupted without reaching its end and without user clicking,
         * e.g. by a new showAd() call. Video disappears on this call
         *
         * @param videoAdView Video ad view that have called listener
         */
        void onVideoInterrupted(VideoAdView videoAdView);
    }
}
