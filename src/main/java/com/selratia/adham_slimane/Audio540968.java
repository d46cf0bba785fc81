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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control bar buttons and its own item-click and
 * context-menu listener for the list; refreshPlaylistAdapter passes this instance to the
 * PlaylistAdapter constructor three times along with the playlist and the row layout.
 */
@SuppressWarnings("WeakerAccess")
public class Audio540968
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether
     * this activity can be shown, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Returns true if activity can be displayed, false if not.
     *
     * @return True if activity can be displayed, false if not.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource, so changing the
     * parent chain means editing that resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540968_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets the content view layout. */
    @Override
    protected void setContentView() {
        // onCreate looks up the music_controls stub, the recycler and contentAdLayout in this
        // layout; the recycler is used without a null check, so the layout must contain it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Context menu groups. The item id holds the track position, so groups tell the actions apart.
     * RINGTONE_ID, NOTIFICATION_SOUND_ID and ALARM_SOUND_ID also serve as runtime permission
     * request codes, so these values must stay distinct and fit in the lower 16 bits that
     * support-library activities allow for request codes.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_SOUND_ID = 2;
    private static final int ALARM_SOUND_ID = 3;
    private static final int AUDIO_INFO_ID = 6;
    /**
     * onCreateContextMenu in this class adds only the info, ringtone, notification, alarm and
     * share groups; the download, cancel, start, resume, pause, stop, restart and delete cases in
     * onContextItemSelected run only for menu items that carry these group ids.
     */
    private static final int AUDIO_ITEM_DOWNLOAD_THEN_PLAY = 11;
    private static final int AUDIO_ITEM_DOWNLOAD = 12;
    private static final int SHARE_ID = 4;
    private static final int AUDIO_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_ITEM_START = 14;
    private static final int AUDIO_ITEM_RESUME = 15;
    private static final int AUDIO_ITEM_PAUSE = 16;
    private static final int AUDIO_ITEM_STOP = 17;
    private static final int AUDIO_ITEM_RESTART = 18;
    private static final int AUDIO_ITEM_DELETE_CACHE = 19;

    /**
     * Dialog ids belong to the showDialog/onCreateDialog id space, which is separate from menu
     * group ids, so sharing the values 2 and 3 with NOTIFICATION_SOUND_ID and ALARM_SOUND_ID has
     * no effect.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone action with
     * requestStoragePermission.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Name of the shared preferences file that getPrefs opens; only the repeat and shuffle modes
     * are written to it.
     */
    private static final String PREFS_AUDIO = "com.selratia.adham_slimane.AudioActivity";
    /**
     * The list index, player state and current track keys go to the activity's own getPreferences
     * file through savePlaybackState and refreshPlaylistAdapter, not to PREFS_AUDIO.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Both mode keys hold enum name() strings that getRepeatMode and getShuffleMode parse with
     * valueOf, so renaming an enum constant makes an old stored value throw
     * IllegalArgumentException when read.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /* Toolbar background color */
    private int toolbarBackgroundColor;

    /* The app name's string id, -1 until resolved. */
    int appNameId = -1;

    /**
     * Set once in onCreate; playTrack, refreshPlayerControls, onClick and the receivers call
     * getAdapter on it without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Set while the activity is being retained for recreation */
    private boolean retainingInstance;

    private boolean playlistExpandable; /* true when playlist can be expanded */
    private boolean needRefreshAction; /* true when refresh action needed */
    // Track whether we're waiting to start its animation
    private boolean startProgressPending;
    /**
     * Holds the refresh action only after onCreateOptionsMenu found it with needRefreshAction
     * true; while it is null, startRefreshAnimation can only record startProgressPending for
     * later.
     */
    private MenuItem refreshMenuItem;
    /**
     * The playlist shown by the list. onServiceConnected may swap it for the service's own equal
     * instance, and PlaylistManagerReceiver replaces it with the manager's playlist after a load
     * or expand.
     */
    private Playlist playlist;

    private AudioCacheController.StatusListener cacheListener;
    /**
     * Taken from the binder's weak reference in serviceConnection and cleared in onDestroy;
     * callers check it for null or rely on isPlaylistPlaying, which is false while it is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Set and cleared only by cacheServiceConnection; audioCacheService itself is checked for null
     * by callers instead of this flag.
     */
    private boolean cacheBound;

    /**
     * All three receivers register and unregister through this in-process manager, so only
     * broadcasts sent with LocalBroadcastManager inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and clears the field, so a sync never outlives the visible period
     * of the activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cached control views; seekBar is looked up again by refreshPlayerControls on every call and
     * set to null in onStop, which also ends the progressUpdater loop.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;

    /* Shows the track title or the status text. */
    private TextView trackTitleView;

    /**
     * Play and pause share one slot in the control bar: updatePlayButtons always makes exactly one
     * of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Track index to play once the service is connected, or -1. */
    private int autoPlayTrack = -1;

    /**
     * Carry the chosen sound group and track position across the asynchronous permission dialog,
     * the system settings screen and the permission result; -1 means nothing is pending, and the
     * completion and cancel paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackStreamType playerType = PlaybackStreamType.STREAM;

    /**
     * A single toast reused by showToast, so a new message replaces the text of one still on
     * screen instead of queuing another toast.
     */
    private Toast shortToast = null;

    /**
     * Both colors are replaced by applyToolbarColors in onCreate when the toolbar theme yields a
     * text color, and again from onToolbarSwatchReady; the shuffle and repeat indicators read them
     * later.
     */
    private int toolbarColor = -536870913;
    private int iconTint = -536870913;

    /**
     * Track info dialog state. These fields are written to the saved instance state, so the dialog
     * can be rebuilt with the same text and scroll position after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable under GettingTrackInfo,
     * and after recreation onPrepareDialog for the progress dialog restarts the fetch from it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; it is cancelled in onDestroy and when the progress dialog is
     * cancelled, and fetchTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live item's URI by isNewBadHtml; when equal, the metadata fetch is skipped.
     * volatile makes a write from any thread visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle, recorded even when the title view is missing;
     * refreshPlayerControls and the receiver compare it with the no_track string to decide whether
     * to overwrite or clear it.
     */
    private String statusText;
    private View trackInfoView; /* Not valid unless showingTrackInfo is true */

    /**
     * serviceBinding is set before bindService and cleared only in onStop, so together the flags
     * stop onStart from binding twice and let onStop unbind a connection that has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each timer tick shows the current time when blinkVisible is true and hides it otherwise,
     * then flips the flag, so two ticks make one blink. The timer starts when the service is
     * paused on this playlist, and stopBlink stops it and forces the view visible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (null != timeCurrentView) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible; /* Reverse visibility */
            }
        }
    });

    /**
     * Cleared in onCreate and after use; when true, track 0 is played once the service connects or
     * once refreshPlaylistAdapter runs with a bound service.
     */
    private boolean playFirstOnConnect;

    // Menu flags
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * shareEnabled gates the share entry of the context menu and its handler, while
     * shareMenuEnabled decides whether the options menu keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetchTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display at creation time, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService, bound in onStart and playTrack and unbound in onStop; its
     * connect callback reconciles this activity's playlist with the service's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Use casting and explicit weak reference to access service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled below, so this first pass
            // uses the playlist the activity already held.
            refreshPlayerControls();

            // Restarts the paused-state blink for a service that was already paused on this
            // playlist when the connection came up.
            if (null != audioService && isPlaylistPlaying() && audioService.getState() == AudioService.PlayState.Paused) {
                if (null != blinkTimer) {
                    blinkTimer.start();
                }
            }

            // A non-empty service playlist that isSamePlaylist matches is adopted, so this
            // activity and its adapter point at the very instance the service plays; a non-empty
            // service playlist that does not match is left alone and this activity keeps its own.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist; /* Playlist is ours, swap so reference matches service */
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the AutoPlayTrack intent extra wins over
                // playFirstOnConnect; both are cleared after use so a later reconnect does not
                // play again. For example AutoPlayTrack 2 plays track 2 and leaves autoPlayTrack
                // at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Indicators follow getShuffleMode and getRepeatMode, which return the stored
            // preference values before looking at the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy,
            // which lets playTrack rebind with a play intent while serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on each connect it sets the shared cache file and merges in
     * the file named after this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Use casting and explicit weak reference to access service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // setCacheFile is called before mergeFrom on every connection; keep the two calls in
            // this order.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeFrom("Audio540968_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the status listener, so one must be set again
            // after a reconnect.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // region Life Cycle
    // -------------------------------------------------------------------------------------------

    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {

        // Do most initialization in the parent
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // TOOLBAR TITLE
        // Set the toolbar title
        setToolbarTitle(R.string.Audio540968_activity_title);

        // Inflate the Music Player Control Bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id set in its own layout
            // instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // If inflating the stub yields no view the stub is hidden; later lookups of the
            // control views then return null, and the setters in this class check for that.
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        // Every control button routes to onClick, which switches on the view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // RECYCLER VIEW
        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not alter the list's own size,
        // letting it skip a full layout of the RecyclerView when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as unresolved.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // Whether track info was being fetched
        boolean gettingTrackInfo = false;

        // Saved state is read before the playlist logic below, because gettingTrackInfo and
        // showingTrackInfo decide the load age passed to loadPlaylist.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track info fetch was under way; the managed progress
            // dialog is shown again after recreation and onPrepareDialog restarts the fetch from
            // this item.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = null != pendingTrackItem;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service reconnects and
            // refreshPlayerControls runs.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // PLAYLIST
        Intent intent = getIntent();
        // The autoplay extra is honoured only on a fresh start; after recreation the same intent
        // would otherwise play the track a second time.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // The playlist is set up only when the manager is not already loading or expanding;
        // otherwise the manager's pending result arrives later through PlaylistManagerReceiver
        // once onStart has registered it.
        if (!Audio540968_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540968_track_types, R.array.Audio540968_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist is loaded from Audio540968_playlist.json with a maximum
                // age of 0 when track info was showing or being fetched, and 86400000 ms (24
                // hours) otherwise.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L); // refresh task
            } else {
                // A playlist that cannot be expanded is built here synchronously from the title,
                // file, description and type arrays, so the adapter is filled immediately without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio540968/playlist_982570_841869_540968";
                Playlist.PlaylistExpander withResources = expander.setTrackResources(this, R.array.Audio540968_track_files,
                        R.array.Audio540968_track_titles, R.array.Audio540968_track_descriptions, R.array.Audio540968_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.className = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy: on a fresh start the expandable flag is recomputed, and after
            // recreation the restored flag is kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540968_track_types, R.array.Audio540968_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu does not exist yet, startRefreshAnimation only records
            // startProgressPending and onCreateOptionsMenu starts the animation later.
            if (Audio540968_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Normal audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // Apply toolbar colors
        applyToolbarColors(-1);

    }

    /**
     * A swatchColor of -1 makes the text color come from the toolbar theme, and any other value is
     * used as it is. iconTint is the ThemeUtils.getInactiveColor variant of toolbarColor and
     * colors the shuffle and repeat indicators, while the transport buttons and time texts use
     * toolbarColor; when the theme id is 0, toolbarColor keeps its previous value.
     */
    private void applyToolbarColors(int swatchColor) {

        if (swatchColor == -1) {
            int themeResID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResID));
            }
        } else {
            toolbarColor = swatchColor;
        }

        // APPLY TOOLBAR COLORS
        iconTint = toolbarColor;

        int themeResID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResID), toolbarColor);
        }

        // SRC_IN keeps each icon's alpha and replaces its color, so every icon renders as a solid
        // shape in the chosen color.
        ImageView plv = (ImageView) findViewById(R.id.play);
        if (null != plv) {
            plv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView paus = (ImageView) findViewById(R.id.pause);
        if (null != paus) {
            paus.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tt = (TextView) findViewById(R.id.track_title);
        if (null != tt) {
            tt.setTextColor(toolbarColor);
        }

        TextView tc = (TextView) findViewById(R.id.time_current);
        if (null != tc) {
            tc.setTextColor(toolbarColor);
        }

        ImageView prv = (ImageView) findViewById(R.id.prev);
        if (null != prv) {
            prv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nxt = (ImageView) findViewById(R.id.next);
        if (null != nxt) {
            nxt.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ish = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != ish) {
            ish.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView irp = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != irp) {
            irp.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tot = (TextView) findViewById(R.id.time_total);
        if (null != tot) {
            tot.setTextColor(toolbarColor);
        }
    }

    /**
     * Called by parent when the toolbar swatch is ready.
     *
     * @param swatchColor The background color of the toolbar.
     * @param textColor The text color of the toolbar.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // The control bar background follows the swatch only when a swatch color arrives; the text
        // color is passed on in every case, and -1 there makes applyToolbarColors fall back to the
        // theme.
        if (swatchColor != -1) {
            toolbarBackgroundColor = swatchColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (null != ll) {
                ll.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    @Override protected void onStart() {

        // Perform most startup tasks in the parent
        super.onStart();

        // The stream type is re-read on every start.
        playerType = PodcastPreferences.getStreamType(this);

        // Binding starts only when neither bound nor in flight; serviceBinding marks the request
        // as issued so a second onStart before the connection arrives does not bind again.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.selratia.adham_slimane.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each start and stop pair registers each receiver once.
        if (null == audioServiceReceiver) {
            // These actions must match the strings AudioServiceReceiver.onReceive compares
            // against; an action missing here never reaches that method.
            IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            // These actions must match the strings PlaylistManagerReceiver.onReceive compares
            // against.
            IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connection arrives, so on a first start it shows the stopped
        // state with the no_track title until onServiceConnected refreshes again.
        refreshPlayerControls();

    }

    @Override protected void onRestart() {

        super.onRestart();

        // Returning from the stopped state: an expandable playlist whose manager status is
        // EXPANDED is expanded again, one whose status is SAVED is reloaded with a 24-hour maximum
        // age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio540968_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // refresh task
            }
        }
    }

    @Override protected void onResume() {

        super.onResume();

    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // The list position and the playlist's player state and current index are written on every
        // pause, so refreshPlaylistAdapter can scroll back to the same row later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onStop() {

        super.onStop();

        // The expandable playlist is saved unless the manager reports that it is already saving or
        // expanding.
        if (playlistExpandable && !Audio540968_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called when only the bind request is in flight, since bindService
        // was already issued in that case.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping trackTitleView makes the next refreshPlayerControls write the title again, and
        // dropping seekBar stops progressUpdater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void onDestroy() {

        // The pending fetch is cancelled before super.onDestroy, so its callback does not post
        // dialog work for a destroyed activity.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // The connection was already unbound in onStop, so only the reference is dropped here.
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being kept for recreation; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save UI state changes in the parent
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch is running, so onCreate reads null and
        // gettingTrackInfo is false otherwise.
        if (null != pendingTrackItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (null != sv) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restore UI state changes in the parent
        super.onRestoreInstanceState(savedInstanceState);

    }

    // Expand the playlist through the playlist manager
    private void startPlaylistExpand() {
        // The manager is given an expander playlist carrying the path, modes and class name
        // through setCurrentPlaylist before startService runs; the resource ids name the arrays to
        // expand, and SAVE_AFTER_EXPANDING asks it to write Audio540968_playlist.json afterwards.
        // The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540968.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540968_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio540968/playlist_982570_841869_540968";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio540968_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540968_track_files);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540968_track_titles);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540968_track_descriptions);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540968_track_types);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540968_playlist.json");
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // endregion

    // region Playlist
    // -------------------------------------------------------------------------------------------

    private void refreshPlaylistAdapter() {

        // Nothing can be shown before onCreate has set the recycler.
        if (null == recyclerView) {
            return;
        }

        // The first call creates the adapter; later calls only hand the current playlist to the
        // existing adapter.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540968));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            // The row saved by savePlaybackState is scrolled to, with 0 as the default when
            // nothing was stored yet.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (null != playlist && null != audioService) {

            // An autoplay track from the intent plays only when the service is stopped, or
            // paused on a playlist other than this one. The request is cleared even when no
            // playback starts, so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playFirstOnConnect) {
                return;
            } else {
                // Track 0 starts only when the service is stopped, or paused on a different
                // playlist.
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrack(0);
                }
            }

            playFirstOnConnect = false;

        }
    }

    // PlaylistAdapter.ItemClickListener
    // -------------------------------------------------------------------------------------------
    @Override public final void onItemClick(int position) {

        // Negative positions come from rows that are no longer bound and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index first, then takes the item from the adapter rather than the playlist;
     * nothing is sent while the adapter has no item at that index or the service has not
     * connected. The play intent goes through startService, so the service keeps running after
     * onStop unbinds it.
     */
    private void playTrack(int trackIndex) {

        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null != adapter ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (null != track && null != audioService) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlayerControls write the new now-playing
            // text instead of keeping the old title.
            trackTitleView = null;

            // serviceBound can be false while audioService is still set, after
            // onServiceDisconnected; the connection is then bound again with the play intent, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    // PlaylistAdapter.ContextMenuListener
    // -------------------------------------------------------------------------------------------
    @Override public final void onCreateContextMenu(ContextMenu menu, int position) {

        // No menu is built for an invalid position.
        if (null == playlist || !playlist.isValidIndex(position)) {
            return;
        }

        // A null item still gets the menu with a generic header, but no track info entry.
        AudioItem item = playlist.getItem(position);
        if (null != item) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when hasTelephony reports a phone radio, or cannot tell.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the track position, and -1 marks items that did not come from
        // onCreateContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Each sound type first needs write-settings access on Android M and later; without it
            // the system settings screen opens and onActivityResult resumes with
            // requestStoragePermission, so the storage permission is checked only after that.
            case RINGTONE_ID: {
                if (ringtoneEnabled) {
                    // check permission
                    if (!canWriteSettings()) {
                        requestSettingsPermission(RINGTONE_ID, position);
                        break;
                    }
                    requestStoragePermission(RINGTONE_ID, position);
                    break;
                }
                break;
            }

            case NOTIFICATION_SOUND_ID: {
                if (notificationSoundEnabled) {
                    // check permission
                    if (!canWriteSettings()) {
                        requestSettingsPermission(NOTIFICATION_SOUND_ID, position);
                        break;
                    }
                    requestStoragePermission(NOTIFICATION_SOUND_ID, position);
                    break;
                }
                break;
            }

            case ALARM_SOUND_ID: {
                if (alarmSoundEnabled) {
                    // check permission
                    if (!canWriteSettings()) {
                        requestSettingsPermission(ALARM_SOUND_ID, position);
                        break;
                    }
                    requestStoragePermission(ALARM_SOUND_ID, position);
                    break;
                }
                break;
            }

            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_ID_PROGRESS.
            case AUDIO_INFO_ID: {
                // Track info
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_ID_PROGRESS);
                    }
                }
                break;
            }

            case AUDIO_ITEM_DOWNLOAD_THEN_PLAY: {
                // Download, then play
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodeGenerator.next().
                        // PendingIntent.getService with flag 0 would otherwise return an existing
                        // PendingIntent for an equal intent and code, and reuse its extras.
                        int requestCode = RequestCodeGenerator.next();

                        // Build up an Intent to play the track once the download is complete
                        Playlist playlist = this.playlist;
                        String title = trackItem.title;
                        // The play intent carries the track index, the player type, the playlist
                        // id, the manager's action prefix, the title when non-empty and a
                        // PendingIntent for loading Audio540968_playlist.json.
                        Intent intent = new Intent("com.selratia.adham_slimane.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);
                        intent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                        if (null != playlist) {
                            intent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX", Audio540968_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            intent.putExtra("com.selratia.adham_slimane.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio540968_PlaylistManager.createLoadIntent(this, "Audio540968_playlist.json");
                        // The load PendingIntent takes its own fresh request code, separate from
                        // requestCode, so the two PendingIntents stay distinct.
                        intent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (null != pendingIntent) {

                            // Send the download request
                            if (null != audioCacheService) {

                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);

                            } else {

                                // Start the audio cache service and perform the download
                                Intent downloadIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);

                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same as the case above, but with no PendingIntent and AUTOPLAY false when the
            // service has to be started.
            case AUDIO_ITEM_DOWNLOAD: {
                // Download only
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.download(trackItem.uri);
                        } else {

                            // Start the audio cache service and perform the download
                            Intent intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
                            startService(intent);

                        }
                    }
                }
                break;
            }

            // The share text comes from describeTrack and is sent as plain text; with no playlist
            // or no item only a toast is shown and no share activity starts.
            case SHARE_ID: {
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (null != trackItem) {
                            String text = describeTrack(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Cancelling needs a connected cache service; without one nothing happens.
            case AUDIO_ITEM_CANCEL_DOWNLOAD: {
                if (null != playlist && null != audioCacheService) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            case AUDIO_ITEM_START: {
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Resume and start both go through playTrack with the position.
            case AUDIO_ITEM_RESUME: {
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case AUDIO_ITEM_PAUSE: {
                // Pause the current track
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case AUDIO_ITEM_STOP: {
                // Stop the current track
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // If the chosen row is the service's current track, the player seeks to 0 and the
            // cache progress for its URI is set to 0; otherwise only the cache service's stored
            // progress is set to 0. The list is redrawn only when one of these ran.
            case AUDIO_ITEM_RESTART: {
                // Restart from the beginning
                if (null != audioService && null != playlist) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {

                            // Set its restart position
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        handled = true;
                    } else if (null != audioCacheService) {

                        // Set its restart position
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case AUDIO_ITEM_DELETE_CACHE: {
                if (null != playlist) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (null != trackItem) {
                        if (null != audioCacheService) {

                            // Delete the cache item and the downloaded file
                            audioCacheService.delete(trackItem.uri);

                        } else {

                            // Start the delete
                            Intent intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the superclass, which decides whether the item is consumed.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Granted: act now and clear the pending pair. Rationale needed: explain first, then request
     * with pendingRequestCode. Otherwise request at once with groupID. The group id is used as the
     * request code, so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestStoragePermission(int groupID, int position) {

        // Remember the action
        pendingRequestCode = groupID;
        pendingAction = position;

        // Check for the Manifest.permission.WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // Request the permission
                                ActivityCompat.requestPermissions(Audio540968.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancel
                        pendingRequestCode = -1;
                        pendingAction = -1;
                    }
                });

            } else {

                // Request the permission. The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupID);

            }

        } else {

            // Permission already granted
            switch (groupID) {
                case RINGTONE_ID:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_ID:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_ID:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingAction = -1;

        }
    }

    /**
     * The same click listener serves both buttons and switches on which; dismissing with back or
     * an outside touch goes to cancelListener instead, and both paths clear the pending action.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        // Show the dialog
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context menu group, and pendingAction supplies the track
        // position recorded when the request was made.
        switch (requestCode) {
            case RINGTONE_ID: {
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case NOTIFICATION_SOUND_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case ALARM_SOUND_ID: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingAction, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending pair is cleared after every result, granted or not, including codes handled
        // by the superclass.
        pendingRequestCode = -1;
        pendingAction = -1;

    }

    /**
     * Always explains first; OK opens the system write-settings screen for this package, and the
     * answer arrives in onActivityResult with REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int groupID, int position) {

        // Remember the action
        pendingRequestCode = groupID;
        pendingAction = position;

        // Ask for permission first
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        // Get permission, then perform the requested action in onActivityResult
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Cancel
                        pendingRequestCode = -1;
                        pendingAction = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                // Cancel
                pendingRequestCode = -1;
                pendingAction = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) writing system settings needs no runtime grant, so this
        // returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called with the result of a metadata or artwork fetch. The pending state is cleared at once
     * and the dialog work is posted to uiHandler, so it runs on the UI thread whichever thread
     * calls this.
     */
    void fetchTrackInfo(final AudioItem item, final TrackMetadata info) {

        pendingTask = null;
        pendingTrackItem = null;

        if (null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override public void run() {

                    removeDialog(DIALOG_ID_PROGRESS);

                    String newline = System.getProperty("line.separator");

                    // Set track info
                    if (null == info || info == TrackMetadata.empty()) {

                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";

                    } else {

                        // Get title from metadata
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes below the item title after a blank line; for
                            // example title "Radio" and song "Tune" give "Radio", an empty line,
                            // then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Get shoutcast info from metadata
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Get track description from the item
                    trackInfoDescription = item.description;

                    // Always reset track info scroll position
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which fills the view from the fields set
                    // above.
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return null != html && !html.equals(lastBadHtml);
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not rebuilt
                // after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // Just dismiss
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case DIALOG_ID_PROGRESS: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item, so no result dialog appears afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override protected void onPrepareDialog(int id, final Dialog dialog) {

        // Always call super first
        super.onPrepareDialog(id, dialog);

        // Each section of the track info dialog is shown only when its text is non-empty and
        // hidden otherwise, with its heading and separator line; the title falls back to the
        // track_has_no_title string.
        if (id == DIALOG_ID_TRACK_INFO && showingTrackInfo) {

            if (null != trackInfoView) {

                // Title (always present)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != title) {
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                }

                // Artist
                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Album
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Year
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Shoutcast
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Description
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != text) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore scroll position after recreation of dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Posted so the scroll happens after the description text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                            // The description is the last section, so returning here skips nothing
                            // else.
                            return;
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != text) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == DIALOG_ID_PROGRESS) {
            // The fetch starts here rather than in onContextItemSelected, so it also restarts when
            // the managed dialog is shown again after recreation.
            final AudioItem item = pendingTrackItem;
            if (null != item) {

                // Live sources get stream metadata, but only when the URI differs from lastBadHtml,
                // the last stream whose status page failed. That stream shows the track without
                // metadata.
                if (item.type.isLiveStream()) {

                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        // Live streams get their metadata from the stream URI through
                        // MetadataFetchTask.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio540968$16(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});

                    } else {

                        // Same stream as before: show the track without metadata
                        fetchTrackInfo(item, TrackMetadata.empty());
                    }

                } else {

                    // For downloaded tracks and audio assets, read the metadata
                    pendingTrackItem = item;

                    // Assets and other sources share one callback; assets are read through an
                    // AssetFileDescriptor, others through HttpInfoTask on the URI.
                    TrackInfoCallback callback = new Audio540968$17(this, item);

                    if (item.isAsset()) {
                        ArtworkFetchTask assetTask = new ArtworkFetchTask(callback);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;

                            // Construct the full path to the asset if a folder defined
                            Playlist folderSource = playlist != null ? playlist : Audio540968_PlaylistManager.getCurrentPlaylist();
                            String folder = folderSource != null ? folderSource.assetFolder : null;
                            if (null != folder && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            // AssetManager.openFd throws IOException when the asset is missing or
                            // stored compressed. The catch below then shows the item's own title and
                            // description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            // Posted so the dialog is removed after this prepare pass has returned.
                            if (null != uiHandler) {
                                uiHandler.post(new Audio540968$18(this, item));
                            }
                        }
                    } else {
                        // Non-asset items that are not live streams are fetched over HTTP from the
                        // item URI.
                        HttpInfoTask httpTask = new HttpInfoTask(callback);
                        pendingTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to fetch: remove the dialog
                if (null != uiHandler) {
                    // With no pending item there is nothing to fetch, so the dialog is removed in
                    // a posted runnable once this prepare pass has returned.
                    uiHandler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    });
                }
            }
        }

    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS: {

                // The grant is checked with canWriteSettings rather than resultCode, so the action
                // resumes exactly when writing is really allowed.
                if (canWriteSettings()) {

                    if (pendingRequestCode != -1 && pendingAction != -1) {

                        // Resume the requests (ringtone / notification / alarm)
                        requestStoragePermission(pendingRequestCode, pendingAction);

                    }
                } else {
                    pendingRequestCode = -1;
                    pendingAction = -1;

                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // endregion

    // region Ringtone
    // -------------------------------------------------------------------------------------------

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE is treated
        // as a device without a phone radio.
        return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int position, int ringtoneType) {

        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and for the ringtone type a phone radio; only then does SetRingtoneService get the item,
        // the asset folder and the type. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // OK, proceed
            if (null != playlist) {

                // Get the item
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (null != item) {

                    if (item.type.isLiveStream()) {

                        // Do not download live streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {

                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);

                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        }

    }

    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            // Only the three types from the context menu are named; any other value throws
            // IllegalArgumentException.
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the share text, for example title "T", album "A" and year "Y" give "T (A, Y)". Title
     * "T" with only artist "R" gives "T (R)". When the URI is shareable, it is appended after a
     * space. Without a title only the URI is used. The result is always wrapped in the
     * listening_to string, even for a null item, where the inner text is "".
     */
    private String describeTrack(AudioItem item) {

        String text = "";

        if (null != item) {

            // Get title first
            String title = item.title;
            if (null != title && title.length() > 0) {

                // We have track info, describe track in detail
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;

                // If have either album, artist, or year, display an extended title
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    // With an album, the artist and year follow in that order; title "T", album
                    // "A", artist "R" and year "Y" give "T (A, R, Y)".
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // A shareable URI is appended after a space; title "T" with album "A" and URI "u"
                // give "T (A) u".
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }

                text = title;

            } else {

                // No track info, just show the URI
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // endregion

    // region Button handlers
    // -------------------------------------------------------------------------------------------

    @Override public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service each time and asks for the playlist's
                // current index, or 0 without a playlist.
                if (null != audioService) {

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE only.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode(); // either SharedPreferences or AudioService
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

    // endregion

    // region UI
    // -------------------------------------------------------------------------------------------

    /** Start the refresh animation on the refresh action item, or defer it until the item exists. */
    void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /** Stop any "refreshing" animation for the refresh action item. */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Rebuilds the control bar from the service when it plays this playlist: the seek bar maximum
     * is the duration, the progress is the position or 0, and both times go through TimeFormatter,
     * with a position or duration of -1 shown as "0:00". Otherwise every control is reset, the
     * title becomes no_track and the blink stops.
     */
    private void refreshPlayerControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {

            if (null != audioService && isPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // Show progress and times
                    if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater is scheduled only while playing and reschedules itself
                        // once per second after that.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek the player, and only while the service plays this
                    // playlist; the time text follows the thumb either way.
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (null != audioService) {

                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                // Set the progress display anyway for feedback
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {

                // Track is not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // endregion

    // region Main Menu helpers
    // -------------------------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_AUDIO, Context.MODE_PRIVATE);
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and PLAYLIST_NOT_LOADED makes the receiver expand the playlist from the resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540968.PlaylistManager.action.LOAD", null,
                this, Audio540968_PlaylistManager.class);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540968_playlist.json");
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540968.PlaylistManager.action.SAVE", null,
                this, Audio540968_PlaylistManager.class);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540968_playlist.json");
        // The manager takes the playlist through setCurrentPlaylist, set before startService so it
        // is in place when the SAVE intent is sent.
        Audio540968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it with
     * commit, which writes synchronously; menu callers pass a null message and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is turned on. The service's playlist gets the
     * same mode and is shuffled separately only when there is no local playlist or
     * hasSameOrder(playlist) is false.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        // Turning shuffle on reshuffles the local playlist at once; turning it off only changes
        // the mode field.
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also get the audio service's playlist if the player is active
        Playlist audioPlaylist = null;
        if (null != audioService) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (null != audioPlaylist) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (null == playlist || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Stored with commit, so getShuffleMode reads the new value at once.
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        // Get saved repeat mode
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // valueOf never returns null: it throws IllegalArgumentException for an unknown name,
            // so the fallback chain below runs only when getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Get saved shuffle mode
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // The default SEQUENTIAL applies when no mode was stored; an unknown stored name makes
            // valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        if (null != layoutManager) {

            // The first fully visible row is stored, with 0 when none is fully visible, for
            // example in an empty list.
            int restoreListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (restoreListIndex == RecyclerView.NO_POSITION) {
                restoreListIndex = 0; // start at beginning
            }

            // Save the list index and the playlist state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt(KEY_LIST_INDEX, restoreListIndex);
                    // Player state and current index are written only while a playlist exists.
                    if (null != playlist) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // endregion

    // region Main Menu handlers
    // -------------------------------------------------------------------------------------------

    @Override public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Disable / hide share option if desired
        if (shareMenuEnabled) {
            // When enabled, the share item is always shown as a toolbar action with the share
            // icon.
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Can only do this after we have the menu
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        MenuItem item;

        // Determine the checked value for shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            submenu = item.getSubMenu();
            if (null != submenu) {
                // Radio items in the submenus are checked from the stored modes each time the menu
                // is about to show.
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        // region Determine the checked value for repeat mode
        // -------------------------------------------------------------------------------------------
        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            submenu = item.getSubMenu();
            if (null != submenu) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(checkedId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        // endregion

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int item_id = item.getItemId();

        Intent shareIntent;

        switch (item_id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The state is saved before the expand starts; the expand result arrives through
            // PlaylistManagerReceiver.
            case R.id.refresh: {

                // Save the current state
                savePlaybackState();

                // Start the playlist expand (service will send result to receiver)
                startPlaylistExpand();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop:
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat cases act only when a playlist exists; otherwise handled stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;


            case R.id.share: {
                String text = "";

                // With a track in the service, the text is its now-playing text wrapped in
                // listening_to, followed by the item URI when shareable; with no track in the
                // service, describeTrack of the playlist's current item is used.
                if (null != audioService && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                // Share
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // endregion

    private boolean isPlaylistPlaying() {
        // True when the service is connected and holds a playlist that isSamePlaylist matches with
        // this one, whatever its play state; paused and stopped both count.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Point the service at the new playlist, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare runs first. If the service holds an equal but different instance, the
        // current index is carried over: kept when it still points at the service's current item,
        // otherwise looked up in newPlaylist by item and then by URI. For example a service at
        // index 3 whose item matches getCurrentItem keeps 3.
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service busy with a different playlist keeps it and does not receive
                    // newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied before the service takes newPlaylist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean cacheFileExists(String uri) {
        // False whenever the cache service is missing or the URI is null or empty; otherwise
        // checks the file at the cache service's path for that URI.
        return null != audioCacheService && null != uri && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // region Blink and progress updater
    // -------------------------------------------------------------------------------------------

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing and the service plays this playlist; in every
        // other case play shows.
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            switch (shuffleMode) {
                // SEQUENTIAL and unknown modes reset the plain shuffle icon with the dim iconTint;
                // SHUFFLE keeps the current drawable and colors it with toolbarColor.
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces the filter, so the SRC_IN toolbarColor filter on the
                    // next line is the one that shows for ALL_TRACKS.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // endregion

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (null != msg && msg.length() > 0) {
            if (null == shortToast) {
                shortToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != shortToast) {
                shortToast.setText(msg);
                shortToast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached; a missing view makes the setter do nothing.
     */
    private void setTimeTotal(String s) {
        if (null == timeTotalView) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (null != timeTotalView) {
            timeTotalView.setText(s);
        }
    }

    private void setTimeCurrent(String s) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is recorded before the view lookup, so the text is kept and saved even when
        // the title view is absent.
        statusText = s;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(s);
        }
    }

    void stopBlink() {
        // Acts only when the time view is cached; it forces the view visible so a stopped blink
        // never leaves the time hidden.
        if (null != blinkTimer && null != timeCurrentView) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing; it stops when playback stops,
     * the service reference is null, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (null != audioService) {

                if (null != seekBar) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Receive playing position, playing track, and play state from service

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist; after any state change
         * the list is redrawn.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
                intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayState constant name, since valueOf throws for
                // any other string.
                switch (AudioService.PlayState.valueOf(state)) {

                    // Preparing shows the now-playing text and the pause button and resets
                    // progress before playback starts.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }

                    case Playing: {
                        refreshPlayerControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }

                    // Paused shows the play button and starts the time blink; Playing and
                    // Preparing stop it.
                    case Paused: {
                        updatePlayButtons(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is cleared on stop unless it already shows no_track.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing SEEK_POSITION extra resets progress to 0.
                    int position = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }

            } else if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; text arriving while the service is stopped and a
                // status is showing clears the title instead.
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text when the player is stopped
                    if (null != audioService && audioService.getState() == AudioService.PlayState.Stopped
                            && null != statusText
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = ""; // Stopped, clear
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed

            } else if ("com.selratia.adham_slimane.broadcast.ERROR".equals(action)) {

                // The error message replaces the track title until the next title update.
                String message = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist is replaced: true when the service is connected and
            // either has no playlist or plays this activity's current one.
            boolean isPlaying = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(Audio540968.this.playlist));
            if ("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Keep the current repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio540968_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    Audio540968.this.playlist = playlist;
                    Audio540968.this.playlist.repeatMode = repeatMode;
                    Audio540968.this.playlist.shuffleMode = shuffleMode;
                    // The service is pointed at the new playlist before the adapter refresh, so
                    // isPlaylistPlaying can already match it there.
                    syncServicePlaylist(Audio540968.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the result
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(Audio540968.this.playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerControls();

                    // Resume blinking if the attached audio service is paused
                    if (null != audioService && isPlaylistPlaying() && audioService.getState() == AudioService.PlayState.Paused) {
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                    }
                }
            } else {
                // No saved playlist could be loaded, so it is expanded from the resources.
                if ("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                    // No saved playlist: expand it from the resources
                    startPlaylistExpand();

                } else {
                    // Same adoption as for a load, but without savePlaylist here;
                    // startPlaylistExpand already asked the manager to save after expanding.
                    if ("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                        // Keep the current repeat and shuffle settings
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        Playlist playlist = Audio540968_PlaylistManager.getCurrentPlaylist();
                        if (null != playlist) {
                            Audio540968.this.playlist = playlist;
                            Audio540968.this.playlist.repeatMode = repeatMode;
                            Audio540968.this.playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(Audio540968.this.playlist);

                            refreshPlaylistAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (isPlaying) {
                                audioService.setPlaylist(Audio540968.this.playlist);
                                audioService.retryCount = 0;
                            }
                        }

                        // Stop the animation and restore the action
                        stopRefreshAnimation();

                    } else {
                        if ("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            // Only ERROR_EXPANDING changes the screen, by stopping the refresh
                            // animation; loading and saving errors are ignored.
                            if ("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusString = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
                                if (null != statusString) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                                    switch (status) {
                                        case ERROR_SAVING: {
                                            break;
                                        }

                                        case ERROR_LOADING: {
                                            break;
                                        }

                                        case ERROR_EXPANDING: {
                                            stopRefreshAnimation();
                                            break;
                                        }

                                        default: {
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the activity's
         * playlist, services and recycler through it.
         */
        Audio540968 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item present in the cache service. A cached entry whose file is
         * gone or whose storage is not ready is marked uncached, and a DOWNLOADED entry becomes
         * cached when its file exists and NONE otherwise. With a connected player, queued
         * downloads also start and play states are set from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playlistPlaying is false, the
                    // current item is AudioItem.empty(), and the current-item branch below does
                    // not run.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    if (!(storageReady && activity.cacheFileExists(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.state;
                                // Queued downloads start only when CacheSettings allows
                                // downloading, and never for live or non-downloadable sources.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // current one of this playlist becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and a stopped current item is
                            // skipped with no change recorded.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only the cached and downloaded flags are
                    // reconciled, and play states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    if (storageReady && activity.cacheFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}
