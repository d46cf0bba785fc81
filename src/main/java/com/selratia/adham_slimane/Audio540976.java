/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService, partly by
 * direct calls and partly by started-service intents, while local broadcasts from the service keep
 * the seek bar, times, title and play/pause buttons in step. The playlist is built directly from
 * resource arrays, or, when it is expandable, obtained from Audio540976_PlaylistManager, which
 * loads, expands and saves a JSON file and answers with broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers and
 * onStop undoes both, so the receivers act only while the activity is started. Shuffle and repeat
 * modes persist in shared preferences and are pushed to both the local playlist and the service's
 * playlist. A per-row context menu leads to a track-info lookup dialog, ringtone setting behind
 * permission checks, sharing and cache actions, and PlaylistCacheSyncTask reconciles cache flags
 * with files on disk.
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
 * Audio player activity.
 */
public class Audio540976 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * One file name is passed to the LOAD, SAVE and EXPAND intents and to createLoadIntent, so
     * every playlist manager request for this screen reads and writes the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio540976_playlist.json";

    /**
     * Mirrors the last text given to setTrackTitle, even when the title view was not found; it is
     * saved in the bundle and compared with the no_track string to decide whether a later title
     * may overwrite it.
     */
    private String statusText;
    /**
     * Holds the tone type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and
     * doubles as the permission request code; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track whose tone is waiting on a permission; -1 when none, and
     * reset together with pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackStreamType playerType = PlaybackStreamType.STREAM;
    /**
     * The list this screen shows; it may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast so that rapid taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colour for active icons and texts; applyColors overwrites this default from the toolbar
     * theme or the palette text colour.
     */
    private int normalIconColor = 0xDFFFFFFF;
    /**
     * Colour for the inactive look of the shuffle and repeat indicators; it equals normalIconColor
     * unless the toolbar theme supplies an inactive variant.
     */
    private int accentIconColor = 0xDFFFFFFF;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not bind a second time while the first
     * connection is still pending; onStop unbinds if either flag is set.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound = false;
    /**
     * These four flags gate which rows onCreateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced onto the toolbar as an action; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Phase of the paused-state blink; each tick shows or hides the current-time text and flips
     * this flag, giving a visible/invisible alternation.
     */
    private boolean statusBlinkOn = false;
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The runnable does nothing until the current-time view has been looked up by
            // setCurrentTimeText.
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    /**
     * Request to start track 0 once both a playlist and the service are available; consumed in
     * onServiceConnected or updatePlaylistAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it takes precedence over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    private final Handler uiHandler = new Handler();
    /**
     * Polls the service position once per run and reschedules itself every 1000 ms only while the
     * service reports playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int newPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar gets -1 and the time text
                // falls back to 0:00.
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resolved lazily in onCreate and used for the app-name fallback in shared text.
     */
    int appNameId = -1;
    private int displayRotation = -1;
    /**
     * Shared by every instance of this activity, since it is static.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private View trackInfoView;

    /**
     * Scroll offset of the track-info dialog, saved on rotation and reapplied by a posted scrollTo
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings survive recreation through the bundle so dialog 2 can be rebuilt with
     * the same contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is running or about to run; dialog 3's onPrepareDialog starts the
     * lookup only when this is set, and it is saved as a parcelable.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared against a live stream's uri in hasNewHtml to decide whether a metadata fetch should
     * run; volatile because lookup callbacks may touch it from other threads.
     */
    volatile String lastFailedHtml;

    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes through the manager's expand path; it decides refresh
     * availability, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh options item, or null before the menu exists or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request made before the options menu existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinPending;
    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController.StatusListener cacheListener;

    /**
     * Registered in onStart for the set-ringtone result and error actions; onReceive only reads
     * and compares the action and changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Its onReceive takes no action for any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results; registration in onStart and removal in onStop limit
     * it to the started state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because it compares against the list shown
                // until now: the service gets the new list only when it holds no list or holds the
                // same tracks, never when it plays some other playlist.
                boolean autoPlay = false;

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = true;
                }

                // Modes come from preferences, so the user's saved choices override whatever modes
                // the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540976_PlaylistManager.getCurrentPlaylist();

                // A null result from the manager leaves the current playlist and screen untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and play state into the loaded list
                    // before the adapter shows it, so the row marks match what is playing.
                    syncPlaylistWithService(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back through the manager, with the modes
                    // applied above.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // refreshPlayerUi does not restart blinking, so a paused service gets its
                    // blinker started again here.
                    refreshPlayerUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlayState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or stale load falls back to building the playlist anew from resources.
                expandPlaylist();
            } else if ("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption steps as the loaded case, without savePlaylist because
                // expandPlaylist asks the manager to save after expanding.
                boolean autoPlay = false;

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoPlay = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio540976_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded list was obtained.
                stopRefreshSpin();

            } else if ("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra must hold a PlaylistStatus name; valueOf throws for any other text.
                // ERROR_EXPANDING stops the spinner and then falls through to the same return as
                // the saving and loading errors.
                String statusString = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's state, position, text and error broadcasts for the controls bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service plays this same playlist, so events
            // about another list never touch this screen.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlayState; a missing or unknown name
                // makes valueOf throw.
                String stateName = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
                intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and zeroes the progress
                    // before a new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, except when it already shows the no_track
                    // text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    // Paused shows the play button and starts the blinker so the frozen time
                    // flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each one binds against the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text becomes the no_track string. Non-empty text is blanked when
            // the service is stopped and the title is not already no_track, e.g. a late "Song A"
            // after stop shows "".
            if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED gets no action here; only the ERROR action shows its message, and only
            // when the message is present.
            if (!"com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.adham_slimane.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect, shares the playlist with the service and runs any pending autoplay; on
     * disconnect only the bound flag is cleared and audioService keeps its reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The service is reached through the binder's serviceReference; the checks below treat
            // the result as possibly null.
            ServiceBinder binder = (ServiceBinder) iservice;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlayState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }

            // Handoff rules: an empty service takes this list; a service holding the same tracks
            // wins, and its instance, with its current index, replaces ours in the activity and
            // the adapter; a service playing another list is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist tempPlaylist = audioService.getPlaylist();
                    if (tempPlaylist == null || tempPlaylist.size() == 0) {

                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(tempPlaylist)){

                        playlist = tempPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                    // An explicit track index is preferred over the generic request for track 0,
                    // and both are consumed so a later reconnect does not replay them.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Icons follow the stored modes, which may differ from what the service reported.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets up the cache service once it connects; disconnect clears the bound flag and the status
     * listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder) iservice;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The target cache file is set before the merge so the activity's cache entries are
            // merged into it.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeFrom("Audio540976_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs nothing and does not call the superclass.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540976_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires buttons and the list, restores saved state, then either builds
     * the playlist from resources or asks the manager to load or expand it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540976_activity_title);

        // The stub is given the controls layout; NO_ID as inflated id lets the inflated root keep
        // the id from its own layout file.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Music controls button references
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later methods call recyclerView.getAdapter() directly, so the layout must provide this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean needParseData = false;

        // Restoring brings back the dialog texts, flags and any lookup that was in progress, using
        // the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted by recreation; this forces a
            // zero max age below.
            if (pendingItem != null) {
                needParseData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            refreshSpinPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a rotation does not restart
        // playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives as a broadcast once onStart registers the receiver.
        if (!Audio540976_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540976_track_types, R.array.Audio540976_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Using a MAX_AGE of zero makes refresh more obvious
                long maxAge = (!showingTrackInfo && !needParseData) ? 86400000L : 0;
                // The age limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day; it drops to
                // 0 when the track-info dialog is showing or a lookup was pending.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio540976/playlist_982570_841869_540976";
                builder = builder.setTrackResources(
                        this,
                        R.array.Audio540976_track_files,
                        R.array.Audio540976_track_titles,
                        R.array.Audio540976_track_descriptions,
                        R.array.Audio540976_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                updatePlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540976_track_types, R.array.Audio540976_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expand gets its spinner back; startRefreshSpin defers it if the menu is
            // not built yet.
            if (Audio540976_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);

        // Get the rotation of the screen to adjust the initial position.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColors to take colours from the toolbar theme until the palette swatch
        // arrives.
        applyColors(-1);
    }

    /**
     * Recolours every control icon and text from the theme or a given colour. -1 is the sentinel
     * for "use the theme", and since -1 is also the int of opaque white 0xFFFFFFFF, passing white
     * takes the theme path.
     */
    private void applyColors(int textColor) {

        if (textColor == -1) {
            int themeResid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResid != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResid));
            }
        } else {
            normalIconColor = textColor;
        }

        // Without a toolbar theme the accent stays equal to the normal colour, so shuffle and
        // repeat look the same in either state.
        accentIconColor = normalIconColor;
        int themeResid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResid != 0) {
            accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResid), normalIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // recolour them by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

    }

    /**
     * Called with palette colours for the toolbar; a swatch of -1 leaves the controls background
     * alone, while the text colour is always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Returns "audio_event" on every call: "Audio" lowercased is "audio", then "_event" is
     * appended.
     */
    private static String getEventPrefix() {
        String eventPrefix = String.valueOf(true ? "Audio" : "Audio").toLowerCase();
        return eventPrefix + "_event";
    }

    /**
     * Binds the audio service with the START action and player type 0, registers the three local
     * receivers once each, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);
        // The two flags stop a rebind while bound or while a bind is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.selratia.adham_slimane.audio.action.START", null,
                    this, AudioService.class);

            startIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null; onStop nulls them after unregistering, so each
        // start and stop pair registers and unregisters exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter
                    ("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // This refresh uses whatever audioService currently holds; onServiceConnected refreshes
        // again once the bind completes.
        refreshPlayerUi();
    }

    /**
     * After returning from the stopped state, an expandable list is refreshed according to the
     * manager's status: EXPANDED leads to a new expand and SAVED to a load with a one-day limit;
     * other statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio540976_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Default max age is one day
                loadPlaylist(86400000L);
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

    /**
     * Saves scroll position and play state on each pause; configChanging is cleared here and set
     * again by onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Reloads the banner into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    /**
     * Saves an expandable list, cancels the cache task, unbinds, unregisters the receivers and
     * drops cached views so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only save an expandable playlist, and not while a save or expand is running.
        if (playlistExpandable) {
            if (!Audio540976_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind that never connected is unbound too, since serviceBindRequested alone is
        // enough.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the title view makes refreshPlayerUi fetch the now-playing text from the service
        // again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * Cancels any running lookup and stops the blinker before the superclass tears the activity
     * down.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        super.onDestroy();
    }

    private boolean configChanging;

    /**
     * Marks that the activity is being recreated for a configuration change before returning the
     * superclass's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the lookup, dialog and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is refreshed only while the dialog is shown; otherwise the last stored
        // value is saved as is.
        if (showingTrackInfo && (trackInfoView != null)) {

            // Get ScrollView
            View trackInfoView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoView != null) {
                trackInfoScrollY = trackInfoView.getScrollY();

                // Put in bundle because we want to recreate the dialog
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the spin request lets a recreated activity resume the spinner once its menu is
        // built.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a refresh: an empty shell playlist with the asset path and current modes is handed to
     * the manager through its static setter, then an EXPAND request carries the resource array ids
     * and asks for a save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio540976_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio540976/playlist_982570_841869_540976";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Playlist playlist = builder.build();
        // The shell must be in place before startService, because the intent carries only resource
        // ids and the file name.
        Audio540976_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540976_track_files);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540976_track_titles);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540976_track_descriptions);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540976_track_types);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row and runs any pending autoplay.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540976));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row comes from the activity-private preferences written by savePlaylistState and
            // defaults to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // An autoplay request is used up here even when nothing plays. A track starts only if the
        // service is stopped, or if it is paused on a different playlist.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    // Example: with the service paused on this same list, sameTracks is true,
                    // nothing plays, and the request is still cleared.
                    boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameTracks)){
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !sameTracks)){
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /*
     * On item click play track
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then, when the adapter has an item and the service exists, hands the
     * list to the service and sends a play request for that index; with no service nothing plays
     * although the cursor has moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is looked up through the adapter, so a position outside the adapter gives no
        // item and stops here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {

                // The service always gets this activity's list before playing, replacing any other
                // list it held.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                intent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the title view forces refreshPlayerUi to take the new now-playing text.
                trackTitleView = null;
                // When the service instance is known but not bound, as after a disconnect, the
                // same play intent is used to bind again.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * The named preferences file holds REPEAT_MODE and PLAYLIST_MODE; the scroll row and play
     * state go to the activity-private preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.selratia.adham_slimane.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local list and the icon, stores its name with a
     * synchronous commit, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, reshuffling on SHUFFLE,
     * then updates the icon, stores the name and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list may be a separate instance from ours, so its mode is set on it too.
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist only if it does not have
                // the same tracks as the one we are currently using.
                if (playlist != null ?
                        !tempPlaylist.hasSameOrder(playlist) : true) {
                    tempPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. A stored name that no longer matches an enum
     * constant makes valueOf throw, and the fallback chain runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle name, defaulting to SEQUENTIAL; the rules match getRepeatMode, with
     * SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION mapped to 0, and the playlist's player
     * state and current index.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);

                }
                editor.commit();
            }
        }
    }

 //////////////////// Options and context menu ////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu: share becomes a toolbar action or is removed, and the refresh item is
        // kept only for an expandable list.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem itemView = menu.findItem(R.id.share);
            if (itemView != null) {
                itemView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemView != null) {
                    itemView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemView.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the spin that was requested before the menu existed.
            if (refreshSpinPending) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio checks are reset from preferences each time the menu opens; any shuffle mode other
        // than SEQUENTIAL checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode playerShuffleMode = getShuffleMode();
                if (playerShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Refresh saves the scroll position and expands again. Repeat items need a playlist. The
     * shuffle items leave handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // This initiates a playlist refresh.
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The toast is shown no matter what is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Shared text comes from the service when it has a track, the local current item
            // otherwise, and the app name as the last resort; e.g. a service track titled "A" with
            // a shareable uri gives listening_to("A") followed by a space and the uri.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String txt = audioService.getNowPlayingText();
                    if (txt != null && txt.length() > 0) {
                        if (!txt.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, txt);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrlShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    String themeName = AppUtils.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, themeName);
                }
                Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(txtIntent);
                handled = true;
                break;
            }
        }
        // Unhandled items fall back to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * The central gate: true only when the service exists and holds the same playlist as this
     * screen.
     */
    private boolean isPlaybackActive() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist((audioService.getPlaylist()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each item uses the row position as its item id, so onContextItemSelected recovers the
     * position from getItemId; the group id selects the action.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone row appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id with the row position taken from the item id; groups 1 to 3 match the
     * tone type numbers used by checkPermissionAndSetTone.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // When system settings are writable, the storage permission is checked
                        // next; otherwise the user is first sent to the write-settings screen.
                        if (canRequestSettings()) {
                            checkPermissionAndSetTone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canRequestSettings()) {
                            checkPermissionAndSetTone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canRequestSettings()) {
                            checkPermissionAndSetTone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    {
                        // Shares the chosen row rather than the playing track, or shows a toast
                        // when the item or playlist is missing.
                        if (!shareMenuEnabled) {
                            break;
                        }
                        Intent txtIntent = null;
                        String message = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = getNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    String themeName = AppUtils.getAppName(this, appNameId);
                                    text = getString(R.string.listening_to, themeName);
                                }
                                txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                                txtIntent.setType("text/plain");
                                txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                        }
                        if (message != null) {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (txtIntent != null) {
                            startActivity(txtIntent);
                        }
                    }
                    break;
                // The info lookup starts from dialog 3's onPrepareDialog, which reads pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a track and plays it afterwards. Live streams and items that are not
                // downloadable are skipped.
                case 11:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodeGenerator so the load and play intents are not
                                    // merged into one PendingIntent.
                                    int intentCode = RequestCodeGenerator.next();
                                    Playlist listForService = playlist;
                                    String downloadTitle = audioItem.title;
                                    Intent playIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                                    if (listForService != null) {
                                        playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", listForService.id);
                                    }
                                    playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio540976_PlaylistManager.getActionPrefix());
                                    if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                        playIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", downloadTitle);
                                    }
                                    // The load intent travels with the play request so the service
                                    // can reload this screen's saved playlist file.
                                    Intent loadIntent = Audio540976_PlaylistManager.createLoadIntent(this,
                                            PLAYLIST_FILENAME);

                                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                            RequestCodeGenerator.next(), loadIntent, 0);
                                    playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    PendingIntent pendingPlay = PendingIntent.getService(this, intentCode,
                                            playIntent, 0);
                                    if (pendingPlay != null) {
                                        // A bound cache service gets the download directly;
                                        // otherwise a DOWNLOAD intent with autoplay set and the
                                        // play PendingIntent starts the cache service.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri,
                                                    false, true, pendingPlay);
                                        } else {
                                            Intent downloadIntent = new Intent(
                                                    "com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", pendingPlay);
                                            startService(downloadIntent);
                                        }
                                        getEventPrefix();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                                        Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Same download path as group 11 but with no play request afterwards.
                case 12:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    } else {

                                        Intent downloadIntent = new Intent(
                                                "com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }

                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    {
                        playTrack(position);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case 15:
                    {
                        playTrack(position);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case 16:
                    {
                        if (audioService != null && playlist != null) {
                            boolean sameList = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                            if (sameList) {
                                // Pause and stop are sent only when the service plays this
                                // playlist and the chosen row is the current track.
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Stop follows the same rule as pause: only for the current track of the playlist
                // the service is playing.
                case 17:
                    {
                        if (audioService != null && playlist != null) {
                            boolean sameList = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                            if (sameList) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Rewinds a track: the current track of the active list is also seeked to 0, while
                // any other row only has its cached progress reset, and only when the cache
                // service is bound.
                case 18:
                    {
                        if (audioService != null && playlist != null) {
                            boolean sameList = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                            boolean needRefreshUI = false;
                            if (sameList && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                }
                                needRefreshUI = true;
                            } else {
                                if (audioCacheService != null) {
                                    needRefreshUI = true;
                                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                }
                            }
                            if (needRefreshUI) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through a bound cache service or through a
                // DELETE intent.
                case 19:
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.delete(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent(
                                            "com.selratia.adham_slimane.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                    }
                    break;
                // Unknown groups, and items with id -1, go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the request, then either asks for storage permission, using the tone type as request
     * code, or sets the tone at once when permission is already granted.
     */
    private void checkPermissionAndSetTone(int type, int id) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        switch(which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The request code is the stored type, so
                                            // onRequestPermissionsResult can map it back to a tone
                                            // type.
                                            ActivityCompat.requestPermissions(Audio540976.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionRequest);
                                            break;
                                        // Declining, or any other button, clears the pending
                                        // request so a later settings result cannot replay it.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingPermissionRequest = -1;
                                            pendingPermissionTrack = -1;
                                            break;
                                        default:
                                            pendingPermissionRequest = -1;
                                            pendingPermissionTrack = -1;

                                        }
                                }
                        },
                        new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: the tone is set now and the pending state is cleared.
            switch (type) {
                case 1:
                    setTone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * One listener serves both OK and Cancel, told apart by the button constant; the cancel
     * listener covers back or outside taps.
     */
    private void showPermissionDialog(String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm, e.g. code 2 granted sets the
     * pending track as the notification sound. Pending state is cleared after every result,
     * including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this app with
     * request code 50, which onActivityResult turns into a retry.
     */
    private void requestWriteSettingsPermission(int type, int id) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = id;
        String message =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.selratia.adham_slimane"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * On API 23 and later the system decides through Settings.System.canWrite; earlier versions
     * report true.
     */
    private boolean canRequestSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the pending task and item at once, then builds the dialog texts and shows dialog 2 on
     * the UI thread through the handler.
     */
    void loadTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) creates
                    // it again and reruns its preparation.
                    removeDialog(3); // getting track info
                    // TrackMetadata.empty() is compared by identity. Only real results build the
                    // station lines. Otherwise only the title and description are shown.
                    if (info != null && info != TrackMetadata.empty()) {
                        // Example: title "Track A" and song "Song B" give "Track A", a blank line,
                        // then "Song B".
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        trackInfoShoutcast =
                                (info.status != 0 ?
                                        getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastFailedHtml; when lastFailedHtml is null,
     * any non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastFailedHtml);
        }
        return isNew;
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel stops the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing clears the flag so a later save does not recreate the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel clears state and removes the dialog only while a task is
                        // recorded.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

            }
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the stored texts; dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each detail section shows its heading, divider and text only when its string is
                // non-empty; otherwise all three are set to GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View detailLine;
                    View detailHeading;
                    TextView detailText;
                    detailHeading = trackInfoView.findViewById(R.id.artist_heading);
                    detailLine = trackInfoView.findViewById(R.id.artist_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoArtist);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }

                    detailHeading = trackInfoView.findViewById(R.id.album_heading);
                    detailLine = trackInfoView.findViewById(R.id.album_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoAlbum);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }

                    detailHeading = trackInfoView.findViewById(R.id.year_heading);
                    detailLine = trackInfoView.findViewById(R.id.year_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoYear);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }
                    detailHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    detailLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoShoutcast);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }
                    detailHeading = trackInfoView.findViewById(R.id.description_heading);
                    detailLine = trackInfoView.findViewById(R.id.description_line);
                    detailText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (detailText != null) {
                            detailText.setText(trackInfoDescription);
                            detailText.setVisibility(View.VISIBLE);
                            // Post in scrollview so that view will exist when posting the runnable
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (detailHeading != null) {
                            detailHeading.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (detailText != null) {
                            detailText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3: {
                if (pendingItem != null) {
                    AudioItem newItem = pendingItem;
                    // Non-live items read tags from the file: assets through an
                    // AssetFileDescriptor, other uris over HTTP, both reporting to the same
                    // callback.
                    if (!newItem.type.isLiveStream()) {
                        pendingItem = newItem;
                        TrackInfoCallback listener = new Audio540976$17(this, newItem);
                        if (newItem.isAsset()) {
                            ArtworkFetchTask task = new ArtworkFetchTask(listener);
                            pendingInfoTask = task;
                            try {
                                AssetFileDescriptor fd;
                                String fileName = newItem.uri;
                                // The asset folder comes from this playlist, or the manager's when
                                // none is set; e.g. folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                Playlist folderSource = playlist != null ? playlist : Audio540976_PlaylistManager.getCurrentPlaylist();
                                String folder = folderSource != null ? folderSource.assetFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                fd = getAssets().openFd(fileName);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio540976$18(this, newItem));
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(listener);
                            pendingInfoTask = task;
                            task.execute(newItem.uri);
                        }
                    } else {
                        // Live streams fetch metadata only for a uri that differs from
                        // lastFailedHtml; otherwise empty metadata gives a dialog with title and
                        // description only.
                        if (hasNewHtml(newItem.uri)) {
                            pendingItem = newItem;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio540976$16(this, newItem));
                            pendingInfoTask = task;
                            task.execute(newItem.uri);
                        } else {
                            loadTrackInfo(newItem, TrackMetadata.empty());
                        }
                    }
                } else {
                    // Without a pending item, for example when the dialog is shown again after the
                    // lookup ended, the dialog is closed on the UI thread with a toast that no
                    // track info was found.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio540976$19(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen; if writing is now allowed and
     * a request is pending, the tone flow resumes at the storage permission step, otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canRequestSettings()) {
                if (pendingPermissionRequest != -1 &&
                                pendingPermissionTrack != -1) {
                    // Re-attempt set tone
                    checkPermissionAndSetTone(pendingPermissionRequest,
                            pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * telephony.
     */
    private boolean hasTelephony() {
        boolean isTelephony = true;
        TelephonyManager manager =
                (TelephonyManager)this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (manager != null) {
            isTelephony = (manager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }
        return isTelephony;
    }


    /**
     * Sets a tone through SetRingtoneService after checks: external storage mounted, valid
     * position, not a live stream, and, for a ringtone, a device with telephony. Each failed check
     * shows a toast.
     */
    private void setTone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if(!item.type.isLiveStream()) {
                    if (!hasTelephony() &&
                       ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The asset folder is sent along so the service can locate asset-based files.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    service.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                } else {
                    String typeName = getRingtoneTypeLabel(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream,
                            typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws for any other value; the callers
     * shown pass only those three constants.
     */
    private String getRingtoneTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds "title (album, artist, year)" with the missing parts left out, adds a shareable uri,
     * and wraps the result in the listening_to string. Example: title T, album A, year Y and no
     * artist give "T (A, Y)"; with no title the uri alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String txt = item.title;
            if (txt != null && txt.length() > 0) {
                // The local named infoArtist holds item.album and infoAlbum holds item.artist, so
                // the album is written first.
                String infoArtist = item.album;
                String infoAlbum = item.artist;
                String infoYear = item.year;
                boolean hasAlbum = (infoArtist != null && infoArtist.length() > 0);
                boolean hasArtist = (infoAlbum != null && infoAlbum.length() > 0);
                boolean hasYear = (infoYear != null && infoYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text = txt + " (";
                    if (hasAlbum) {
                        text += infoArtist;
                        if (hasArtist) {
                            text += ", " + infoAlbum;
                        }
                        if (hasYear) {
                            text += ", " + infoYear;
                        }
                    } else if (hasArtist) {
                        text += infoAlbum;
                        if (hasYear) {
                            text += ", " + infoYear;
                        }
                    } else if (hasYear) {
                        text += infoYear;
                    }
                    text += ")";
                } else {
                    text = txt;
                }
                if (item.isUrlShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                txt = item.uri;
                if (txt != null && txt.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Routes control taps: play, pause and stop go to the service as intents; previous and next go
     * to the service when it plays this list and otherwise only move the local cursor; shuffle and
     * repeat change modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service each time, then plays the current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When another list is playing, previous only moves the local cursor and redraws
                // rows without starting playback.
                if (isPlaybackActive()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(backIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and SHUFFLE, or any other mode,
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view; if the menu does not exist yet, the request is kept
     * in refreshSpinPending for onCreateOptionsMenu.
     */
    void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinPending = false;
        } else {
            refreshSpinPending = true;
        }

    }

    /**
     * Collapses the refresh action view if present, and cancels any deferred spin request in
     * either case.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinPending = false;
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up again on every call
     * because onStop drops it, and a layout without one leaves all controls untouched.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Inactive playback resets the controls to a disabled bar, zero times and the no_track
            // title, then redraws the rows.
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when forced, meaning no cached view, no status
                // text, or the no_track text, so an error message in the title survives a refresh.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int newPosition = audioService.getCurrentPosition();
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                newPosition = audioService.getDuration();
                if (newPosition != -1) {
                    setTotalTimeText(TimeFormatter.format(newPosition));
                } else {
                    setTotalTimeText("0:00");
                }

                // The progress poller is started only while playing; it stops itself once playback
                // ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each refresh. A user drag always moves the time text,
            // but it seeks only while this list is the one playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // The button state is rebuilt from the service's playing flag on every active refresh.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the playlist file if it is younger than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.LOAD", null,
                this, Audio540976_PlaylistManager.class);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list travels through the manager's static setter, set before startService, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.SAVE", null,
                this, Audio540976_PlaylistManager.class);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio540976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the pause button only when playing is requested and this list is the active one;
     * otherwise play shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;
        boolean isPlayback = isPlaybackActive();
        if (showPause && isPlayback) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive colour; SHUFFLE keeps the drawable and
     * switches to the normal colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the repeat drawable in the inactive colour, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the repeat drawable in the normal colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces the filter set by the first, so
                    // ALL_TRACKS ends in normalIconColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is created lazily and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so later checks still see the
     * latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinker and forces the time visible, since a tick may have left it hidden; nothing
     * happens until the time view has been looked up.
     */
    void resetStatusBlink() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is false without a bound cache service or with an empty uri. Otherwise the uri's cached
     * file is resolved by the cache service and checked on disk.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Zeroes the seek bar and time text, finding the bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Try to sync the new playlist with a currently loading or playing playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // With no service list, the new list is handed over directly. When the service holds our
        // current instance, only the play state is copied. A service list with other tracks makes
        // it return without any handoff.
        if (audioService != null && newPlaylist != null) {
            Playlist tempPlaylist = audioService.getPlaylist();
            if (tempPlaylist != null) {
                Playlist.prepare();
                if (!tempPlaylist.isSameInstance(playlist)) {
                    if (!tempPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X but its cursor points elsewhere; X is
                    // searched in the new list by item and then by uri, and if found at index 5
                    // that becomes the new current index.
                    int tempCurrentIndex = tempPlaylist.getCurrentIndex();
                    if (tempCurrentIndex == -1 ||
                            !AudioItem.areEqual(tempPlaylist.getItem(tempCurrentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            tempCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (tempCurrentIndex == -1) {
                                tempCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            tempCurrentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(tempCurrentIndex)) {
                        newPlaylist.setCurrentIndex(tempCurrentIndex);
                    }
                }
                // The play state is copied so the adapter can mark the playing row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reconciles each track's cache entry with the disk and the service's play state in the
     * background; the activity field must be set before execute, and the adapter is refreshed only
     * when something changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio540976 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled task skips the refresh.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = StorageHelper.isAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                AudioCacheService cache = activity.audioCacheService;
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // Example: an entry marked cached whose file is gone, or whose storage
                            // is unavailable, is marked not cached; a DOWNLOADED entry not yet
                            // marked is marked cached if its file exists and reset to NONE
                            // otherwise.
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.isCached) {
                                    if (!(storageAvailable && activity.cacheFileExists(uri))) {
                                        cache.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(uri)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on and the
                                // track is downloadable and not live; a PLAYING or STREAMING mark
                                // on any track that is not current becomes STOPPED.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.download(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    cache.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves its status as
                            // it is.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk reconciliation runs and no play status is
                    // written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.isCached) {
                                    if (storageAvailable && activity.cacheFileExists(uri)) {
                                        continue;
                                    }
                                    cache.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(uri)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Cancellation needs no cleanup, and onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
