/*
 * Plays video ads over a separate content player, which it reaches through the IPlayer interface.
 * An ad URL or raw XML goes through adRequestRunnable into loadVastAds, which groups parsed
 * AdsModel entries into adsByOffset by break time and then starts checkAds. checkAds runs once a
 * second on adContainer, picks a break, and prepares the shared ExoPlayer through
 * createMediaSource. PlayerListener then pauses the content and starts the ad once it is READY,
 * and updateProgress reports progress, quartiles and the skip countdown every second. When an ad
 * ends or fails, playNextAd moves to the next ad, or closes the break and resumes the content. All
 * of these share mutable flags, currentAds, currentAdIndex and shownOffsets, and release() returns
 * them to their starting values.
 */
package ads.core;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.solvevia.playerads.R;
import com.solvevia.playerads.customviews.CircularProgressBar;
import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.models.AdsModel;
import com.solvevia.playerads.natives.APIRequest;

import ads.media.MediaFile;
import ads.util.AdsConstants;
import ads.util.AdsTimeFormat;
import ads.util.XmlUtils;
import ads.view.AspectRatioTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A RelativeLayout overlay that owns one ad ExoPlayer and drives it alongside contentPlayer.
 * Player events are handled by the inner PlayerListener, which createPlayer registers.
 */
public class AdsPlayerView extends RelativeLayout implements Player.EventListener {
    public AspectRatioTextureView videoView;
    public IPlayer contentPlayer;
    public FrameLayout adContainer;
    public LinearLayout beforeAdsLayout;
    public TextView skipText;
    public TextView learnMoreText;
    public TextView numberText;
    public TextView titleText;
    public ImageView muteIcon;
    /**
     * currentAdIndex points into currentAds. beforeCountdown is the pre-break banner counter:
     * checkAds shows 5, 4, 3, 2, 1, 0 and then -1 on successive one-second ticks, and starts the
     * break on the -1 tick, about six seconds after the banner first appears.
     */
    public int currentAdIndex, beforeCountdown = 5;
    public String currentOffset = "";
    public String skipMessage;
    /**
     * skipSeconds holds the seconds left until skipping is allowed; updateProgress recomputes it
     * each tick from AdsConstants.startThreshold.
     */
    public long skipSeconds = AdsConstants.startThreshold;
    /**
     * Key under which loadVastAds files inline VAST ads, unless the key equals the formatted
     * content duration, in which case they go under "end".
     */
    public String currentOffsetKey = "start";
    /**
     * adReady stops checkAds from choosing a new break while one is being played. checking guards
     * one pass of checkAds. adPrepared records the first READY of the current source. running
     * blocks overlapping ad requests. beforeAds marks a break that is preceded by the countdown
     * banner. The quartile flags make each progress event fire once per ad.
     */
    public boolean adReady, skipAllowed = true, startReported, showCounter = true, hasVastTags, adPrepared, checking = false, muted = false, thirdQuartileReported, midpointReported, firstQuartileReported, running, beforeAds;
    /**
     * Either an ad-server URL to fetch or, when it is not a valid URL, the ad XML itself.
     */
    public String adUrl;
    public int pendingIndex = 0;
    /**
     * While pendingAds is non-empty and the countdown banner is hidden, checkAds falls back to the
     * list stored under lastOffset.
     */
    public ArrayList<Object> pendingAds;
    public String lastOffset;
    public ProgressBar loadingBar, positionBar;
    /**
     * Copied from the content player by updateVolume; unmuting restores it.
     */
    public float volume;
    public File cacheDir;
    /**
     * The single SimpleCache behind cacheDataSourceFactory. It is created in createPlayer and
     * released and nulled in release().
     */
    public Cache adCache;
    public DataSource.Factory cacheDataSourceFactory;
    public PlayerListener playerListener;
    public SimpleExoPlayer player;
    /**
     * Offsets whose break has begun. checkAds stops polling once this list holds as many entries
     * as adsByOffset has keys.
     */
    public List<String> shownOffsets = new ArrayList<>();
    /**
     * Keys are "start", "end", or a break time from AdsTimeFormat. Each value is the ordered list
     * of ads played as one break.
     */
    public Map<String, List<AdsModel>> adsByOffset = new HashMap<>();
    /**
     * The break now playing. playNextAd sets it to null after the last ad, which checkAds treats
     * as no active break.
     */
    public List<AdsModel> currentAds = new CopyOnWriteArrayList<>();
    public AdsModel currentAd;
    public CircularProgressBar timeBeforeProgress;
    @SuppressLint("StaticFieldLeak")
    public static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    public static final String TAG = AdsPlayerView.class.getName();
    public OnAdsEventListener eventListener;
    /**
     * Both runnables are kept in fields so that removeCallbacks gets the same instance that was
     * posted. A new method reference would not match and would leave the loop running.
     */
    public Runnable progressUpdater;
    public Runnable adCheckRunnable;
    public Thread adThread;
    /**
     * Loads ads from adUrl. The running flag makes a second call return at once while a request is
     * still in progress.
     */
    public Runnable adRequestRunnable = new Runnable() {
        @Override
        public void run() {
            if (running)
                return;
            running = true;

            if (!TextUtils.isEmpty(adUrl)) {
                if (URLUtil.isValidUrl(adUrl)) {

                    // Blocking HTTP GET. An empty body is treated as no ads.
                    String xml = APIRequest.getRequest(adUrl);
                    if (!TextUtils.isEmpty(xml)) {
                        Log.d(TAG, "runableRequestAds xml " + xml);
                        try {
                            // Any parse or load failure only detaches the ad video view; no event
                            // is sent for it.
                            loadVastAds(AdsPlayerView.this, xml);
                        } catch (Exception ex) {
                            removeVideoView();
                        }
                    } else {
                        Log.d(TAG, "runableRequestAds xml notFound");
                        notifyEvent(AdsEvent.AdsEventType.noAdsToShow);
                    }
                } else {
                    // The value is not a URL, so it is parsed as the ads XML itself.
                    loadVastAds(AdsPlayerView.this, adUrl);
                }
            } else {
                // With no adUrl set, listeners get linkRequestEmpty and nothing is parsed.
                notifyEvent(AdsEvent.AdsEventType.linkRequestEmpty);
                Log.d(TAG, "runableRequestAds url ");
            }
            // Cleared here so a later call can request again.
            running = false;
        }
    };

    /**
     * Inflating the layout also builds the ExoPlayer through setupViewListeners, so the player
     * exists before any ad is loaded.
     */
    public AdsPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews();
        notifyEvent(AdsEvent.AdsEventType.creativeView);
    }

    /**
     * Toggles ad audio, but only after the current ad has been prepared and its view exists.
     * Muting sets the volume to 0. Unmuting restores the volume last copied by updateVolume and
     * switches the icon back.
     */
    private void onMuteClick(View view) {
        AdsModel adsModel = null;
        if (currentAds != null && currentAds.size() > 0)
            adsModel = currentAds.get(currentAdIndex);
        if (videoView != null && adPrepared) {
            if (!muted) {
                muteIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                player.setVolume(0);
                notifyEvent(AdsEvent.AdsEventType.mute);
            } else {
                muteIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                player.setVolume(this.volume);
                notifyEvent(AdsEvent.AdsEventType.unmute);
            }
            muted = !muted;
        }
    }

    /**
     * When skipAllowed, the index is set to the list size, so the increment in playNextAd goes
     * past the end and the whole break closes. For example, with 3 ads the index becomes 3, then
     * 4, which is at least 3. Otherwise only the current ad is skipped.
     */
    private void onSkipClick(View view) {
        if (skipAllowed) {
            currentAdIndex = currentAds.size();
        }
        notifyEvent(AdsEvent.AdsEventType.skipped);
        playNextAd();
    }

    /**
     * Opens the current ad's clickThrough with ACTION_VIEW and reports clicked. Any exception,
     * such as a bad index or no activity to handle the intent, is swallowed and no event is sent.
     */
    private void onLearnMoreClick(View view) {
        try {
            AdsModel adsModel = currentAds.get(currentAdIndex);
            if (!TextUtils.isEmpty(adsModel.getVideoClicks().clickThrough)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsModel.getVideoClicks().clickThrough));
                getContext().startActivity(intent);
                notifyEvent(AdsEvent.AdsEventType.clicked);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Binds the layout's views to fields. It must run before setupViewListeners, which reads them.
     */
    public final void inflateViews() {
        inflate(getContext(), R.layout.video_player_vast, this);
        TextView advertText = findViewById(R.id.text_ads_will_show);
        loadingBar = findViewById(R.id.prgress_loading_ads);
        muteIcon = findViewById(R.id.image_mute);
        numberText = findViewById(R.id.text_number_of_ads);
        titleText = findViewById(R.id.text_ads_title);
        timeBeforeProgress = findViewById(R.id.progress_time_before);
        learnMoreText = findViewById(R.id.text_learn_more);
        adContainer = findViewById(R.id.view_container_ads);
        beforeAdsLayout = findViewById(R.id.linear_progress_show_ads_before);
        skipText = findViewById(R.id.text_skip_ads);
        positionBar = findViewById(R.id.progress_current_position);
        skipMessage = getResources().getString(R.string.string_can_skip_after);

        setupViewListeners();
    }

    public final void setupViewListeners() {
        // The player is built here first so that createVideoView and showAd always have one to
        // bind to.
        createPlayer();
        loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_progress_ads), PorterDuff.Mode.SRC_IN);
        positionBar.setMax(100);
        positionBar.setProgress(0);
        // The ring's maximum of 5 matches the starting value of beforeCountdown.
        timeBeforeProgress.setmMaxProgress(5);
        timeBeforeProgress.setTextColor(Color.WHITE);
        timeBeforeProgress.setProgress(5);

        learnMoreText.setOnClickListener(this::onLearnMoreClick);
        skipText.setOnClickListener(this::onSkipClick);
        muteIcon.setOnClickListener(this::onMuteClick);

        progressUpdater = this::updateProgress;
        adCheckRunnable = this::checkAds;
    }

    /**
     * Adds a centered, full-size texture view to adContainer and renders the ad player into it.
     * Requires player to be non-null.
     */
    public final void createVideoView() {
        videoView = new AspectRatioTextureView(getContext(), null);
        FrameLayout.LayoutParams videoViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoViewParams.gravity = Gravity.CENTER;
        adContainer.addView(videoView, videoViewParams);
        player.setVideoTextureView(videoView);
        muteIcon.setImageResource(R.drawable.icon_unmute);
    }

    /**
     * Builds the ad player. HTTP loads use 8000 ms connect and read timeouts and follow
     * cross-protocol redirects. Every ad load goes through the disk cache.
     */
    public final void createPlayer() {
        Context context = getContext();
        String userAgent = "DemoPlayer-AdsPlugin";
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), null, new DefaultHttpDataSourceFactory(Util.getUserAgent(getContext(), userAgent), null, 8000, 8000, true));
        // The lock makes sure only one SimpleCache is built per view. ExoPlayer allows only one
        // SimpleCache per folder at a time, so it is reused until release() frees it.
        synchronized (this){
            if(adCache == null){
                if(cacheDir == null){
                    // Uses the app-specific external files folder first, and the internal files
                    // folder when external storage is not available.
                    cacheDir = getContext().getExternalFilesDir("Downloaded/demoplayer-ads/ads/");
                    if(cacheDir == null){
                        cacheDir = getContext().getFilesDir();
                    }
                }
                File downloadDirectory = new File(cacheDir, "Addownloads");
                // NoOpCacheEvictor never deletes entries, so cached ad files stay until the cache
                // is removed.
                adCache = new SimpleCache(downloadDirectory, new NoOpCacheEvictor());
            }
        }
        cacheDataSourceFactory = new CacheDataSourceFactory(adCache, dataSourceFactory, new FileDataSourceFactory(), null, 2, null);
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
        RenderersFactory renderersFactory = new DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);
        player = ExoPlayerFactory.newSimpleInstance(context, renderersFactory, trackSelector, new DefaultLoadControl());
        playerListener = new PlayerListener();
        // The same listener handles playback state and video size. playNextAd and showAd remove it
        // and add it again around stop().
        player.addListener(playerListener);
        player.addVideoListener(playerListener);
    }

    /**
     * Tears down the ad session. Every flag and counter goes back to its starting value, views are
     * hidden, and the player and cache are released and set to null.
     */
    public void release() {
        try {
            // Thread.stop can throw, and a null adThread throws NullPointerException; the catch
            // absorbs both.
            adThread.stop();
        } catch (Exception ex) {

        }

        running = false;

        // Each runnable is removed from the view it was posted on: adCheckRunnable on adContainer,
        // progressUpdater on this view.
        adContainer.removeCallbacks(adCheckRunnable);
        this.removeCallbacks(progressUpdater);
        if (pendingAds != null) {
            pendingAds.clear();
        }
        shownOffsets.clear();
        adsByOffset.clear();
        if (currentAds != null) {
            currentAds.clear();
        }
        adReady = false;
        checking = false;

        currentAdIndex = 0;
        currentOffset = "";
        beforeCountdown = 5;
        if (videoView != null) {
            try {
                adContainer.removeView(videoView);
                adContainer.removeAllViews();
                videoView = null;
            } catch (Exception e) {

            }
        }

        hasVastTags = false;
        adPrepared = false;
        beforeAds = false;
        skipSeconds = AdsConstants.startThreshold;
        adReady = false;
        startReported = false;
        thirdQuartileReported = false;
        midpointReported = false;
        firstQuartileReported = false;
        setAdViewsVisibility(GONE);

        // After this, player and adCache are null until createPlayer runs again.
        if (player != null) {
            player.removeListener(playerListener);
            player.removeVideoListener(playerListener);
            player.setPlayWhenReady(false);
            player.stop(true);
            player.release();
            try {
                adCache.release();
            } catch (Exception ex) {
            }
            adCache = null;
            player = null;
        }

    }

    public void playNextAd() {
        // A skip or an error moves on while the progress loop still runs; READY starts it again.
        removeCallbacks(progressUpdater);
        // Moves to the next ad in the break. An index at or past the end closes the break.
        currentAdIndex++;
        // Each ad, the first of the next break too, reports its start and quartiles again.
        thirdQuartileReported = false;
        midpointReported = false;
        firstQuartileReported = false;
        startReported = false;
        // Break finished. The content resumes two seconds before where it paused so that the
        // viewer sees a short overlap.
        if (currentAds != null && currentAdIndex >= currentAds.size()) {
            currentAds.clear();
            currentAds = null;
            currentAdIndex = 0;
            // Times are in milliseconds. Example: at 30500 of 60000, the content seeks to 28500.
            // At 1500 it seeks to 0. At 60000 of 60000 no seek happens and contentresumerequested
            // is not sent.
            int currentTime = contentPlayer.getCurentTime();
            int durationTime = contentPlayer.getDurationPlayer();

            int resuming = -1;
            int rewindTime = 2000;
            int rewoundTime = currentTime - rewindTime;
            if (rewoundTime <= 0) {
                resuming = 0;
            } else {
                if (currentTime / 1000 < durationTime / 1000) {
                    resuming = rewoundTime;
                }
            }

            if (resuming != -1) {
                contentPlayer.seekTo(resuming);
                notifyEvent(AdsEvent.AdsEventType.contentresumerequested);
            }

            // The texture view is discarded, so the next break builds a new one in showAd or
            // checkAds.
            removeVideoView();
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_ads);
            adContainer.startAnimation(fadeOutAnimation);
            setAdViewsVisibility(GONE);
            player.setPlayWhenReady(false);
            // The listener is removed when a break ends. showAd and checkAds add it back before
            // the next source is prepared.
            player.removeListener(playerListener);
            adReady = false;
            beforeAds = false;
            adPrepared = false;
        } else {
            // More ads remain. The player is stopped and both flags are cleared so that the next
            // checkAds tick sees adReady false and calls showAd for the new index.
            if (player != null) {
                player.setPlayWhenReady(false);
                player.removeListener(playerListener);
                player.stop(true);
                player.addListener(playerListener);
            }

            adPrepared = false;
            adReady = false;
            Log.d("ADSPLAYVIEW", "checkProgressAds : >= " + 99 + " : " + 99 + "%   currentListVast: " + (currentAds.get(0).getAdsTitles()));
        }

    }

    /**
     * Truncated integer percent of the ad played. Example: 7500 ms of 30000 ms gives 25.
     */
    public int getPlaybackPercent() {
        int percent = 0;
        if (player != null) {
            long currentDuration = player.getCurrentPosition();
            long totalDuration = player.getDuration();
            percent = (int) (((float) currentDuration / totalDuration) * 100);
        }
        return percent;
    }

    /**
     * Matches the ad volume to the content player's volume. AbstractMethodError is raised when the
     * IPlayer implementation lacks getCurrentVolumePlayer; the last stored volume is then kept.
     */
    public void updateVolume() {
        if (contentPlayer == null) return;
        try {
            volume = contentPlayer.getCurrentVolumePlayer();
        } catch (AbstractMethodError ignored) {
        }

        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Static setter for the running guard; returns the value it was given.
     */
    public static boolean setRunning(AdsPlayerView playerView, boolean running) {
        playerView.running = running;
        return running;
    }

    /**
     * The once-a-second scheduler. It reposts itself and does nothing while a break is playing,
     * while a pass is already running, or while no content player is attached.
     */
    public final void checkAds() {
        if (adReady) {
            adContainer.postDelayed(adCheckRunnable, 1000);
            return;
        }
        if (checking || contentPlayer == null) {
            adContainer.postDelayed(adCheckRunnable, 1000);
            return;
        }
        checking = true;
        final int durationTime = contentPlayer.getDurationPlayer();
        final int currentTime = contentPlayer.getCurentTime();
        // Looks five seconds ahead. At 25300 ms the key is the formatted value of 30, so a break
        // at 30 s is found early enough for the countdown banner.
        final String currentOffsetTime = AdsTimeFormat.format((contentPlayer.getCurentTime() / 1000) + 5);
        AdsModel adsModel = null;
        // Priority is: an unshown "start" break, then "end" in the last second of content, then a
        // break five seconds ahead, then the pending fallback.
        if (adsByOffset.get("start") != null && !shownOffsets.contains("start")) {
            //start
            beforeAds = false;
            currentAds = adsByOffset.get("start");
        } else if ((currentTime / 1000 + 1 >= durationTime / 1000) && durationTime != -1) {
            //end
            beforeAds = false;
            currentAds = adsByOffset.get("end");
        } else if (adsByOffset.containsKey(currentOffsetTime)) {
            beforeAds = true;
            currentAds = adsByOffset.get(currentOffsetTime);
        } else if (pendingAds != null && pendingAds.size() > 0 && beforeAdsLayout.getVisibility() != VISIBLE) {
            beforeAds = false;
            currentAds = adsByOffset.get(lastOffset);
        }

        Log.d(TAG, "currentListVast:  " + (currentAds == null ? "No Ads to show" : currentAds.size()));
        if (currentAds != null && !currentAds.isEmpty()) {
            // Countdown path: each tick updates the banner ring until the break starts.
            if (beforeAds) {
                if (beforeAdsLayout.getVisibility() != VISIBLE)
                    beforeAdsLayout.setVisibility(VISIBLE);
                timeBeforeProgress.setProgress(beforeCountdown);
                Log.d(TAG, "checkAdsBefore TIME_CHECK_ADS_BEFORE: " + beforeCountdown);
                // On the first countdown tick, the banner slides in and the break's first ad is
                // prepared but not played. Because beforeAds is true, the READY handler only sets
                // adPrepared.
                if (beforeCountdown == 5) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.translate_left_right);
                    beforeAdsLayout.startAnimation(animation);
                    if (player == null) createVideoView();
                    if (player != null) {
                        player.setPlayWhenReady(false);
                        player.removeListener(playerListener);
                        player.stop(true);
                        player.addListener(playerListener);
                    }
                    adPrepared = false;
                    currentAdIndex = 0;
                    if (currentAds != null && currentAds.size() > 0) {
                        currentAd = currentAds.get(currentAdIndex);
                        currentOffset = currentAd.getTimeOffset();
                        String videoUrl = getAdUrl(currentAd);
                        if (!TextUtils.isEmpty(videoUrl)) {
                            MediaSource videoSource = createMediaSource(videoUrl);
                            player.prepare(videoSource);
                            notifyEvent(AdsEvent.AdsEventType.adbreakready);
                        }

                    }
                }
                // Countdown finished. The banner slides out, the offset is recorded as shown and
                // the counter resets. If the ad reached READY during the countdown, the content
                // pauses and ad playback starts here.
                if (beforeCountdown < 0) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.translate_right_left);
                    beforeAdsLayout.startAnimation(animation);
                    if (videoView == null) createVideoView();
                    beforeAds = false;
                    boolean isOffsetShown = shownOffsets != null && shownOffsets.contains(currentOffset);
                    if (shownOffsets == null) {
                        shownOffsets = new CopyOnWriteArrayList<>();
                    }

                    if (!isOffsetShown)
                        shownOffsets.add(currentOffset);
                    beforeCountdown = 5;
                    beforeAdsLayout.setVisibility(GONE);
                    if (adPrepared && videoView != null) {
                        contentPlayer.pause();
                        setAdViewsVisibility(VISIBLE);
                        loadingBar.setVisibility(GONE);
                        updateAdCounter();
                        titleText.setText(currentAd.getAdsTitles());
                        // Setting adReady stops later ticks from choosing another break until
                        // playNextAd clears it.
                        adReady = true;
                        this.post(progressUpdater);
                        player.setPlayWhenReady(true);

                    }
                    beforeAdsLayout.setVisibility(GONE);
                } else {
                    beforeCountdown = beforeCountdown - 1;
                }

            } else {

                // Non-countdown path: shows the ad at currentAdIndex. Any exception from showAd,
                // including one from createMediaSource, skips to the next ad.
                boolean adContainerHidden = adContainer.getVisibility() != VISIBLE;
                if (adContainerHidden && currentAds != null || ((currentAdIndex < currentAds.size() && currentAds.size() > 0))) {
                    try {
                        Log.d("ADSPLAYVIEW", "checkAds numberOfAds multi " + currentAdIndex + " of " + currentAds.size());
                        adsModel = currentAds.get(currentAdIndex);
                        if (adsModel != null) {
                            showAd(adsModel);
                        }
                    } catch (Exception ex) {
                        playNextAd();
                    }
                }
            }
        }

        // Completion check. It compares only counts: once no break is active and shownOffsets has
        // as many entries as adsByOffset has keys, polling stops and alladscompleted is sent.
        checking = false;
        boolean complete = false;
        if ((currentAds == null || currentAdIndex >= currentAds.size())) {
            if (shownOffsets.size() >= adsByOffset.keySet().size()) {
                complete = true;
                adContainer.removeCallbacks(adCheckRunnable);
                notifyEvent(AdsEvent.AdsEventType.alladscompleted);
            }

        }

        if (complete) return;
        adContainer.postDelayed(adCheckRunnable, 1000);
    }

    /**
     * Starts one ad. It records the ad's offset as shown, stores the chosen URL on the model,
     * resets the player and prepares the new source. It then sets the skip threshold from the ad's
     * skip offset.
     */
    public final void showAd(AdsModel adsModel) {
        String videoUrl = getAdUrl(adsModel);
        Log.d(TAG, "checkScreenForAdsAndShow: " + videoUrl);
        String currentAdsOffset = adsModel.getTimeOffset();
        skipText.setVisibility(GONE);
        // Offsets are added only once, so a break with several ads adds one entry to shownOffsets.
        boolean isOffsetShown = shownOffsets != null && shownOffsets.contains(currentAdsOffset);
        if (shownOffsets == null) {
            shownOffsets = new CopyOnWriteArrayList<>();
        }
        if (!isOffsetShown)
            shownOffsets.add(currentAdsOffset);
        adsModel.setCurrentUrlVideo(videoUrl);
        currentAd = adsModel;

        if (videoView == null) {
            createVideoView();
        }

        if (player != null) {
            player.setPlayWhenReady(false);
            player.removeListener(playerListener);
            player.stop(true);
            player.addListener(playerListener);
        }
        try {
            // Uri.parse throws on a null string, so a null URL ends up in the catch and the flow
            // moves on to the next ad.
            if (Uri.parse(videoUrl) == null) throw new NullPointerException("Adverts uri is null.");
        } catch (Exception adsEx) {
            adReady = true;
            playNextAd();
            return;
        }

        MediaSource videoSource = createMediaSource(videoUrl);
        player.prepare(videoSource);
        try {
            String skipOffset = adsModel.getSkipOffset();
            // Skip offset is read as "HH:MM:SS". For example, "00:01:30" gives 3600*0 + 60*1 + 30
            // = 90 seconds.
            String[] skipOffsetValues = skipOffset.split(":");
            int hour = Integer.parseInt(skipOffsetValues[0]);
            int minute = Integer.parseInt(skipOffsetValues[1]);
            int second = Integer.parseInt(skipOffsetValues[2]);

            int totalSeconds = (3600 * hour + minute * 60 + second);
            // AdsConstants.startThreshold is a static value that updateProgress reads, so it is
            // shared by every instance.
            AdsConstants.startThreshold = totalSeconds;
        } catch (Exception ex) {
            // A missing or badly formed skip offset falls back to 6 seconds.
            AdsConstants.startThreshold = 6;
        }
        skipSeconds = AdsConstants.startThreshold;
        adReady = true;
    }

    /**
     * VMAP-sourced ads (hasVastTags false) choose the media file that best fits this view's size.
     * Inline VAST ads always use the first media file.
     */
    public final String getAdUrl(AdsModel adsModel) {
        String videoUrl = "";
        List<MediaFile> media = adsModel.getMediaFiles();

        if (!hasVastTags) {
            MediaFile bestFile = selectMediaFile(getWidth(), getHeight(), media);
            videoUrl = bestFile.url;
        } else {
            videoUrl = media.get(0).url;

        }
        return videoUrl;
    }

    /**
     * Picks the media source from the URL's inferred type. DASH, SmoothStreaming and unknown types
     * throw IllegalStateException. HLS and progressive files both load through the ad cache. An
     * empty URL returns null.
     */
    public final MediaSource createMediaSource(String url) {
        MediaSource videoSource = null;
        if (TextUtils.isEmpty(url)) return null;
        Uri uri = Uri.parse(url);
        int type = Util.inferContentType(uri, MimeTypeMap.getFileExtensionFromUrl(url));
        switch (type) {
            case C.TYPE_DASH:
                throw new IllegalStateException("Unsupported type: " + type);
            case C.TYPE_SS:
                throw new IllegalStateException("Unsupported type: " + type);
            case C.TYPE_HLS:
                videoSource = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(cacheDataSourceFactory).setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory()).createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                videoSource = new ExtractorMediaSource.Factory(cacheDataSourceFactory).createMediaSource(uri);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }

        return videoSource;
    }

    /**
     * Shows the counter only for breaks with more than one ad and when showCounter is set. For
     * example, index 1 of 3 shows "2 of 3 Ads".
     */
    public final void updateAdCounter() {
        if (currentAds != null && currentAds.size() > 1) {
            if (showCounter) {
                numberText.setVisibility(VISIBLE);
                numberText.setText(String.format("%d of %d Ads", (currentAdIndex + 1), currentAds.size()));
            } else {
                numberText.setVisibility(GONE);
            }
        } else {
            numberText.setVisibility(GONE);
            numberText.setText("");
        }
    }

    /**
     * Wraps the type in an event whose getAds returns null. A listener exception is swallowed so
     * the ad flow keeps going.
     */
    public final void notifyEvent(AdsEvent.AdsEventType eventType) {
        try {
            AdsEvent event = new AdsEvent() {
                @Override
                public AdsEventType getType() {
                    return eventType;
                }

                @Override
                public AdsModel getAds() {
                    return null;
                }
            };
            if (eventListener != null) eventListener.onAdsEventListener(event);
        } catch (Exception ignored) {
        }

    }

    public final void setAdViewsVisibility(int visibility) {
        loadingBar.setVisibility(visibility);
        positionBar.setVisibility(visibility);
        beforeAdsLayout.setVisibility(visibility);
        // The mute icon is hidden whatever visibility is passed in.
        muteIcon.setVisibility(GONE);
        learnMoreText.setVisibility(visibility);
        skipText.setVisibility(visibility);
        numberText.setVisibility(visibility);
        adContainer.setVisibility(visibility);
        titleText.setVisibility(visibility);
    }

    /**
     * Detaches and drops the ad texture view. Setting it to null makes updateProgress stop at its
     * first check and makes the next showAd build a new view. Failures, such as a null player, are
     * ignored.
     */
    public final void removeVideoView() {
        try {
            player.setVideoTextureView(null);
            adContainer.removeView(videoView);
            adContainer.removeAllViews();

            videoView = null;
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetTextI18n")
    public final void updateProgress() {
        // Without a view there is no ad on screen, so the loop ends and is not reposted.
        if (videoView == null) return;
        final int percentAds = getPlaybackPercent();
        // A lower percent means a new ad has started, so the bar restarts from 0 and does not
        // animate backwards.
        if (positionBar.getProgress() > percentAds) {
            positionBar.setProgress(0);
        }
        notifyEvent(AdsEvent.AdsEventType.adprogress);
        // Checks run from the highest threshold to the lowest. A first reading of 80% therefore
        // sends thirdQuartile, midpoint, firstQuartile and start in that order, each only once per
        // ad.
        if (percentAds >= 75 && !thirdQuartileReported) {
            Log.d("ADSPLAYVIEW", "checkProgressAds : >= " + 75 + " : " + percentAds + "%   numberAdsShow: " + currentAdIndex);
            notifyEvent(AdsEvent.AdsEventType.thirdQuartile);
            thirdQuartileReported = true;
        }
        if (percentAds >= 50 && !midpointReported) {
            Log.d("ADSPLAYVIEW", "checkProgressAds : >= " + 50 + " : " + percentAds + "%   numberAdsShow: " + currentAdIndex);
            notifyEvent(AdsEvent.AdsEventType.midpoint);
            midpointReported = true;
        }
        if (percentAds >= 25 && !firstQuartileReported) {
            Log.d("ADSPLAYVIEW", "checkProgressAds : >= " + 25 + " : " + percentAds + "%   numberAdsShow: " + currentAdIndex);
            notifyEvent(AdsEvent.AdsEventType.firstQuartile);
            firstQuartileReported = true;
        }
        if (percentAds >= 0 && !startReported) {
            Log.d("ADSPLAYVIEW", "checkProgressAds : >= " + 0 + " : " + percentAds + "%   numberAdsShow: " + currentAdIndex);
            notifyEvent(AdsEvent.AdsEventType.start);
            startReported = true;
        }
        // Animates the bar to the new percent over one second, matching the tick interval.
        ObjectAnimator animation = ObjectAnimator.ofInt(positionBar, "progress", percentAds);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();

        // Seconds until skipping is allowed. With a threshold of 5 and a position of 2300 ms this
        // gives 5 - 2 = 3, so the disabled label shows the message and 3. At 5000 ms it gives 0,
        // and the skip label becomes enabled.
        long count = AdsConstants.startThreshold - (player.getCurrentPosition() / 1000);
        skipSeconds = count;
        if (count > 0) {
            boolean playWhenReady = false;
            if (player != null) {
                playWhenReady = player.getPlayWhenReady() &&
                        player.getPlaybackState() != Player.STATE_ENDED
                        &&
                        player.getPlaybackState() != Player.STATE_IDLE;
            }

            // The countdown label is shown only while the ad is actually playing.
            if (playWhenReady)
                skipText.setVisibility(VISIBLE);
            else skipText.setVisibility(GONE);
            skipText.setText(skipMessage + " " + skipSeconds);
            skipText.setEnabled(false);
        } else {
            skipText.setText(getContext().getString(R.string.string_skipable));
            skipText.setEnabled(true);
        }

        // Reschedules itself; playNextAd, STATE_ENDED and release() remove it.
        postDelayed(progressUpdater, 1000);
    }

    /**
     * Parses ad XML into adsByOffset and starts the checkAds loop. A null view throws
     * NullPointerException.
     */
    public static void loadVastAds(AdsPlayerView playerView, String xml) {
        if (playerView != null) {

            Document doc = XmlUtils.parseDocument(xml);
            AdsModel vastModel = new AdsModel(doc);
            List<AdsModel> vastAds = vastModel.getAllVASTModels();
            if (vastAds != null) {
                // Inline VAST ads go under one key, currentOffsetKey. A VMAP document instead
                // loads each vmap:AdSource URL as a separate ad that keeps its break's timeOffset.
                if (vastAds.isEmpty()) {
                    // No inline VAST ads: load each VMAP ad break from its ad source.
                    playerView.hasVastTags = false;
                    CopyOnWriteArrayList<AdsModel> listVast = new CopyOnWriteArrayList<>();
                    NodeList adBreakNodes = doc.getElementsByTagName("vmap:AdBreak");
                    int len = adBreakNodes.getLength();
                    for (int i = 0; i < len; i++) {
                        Node node = adBreakNodes.item(i);
                        String timeOffset = XmlUtils.getAttribute(node, "timeOffset");
                        NodeList childNodes = node.getChildNodes();
                        for (int j = 0; j < childNodes.getLength(); j++) {
                            Node childNode = childNodes.item(j);
                            if (childNode.getNodeName().equalsIgnoreCase("vmap:AdSource")) {
                                String adSourceUrl = childNode.getTextContent().trim();
                                String xmlResponse = "";
                                try {
                                    // Lifting StrictMode's limits lets the ad-source request run
                                    // on whichever thread called this, including the main thread.
                                    // The relaxed policy stays set on that thread.
                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                    StrictMode.setThreadPolicy(policy);
                                    xmlResponse = APIRequest.getRequest(adSourceUrl);
                                } catch (Exception ignored) {

                                }

                                // A failed fetch leaves an empty string, which is still parsed
                                // into a model.
                                Document xmlData = XmlUtils.parseDocument(xmlResponse);
                                AdsModel adsModel = new AdsModel(xmlData);
                                adsModel.setTimeOffset(timeOffset);
                                listVast.add(adsModel);

                            }
                        }
                    }

                    if (listVast.size() > 0) {
                        for (AdsModel adsModel : listVast) {
                            String key = adsModel.getTimeOffset();
                            // An offset equal to the formatted content duration is filed under
                            // "end", so the end-of-content check in checkAds can find it.
                            if (key.equals(AdsTimeFormat.format(playerView.contentPlayer.getDurationPlayer() / 1000))) {
                                key = "end";
                            }
                            // Ads that share an offset are added to the same list and play one
                            // after another as a single break.
                            if (playerView.adsByOffset.containsKey(key)) {
                                List<AdsModel> currentListAds = playerView.adsByOffset.get(key);
                                if (currentListAds == null) {
                                    currentListAds = new CopyOnWriteArrayList<>();
                                }
                                currentListAds.add(adsModel);
                                playerView.adsByOffset.remove(key);
                                playerView.adsByOffset.put(key, currentListAds);
                            } else {
                                CopyOnWriteArrayList<AdsModel> currentListAds = new CopyOnWriteArrayList<>();
                                currentListAds.add(adsModel);
                                playerView.adsByOffset.put(key, currentListAds);
                            }
                        }
                    } else {
                        // No ad sources were found, so the method returns without starting
                        // checkAds.
                        playerView.notifyEvent(AdsEvent.AdsEventType.noAdsToShow);
                        return;
                    }
                } else {
                    playerView.hasVastTags = true;
                    String key = playerView.currentOffsetKey;
                    if (key.equals(AdsTimeFormat.format(playerView.contentPlayer.getDurationPlayer() / 1000))) {
                        key = "end";
                    }
                    for (AdsModel adsModel : vastAds) {
                        adsModel.setTimeOffset(key);
                    }
                    // This replaces any list already stored under the key.
                    playerView.adsByOffset.put(key, vastAds);
                    Log.d(TAG, "getMediaFiles keyTimOffset " + playerView.currentOffsetKey);
                }

                if (!playerView.adsByOffset.isEmpty()) {
                    playerView.notifyEvent(AdsEvent.AdsEventType.gotAds);
                } else {
                    playerView.notifyEvent(AdsEvent.AdsEventType.noAdsToShow);
                }

                // Polling starts even when nothing was stored; checkAds then completes at once if
                // there are no keys.
                playerView.adContainer.post(playerView.adCheckRunnable);
            } else {
                // A null list from getAllVASTModels is reported as noAdsToShow.
                playerView.notifyEvent(AdsEvent.AdsEventType.noAdsToShow);
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Connects ad player events to the overlay: it sizes the video and moves through the break on
     * READY, ENDED and errors.
     */
    public class PlayerListener implements Player.EventListener, VideoListener {

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (videoView != null) {
                // Display ratio is width times pixel ratio over height. For example, 1920x1080
                // with a pixel ratio of 1 gives 1.78, which becomes 0.5625 when rotated 90
                // degrees. A zero dimension gives 1.
                float videoAspectRatio = (height == 0 || width == 0) ? 1 : (width * pixelWidthHeightRatio) / height;
                // Apply the aspect ratio to the video view.
                if (unappliedRotationDegrees == 90 || unappliedRotationDegrees == 270) {
                    // The video is rotated, so swap its width and height.
                    videoAspectRatio = 1 / videoAspectRatio;
                }
                videoView.setAspectRatio(videoAspectRatio);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // Only the first READY after each prepare counts. Later READY events, such as
                // those after buffering, only refresh the volume.
                case Player.STATE_READY: {
                    updateVolume();
                    if (!adPrepared) {
                        adPrepared = true;
                        // Countdown breaks only become prepared here; checkAds starts them when
                        // the banner ends. All other breaks pause the content and play right away.
                        if (!beforeAds) {
                            updateAdCounter();
                            loadingBar.setVisibility(GONE);

                            if (player != null) {
                                // Pause the content player before starting ad playback.
                                contentPlayer.pause();
                                // The fade-in plays only for the first ad of a break.
                                if (currentAdIndex <= 0) {
                                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_ads);
                                    adContainer.startAnimation(animation);
                                }
                                notifyEvent(AdsEvent.AdsEventType.contentpauserequested);
                                positionBar.setProgress(0);
                                positionBar.setVisibility(VISIBLE);
                                loadingBar.setVisibility(GONE);
                                muteIcon.setVisibility(GONE);
                                learnMoreText.setVisibility(VISIBLE);
                                adContainer.setVisibility(VISIBLE);
                                videoView.setVisibility(VISIBLE);
                                titleText.setVisibility(VISIBLE);
                                titleText.setText(currentAds.get(currentAdIndex).getAdsTitles());
                                player.setPlayWhenReady(true);
                            }
                            notifyEvent(AdsEvent.AdsEventType.loaded);

                        }

                        // Starts the progress loop for both kinds of break.
                        postDelayed(progressUpdater, 1000);

                    }
                    break;
                }

                case Player.STATE_BUFFERING: {
                    //Buffering state
                    notifyEvent(AdsEvent.AdsEventType.adbuffering);
                    break;
                }

                case Player.STATE_ENDED: {
                    //ended state
                    notifyEvent(AdsEvent.AdsEventType.complete); //  notify finish / complete video ads

                    // With the counter hidden, the index jumps to the end so that the break closes
                    // after this ad.
                    if (!showCounter && currentAds != null) {
                        currentAdIndex = currentAds.size();
                    }

                    removeCallbacks(progressUpdater);
                    if (currentAds != null) {
                        // A null currentAds means the break was already closed, so nothing
                        // advances.
                        playNextAd();
                    }
                    break;
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.d(TAG, "onPlayerError: " + error.getLocalizedMessage());
            playNextAd();
            notifyEvent(AdsEvent.AdsEventType.playError);
            Log.d(TAG, "onError Exception: " + error.getMessage());
        }
    }

    /**
     * Sorts the list in place by area, smallest first, and returns the smallest file at least as
     * large as the container in both dimensions. Example: for 1080x607 with files 640x360,
     * 1280x720 and 1920x1080 it returns 1280x720. If none is large enough, it returns the last,
     * largest file. Before layout the size is 0x0, so the smallest file is chosen.
     */
    public final MediaFile selectMediaFile(int containerWidth, int containerHeight, List<MediaFile> mediaFiles) {
        Collections.sort(mediaFiles, AdsPlayerView::compareByArea);

        MediaFile bestMediaFile = new MediaFile();
        for (MediaFile mediaFile : mediaFiles) {
            if (mediaFile.width >= containerWidth && mediaFile.height >= containerHeight) {
                return mediaFile;
            }
        }
        if (bestMediaFile.url == null && mediaFiles.size() > 0) {
            try {
                bestMediaFile = mediaFiles.get(mediaFiles.size() - 1);
            } catch (Exception e) {
            }
        }
        return bestMediaFile;
    }

    /**
     * Orders files by width times height, smallest first. It returns 1 whenever the first area is
     * at least the second and -1 otherwise, never 0.
     */
    public static int compareByArea(MediaFile mediaFile1, MediaFile mediaFile2) {
        int area1 = mediaFile1.width * mediaFile1.height;
        int area2 = mediaFile2.width * mediaFile2.height;
        return area1 >= area2 ? 1 : -1;
    }

}
