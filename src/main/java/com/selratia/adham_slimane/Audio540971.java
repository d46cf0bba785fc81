/*
 * Shows one playlist of audio tracks in a RecyclerView with a bar of play, pause, previous, next,
 * shuffle and repeat controls. Playback is handed to AudioService, and download and cache state to
 * AudioCacheService. Audio540971_PlaylistManager loads, expands and saves the playlist; requests
 * go out as service intents, and results come back as local broadcasts that replace the shared
 * playlist field and refresh the list. onCreate builds the list or asks for it, and onStart binds
 * the audio service and registers the receivers. onServiceConnected then reconciles the activity's
 * list with the service's list and runs any pending auto-play, and onStop saves the list, unbinds
 * and unregisters. Per-track context menu actions set ringtone, notification or alarm sounds after
 * a write-settings and storage permission chain, and open a track info dialog whose metadata is
 * fetched in the background.
 */
package com.selratia.adham_slimane;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the audio tracks of this section and controls their playback
 * through {@link AudioService}.
 */
@SuppressWarnings("deprecation")
public class Audio540971 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * These ids share the switch on the group id in onContextItemSelected with the groups above.
     * Each one selects a playback or cache action for the track whose list position arrives as the
     * menu item id.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_STOP_CACHING = 18;
    private static final int MENU_DELETE_CACHED_FILE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while metadata for pendingTrackInfoItem is being fetched. onPrepareDialog starts the
     * fetch, and loadTrackInfo removes this dialog and shows DIALOG_TRACK_INFO with the result.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Request code for the write settings screen
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

    // Constants for preferences file names
    private static final String SHARED_PREFS = "com.selratia.adham_slimane.AudioActivity";
    /**
     * PLAYER_STATE and CURRENT_TRACK are written by saveListState into the activity's own
     * getPreferences file. The file named by SHARED_PREFS holds only the two mode keys below.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * REPEAT_MODE and PLAYLIST_MODE store enum names and are read back with valueOf. A stored
     * value must therefore be the exact name of a RepeatMode or ShuffleMode constant.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Intent extras
    private static final String AutoPlayTrackExtra = "AutoPlayTrack";
    /**
     * AutoPlayTrackExtra carries a track index that is played once the audio service and playlist
     * are ready. onCreate reads both extras only when there is no saved instance state, so
     * recreating the activity after a rotation does not start playback again.
     */
    private static final String FromNotificationExtra = "fromNotification";

    // Bundle (instance state) key names
    private static final String LastBadHtmlKey = "LastBad7Html";
    /**
     * Each key below is written in onSaveInstanceState and read in onCreate. TrackInfoScrollYKey
     * is written only while the track info dialog is showing, so reading it uses a default of 0.
     */
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String GettingTrackInfoKey = "GettingTrackInfo";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionKey = "NeedRefreshAction";
    private static final String StatusTextKey = "StatusText";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";

    // Permission request types
    private static final int SETTINGS_PERMISSION_FOR_SET_RINGTONE = 1;
    /**
     * Each value serves both as the request code passed to requestPermissions and as the selector
     * for the ringtone type in requestStoragePermission and onRequestPermissionsResult. A value of
     * -1 in pendingPermissionType means no request is waiting.
     */
    private static final int SETTINGS_PERMISSION_FOR_SET_NOTIFICATION = 2;
    private static final int SETTINGS_PERMISSION_FOR_SET_ALARM = 3;

    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    // Background color of the music controls.
    private int toolbarColor;

    // The status (track title) text.
    private String statusText;

    // The audio service interface, or null if not connected.
    private AudioService audioService;

    // The receiver for the events sent by AudioService.
    private AudioServiceReceiver serviceReceiver;

    // True if the cache service is bound to this activity.
    private boolean cacheBound;

    // The cache service interface, or null if not connected.
    private AudioCacheService cacheService;

    // The receiver for the events sent from the SetRingtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // The receiver for the events sent by PlaylistManager only
    private PlaylistManagerReceiver playlistReceiver;

    // The local broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // Task that checks the cached items.
    private CacheSyncTask cacheSyncTask;

    // The track info dialog's view
    private View trackInfoView;

    // Track info dialog data, needed for recreating the dialog.
    int trackInfoScrollY;
    /**
     * These fields keep the track info dialog's data, so onPrepareDialog can refill the dialog
     * after it is recreated. A null or empty value hides that field's heading, divider line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item whose track info is being retrieved.
    AudioItem pendingTrackInfoItem;
    // Metadata task. Non-null while retrieving metadata.
    TrackInfoTask metadataTask;
    /**
     * Compared with a live stream's uri in isNewUrl; when the two match, onPrepareDialog skips the
     * network fetch. Being volatile, a write from any thread is visible to the UI thread. The
     * value is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // True if the current playlist is expandable using the PlaylistManager.
    private boolean playlistExpandable;
    // True if the first track should be played once the service is available.
    private boolean autoPlayPending;

    // True if onRetainCustomNonConfigurationInstance() was called
    private boolean retainingConfig;

    /**
     * Created in onCreate. playTrack, updateSeekBar and the receivers dereference it without a
     * null check, so it must exist before any of them run.
     */
    protected RecyclerView recycler;

    /**
     * saveListState records its first completely visible position under "listIndex", and
     * updateAdapter scrolls back to that position.
     */
    protected LinearLayoutManager layoutManager;

    // The refresh action menu item, retained so its progress state can be changed.
    private MenuItem refreshMenuItem;

    // True if the refresh progress should be started once the menu item exists.
    private boolean startProgressWhenReady;

    // True if the refresh menu item is shown.
    private boolean needRefreshAction;

    // True if the track info dialog is being displayed.
    boolean showingTrackInfo;

    // The playlist to use.
    private Playlist playlist;

    private AudioCacheController.StatusListener cacheListener;

    // The seekbar
    private SeekBar seekBar;

    // The current track time
    private TextView currentTimeView;

    // The total track time
    private TextView totalTimeView;

    // The track status (e.g., name)
    private TextView trackTitleView;

    // The play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and both
     * share actions use it for their fallback text.
     */
    int appNameId = -1;

    // Pending permission request data
    private int pendingPermissionType = -1;
    /**
     * Both stay -1 unless a ringtone, notification or alarm request is waiting on a rationale
     * dialog, the system settings screen or a permission result. Every path that finishes or
     * abandons the request resets both to -1.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackStreamType playerType = PlaybackStreamType.STREAM;

    // The current toast; only one can be shown at a time.
    private Toast toastView = null;

    // Default indicator color
    private int defaultTint = 0xdfffffff;

    // Color of the shuffle and repeat indicators when they are off
    private int shuffleTint = 0xdfffffff;

    // True if bound to audio service
    private boolean serviceBound = false;

    // True if a request was made to bind to audio service
    private boolean bindRequested = false;

    /**
     * These four flags gate both the entries added in onCreateContextMenu and the handling of
     * those entries in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    // True if the "Share" menu item is shown
    private boolean shareMenuShown = true;

    // Timer state - true if currently visible
    private boolean timerVisible = false;

    /**
     * The Handler is created while the activity is constructed on the main thread, so its
     * runnables run on the UI thread. loadTrackInfo and onPrepareDialog use it to run dialog
     * changes after the current callback returns.
     */
    private final Handler handler = new Handler();

    // The device rotation.
    private int rotation = -1;

    // Track to auto-play. Valid auto-play index is >= 0.
    private int autoPlayTrack = -1;

    /**
     * Receives the binding made in onStart or playTrack. It is the only place where audioService
     * is assigned a service object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference and may be null. Every use of
            // audioService below checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshed first, so the controls match the service's state before the playlists are
            // reconciled.
            updateSeekBar();

            // If the service is paused on this activity's list, the elapsed-time view starts
            // blinking, as it does for a Paused state broadcast.
            if(audioService != null && isServicePlaylistActive() && audioService.getState() == AudioService.PlayState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases are handled. If the service holds a non-empty list that is the same
            // playlist, the activity adopts the service's instance so the current index and state
            // match. If the service list is null or empty, the activity's list is copied to the
            // service. If it is a different non-empty list, nothing changes and the service keeps
            // it.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if((serviceList != null) && (serviceList.size() != 0)) {
                    if(playlist.isSamePlaylist(serviceList)) {

                        // Use the service's list
                        playlist = serviceList;

                        // The retries start over and autoplay is off when this activity takes
                        // over the service's list.
                        audioService.retryCount = 0;
                        // Taking over the list also resets the service's retry count and turns its
                        // auto-play off, so a later playback starts from a clean state.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Copy the activity's list to the service.
                    audioService.setPlaylist(playlist);
                    // Same reset as in the adopt branch, applied after the activity's list is
                    // handed to the service.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // There is a specific track to autoplay.
                if(autoPlayTrack >= 0) {
                    // An explicit index from the intent takes precedence over autoPlayPending.
                    // Each is cleared after one use, so a later reconnection does not play the
                    // track again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators are drawn from the stored modes, not from the service, because the
            // preferences are the source getShuffleMode and getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same pattern as the audio connection: the service object is taken from the binder's
            // reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Runs in this order on each connection: entries are merged from the shared
            // "audio_cache.dat" first, then the service is pointed at this activity's own cache
            // file.
            cacheService.mergeFrom("audio_cache.dat");
            cacheService.setCacheFile("Audio540971_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache connection also drops the cache status listener.
            cacheListener = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips timerVisible, so consecutive runs alternate the elapsed-time view between
        // visible and invisible. Nothing happens until setCurrentTime has looked up
        // currentTimeView.
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(timerVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timerVisible = !timerVisible;
            }
        }
    });

    /**
     * Updates the seekbar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // A position of -1 means the service has no position. setProgress clamps -1 to the bar's
        // minimum of 0, and the time view shows "0:00".
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Repost only while playing.
                    if(audioService.isPlaying()) {
                        // Re-posts itself only while the service is playing, so the loop ends on
                        // pause or stop. updateSeekBar and the Playing broadcast start it again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" parent name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio540971_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which supplies the music_controls stub, the recycler, the seekbar
        // and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the type of activity for Analytics.
     *
     * @return The analytics type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when the activity is first created.
     *
     * @param icicle The state data stored from the last state
     */
    @Override
    public void onCreate(Bundle icicle) {
        // The base onCreate runs first and calls setContentView, so the findViewById calls below
        // see the inflated layout.
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540971_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is present only on the first inflation. After inflate() it is replaced in the
        // hierarchy, so a second lookup of this id finds the inflated root instead.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the id set in the music_controls layout on the
            // inflated root. onToolbarSwatchReady finds that root as R.id.music_controls, so the
            // layout root must carry that id and be a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cached lookups; updatePlayPauseButtons repeats the lookup if these are still null.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // There is no null check here, so the layout must contain R.id.recycler. setHasFixedSize
        // lets RecyclerView skip a full relayout when only item contents change.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // This local copy can be true even when the restored field is false: a track info fetch
        // was still running (pendingTrackInfoItem restored) when the state was saved.
        boolean showingTrackInfo;
        if(icicle != null) {
            showingTrackInfo = icicle.getBoolean(ShowingTrackInfoKey);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = icicle.getString(LastBadHtmlKey);
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable(GettingTrackInfoKey);
            if(pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = icicle.getString(TrackInfoTitleKey);
            trackInfoAlbum = icicle.getString(TrackInfoAlbumKey);
            trackInfoArtist = icicle.getString(TrackInfoArtistKey);
            trackInfoYear = icicle.getString(TrackInfoYearKey);
            trackInfoShoutcast = icicle.getString(TrackInfoShoutcastKey);
            trackInfoDescription = icicle.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = icicle.getInt(TrackInfoScrollYKey, 0);
            statusText = icicle.getString(StatusTextKey);
            // Pushes the restored title into the track title view; updateSeekBar later replaces it
            // only when the text is null or the "no track" string.
            if(statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = icicle.getBoolean(StartProgressWhenActionReadyKey);
            needRefreshAction = icicle.getBoolean(NeedRefreshActionKey);
            playlistExpandable = icicle.getBoolean(PlaylistIsExpandableKey);
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start. A recreated activity relies on the saved state
        // and on the service instead.
        if(intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackExtra, -1);
            intent.getBooleanExtra(FromNotificationExtra, false);
        }
        // Cleared on every creation. An explicit AutoPlayTrackExtra index does not depend on this
        // flag.
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the manager, and any
        // other playlist is built right away from the track resource arrays.
        if(!Audio540971_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540971_track_types, R.array.Audio540971_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // Refresh after 24 hours unless track info is being shown.
                long maxAgeMillisecs = 24 * 3600 * 1000;
                // Normally 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int, is passed as
                // the maximum age. If track info is shown or still being fetched, 0 is passed
                // instead.
                if(this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The static list is built from four parallel resource arrays (files, titles,
                // descriptions, types). It takes the stored shuffle and repeat modes and records
                // this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio540971/playlist_982570_841869_540971";
                Playlist.PlaylistExpander tracks = expander.setTrackResources(this, R.array.Audio540971_track_files, R.array.Audio540971_track_titles, R.array.Audio540971_track_descriptions, R.array.Audio540971_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = this.getClass().getName();
                // updateAdapter then shows the list and may start an auto-play if the service is
                // already connected.
                playlist = tracks.build();

                updateAdapter();
            }
        }
        else {
            // The manager is busy loading or expanding, so no request is sent; its broadcast will
            // deliver the list. Without saved state, the refresh action is shown only for an
            // expandable list.
            if(icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540971_track_types, R.array.Audio540971_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Turns the refresh action into its progress view; if the menu does not exist yet,
            // startRefreshProgress defers this through startProgressWhenReady.
            if(Audio540971_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Control the hardware music volume buttons.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call once an ad becomes available.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // Starts from the theme's text color; onToolbarSwatchReady calls applyTint again with the
        // swatch's text color.
        applyTint(-1);
    }

    /**
     * -1 selects the theme's toolbar text color. An opaque white argument, 0xFFFFFFFF, has the
     * same int value and also takes the theme path. Without a toolbar theme, the previous
     * defaultTint stays.
     */
    private void applyTint(int defaultTintColor) {
        if(defaultTintColor == -1) {
            int attr = R.attr.toolbar_theme;
            int styleId = ThemeUtils.getThemeResId(this, attr);
            if(styleId != 0) {
                Context actionbarContext = ThemeUtils.createThemedContext(this, styleId);
                this.defaultTint = ThemeUtils.getTextColor(actionbarContext);
            }
        }
        else {
            this.defaultTint = defaultTintColor;
        }
        // The shuffle and repeat "off" color starts equal to the default tint and is replaced by
        // the theme's inactive variant when a toolbar theme exists.
        this.shuffleTint = this.defaultTint;

        int attr = R.attr.toolbar_theme;
        int styleId = ThemeUtils.getThemeResId(this, attr);
        if(styleId != 0) {
            Context actionbarContext = ThemeUtils.createThemedContext(this, styleId);
            this.shuffleTint = ThemeUtils.getInactiveColor(actionbarContext, this.defaultTint);
        }

        // Play, pause, previous, next and the three text views use the default tint. The two mode
        // indicators start with the inactive tint, and updateShuffleIndicator and
        // updateRepeatIndicator change that later.
        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.defaultTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.defaultTint);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(this.shuffleTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(this.shuffleTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(this.defaultTint);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means there is no swatch, so the control bar keeps its background and only the tint
        // is applied.
        if(swatchColor != -1) {
            toolbarColor = swatchColor;

            // Set the control bar color.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, so a preference changed elsewhere applies when the activity
        // becomes visible again.
        playerType = PodcastPreferences.getStreamType(this);

        // bindRequested blocks a second bindService while the first connection has not yet
        // arrived; onStop clears both flags.
        if(!serviceBound) {
            if(!bindRequested) {
                bindRequested = true;
                // This will create the audio service if it isn't already running.
                Intent startIntent = new Intent("com.selratia.adham_slimane.audio.action.START", null,
                        this, AudioService.class);
                // The audio service is bound with player type 0; the play button and the
                // download-and-play intent send the same value.
                startIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register for broadcast events.
        if(serviceReceiver == null) {
            // A receiver exists only between onStart and onStop. The null check keeps one
            // registration per start, and onStop unregisters it and sets it to null.
            final IntentFilter filt = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
            filt.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filt.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
            filt.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
            filt.addAction("com.selratia.adham_slimane.broadcast.ERROR");
            filt.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if(serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filt);
            }
        }

        // Listens for the result of the SetRingtoneService started in setRingtoneFromTrack.
        if(ringtoneReceiver == null) {
            final IntentFilter filt = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
            filt.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
            filt.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filt);
            }
        }

        // Register for PlaylistManager broadcast events.
        if(playlistReceiver == null) {
            // Only broadcasts from this activity's own playlist manager prefix are received, so
            // other audio sections do not change this list.
            final IntentFilter filt = new IntentFilter(
                    "com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filt.addAction("com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filt.addAction("com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filt.addAction("com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filt.addAction("com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.ERROR");
            filt.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filt);
            }
        }

        // If the service is not connected yet, this resets the controls to the "no track" state
        // until onServiceConnected refreshes them.
        updateSeekBar();
    }

    /*
     * Called when the Activity is restarted, even before it becomes visible.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are re-checked on restart. An EXPANDED status triggers a new
        // expansion, and SAVED reloads the file with a 24-hour maximum age (86,400,000 ms).
        if(playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio540971_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saving here as well as in onStop keeps the stored list position up to date when another
        // activity only partly covers this one.
        super.onPause();

        // Save the list position
        saveListState();
        retainingConfig = false;
    }

    /**
     * Called after an ad is loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity will no longer be visible.
     */
    @Override
    protected void onStop() {
        // The save is skipped while the manager is expanding, because savePlaylist would replace
        // the manager's loaded playlist with this activity's list.
        super.onStop();

        // Save this activity's playlist unless the manager is expanding it.
        if(playlistExpandable && !Audio540971_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        // The task reads this activity's fields in the background, so it is cancelled before the
        // services are released.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService must be called even when the bind was only requested, because bindService
        // already registered the connection.
        if(serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next updateSeekBar take the status text from the
        // service again. Clearing seekBar stops POSITION_CHANGED events from moving a bar the
        // activity is no longer showing.
        trackTitleView = null;
        seekBar = null;

        // Stop the progress indicator if necessary.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled and the pending item is dropped, so its callback
        // finds nothing to show.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and reset in onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state for later.
     *
     * @param outState The current state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base call runs first, so the base class's saved state is written before the keys
        // below.
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate treat the dialog as showing and pass a maximum age
        // of 0 to loadPlaylist after recreation.
        if(pendingTrackInfoItem != null) {
            outState.putParcelable(GettingTrackInfoKey, pendingTrackInfoItem);
        }
        outState.putString(LastBadHtmlKey, lastBadHtml);

        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is shown; otherwise
        // the key is left out and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReadyKey, startProgressWhenReady);
        outState.putBoolean(NeedRefreshActionKey, needRefreshAction);

        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
        outState.putString(StatusTextKey, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle istate) {
        super.onRestoreInstanceState(istate);
    }

    /**
     * Checks the cached items against the cache files and the player state.
     * This can take a long time, so it is done off the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        // Parent activity object.
        Audio540971 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // changed tells onPostExecute whether the list needs redrawing. It becomes true only
            // when a cache entry's flag or status was written, apart from a re-queued download.
            boolean changed = false;
            // The playlist reference is read once, but the loop bodies read activity.playlist
            // again, so a list replaced on the UI thread during the pass is seen from that point
            // on.
            final Playlist playlist = activity.playlist;
            if(playlist != null && activity.cacheService != null) {

                // Files are checked on disk only while caching is enabled. Otherwise every
                // cached item is marked uncached and every downloaded item falls back to NONE.
                final boolean verifyFiles = CacheSettings.isCacheEnabled();
                // When auto-download is enabled, entries left in QUEUED are sent to download again
                // on this pass.
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {

                    // Computed once per pass. When the service plays another list,
                    // currentAudioItem is an empty item, so isCurrentSong is false for every
                    // track.
                    final boolean activityListAlreadyReadyToPlay = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem;
                    if(activityListAlreadyReadyToPlay) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }
                    final int trackCount = activity.playlist.size();
                    // The cancel check runs before each track, so onStop's cancel(true) ends the
                    // pass between items.
                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String fromUri = item.uri;
                            final boolean isCurrentSong = item.isSameAs(currentAudioItem);
                            if(activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A cached entry whose file cannot be confirmed loses its
                                // cached flag. A downloaded, uncached entry becomes cached
                                // only when its file exists; otherwise it is reset to NONE.
                                if(cacheItem.isCached) {
                                    // A cached flag is kept only when caching is enabled and the
                                    // file exists on disk; a missing file or disabled caching
                                    // clears it.
                                    if(!(verifyFiles && activity.isCachedFile(fromUri))) {
                                        activity.cacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if(verifyFiles && activity.isCachedFile(fromUri)) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Cancelled downloads are not handled here. Only QUEUED (with
                                // auto-download) and PLAYING or STREAMING entries are acted on.
                                CacheItem.Status state = cacheItem.state;
                                // Queued downloads are re-queued only when auto-download is
                                // enabled, and never for live streams or items that cannot be
                                // downloaded.
                                if(downloadQueued && state == CacheItem.Status.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!activityListAlreadyReadyToPlay || !isCurrentSong)) {
                                    // A track marked PLAYING or STREAMING that is not the
                                    // service's current track on this list becomes STOPPED. For
                                    // example, a status left from an earlier session on track 4,
                                    // while track 2 now plays, is reset.
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the current track as playing, streaming or paused.
                            if(activityListAlreadyReadyToPlay && isCurrentSong) {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: continue skips the write and
                                    // leaves changed untouched for this track.
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service only the cached flag and DOWNLOADED status
                    // are reconciled; play states are left as they are.
                    final int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String fromUri = item.uri;

                            if(activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if(cacheItem.isCached) {
                                    if(verifyFiles && activity.isCachedFile(fromUri)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(fromUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if(verifyFiles && activity.isCachedFile(fromUri)) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            // Boxed because the AsyncTask's result type is Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object results) {
            Boolean changed = (Boolean) results;

            // The list is redrawn only if the pass finished and wrote something, and only while
            // the recycler exists.
            if(!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist again.
     */
    private void expandPlaylist() {
        // The manager gets a bare playlist carrying path, modes and class name, while the track
        // resources go in the intent extras.
        Intent managerIntent = new Intent("com.selratia.adham_slimane.Audio540971.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio540971_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio540971/playlist_982570_841869_540971";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Set before startService, so the playlist is in place before the EXPAND intent is
        // delivered.
        Audio540971_PlaylistManager.setLoadedPlaylist(expander.build());

        managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540971_track_files);
        managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540971_track_titles);
        managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540971_track_descriptions);
        managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540971_track_types);
        managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540971_playlist.json");
        // With SAVE_AFTER_EXPANDING set to true, the EXPANDED branch of PlaylistManagerReceiver
        // does not call savePlaylist, unlike the LOADED branch.
        managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // Run the progress indicator
        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and starts a pending auto-play.
     */
    private void updateAdapter() {
        // Before onCreate creates the recycler there is nothing to update, and auto-play is left
        // for a later call.
        if(recycler == null) {
            return;
        }

        // The first call creates the adapter with the row layout and passes this activity as the
        // click and context menu listener; later calls only swap the playlist.
        if(recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540971));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            // Position 0 is the default when saveListState has never run.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs only when the service is stopped, or paused on a different list. A
        // service paused on this same list keeps its track, and the requested index is still
        // discarded.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean serviceListIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !serviceListIsSame)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so the intent's index is used at
                // most once.
                autoPlayTrack = -1;
            }
            else {
                // Without an explicit index, track 0 is played only if autoPlayPending was set.
                if(!autoPlayPending) {
                    return;
                }
                boolean serviceListIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !serviceListIsSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Called when one of the list items is clicked.
     *
     * @param position The track position
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if(position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the selected track.
     *
     * @param position The selected track position
     */
    private void playTrack(int position) {
        // The current index is updated even without a service, so the list highlight and a later
        // play button press use this track.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, so a position the adapter cannot resolve yields null
        // and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem playingItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if(playingItem != null && audioService != null) {
            // Synchronize the service's playlist with this one
            audioService.setPlaylist(playlist);
            // The service gets the whole list plus a play intent with TRACK_INDEX. Resetting
            // retries and auto-play first gives the request a clean start.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent actionIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            actionIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);
            startService(actionIntent);

            // Clearing the cached title view makes updateSeekBar take the new track's text from
            // the service.
            trackTitleView = null;
            // If the service is not bound, the same intent is used to bind. onServiceConnected
            // then refreshes the seekbar, so the method returns early here.
            if(!serviceBound) {
                bindRequested = true;
                bindService(actionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Gets the SharedPreferences object that holds the playlist modes.
     *
     * @return The SharedPreferences
     */
    private SharedPreferences getModePreferences() {
        // A named private file shared by every component that opens the same name, unlike
        // getPreferences, which belongs to this activity only.
        return getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Saves the repeat mode and shows a toast message (if it isn't null).
     *
     * @param newMode The new repeat mode
     * @param str     The message to show (null OK)
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String str) {
        // The mode is applied to the service, the activity's list and the indicator, then stored.
        // commit writes synchronously, so getRepeatMode sees the new value at once.
        if(audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if(playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getModePreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if(str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Saves the playlist mode and shows a toast message (if it isn't null).
     *
     * @param newMode The new playlist mode
     * @param str     The message to show (null OK)
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String str) {
        // Choosing SHUFFLE reshuffles the activity's list every time, even if it was already
        // shuffled.
        if(playlist != null) {
            playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the activity's
                // list. If both are the same instance, it was just shuffled above and is not
                // shuffled a second time. A separate copy in sequential order now differs and is
                // shuffled.
                boolean shuffleTracks = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if(shuffleTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getModePreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if(str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Gets the repeat mode from the preferences.
     *
     * @return The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant. The fallbacks below run only when no preferences object is returned; the
        // stored value or OFF is used otherwise.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if(preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the playlist mode from the preferences.
     *
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default name and the same valueOf
        // precondition.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if(preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the current list position, the player state and the current track.
     */
    private void saveListState() {

        if(layoutManager != null) {

            // NO_POSITION (-1) is returned when no item is completely visible, for example an
            // empty list; 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        // The player state and current index are stored only when a playlist
                        // exists; the list position is stored in either case.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always shown as an action with the share icon; otherwise it is removed from the
        // menu.
        if(shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so its action view can be expanded later.
        // startProgressWhenReady holds a startRefreshProgress request made before the menu
        // existed.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and true to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the stored shuffle mode: shuffle_mode_off for
        // SEQUENTIAL, shuffle_mode_on for any other mode.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeMenu != null) {
                MenuItem item = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if(repeatModeMenu != null) {
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF and any unlisted mode check repeat_mode_off.
                switch(playlistRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so updateAdapter scrolls back to it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Always shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat items need a playlist to count as handled. The shuffle items never set
            // handled, so their selection is also passed to the base class.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // The service's current track takes precedence, even when it comes from another
                // list. Its now-playing text is used unless it is empty or the "no track" string,
                // and the uri is appended when the item allows sharing it.
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrlShareable()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the activity list's current item is formatted by
                    // getShareText.
                    shareText = getShareText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                // A plain-text ACTION_SEND intent, started directly without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Gets a value indicating whether the audio service plays this activity's playlist.
     *
     * @return <code>true</code> if it does, <code>false</code> if it does not
     */
    private boolean isServicePlaylistActive() {
        // Every playback control and service event handler checks this first, so the activity only
        // reflects or drives the service while it plays this activity's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Fills the context menu of a list item.
     *
     * @param contextMenu The context menu
     * @param position    The selected position
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // The menu item id carries the track position, and the group id selects the action. An
        // invalid position adds no entries.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item could be read.
                contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; see isPhone.
            if(ringtoneAllowed && isPhone()) {
                contextMenu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                contextMenu.add(MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles context menu item selection.
     *
     * @param item The selected item
     * @return False if the item wasn't handled, true if it was
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id is the track position, as
        // onCreateContextMenu adds them.
        int groupId = item.getGroupId();
        // Every group except track info goes through the switch. Track info is handled after it.
        if(groupId != MENU_GROUP_TRACK_INFO) {
            switch(groupId) {
                case MENU_GROUP_RINGTONE:
                    if(ringtoneAllowed) {
                        // Each sound type needs two permissions: writing system settings, then
                        // writing storage. When settings access is missing, the storage step runs
                        // later from onActivityResult.
                        if(canWriteSettings()) {
                            requestStoragePermission(SETTINGS_PERMISSION_FOR_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(SETTINGS_PERMISSION_FOR_SET_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(SETTINGS_PERMISSION_FOR_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(SETTINGS_PERMISSION_FOR_SET_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(SETTINGS_PERMISSION_FOR_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(SETTINGS_PERMISSION_FOR_SET_ALARM, index);
                        }
                    }
                    break;

                // Shares the chosen track rather than the current one. An empty text falls back to
                // the app name.
                case MENU_GROUP_SHARE:
                    if(shareAllowed) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem currentTrackItem = playlist.getItem(index);
                            if(currentTrackItem != null) {
                                String shareText = getShareText(currentTrackItem);
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                    if(playlist != null) {
                        AudioItem currentTrackItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are ignored.
                        if(currentTrackItem != null && currentTrackItem.isDownloadable() && !currentTrackItem.type.isLiveStream()) {
                            // Extras are ignored when PendingIntents are matched. With flags 0, a
                            // request code already used for an equal intent would return the
                            // earlier PendingIntent with its old track index, so each
                            // PendingIntent here takes its own code from RequestCodeGenerator.next().
                            final int downloadRequestCode = RequestCodeGenerator.next();

                            // Intent that plays the track once it is downloaded.
                            Playlist plmPlaylist = playlist;
                            // The title goes into the play intent only when it is non-empty.
                            String title = currentTrackItem.title;
                            Intent playIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                            if(plmPlaylist != null) {
                                playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", plmPlaylist.id);
                            }
                            playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio540971_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that asks the playlist
                            // manager to load the saved JSON list. It takes its own request code,
                            // so it does not collide with the download intent.
                            Intent plmIntent = Audio540971_PlaylistManager.createLoadIntent(this, "Audio540971_playlist.json");
                            playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), plmIntent, 0));

                            PendingIntent downloadPendingIntent =
                                    PendingIntent.getService(this, downloadRequestCode, playIntent, 0);

                            // The completion intent goes to the bound cache service directly.
                            // Without a binding, it is sent in a DOWNLOAD intent with AUTOPLAY set
                            // to true.
                            if(downloadPendingIntent != null) {
                                if(cacheService != null) {
                                    cacheService.download(currentTrackItem.uri, false, true, downloadPendingIntent);
                                } else {
                                    Intent actionIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", currentTrackItem.uri);
                                    actionIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
                                    actionIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", downloadPendingIntent);
                                    startService(actionIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    if(playlist != null) {
                        AudioItem currentTrackItem = playlist.getItem(index);
                        if(currentTrackItem != null && currentTrackItem.isDownloadable() && !currentTrackItem.type.isLiveStream()) {
                            // Same two routes as download-and-play, but with AUTOPLAY set to false
                            // and no completion intent.
                            if(cacheService != null) {
                                cacheService.download(currentTrackItem.uri);
                            } else {
                                Intent actionIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", currentTrackItem.uri);
                                actionIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
                                startService(actionIntent);
                            }
                        }
                    }
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if(playlist != null && cacheService != null) {
                        AudioItem currentTrackItem = playlist.getItem(index);
                        if(currentTrackItem != null) {
                            cacheService.cancelDownload(currentTrackItem.uri);
                        }
                    }
                    break;

                case MENU_PLAY:
                    // Play and resume both go through playTrack, which sends a play intent with
                    // this position.
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_RESUME:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE:
                    // Pause and stop act only when the service plays this list and the position is
                    // its current track.
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;

                case MENU_STOP:
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;

                case MENU_STOP_CACHING:
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the service also seeks to 0. Either way the cached
                        // progress for the item's uri is set to 0 and the list is redrawn.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_DELETE_CACHED_FILE:
                    if(playlist != null) {
                        AudioItem currentTrackItem = playlist.getItem(index);
                        if(currentTrackItem != null) {
                            if(cacheService != null) {
                                // Like the downloads, a delete without a bound cache service is
                                // sent as a DELETE intent.
                                cacheService.delete(currentTrackItem.uri);
                            } else {
                                Intent actionIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", currentTrackItem.uri);
                                startService(actionIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else if(playlist != null) {
            // The item is stored as pending, and showDialog opens the progress dialog.
            // onPrepareDialog runs on every show and starts the actual fetch.
            AudioItem currentTrackItem = playlist.getItem(index);
            if(currentTrackItem != null) {
                currentTrackItem.type.isLiveStream();
                this.pendingTrackInfoItem = currentTrackItem;
                showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
        }

        // Returns true for any group handled above, even when no action ran.
        return true;
    }

    /**
     * Asks for the storage permission, and sets the ringtone if it is granted.
     *
     * @param permissionRequestType The type of permission request: SETTINGS_PERMISSION_FOR_SET_RINGTONE,
     *                              SETTINGS_PERMISSION_FOR_SET_NOTIFICATION or SETTINGS_PERMISSION_FOR_SET_ALARM
     * @param track                 The track index
     */
    private void requestStoragePermission(final int permissionRequestType, final int track) {
        // The type and track are stored first, because the rationale dialog and
        // onRequestPermissionsResult read them from the fields.
        pendingPermissionType = permissionRequestType;
        pendingPermissionTrack = track;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed first.
                final DialogInterface.OnClickListener confirmationListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored field is used as the request code, which
                                        // matches permissionRequestType unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio540971.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };

                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showPermissionDialog(msg, confirmationListener, cancelListener);
                return;
            }
            // Without a rationale the system prompt is shown directly, and the result arrives in
            // onRequestPermissionsResult with the type as the request code.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestType);
            return;
        }

        // Permission has already been granted.
        switch(permissionRequestType) {
            case SETTINGS_PERMISSION_FOR_SET_RINGTONE:
                // Already granted: the sound is set right away for the matching RingtoneManager
                // type.
                setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case SETTINGS_PERMISSION_FOR_SET_NOTIFICATION:
                setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SETTINGS_PERMISSION_FOR_SET_ALARM:
                setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after a synchronous grant. The asynchronous paths return before this and keep
        // the fields for the callbacks.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Receives the permission result.
     */
    @Override
    public void onRequestPermissionsResult(
            int permissionRequestType,
            String[] permissions, int[] grantResults) {
        switch(permissionRequestType) {
            case SETTINGS_PERMISSION_FOR_SET_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and sets nothing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SETTINGS_PERMISSION_FOR_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SETTINGS_PERMISSION_FOR_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Request codes other than the three sound types go to the base class.
                super.onRequestPermissionsResult(permissionRequestType, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to allow this app to write the system settings.
     *
     * @param permissionRequestType The type of permission request: SETTINGS_PERMISSION_FOR_SET_RINGTONE,
     *                              SETTINGS_PERMISSION_FOR_SET_NOTIFICATION or SETTINGS_PERMISSION_FOR_SET_ALARM
     * @param track                 The track index
     */
    private void requestWriteSettingsPermission(final int permissionRequestType, final int track) {
        // Stored so onActivityResult can continue with the storage step after the user returns
        // from the settings screen.
        pendingPermissionType = permissionRequestType;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener confirmationListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
                                // The result comes back to onActivityResult with
                                // WRITE_SETTINGS_PERMISSION_CODE (50).
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

        showPermissionDialog(msg, confirmationListener, cancelListener);
    }

    /**
     * Checks whether this app can write the system settings.
     *
     * @return true if it can
     */
    private boolean canWriteSettings() {
        // The write-settings check exists only from API 23; earlier versions always return true.
        boolean allowed = true;
        if(Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Shows the track info dialog with the retrieved info.
     *
     * @param item   The track
     * @param result The stream info, or null if there is none
     */
    void loadTrackInfo(final AudioItem item, final TrackMetadata result) {

        // The fields are cleared right away, but all dialog work is posted to the handler, so it
        // runs on the UI thread after the caller returns.
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next track info
                    // request creates it again.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The empty TrackMetadata is compared by reference, so only that instance or
                    // null counts as "no stream info".
                    if(result == null || result == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the parts. For item title "Radio" and
                        // song "Tune" the title becomes "Radio", a blank line, then "Tune".
                        String eol = System.getProperty("line.separator");

                        if(result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    eol + eol +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast server status
                        trackInfoShoutcast = getString((result.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog always opens at the top, and showingTrackInfo marks it for
                    // onSaveInstanceState.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Checks whether the URL differs from the last one that failed.
     */
    private boolean isNewUrl(String html) {
        // A null uri is never new. While lastBadHtml is null, any non-null uri counts as new.
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id once and reuses it until removeDialog, so onCreateDialog
        // builds the views and onPrepareDialog fills them.
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is replaced each time the dialog is created, and onPrepareDialog
                // and onSaveInstanceState read from this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so onSaveInstanceState no longer
                        // records the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and drops the pending item, so a late result
                        // is not shown. Without a running task, only the dialog's own cancel
                        // applies.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only when showingTrackInfo is set; the progress dialog is
        // handled in the branch below.
        if(id == DIALOG_TRACK_INFO && showingTrackInfo) {

            if(trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    // A null or empty title shows the "no title" string.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The same rule applies here and to album, year, server status and description
                // below: heading, divider and text are shown only when the value is non-empty, and
                // all three are hidden otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position saved in onSaveInstanceState().
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog is laid out; before
                        // layout the ScrollView has no content height to scroll within.
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_TRACK_INFO_PROGRESS) {
            // The branch depends on the item. A live stream gets its server info unless its uri
            // matches lastBadHtml. An asset is read from the APK. Any other item is fetched over
            // HTTP. Each path records its task in metadataTask so the progress dialog's cancel can
            // stop it.
            final AudioItem item = pendingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // Live stream: get the stream server info.
                    if(isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask infoTask = new MetadataFetchTask(new DownloadCallback(this, item));
                        this.metadataTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A known bad uri skips the fetch; loadTrackInfo then shows only the item's
                    // own title and description.
                    loadTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                // The tags are read for the dialog; a failure shows the item's own title and
                // description.
                TrackInfoCallback metadataListener = new TrackInfoLoadedCallback(this, item);

                if(item.isAsset()) {
                    ArtworkFetchTask assetTask = new ArtworkFetchTask(metadataListener);
                    this.metadataTask = assetTask;
                    try {
                        String track = item.uri;
                        // The asset folder comes from this activity's list, or else from the
                        // manager's loaded list. For folder "music" and uri "a.mp3" the path is
                        // "music/a.mp3"; an empty folder leaves the uri as it is.
                        Playlist folderSource = this.playlist != null ? this.playlist : Audio540971_PlaylistManager.getLoadedPlaylist();
                        String itemFolder = folderSource != null ? folderSource.assetFolder : null;
                        String path = (itemFolder != null && !"".equals(itemFolder)) ? itemFolder + "/" + track : track;
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the APK. The catch below then shows the item's own data.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException ex) {
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Get the info from the Internet.
                HttpInfoTask httpTask = new HttpInfoTask(metadataListener);
                this.metadataTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for example after it was cleared, the progress dialog is
            // removed on the next handler turn.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is ignored, and canWrite is checked directly. If access was granted and a
        // request is stored, the flow continues with the storage permission; otherwise the request
        // is dropped.
        if(requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks whether the device has a phone radio.
     */
    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE excludes the device.
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for ringtones. Each failure shows a toast and sends nothing;
     * SetRingtoneService does the work and answers through SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int track, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                final AudioItem item;
                if(playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    serviceIntent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Every call site in this class passes one
     * of them, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typePrefix;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typePrefix = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typePrefix = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typePrefix = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typePrefix;
    }

    /**
     * Title "Song" with artist "A", no album and year "2001" gives "Song (A, 2001)". A shareable
     * uri is appended after a space. Without a title, only the uri is used. The result is always
     * wrapped in the listening_to string.
     */
    private String getShareText(AudioItem item) {
        String trackInfo = "";

        if(item != null) {
            String title;
            title = item.title;
            if(title != null && title.length() > 0) {
                String artist, album, year;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if(haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if(haveArtist) {
                        title = title + artist;
                        if(haveAlbum) {
                            title = title + ", " + album;
                        }
                        if(haveYear) {
                            title = title + ", " + year;
                        }
                    } else if(haveAlbum) {
                        title = title + album;
                        if(haveYear) {
                            title = title + ", " + year;
                        }
                    } else if(haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                trackInfo = title;

                if(item.isUrlShareable()) {
                    if(trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        trackInfo = getString(R.string.listening_to, trackInfo);
        return trackInfo;
    }

    /**
     * Handles click events for the player controls.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();

            if(viewId == R.id.play) {
                if(audioService != null) {
                    // Play sends the whole list and the current index, or 0 without a list, even
                    // when the service was playing another list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent actionIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    actionIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if(viewId == R.id.pause) {
                // Pause and stop are sent without checking which list the service plays.
                if(audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
            }

            else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
            }

            else if(viewId == R.id.prev) {
                // If the service plays this list, previous and next go to the service; otherwise
                // only the list's current index moves and the list is redrawn.
                if(isServicePlaylistActive()) {
                    Intent actionIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                } else if(playlist != null) {
                    // The service doesn't play this list; just move the selection.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if(viewId == R.id.next) {
                if(isServicePlaylistActive()) {
                    Intent actionIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                } else if(playlist != null) {
                    // The service doesn't play this list; just move the selection.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if(viewId == R.id.indicator_shuffle) {
                // The toggle uses the stored mode, not the list's, and setShuffleMode shows the
                // matching toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if(viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                // Each press moves to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS, then
                // OFF again.
                switch(playlistRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the refresh progress on the refresh menu item.
     */
    void startRefreshProgress() {
        // Expanding the action view shows its progress. Without a menu item yet, the request is
        // kept in startProgressWhenReady for onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start it once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh progress on the refresh menu item.
     */
    private void stopRefreshProgress() {
        // A pending request is also dropped, so a menu created later does not show progress.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seekbar, the times and the status from the audio service.
     */
    private void updateSeekBar() {
        // The seekbar is looked up again on every call because onStop clears it. The bar is
        // enabled only while the service plays this list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isServicePlaylistActive()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is taken from the service when the title view was cleared
                    // (as onStop and playTrack do), or when the text is null or the "no track"
                    // string.
                    if(trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // getDuration is called again here; -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater while playing; it stops itself when
                    // playback ends.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this activity's list; the elapsed time
                        // follows the thumb either way.
                        if(fromUser && audioService != null) {
                            if(isServicePlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Returns here so the reset steps below run only when the service does not play
                // this list.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not this activity's list: the controls return to the "no track" state and the list
            // is redrawn to clear any playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the playlist.
     *
     * @param maxAgeMilliseconds The maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager gets the JSON file name and maximum age, and answers with PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR.
        Intent managerIntent = new Intent(
                "com.selratia.adham_slimane.Audio540971.PlaylistManager.action.LOAD",
                null, this, Audio540971_PlaylistManager.class);
        managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME",
                "Audio540971_playlist.json");
        managerIntent.putExtra(
                "com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(managerIntent);
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // The list to save is handed over through setLoadedPlaylist before the SAVE intent is
        // sent.
        Intent managerIntent = new Intent(
                "com.selratia.adham_slimane.Audio540971.PlaylistManager.action.SAVE", null,
                this, Audio540971_PlaylistManager.class);
        managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540971_playlist.json");
        Audio540971_PlaylistManager.setLoadedPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Shows the play or the pause button.
     *
     * @param isPlaying true to show the pause button, false for the play button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service plays this list, so another section's
        // playback shows the play button here.
        boolean showPause = isPlaying && isServicePlaylistActive();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle image, depending on the shuffle setting.
     *
     * @param playlistMode The shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        // SHUFFLE keeps the current drawable and switches to the active tint; every other mode
        // restores the shuffle icon with the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.shuffleTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.shuffleTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat image, depending on the repeat setting.
     *
     * @param repeatMode The repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon. ALL_TRACKS keeps the plain repeat icon and differs
        // from OFF only by its active tint; the later SRC_IN filter is the one that remains.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.shuffleTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.shuffleTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a toast message.
     *
     * @param msg The message to show
     */
    private void showToast(String msg) {
        // One Toast is reused, so quick presses replace its text instead of queuing several
        // toasts.
        if(msg != null && msg.length() > 0) {
            if(toastView == null) {
                toastView = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toastView != null) {
                toastView.setText(msg);
                toastView.show();
            }
        }
    }

    /**
     * Shows the total play time of the current track.
     *
     * @param text The time string to display
     */
    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; onStop does not clear it.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows the elapsed time of the current track.
     *
     * @param text The time string to display
     */
    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows the track status.
     *
     * @param status The track status string to show
     */
    private void setStatusText(String status) {
        // The text is stored even when no view is found, so onSaveInstanceState and updateSeekBar
        // still see it.
        statusText = status;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Stops blinking the current time and makes it visible.
     */
    void stopBlinking() {
        // If currentTimeView has not been looked up yet, the timer is not stopped here.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether the cached file exists.
     */
    private boolean isCachedFile(String uri) {
        // Cached files can be found only while the cache service is bound. A null or empty uri
        // never counts as present.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Keeps the current track of the service in the loaded playlist and gives the
     * playlist to the service.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        // Runs only with a service and a loaded list. Both callers assign the loaded list to
        // playlist first, so the instance check compares the service's list with the loaded one.
        if(audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.isSameInstance(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // The service plays another playlist, so it keeps that list and is not
                        // given the loaded one.
                        return;
                    }
                    // If the service's own index still points at its current item, that index is
                    // reused as is. Otherwise the item is searched in the loaded list, first as an
                    // item and then by uri. For example, if X now sits at position 4 of the loaded
                    // list, the index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, so the loaded list
                // reports the same playing or paused state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // A service without a list also gets the loaded list here.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    // The broadcast receiver for handling events sent by SetRingtoneService

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // playNow is decided before playlist is replaced, so it compares the service's list
            // with the previous one. It is true when the service has no list or plays the previous
            // list.
            if("com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list if it has no list or plays this one.
                boolean playNow = true;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playNow = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio540971_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Adopt the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    // The stored shuffle and repeat modes override whatever modes the loaded list
                    // carried.
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved back through the manager, which also makes it the
                    // manager's loaded list.
                    savePlaylist();

                    if(playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // As in onServiceConnected, blinking resumes when the service is paused on
                    // this list.
                    if(audioService != null && isServicePlaylistActive()
                            && audioService.getState() == AudioService.PlayState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file wasn't loaded, so expand the playlist.
                expandPlaylist();
            }

            else if("com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, without the save. The expand request
                // already asked the manager to save after expanding.
                boolean playNow = true;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playNow = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio540971_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Remove the refresh indicator.
                stopRefreshProgress();
            }

            else if(!"com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must be a PlaylistStatus constant name, because valueOf throws
                // otherwise. Only ERROR_EXPANDING changes anything here: it stops the refresh
                // progress.
                final String statusId = intent.getStringExtra(
                        "com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
                if(statusId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch(status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // The broadcast receiver for handling events sent by AudioService

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only events for this activity's playlist are shown
            if(!isServicePlaylistActive()) {
                // Events from the service while it plays another section's list are ignored.
                return;
            }

            if("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlayState constant name: valueOf throws
                // NullPointerException for null and IllegalArgumentException for an unknown name.
                String statusString = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
                intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlayState.valueOf(statusString)) {
                    // The pause button is shown while preparing, and the bar and elapsed time
                    // reset to zero for the new track.
                    case Preparing:
                        if(audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seekbar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Unless it already shows "no track", the status text is blanked on stop.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time until
                    // Playing or Preparing calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row markers follow the playing track.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows "no track". When the service is stopped, any other incoming
                // text is replaced by an empty string unless the status already shows "no track".
                String titleString = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");
                if(titleString == null || titleString.length() == 0) {
                    titleString = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlayState.Stopped) {
                    boolean isNoTrack = (statusText == null || statusText.equals(getString(R.string.no_track)));
                    if(!isNoTrack) {
                        titleString = "";
                    }
                }

                setStatusText(titleString);
            } else if(!"com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.adham_slimane.broadcast.ERROR".equals(action)) {
                // A null error message leaves the status unchanged.
                String errorString = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");

                if(errorString != null) {
                    setStatusText(errorString);
                }
            }
        }
    }
}
