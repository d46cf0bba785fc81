/*
 * Shows a list of audio tracks in a RecyclerView and drives a bound AudioService through start
 * intents for play, pause, stop, previous and next, reflecting its state in a seek bar, time
 * labels and play/pause buttons. The list is either built at once from bundled resource arrays or,
 * when expandable, loaded and expanded by Audio540977_PlaylistManager, whose results come back as
 * local broadcasts and replace the activity's playlist. onStart binds the service and registers
 * three local receivers, and onStop undoes both, so service-driven updates only arrive between
 * those calls. Row context menus set ringtone, notification or alarm sounds after write-settings
 * and storage permission checks, share track text, download through AudioCacheService, or show a
 * track-info dialog filled by background fetch tasks. Repeat and shuffle modes persist in a named
 * preferences file, while the list position and playback state persist in the activity's own
 * preferences.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks, so a
 * tapped row reaches onItemClick and a row's context menu request reaches onCreateContextMenu,
 * each with the row index.
 */
public class Audio540977 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu groups handled by this activity.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids double as runtime-permission request codes:
     * checkPermissionAndSet passes them to requestPermissions and onRequestPermissionsResult
     * switches on them, so each value drives both the menu and the permission result.
     */
    private static final int CONTEXT_MENU_SMS_RINGTONE = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * onContextItemSelected also handles groups 11 to 19 as bare literals, so a new group constant
     * must not reuse those values or the ones already taken here.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts a track-info fetch, because onPrepareDialog launches the
     * worker task for pendingTrackItem when it prepares this id; both ids go through the managed
     * showDialog and removeDialog calls.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the ringtone action recorded in pendingPermissionRequest and pendingPermissionItem.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable hands it
     * this activity and the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it once through AppUtils.getAppNameId, and both
     * share paths use it for the fallback text.
     */
    int appNameId = -1;

    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * this is true. It is saved in the Bundle because a recreated activity whose PlaylistManager
     * is busy does not recompute it.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between PlaylistManager loading and expansion and the static resource list; it also
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance in
     * onServiceConnected when both are the same playlist, or by PlaylistManager's current playlist
     * after a load or expansion broadcast, so a reference taken earlier may no longer be the one
     * shown.
     */
    private Playlist playlist;
    private AudioCacheController.StatusListener cacheListener;

    // Service-related.
    final static int PROGRESS_UPDATE_INTERVAL_MILLIS = 1000;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackStreamType playerType = PlaybackStreamType.STREAM;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; its uses check for null because the
     * bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection; where it is null, download and delete requests are sent to
     * AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Last non-default swatch from onToolbarSwatchReady, also applied as the music controls
     * background.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for active controls and active mode indicators; applyControlColors replaces it from the
     * theme or the toolbar tint.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for inactive mode indicators, such as shuffle off or repeat off; derived from
     * primaryColor in applyControlColors.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound and serviceBinding together keep onStart from binding twice while a bind is
     * still in flight; onStop unbinds when either is set and clears both so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Toggled only by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * These four flags decide which context menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True forces the share item to show in the toolbar with its icon; false removes it from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Assigned in onCreate; playTrack, updatePlaybackUi and the receivers read its adapter
     * directly, so onCreate must have run first.
     */
    protected RecyclerView recyclerView;
    /**
     * The play and pause buttons are looked up lazily and kept; updatePlayButtons shows exactly
     * one of them when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Re-read by updatePlaybackUi and resetProgress and cleared in onStop, so a view from an older
     * layout is not reused.
     */
    private SeekBar seekBar;
    /**
     * Cleared in onStop and playTrack so setTitleText looks the view up again; updatePlaybackUi
     * also treats null as a reason to refresh the title.
     */
    private TextView titleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * The visibility the blink runnable applies on its next tick.
     */
    private boolean timeVisible = false;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Built with the looper of the thread that constructs the activity, which is the main thread,
     * so runnables posted from fetch callbacks can touch dialogs.
     */
    private final Handler handler = new Handler(); // used for track info
    /**
     * In-process broadcasts only; the three receivers register with it in onStart and unregister
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner when it finds this set. Saved in the Bundle so the request survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Null when there is no refresh action, in which case the spinner methods only toggle
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; saved in the
     * Bundle and compared against the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Inflated anew each time DIALOG_TRACK_INFO is created; onSaveInstanceState reads its scroll
     * view and onPrepareDialog fills its fields.
     */
    private View trackInfoView; // View shown in dialog
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means none; read from the "AutoPlayTrack" extra on first creation only and reset to -1
     * once played, in either updateListAdapter or onServiceConnected, whichever sees both the
     * playlist and the service first.
     */
    private int autoPlayTrackIndex = -1; // track the service player needs to auto-play

    // Saved and reloaded track info on configuration change
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, restored by a posted scrollTo in onPrepareDialog and reset
     * to 0 when new info arrives.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the menu pick until showTrackInfo or a
     * cancel, and saved as a Parcelable so a recreated activity treats the fetch as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri whose metadata fetch is to be skipped; isNewBadHtml compares against it. volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Both -1 when no ringtone action is waiting. They carry the menu group and row index across
     * the storage permission dialog and the settings screen, and each dialog answer and each
     * result resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls only when
     * recreating the activity for a configuration change; onPause clears it.
     */
    boolean configChanging;
    /**
     * When true, updateListAdapter or onServiceConnected starts track 0; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies timeVisible and then flips it; starting from false, the first tick
            // hides the current time, the second shows it, and so on. The null check covers ticks
            // before the view is looked up.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });


    //----------------------------------------------------------------------------------------------
    // Register Parent Activity and get settings.
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    //----------------------------------------------------------------------------------------------
    // 1. Initialize User Interface.
    //----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label; the analytics title below comes from the activity title string.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540977_activity_title);
    }

    @Override
    protected void setContentView() {
        // onCreate requires this layout to hold R.id.recycler; the controls stub, buttons, seek
        // bar and ad container are each null-checked, so they may be absent.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540977_activity_title);

        // Inflate the music controls and prepare for click events.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Replaces the stub with the music_controls layout; the buttons looked up below live
            // in it.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the ID from its own layout. onToolbarSwatchReady
            // looks up R.id.music_controls as a LinearLayout after this stub is replaced.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not cached yet; updatePlayButtons uses the same lazy
        // lookup.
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

        // All controls share this activity as listener; onClick tells them apart by view id.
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

        // Recycler view management
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) declares that the RecyclerView's own size does not depend on its
        // adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the -1 check skips the lookup if it already ran.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        // Restore state from Bundle.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending combines the showing flag with a saved pending item. Example:
            // ShowingTrackInfo false but a GettingTrackInfo item present gives true, and the
            // playlist load below then uses a maximum age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // Each key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the current UI state from the Bundle.
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored status straight into the title view.
            if (statusText != null) setTitleText(statusText);

            // Restore the current retrieving state from the Bundle.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored rather than recomputed because the branch below skips isExpandable when a
            // saved state exists and PlaylistManager is busy.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent i = getIntent();
        // Extras are read only on first creation, so a rotation does not replay the auto-play
        // request.
        if (i != null && savedInstanceState == null) {
            autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When PlaylistManager is not already loading or expanding, this branch decides how to get
        // the list; otherwise the running work reports its result to PlaylistManagerReceiver.
        if (!Audio540977_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540977_track_types, R.array.Audio540977_track_files);
            if (playlistExpandable) {

                // Need the menu item for a manual refresh at onCreateOptionsMenu()
                needRefreshAction = true;
                // Asks for the saved list with a maximum age. Example: a plain launch passes
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms; a recreation with track info showing or
                // pending passes 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {

                // A static list is included in the app, so just show it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same asset path and class-name id that expandPlaylist uses, so both routes
                // configure the expander alike.
                expander.path = "Audio540977/playlist_982570_841869_540977";
                Playlist.PlaylistExpander configured = expander.setTrackResources(this,
                        R.array.Audio540977_track_files,
                        R.array.Audio540977_track_titles,
                        R.array.Audio540977_track_descriptions,
                        R.array.Audio540977_track_types);
                // Modes come from the saved preferences before build, so the static list starts
                // with the user's last shuffle and repeat choices.
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.className = getClass().getName(); // assign a unique ID per list
                playlist = configured.build();
                // audioService is still null here, since binding starts in onStart, so
                // updateListAdapter skips auto-play and onServiceConnected handles it.
                updateListAdapter();
            }

        } else {

            // On a fresh start the flags are computed here; after recreation they already came
            // from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540977_track_types, R.array.Audio540977_track_files);
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio540977_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Respond to the hardware volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills contentAdLayout with a banner; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.lastRotation = display.getRotation();

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady later repaints with the
        // generated tint.
        applyControlColors(-1);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text color when the
     * argument is -1, derives secondaryColor as its inactive variant, then tints every control.
     * Since -1 is also the ARGB value of opaque white, a white tint takes the theme branch. If the
     * theme attribute is missing, primaryColor keeps its previous value and secondaryColor equals
     * it.
     */
    private void applyControlColors(int swatchColor) {
        if (swatchColor == -1) {
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resid));
            }
        }
        else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
        }

        // Apply to UI elements.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with the filter
            // color.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // Mode indicators are tinted with the inactive color here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when a mode is on.
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Time total
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Receives the colors generated for the Toolbar.
     *
     * @param swatchColor Background color for the music controls, or -1 if none.
     * @param tintColor Color used to tint the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // -1 leaves the controls background as it was; the tint is applied either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout body = (LinearLayout) findViewById(R.id.music_controls);
            if (body != null) {
                body.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyControlColors(tintColor);
    }


    //----------------------------------------------------------------------------------------------
    // 2. Start and bind to Audio Service if it's not running.
    //----------------------------------------------------------------------------------------------

    private static String getAnalyticsEventName() {
        // Returns "audio_event", the lowercased type label plus a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere takes effect when returning
        // here.
        playerType = PodcastPreferences.getStreamType(this);

        // BIND_AUTO_CREATE creates the service if needed; audioService is only set later in
        // onServiceConnected, so code until then must cope with null.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.selratia.adham_slimane.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Stream Status Receiver -- for Audio Service
        if (audioServiceReceiver == null) {
            // Registered only when not already present; onStop unregisters and nulls each receiver
            // so every onStart registers a fresh one.
            IntentFilter intentFilter = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Stream Status Receiver -- for SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Stream Status Receiver -- for PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService may still be null here, which shows the no-track state until
        // onServiceConnected calls this again.
        updatePlaybackUi();
    }

    //----------------------------------------------------------------------------------------------
    // Listen for dynamic list to expand when we resume after having left it at onStop()
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();

        // Receivers are unregistered while stopped, so a PlaylistManager broadcast sent meanwhile
        // is missed; the status is checked here instead. EXPANDED starts a new expansion and SAVED
        // reloads the saved file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio540977_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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


    //----------------------------------------------------------------------------------------------
    // 3. Unregister receiver and service when we leave the UI.
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and current track are stored each time the
        // screen loses focus; updateListAdapter reads the position back.
        savePlaybackState(); // save list position, current track index and player state
        configChanging = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected void onUserLeaveHint() {
    }

    //----------------------------------------------------------------------------------------------
    // Stop listening when we leave the screen.
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        super.onStop();

        // Persist the current playlist unless PlaylistManager is already saving or expanding it.
        if (playlistExpandable && !Audio540977_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current list to PlaylistManager for saving to Audio540977_playlist.json.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // An AsyncTask that is cancelled does not get onPostExecute, so no adapter refresh
            // comes from it after onStop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinds even when the bind is still pending, then clears both flags so onStart binds
            // again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, matching the null checks that guard
            // registration in onStart.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next setTitleText and updatePlaybackUi look the views up again.
        titleView = null;
        seekBar = null;

        // Stop the progress spinner if it was still running even when leaving the UI.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // On recreation, onSaveInstanceState has already stored pendingTrackItem by this
            // point, so clearing it here does not lose the pending fetch.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        if (blinkAnimator != null) {
            // Stops the blink timer so its runnable no longer fires for this activity.
            blinkAnimator.stop();
        }
        super.onDestroy();
    }


    //----------------------------------------------------------------------------------------------
    // Use onSaveInstanceState(Bundle) to retain information.
    //----------------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The base result is passed through unchanged; only the flag is added.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate treats its presence as pending track
        // info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position in dialog so it doesn't reset to the top on rotate
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The three flags restore the spinner and refresh state exactly as onCreate reads them.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    //----------------------------------------------------------------------------------------------
    // Service-related. Create and update the list adapter.
    //----------------------------------------------------------------------------------------------

    // Asks PlaylistManager to expand the playlist and save it afterwards.
    private void expandPlaylist() {
        // The expander template is stored with setCurrentPlaylist before startService is called;
        // the resource ids and file name go along as extras.
        Intent plmIntent = new Intent("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540977_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio540977/playlist_982570_841869_540977"; // unzipped folder in the assets folder
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Use the name of this class as an ID for the playlist.
        expander.className = getClass().getName();
        Audio540977_PlaylistManager.setCurrentPlaylist(expander.build());
        // Passes resource ids, not contents, so the manager reads the same arrays that onCreate
        // uses for the static list.
        plmIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540977_track_files);
        plmIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540977_track_titles);
        plmIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540977_track_descriptions);
        plmIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540977_track_types);
        // Same file name as loadPlaylist and savePlaylist, so all three requests refer to one
        // saved file.
        plmIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540977_playlist.json");
        plmIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plmIntent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast carrying
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }

    //----------------------------------------------------------------------------------------------
    // Create a new list adapter with user-selected preferences.
    //----------------------------------------------------------------------------------------------

    private void updateListAdapter() {
        // Returns quietly before onCreate has set up the list.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as both click and context-menu
        // listener; later calls keep the adapter and swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540977));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-scoped preferences, which are not the file getAudioPreferences opens. The position
        // written by savePlaybackState is restored here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives 0, the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        //-----------------------
        // Handle auto-play
        //-----------------------
        if (playlist != null && audioService != null) {
            // autoPlayTrackIndex wins over autoPlayPending. A track plays only if the service is
            // preparing, or is paused on a different playlist. Example: index 3 with the service
            // Preparing plays track 3; with the service already playing this playlist nothing
            // starts, but the index is still reset to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean playingQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlayState.Preparing || (audioService.isPaused() && !playingQueue)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing is pending, so the method ends here and autoPlayPending stays false.
                    return;
                }
                boolean playingQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlayState.Preparing || (audioService.isPaused() && !playingQueue)) {
                    playTrack(0);
                }
            }
            // Cleared whenever the service and playlist were both present, even if nothing was
            // started.
            autoPlayPending = false;
        }
    }


    //----------------------------------------------------------------------------------------------
    // List item click.
    //----------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row, so nothing plays.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the local list, then, only if the adapter has an item at that
     * index and the service reference exists, hands the playlist to the service and sends its play
     * action with the index. If not bound, it binds again with the same intent and leaves the UI
     * refresh to onServiceConnected.
     */
    private void playTrack(int index) {

        // Update the shared Playlist object.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem theItem = null;
        if (adapter != null) {
            theItem = (AudioItem) adapter.getItem(index);
        }
        if (theItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            // Resetting the retry count and auto-play keeps earlier retries and auto-play state
            // from carrying over to this explicit pick.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Start the correct service.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", index);
            // startService keeps the service running independently of the bind, so playback can
            // continue after onStop unbinds.
            startService(startIntent);

            titleView = null; // force it to get a new reference
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Named file shared by every context that opens the same name; it holds REPEAT_MODE and
     * PLAYLIST_MODE, unlike getPreferences, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.selratia.adham_slimane.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, persists the
     * mode name so getRepeatMode returns it, and shows the toast only when text is given; menu
     * picks pass null, indicator taps pass a message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Save user selection to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously on the calling thread, so the choice is on disk
                // before the toast shows.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE reorders the local list; the service's list is shuffled too unless hasSameOrder
     * reports it already matches the local order. SEQUENTIAL only sets the mode field here, with
     * no reorder call.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode); // show new indicator mode

        // Save user selection to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Retrieve user's last choice from SharedPreferences
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf never returns null and throws IllegalArgumentException for an unknown
        // stored name, so the fallback chain below runs only if prefs is null. Example: nothing
        // stored yields "OFF" and so RepeatMode.OFF.
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) { // our default is OFF if we don't have a saved value
            savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    // Retrieve user's last choice from SharedPreferences
    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode: an absent key reads as "SEQUENTIAL", and the playlist,
        // service and SEQUENTIAL fallbacks apply only when prefs is null.
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 mapped to 0 when no row is fully visible, such
     * as an empty list or a row taller than the screen; the player state and current index are
     * added only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // "listIndex" lives in the activity's own preferences file; updateListAdapter
                    // reads it from there. Repeat and shuffle modes live in the separate file from
                    // getAudioPreferences.
                    editor.putInt("listIndex", position); // first visible list position
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Options menu.
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource holds all items; share and refresh are then kept or removed according
        // to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, m);

        // When kept, share always shows as a toolbar action with its icon.
        if (showShareAction) {
            MenuItem item = m.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            m.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept for the spinner; a spinner requested before the menu existed starts
            // now.
            refreshMenuItem = m.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null; // no spinner
            m.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, m, true);
    }

    // Pre-select Shuffle Mode and Repeat Mode when user opens the menu
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        // Runs each time the menu opens, so the checked submenu items follow the persisted modes.
        // Any shuffle mode other than SEQUENTIAL checks the "on" item.
        MenuItem shuffleMenuSubmenu = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleMenuSubmenu != null) {
            SubMenu subMenu = shuffleMenuSubmenu.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuSubmenu = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatMenuSubmenu != null) {
            SubMenu subMenu = repeatMenuSubmenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Figure out which menu item to pre-select
                int menuItemID = R.id.repeat_mode_off;
                // OFF and any other value keep the preset off item; ONE_TRACK and ALL_TRACKS pick
                // their own.
                switch (currentMode) {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedItem = subMenu.findItem(menuItemID);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled;
        switch (mi.getItemId()) {

            case R.id.goto_current_track: {
                // Unconditionally shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Refresh the list.
            case R.id.refresh: {
                // Storing the list position first lets updateListAdapter scroll back to it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat Mode

            case R.id.repeat_mode_all: {
                // Without a playlist the pick is left unhandled and goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }

            case R.id.share: {
                String msg = "";
                // Prefers the service's current track. Example: now-playing text "Song A" and a
                // shareable item uri u give the listening_to text for "Song A", a space, then u;
                // if the text equals the no_track string, msg is just u. Without a service track,
                // the local current item is formatted instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isUrlShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatShareText(playlist.getCurrentItem());
                }

                // Use default text instead of nothing
                String proposed = msg.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : msg;
                // With no title or URI to share, a default "listening to" text naming the station
                // from appNameId is sent instead.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Sent as plain text with ACTION_SEND straight to startActivity, without a
                // chooser.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, proposed);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Shuffle Mode

            case R.id.shuffle_mode_off: {
                // handled stays false, so after the mode change the item also goes to
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes through the service's own stop action; the item counts as handled
                    // even when no service is bound.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // The superclass sees only items not handled here.
        return handled || super.onOptionsItemSelected(mi);
    }


    //----------------------------------------------------------------------------------------------
    // Context menu.
    //----------------------------------------------------------------------------------------------

    /**
     * Check if this activity's playlist is the one the Audio Service is holding.
     */
    private boolean isPlayingPlaylist() {
        // False whenever the service or the local list is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each added item stores the action in its group id and the row index in its item id;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Without an item the header falls back to a generic title and track info is left
                // out; the other entries are still added.
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices without a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SMS_RINGTONE, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row index; -1 marks an item not added by this screen.
        int clickedIndex = item.getItemId();
        if (clickedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; without it the user is sent to the
                    // settings screen and onActivityResult resumes with the stored group and
                    // index. With it, checkPermissionAndSet handles storage permission next.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(CONTEXT_MENU_RINGTONE, clickedIndex);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_RINGTONE, clickedIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SMS_RINGTONE: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(CONTEXT_MENU_SMS_RINGTONE, clickedIndex);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_SMS_RINGTONE, clickedIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(CONTEXT_MENU_ALARM_SOUND, clickedIndex);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_ALARM_SOUND, clickedIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO: {
                // The fetch itself starts in onPrepareDialog for DIALOG_PROGRESS, which reads
                // pendingTrackItem.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(clickedIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_PROGRESS); // shows progress and starts the worker task
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(clickedIndex);
                        if (selectedItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String msg = formatShareText(selectedItem);
                            String proposed = msg.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : msg;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, proposed);
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // sendIntent stays null when the item or the playlist was missing, after a
                    // toast has explained why.
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            }

            // Download the audio file and play it afterwards
            case 11: {
                // Only downloadable, non-live items are queued; live streams and missing items are
                // ignored without a message.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(clickedIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        final int requestCode = RequestCodeGenerator.next();

                        final Playlist newList = playlist;
                        final String trackTitle = selectedItem.title;

                        // The play intent carries the track index, playlist id and manager prefix,
                        // and the title when non-empty; it is wrapped in a PendingIntent that goes
                        // to the cache service with the download.
                        Intent startServiceIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY", null, this, AudioService.class);
                        startServiceIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", clickedIndex);
                        startServiceIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                        if (newList != null) {
                            startServiceIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", newList.id);
                        }
                        startServiceIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX", Audio540977_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startServiceIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent for loading Audio540977_playlist.json rides along in the
                        // play intent as an extra.
                        Intent loadIntent = Audio540977_PlaylistManager.createLoadIntent(this, "Audio540977_playlist.json");
                        startServiceIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // PendingIntents are matched without comparing extras, and with flags 0 an
                        // existing match is returned with its old extras. Drawing a fresh code
                        // from RequestCodeGenerator.next() keeps each track index and title in its own
                        // PendingIntent.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);

                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly; otherwise the same uri and
                            // auto-play PendingIntent go to AudioCacheService as a DOWNLOAD
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Download without auto-play
            case 12: {
                // Same guards as the auto-play case, with AUTOPLAY false and no PendingIntent.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(clickedIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancel a download
            case 13: {
                // Cancelling needs the bound cache service; no intent is sent when it is missing.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(clickedIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            // Play the track
            case 14:
            // Both groups start the clicked track through playTrack.
            case 15: {
                this.playTrack(clickedIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause the track
            case 16: {
                // The index is only validated; the pause intent carries no index, so it pauses
                // whatever track the service has, and only when the service holds this playlist.
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isValidIndex(clickedIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Stop the track
            case 17: {
                // Same checks as pause, with the service's stop action.
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isValidIndex(clickedIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Play from the beginning
            case 18: {
                // When the service holds this playlist, it seeks the service's current track to 0
                // and sets the clicked row's stored progress to 0; otherwise only the cache
                // service's stored progress is reset. Either change redraws the list.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isValidIndex(clickedIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getItemUri(clickedIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getItemUri(clickedIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete a single download
            case 19: {
                // Direct call when the cache service is bound, otherwise a DELETE intent with the
                // same uri.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(clickedIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", selectedItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event; unknown groups already returned through the
        // superclass.
        return true;
    }

    /**
     * Records the request first because a permission grant arrives later in
     * onRequestPermissionsResult. Without storage permission it asks, showing a rationale dialog
     * first when the system advises one; with permission it sets the sound at once for the three
     * sound groups and clears the pending pair.
     */
    private void checkPermissionAndSet(int permissionType, int selectedIndex) {
        pendingPermissionRequest = permissionType;
        pendingPermissionItem = selectedIndex;

        // Verify that the app has permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again", so the explanation appears before the second request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog installs this listener on both buttons, so
                                // which tells OK from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The group id is the request code, so
                                        // onRequestPermissionsResult maps the grant back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio540977.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        return;
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: asks directly, again with the group id as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }

        // We already have permission, so handle as normal
        switch (permissionType) {
            case CONTEXT_MENU_RINGTONE: {
                setSystemSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case CONTEXT_MENU_SMS_RINGTONE: {
                setSystemSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                setSystemSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * One listener serves OK and Cancel; dismissing by back or outside touch goes to
     * cancelListener instead, and the callers' listeners clear the pending pair on every route
     * except OK.
     */
    private void showConfirmDialog(String description, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Grants are matched by the group id used as request code; the row index comes from
        // pendingPermissionItem. The pending pair is cleared afterwards whatever the result, so a
        // denial needs a new menu pick.
        switch (requestCode) {

            case CONTEXT_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SMS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    private void requestSettingsPermission(int permissionType, int selectedIndex) {
        // Stored before the dialog because the answer comes back through onActivityResult after
        // the settings screen closes.
        pendingPermissionRequest = permissionType;
        pendingPermissionItem = selectedIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens this
                                // app's own write-settings page; its result code carries no grant,
                                // so onActivityResult checks canWriteSettings again.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                                return;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so only newer versions
        // ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called with the fetched info; it clears the task and pending item at once and posts the UI
     * work to handler, so the progress dialog is removed, fields filled and the info dialog shown
     * on the main thread, in that order.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    // New info starts scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Stores the texts shown in the track info dialog.
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        // An info object identical to TrackMetadata.empty() is treated like null: title only and no
        // stream status.
        if (info != null && info != TrackMetadata.empty()) {
            // Example: title "Radio" with song "Song" gives "Radio", two line separators, then
            // "Song"; an empty song title leaves just "Radio".
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status selects the online string and 0 the offline one; listener counts,
            // peak, maximum and bitrate follow, one per line.
            trackInfoShoutcast = getString(
                    info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always reset to empty here, so onPrepareDialog hides those
        // sections for info filled by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null uri counts as new, so the fetch runs.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused; onPrepareDialog refills them before
        // every show.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent because the AlertDialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismiss routes clear showingTrackInfo, so a later rotation
                                // does not bring the dialog back.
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
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog pDlg = new ProgressDialog(this);
                dialog = pDlg;
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the worker task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show, including the automatic reshow after recreation, so all fields
        // come from the stored strings.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {

            // Nothing is refilled once the dialog was dismissed.
            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // Null or empty titles show the track_has_no_title placeholder.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Empty artist text hides the heading, divider line and value together; non-empty
                // text shows all three. The album, year, status and description sections below
                // follow the same rule.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                // fillTrackInfo leaves album empty, so this section is hidden for its output.
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Status text is empty when fillTrackInfo got null or empty info, which hides this
                // section.
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description comes straight from the item.
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after layout gives the ScrollView its content
                        // height; it sits in the description branch, so the offset is restored
                        // only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {

            // Obtain track info in a worker task so the UI won't block.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams are queried for stream status with MetadataFetchTask. A stream that
                // failed last time gets the empty info at once.
                if (trackItem.type.isLiveStream()) {

                    // Only fetch the info if the last attempt for this stream didn't fail
                    if (isNewBadHtml(trackItem.uri)) {
                        // Stored again so a recreation during the fetch still finds it;
                        // trackInfoTask keeps the task for the cancel paths.
                        pendingTrackItem = trackItem;
                        MetadataFetchTask downloader = new MetadataFetchTask(new Audio540977$16(this, trackItem));
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // The stream matched lastBadHtml, so the empty info is shown without starting
                    // a task, giving a title-only dialog.
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                // One callback serves both the asset and the HttpInfoTask routes below.
                TrackInfoCallback listener = new Audio540977$17(this, trackItem);

                // Files bundled in the assets folder
                if (trackItem.isAsset()) {
                    // Example: asset folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                    // empty folder uses "a.mp3" as is. The folder comes from the local playlist,
                    // or PlaylistManager's current playlist when there is none.
                    ArtworkFetchTask assetTask = new ArtworkFetchTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String file = trackItem.uri;
                        Playlist folderSource = playlist != null ? playlist : Audio540977_PlaylistManager.getCurrentPlaylist();
                        String folder = folderSource != null ? folderSource.assetFolder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the catch then clears the task state and posts a runnable for the
                        // failure.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio540977$18(this, trackItem));
                        }
                        return;
                    }
                }

                // All other items go to HttpInfoTask with their uri.
                HttpInfoTask httpTask = new HttpInfoTask(listener);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed on a later main-loop pass, after
            // the current show has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant flag, so access is checked again; if granted and a
        // request is pending, the storage step runs; otherwise the pending pair is dropped.
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    checkPermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    //----------------------------------------------------------------------------------------------
    // Ringtones and sharing.
    //----------------------------------------------------------------------------------------------

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: mounted external storage, a playlist, an item at the index, not a live
     * stream, and telephony for ringtones; each failure shows its own toast and stops. Otherwise
     * SetRingtoneService gets the item, the asset folder and the RingtoneManager type.
     */
    private void setSystemSound(int selectedIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means the storage is mounted with read and write access.
        if (Environment.MEDIA_MOUNTED.equals(storageState) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(selectedIndex)) {
            item = playlist.getItem(selectedIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ignore the request to set a ringtone if there's no telephony support.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their names; any other value throws
     * IllegalArgumentException, and this class only passes those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Builds "title (album, artist, year)" with missing parts skipped, adds the uri after a space
     * when the item allows sharing it, and wraps the result in listening_to. Example: title
     * "Song", album "A", year "2001" and no artist give "Song (A, 2001)". With no title the bare
     * uri is used; a null track, or an item with neither, gives an empty string to wrap.
     */
    private String formatShareText(final AudioItem track) {
        String formatted = "";
        if (track == null) {
        } else {
            String title = track.title;
            if (title == null || title.length() <= 0) {
                String uri = track.uri;
                if (uri == null || uri.length() <= 0) {
                } else {
                    formatted = track.uri;
                }
            } else {
                boolean hasAlbum = track.album != null && track.album.length() > 0;
                boolean hasArtist = track.artist != null && track.artist.length() > 0;
                boolean hasYear = track.year != null && track.year.length() > 0;

                // Parentheses appear only when at least one of album, artist or year is non-empty;
                // commas go only between present parts.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += track.album;
                        if (hasArtist) {
                            title += ", " + track.artist;
                            if (hasYear) {
                                title += ", " + track.year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + track.year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            title += track.artist;
                            if (hasYear) {
                                title += ", " + track.year;
                            }
                        } else {
                            if (hasYear) {
                                title += track.year;
                            }
                        }
                    }
                    title += ")";
                }

                formatted = title;
                // isUrlShareable() decides whether the link follows the title, separated by one space.
                if (track.isUrlShareable()) {
                    if (formatted.length() > 0) {
                        formatted += " ";
                    }
                    formatted += track.uri;
                }
            }
        }
        formatted = getString(R.string.listening_to, formatted);
        return formatted;
    }


    //----------------------------------------------------------------------------------------------
    // User interface.
    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Every control registered in onCreate shares this handler; it switches on the view id.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // The playlist is handed over on each play so the service plays this list; the
                    // index is the current one, or 0 without a playlist. Nothing happens before
                    // the service is bound.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0; // reset
                    Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startServiceIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startServiceIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                    startService(startServiceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
                break;
            }

            case R.id.prev: {
                // When the service holds this list it moves to the previous track itself;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent startServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // The toggle reads the persisted mode, not the playlist field, so it follows the
                // last saved choice.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                break;
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Spinner and retrieval for PlaylistManager.
    //----------------------------------------------------------------------------------------------

    void startRefreshSpinner() {
        // Start right away if the refresh action exists, else once the menu is created.
        if (refreshMenuItem != null) {
            // Expanding the item's action view shows the spinner; the pending flag is cleared
            // since the request is served.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Also clears the pending flag so a later onCreateOptionsMenu does not start a spinner that
     * was already stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service when it holds this playlist: enables the seek bar
     * with the duration as maximum, fills both time labels, starts progressUpdater while playing
     * and sets the play and pause buttons. Otherwise it disables and zeroes the controls, shows
     * no_track and redraws the list. Without a seek bar in the layout nothing is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when there is no cached view, no status or the
                    // no_track placeholder, so a message set earlier stays. Example: statusText
                    // holding an error message is kept while the track plays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int milliseconds = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, shown as "0:00".
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    milliseconds = audioService.getDuration();
                    if (milliseconds != -1) {
                        setTotalTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Run the progress updater.
                    if (audioService.isPlaying()) {
                        // Schedules the first progress tick one second out; the runnable
                        // reschedules itself while playing.
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag either way. Progress is in milliseconds
                        // because the maximum is the duration.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the correct state of the play/pause buttons.
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks PlaylistManager to load Audio540977_playlist.json with the given maximum age;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.LOAD", null, this, Audio540977_PlaylistManager.class);
        loadIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540977_playlist.json");
        loadIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The list to save is handed over through setCurrentPlaylist before the SAVE intent, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.SAVE", null, this, Audio540977_PlaylistManager.class);
        saveIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540977_playlist.json");
        Audio540977_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing this list; every other case shows play.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL and anything else reset
     * the shuffle icon with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain icon in secondaryColor, ONE_TRACK the repeat-one icon
     * in primaryColor, and ALL_TRACKS the plain icon in primaryColor, so color marks on and the
     * icon tells one from all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; a single Toast is created on first use and its text
     * replaced for later messages.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily and cached for later calls.
        if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // Stored before the view lookup so the status survives in onSaveInstanceState even when
        // the title view is missing.
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until the current-time view has been looked up; when it acts, the time is left
     * visible whichever phase the blink was in.
     */
    void stopTimeBlink() {
        if (blinkAnimator != null && timeCurrentView != null) {
            blinkAnimator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileExists(String key) {
        // Needs a bound cache service and a non-empty key. The key is resolved through
        // getPath before the file check.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getPath(key)).exists();
    }

    /**
     * Shared formatter for milliseconds, used by the receiver, the seek listener and
     * progressUpdater.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Zeroes the seek bar and current time, looking the bar up again if onStop cleared it.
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

    /**
     * Starts blinking the current time; stopTimeBlink ends it and leaves the time visible.
     */
    private void showPausedBlink() {
        if (blinkAnimator != null) {
            blinkAnimator.start();
        }
    }

    // Hands the given playlist to the Audio Service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this activity's own list object, the index is
                // already shared and only the player state is copied. Otherwise a different
                // playlist in the service makes the method return without handing anything over,
                // and for the same playlist the service's current track index is carried over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: service index 2 holding the service's current item X keeps 2. If
                    // index 2 holds something else, X is searched in the new list by equality,
                    // then by uri, say found at 5; -1 leaves the new list's index as it was.
                    int which = servicePlaylist.getCurrentIndex();
                    if (which == -1 || !AudioItem.areEqual(servicePlaylist.getItem(which), audioService.getCurrentItem())) {
                        AudioItem theItem = audioService.getCurrentItem();
                        if (theItem != null) {
                            which = newPlaylist.indexOf(theItem);
                            if (which == -1) {
                                which = newPlaylist.indexOfUri(theItem.uri);
                            }
                        } else {
                            which = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(which)) {
                        newPlaylist.setCurrentIndex(which);
                    }
                }
                // The service's play state is copied onto the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new list even if it had none before, and retryCount is reset
            // to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Both indicators follow the persisted modes, not the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hooks that have no effect in this build.
    private static boolean logPlaying() {
        return true;
    }

    private static boolean logUiUpdate() {
        return false;
    }

    private static boolean logNowPlaying() {
        return true;
    }

    private static boolean isAutoPlay() {
        return false;
    }


    //----------------------------------------------------------------------------------------------
    // Receivers for Audio Service and Ringtone Service events.
    //----------------------------------------------------------------------------------------------

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null while stopped; onStart creates and registers each one.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ignores every broadcast while the service holds another playlist, so another playlist's
     * playback does not change these controls. State changes set the buttons, blink and title;
     * position and text changes update their views; errors show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {

            String action = data.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action)) {

                String state = data.getStringExtra("com.selratia.adham_slimane.extra.STATE");
                data.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlayState constant name.
                switch (AudioService.PlayState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls react before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Clears the title unless it shows the no_track placeholder. Example: "Song A"
                    // becomes empty, while the no_track text stays.
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // updatePlaybackUi also restarts progressUpdater, which reschedules itself
                    // while playing.
                    case Playing: {
                        logPlaying();
                        updatePlaybackUi();

                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows play and blinks the current time until the next state change.
                    case Paused: {
                        updatePlayButtons(false);
                        showPausedBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Update the current track when state changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit as the seek bar maximum; 0 is
                    // used when the extra is missing.
                    int progress = data.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                    return;
                }
                logUiUpdate();
                return;
            }
            if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                logNowPlaying();
                String text = data.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Text arriving while the service is
                // stopped blanks the title, unless it already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
                return;
            }
            // TRACK_CHANGED takes no action here; only ERROR updates the title, and only when a
            // message is present.
            if (!"com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.adham_slimane.broadcast.ERROR".equals(action)) {

                // Show an error message sent in extras.
                String errorMessage = data.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reads the position from the service each second; a -1 position shows "0:00". It reschedules
     * only while playing, so pausing or stopping ends the loop, and it does nothing without a seek
     * bar or service.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Repeat at one-second intervals.
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLIS);
                }
                return;
            }
            logUiUpdate();
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {

            String action = data.getAction();
            if (!"com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results: a loaded or expanded list replaces the activity's, gets the
     * persisted modes, is synced into the service and shown; a missing saved list triggers an
     * expansion; errors from expansion stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true only when the service exists and
                // either has no list or holds the same playlist as the current local one. Example:
                // a service holding a different playlist gives false, so it keeps its list.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes are read from preferences so the loaded list takes the user's choices
                // rather than whatever the loaded object carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio540977_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIndicators();
                    // Saves the list back right after loading, now carrying the current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    logPlaying();
                    updatePlaybackUi();
                    logUiUpdate();
                    // Resumes the paused blink, since the UI refresh above does not start it.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayState.Paused) {
                        showPausedBlink();
                    }
                    isAutoPlay();
                }
                return;
            }
            if ("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the list is expanded, and that request asks for
                // saving after expanding.
                expandPlaylist();
                return;
            }
            if ("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio540977_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIndicators();
                    // No savePlaylist here: the expand request already asked PlaylistManager to
                    // save after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAutoPlay();
                }
                // The spinner stops even if no list came back.
                stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; an ERROR carries a PlaylistStatus name, and only
            // ERROR_EXPANDING stops the spinner.
            if (!"com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            isAutoPlay();
        }
    }


    //----------------------------------------------------------------------------------------------
    // AudioService connection
    //----------------------------------------------------------------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the controls, then reconciles playlists: a
        // non-empty service list that is the same playlist replaces the local one so both share
        // order and current index, while an empty or missing service list receives the local one.
        // A different non-empty playlist in the service is left alone. Any pending auto-play then
        // runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {

            // Keep a reference to the service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            logUiUpdate();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayState.Paused) {
                showPausedBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isAutoPlay());
                        isAutoPlay();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isAutoPlay());
                }
                isAutoPlay();
                // Auto-play requests that updateListAdapter could not serve, because the service
                // was missing, run here; the index takes precedence over autoPlayPending.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are set from the persisted modes once the connection is made.
            updateModeIndicators();
        }

        // Runs only when the service process goes away unexpectedly, not after unbindService; only
        // the bound flag is cleared.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    //----------------------------------------------------------------------------------------------
    // AudioCacheService connection
    //----------------------------------------------------------------------------------------------

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Keeps the service, marks it bound, then calls setCacheFile and mergeFrom with this
        // screen's cache file name, in that order.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeFrom("Audio540977_cache.dat");
            isAutoPlay();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheListener is dropped along with the bound flag.
            cacheServiceBound = false;
            cacheListener = null;
            isAutoPlay();
        }
    };


    //----------------------------------------------------------------------------------------------
    // Synchronizes the cache states of the playlist items.
    //----------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {

        /**
         * Every read in the task goes through this field, so it must be assigned before execute.
         */
        Audio540977 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean; the list is redrawn only if something changed and
            // the task was not cancelled.
            final Boolean condition = (Boolean) result;
            if (!isCancelled() && condition && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] files) {

            Playlist playlist = activity.playlist;
            boolean dataChanged = false;

            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (playlist != null && activity.audioCacheService != null) {

                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands for "current", so no
                    // row matches it.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    dataChanged = false;
                    // The loop checks isCancelled on each step so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Sync the list with the cache to show which items were downloaded or deleted.
                            if (activity.audioCacheService.contains(key)) {
                                // Cached entries without a file, or with caching off, lose the
                                // cached flag; DOWNLOADED entries not yet flagged gain it if the
                                // file exists, or drop to NONE. Example: a cached key whose file
                                // was deleted becomes uncached and marks the data as changed.
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.isCached) {
                                    if (!(cacheEnabled && activity.isCachedFileExists(key))) {
                                        activity.audioCacheService.setCached(key, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileExists(key)) {
                                        activity.audioCacheService.setCached(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.Status state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // downloaded again.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    // Items marked PLAYING or STREAMING that are not the service's
                                    // current track in this playlist are set to STOPPED.
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The service holds the true playing and paused states
                            if (isSamePlaylist && isCurrent) {
                                // For the current track the service's own state wins: STREAMING or
                                // PLAYING while playing, PAUSED when paused; any other state
                                // leaves the entry unchanged and does not count as a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file state is reconciled: consistent entries are
                    // skipped and every correction marks the data as changed.
                    int count = activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.isCached) {
                                    if (cacheEnabled && activity.isCachedFileExists(key)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileExists(key)) {
                                        activity.audioCacheService.setCached(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cache = activity.audioCacheService;
            }

            // Boxed to a Boolean for onPostExecute.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
