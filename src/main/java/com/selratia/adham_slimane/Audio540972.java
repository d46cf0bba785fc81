/*
 * Shows one audio playlist as a list with a play/pause/seek panel, and drives playback by sending
 * action intents to the bound AudioService while following its state through local broadcasts. The
 * playlist is built from resource arrays or, when tracks need expanding, loaded or expanded by
 * Audio540972_PlaylistManager, whose result arrives through PlaylistManagerReceiver. Each load and
 * service connection reconciles the playlist field with the service's playlist, so rows and
 * controls follow playback. Binding and receivers are set up in onStart and released in onStop. A
 * per-track context menu opens track info, shares, or sets a ringtone through a permission chain.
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
import android.graphics.drawable.Drawable;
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
 * As PlaylistAdapter.ItemClickListener and ContextMenuListener it receives a row position in
 * onItemClick and onCreateContextMenu; that position is used directly as the playlist index
 * everywhere below, so rows and playlist entries must stay in the same order.
 */
public class Audio540972 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Constants
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String activityType = "Audio";

	// Bundle data
	private static final String SavedPlayerState = "playerState";
	private static final String SavedCurrentTrack = "currentTrack";
	/**
	 * SavedListIndex, SavedPlayerState and SavedCurrentTrack go to getPreferences(MODE_PRIVATE), not to the
	 * bundle.
	 */
	private static final String SavedListIndex = "listIndex";
	/**
	 * Keys from here down to StatusText are written to the Bundle in onSaveInstanceState and read
	 * back in onCreate, so an open info dialog, its scroll offset, a pending spinner and the title
	 * text survive recreation; a renamed key loses that state silently, since a missing key reads
	 * as null, false or 0.
	 */
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	private static final String keyLastBadHtml = "LastBad7Html";
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String StatusText = "StatusText";

	// Preferences
	private static final String keyPlaylistMode = "PLAYLIST_MODE";
	/**
	 * keyPlaylistMode stores a ShuffleMode name and keyRepeatMode a RepeatMode name, both in the
	 * file from getActivityPreferences; getShuffleMode and getRepeatMode read them back with
	 * valueOf, so stored strings must stay enum constant names.
	 */
	private static final String keyRepeatMode = "REPEAT_MODE";

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Used with the managed showDialog, onCreateDialog and onPrepareDialog calls; showing
	 * DIALOG_GET_TRACK_INFO is what starts a metadata fetch, and the fetch result then opens
	 * DIALOG_TRACK_INFO through showTrackInfo.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Permission_Ringtone to Permission_Alarm serve both as pendingRequestType values and as the
	 * requestCode of requestPermissions, so onRequestPermissionsResult can map the code back to a
	 * RingtoneManager type; Permission_System is the request code of the write-settings screen and
	 * must differ from all three.
	 */
	private static final int Permission_Ringtone = 1;
	private static final int Permission_Notification = 2;
	private static final int Permission_Alarm = 3;
	private static final int Permission_System = 50;

	// Context menu groups
	private static final int RINGTONE_GROUP_ID = 1;
	/**
	 * Each context menu item carries one of these as its group id and the track position as its
	 * item id; onContextItemSelected switches on the group and reads the position back from the
	 * item id.
	 */
	private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	/**
	 * onCreateContextMenu adds only groups 1 to 4 and this one.
	 */
	private static final int SHOW_TRACK_INFO_MENU_GROUP_ID = 6;
	/**
	 * onContextItemSelected also has branches for groups 11 to 19, each acting on the track whose
	 * position is the item id.
	 */
	private static final int PLAY_AFTER_DOWNLOAD_GROUP_ID = 11;
	private static final int DOWNLOAD_ONLY_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAY_NOW_GROUP_ID = 14;
	private static final int PLAY_NEXT_GROUP_ID = 15;
	private static final int PAUSE_TRACK_GROUP_ID = 16;
	private static final int STOP_TRACK_GROUP_ID = 17;
	private static final int RESET_TRACK_GROUP_ID = 18;
	private static final int DELETE_CACHED_GROUP_ID = 19;

	/////////////////////////////////////////////////////////////////////////////
	//
	// Data
	//
	/////////////////////////////////////////////////////////////////////////////
	private static boolean defaultFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it whether the "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not looked up yet; onCreate fills it once from AppUtils.getAppNameId, and both
	 * share paths pass it to AppUtils.getAppName for their fallback text.
	 */
	int appNameId = -1;
	private int swatchColor;
	/**
	 * Both colours are replaced in onCreate by applyControlColors; activeColor tints play, pause,
	 * previous, next, title and times, while inactiveColor tints the shuffle and repeat indicators
	 * when their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Last text passed to setTrackTitle, kept even while no title view exists; it is saved in the
	 * Bundle and compared with the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

	// Permission handling
	private int pendingRequestType = -1; // e.g. Permission_Ringtone
	/**
	 * Both stay -1 while no ringtone request is outstanding; they are set before a permission or
	 * settings prompt, read when its answer comes back in onRequestPermissionsResult or
	 * onActivityResult, and then reset to -1.
	 */
	private int pendingTrackIndex = -1;  // track of the pending permission request

	// Caching playlist to synchronize data while inactive
	private Playlist playlist;

	/**
	 * Replaced on each onStart from PodcastPreferences, so a stream type chosen elsewhere takes
	 * effect the next time the activity becomes visible.
	 */
	private PlaybackStreamType playerType = PlaybackStreamType.STREAM;

	// For analytics
	private static String getEventName() {
		return activityType.toLowerCase() + "_event"; // so "Audio"-> "audio_event"
	}

	/**
	 * Assigned in onServiceConnected and set to null in onDestroy; onServiceDisconnected and
	 * onStop leave it as it is, so code below tests it for null and uses isPlayingCurrentPlaylist
	 * rather than serviceBound.
	 */
	private AudioService audioService;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is only found by setCurrentTime, so ticks before the first time
			// update do nothing; each tick flips timeBlinkVisible, making the time alternate
			// between shown and hidden while playback is paused.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh item; startRefreshAnimation expands
	 * it when present and otherwise sets progressPending, which onCreateOptionsMenu honours once
	 * the menu exists.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh spinner was asked for before the menu existed; saved in the Bundle, so a
	 * recreation in the middle of an expansion still shows the spinner.
	 */
	private boolean progressPending;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController.StatusListener cacheListener;

	// Received broadcasts.
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * serviceBinding is true between bindService and onServiceConnected; onStart checks both flags
	 * to avoid a second bind, and onStop unbinds when either is set because bindService was
	 * already called.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both which context menu entries are added and whether a chosen entry acts,
	 * so turning one off hides and disables that action together.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Local broadcasts from the services
	private LocalBroadcastManager localBroadcastManager;

	// UI objects
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	private boolean timeBlinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper;
	 * showTrackInfo and the dialog code use it to change dialogs from callbacks of the fetch
	 * tasks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read the description's scroll offset from it.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	private boolean refreshNeeded;

	/**
	 * Non-null while a track info fetch is pending; it is saved as a Parcelable, and onCreate
	 * treats a restored one like an open info dialog when choosing the playlist's max age.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	/**
	 * True when Playlist.isExpandable finds tracks that need expanding; it decides whether
	 * onRestart and onStop talk to the playlist manager, and it is kept in the Bundle across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * A live-stream uri equal to this value skips the metadata fetch in onPrepareDialog and shows
	 * only the item's own text; the value is kept in the Bundle across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancelled and cleared in onStop; its doInBackground reads this activity's playlist and
	 * service fields through its activity reference.
	 */
	private Audio540972.CacheSyncTask cacheSyncTask;
	/**
	 * When true, the first track is played once both the playlist and the service are ready;
	 * onCreate clears it, and onServiceConnected or refreshPlaylistView clear it after acting on
	 * it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks to retain state for a configuration change and reset on each
	 * onPause.
	 */
	private boolean configRetained;

	/**
	 * Rotation read in onCreate from the default display; it stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	// Track to play once the playlist is ready
	private int autoPlayIndex = -1;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the parent key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return activityType;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540972_activity_title);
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
	 * Overridden without calling super, so whatever the base class would do on this hint does not
	 * happen for this activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
        // Inflates audio_main, which must hold the music_controls stub, the recycler and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	// onCreate method
	//
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState If the activity is being re-initialized after
	 *                           previously being shut down then this Bundle contains the data it most
	 *                           recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
	 *                           null.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters here: views are found and wired first, saved state is restored next, and
		// only then is the playlist built or requested, because refreshPlaylistView needs
		// recyclerView and the restored flags decide how the playlist is loaded.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio540972_activity_title);

        // Inflate the music control panel into the layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id it has in the music_controls layout
            // instead of giving it a new one; a null result hides the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Connect handlers for playback buttons (play and pause are kept in fields in order to
        // swap them at runtime)

        if (playButton == null) {
            // The fields are null on a fresh instance; they are kept so updatePlayPauseButtons can
            // swap the two buttons' visibility without another lookup.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null test here and in playTrack, so audio_main must
		// provide the recycler id; a fixed size lets the list skip re-measuring itself when rows
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean showTrackInfo = false;

		// A non-null Bundle means recreation: the dialog fields, title, spinner and expansion
		// flags come back from it, while a fresh start leaves them at their defaults.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
			showTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(keyLastBadHtml);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo);

			if (trackInfoItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(StatusText);

			// Restores the panel title at once; setTrackTitle also finds and caches titleView.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			refreshNeeded = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}

		Intent intent = getIntent();

		// Read only on a fresh start, so recreating the activity does not start the requested
		// track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track stays off unless something sets it later; only
		// onServiceConnected and refreshPlaylistView read it.
		autoPlayPending = false;

		// With the manager idle the activity decides itself: expandable tracks go to the manager
		// as a LOAD with a max age, anything else is built in memory now. With the manager busy
		// the result will arrive as a broadcast, so only flags and the spinner are set up.
		if (! Audio540972_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio540972_track_types, R.array.Audio540972_track_files);

			if (playlistExpandable) {
				// There are tracks in the playlist that need expanding.
				refreshNeeded = true;

				// 86400000 ms is 24 hours, sent as the LOAD request's MAX_AGE_MILLISECS extra; a
				// restored info dialog sends 0 instead.
				long maxAge = 86400000L;

				// Reload at once when track info is being restored.
				if (showingTrackInfo || showTrackInfo) {
					maxAge = 0L;
				}

				// Will broadcast results when completed.
				loadPlaylist(maxAge);
			} else {
				// No expansion needed, so build the playlist directly from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio540972/playlist_982570_841869_540972";
				builder = builder.setTrackResources(this, R.array.Audio540972_track_files, R.array.Audio540972_track_titles, R.array.Audio540972_track_descriptions, R.array.Audio540972_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();

				// Built synchronously, so the list can be drawn at once; on a fresh start the
				// service is not bound until onStart, so refreshPlaylistView skips its auto-play
				// step and onServiceConnected handles it.
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation the restored flags are kept; only a fresh start asks again whether the
			// playlist is expandable, and refreshNeeded follows that answer.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio540972_track_types, R.array.Audio540972_track_files);
				refreshNeeded = playlistExpandable;
			}

			// We'll receive a broadcast when loading completes.
			if (Audio540972_PlaylistManager.isExpanding(this)) {
				// Called before the menu exists, so this only sets progressPending;
				// onCreateOptionsMenu starts the spinner once the refresh item is there.
				startRefreshAnimation();
			}
		}

        // Route app sound to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);

		// Only a non-null display updates displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyControlColors to take the active colour from the toolbar theme rather than
		// from a given value.
		applyControlColors(-1);
	}

	private void applyControlColors(int themeColor) {
		// -1 means no explicit colour: the active colour becomes the text colour of the toolbar
		// theme, and if that theme attribute resolves to 0 the previous activeColor is kept. Any
		// other value is used as given.
		if (themeColor == -1) {
			int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (resourceId != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resourceId));
			}
		} else {
			this.activeColor = themeColor;
		}

		// The inactive colour starts equal to the active one and is then derived from it through
		// the toolbar theme; without that theme the indicators get the same tint as the other
		// controls.
		this.inactiveColor = this.activeColor;

		int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (resourceId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resourceId), this.activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// prev, next
		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators get the inactive tint here regardless of mode; updateShuffleIndicator and
		// updateRepeatIndicator pick the tint by mode, so whichever runs last decides what is
		// shown.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// -1 means no swatch colour, so the panel keeps its background; the control colours are
		// reapplied in either case.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyControlColors(themeColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart refreshes the stream type, binds the service once, registers the three receivers
		// once, and then refreshes the controls.
		playerType = PodcastPreferences.getStreamType(this);

		// The START action with player type 0 creates the service if needed through
		// BIND_AUTO_CREATE; serviceBinding stays true until onServiceConnected or onStop.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.selratia.adham_slimane.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // Register receiver for messages from service.
		Audio540972.AudioServiceReceiver audioServiceReceiver = this.audioServiceReceiver;

		// A null field means the receiver is not registered; onStop unregisters and nulls each
		// one, so each onStart registers a fresh receiver once and broadcasts are handled only
		// while the activity is started.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio540972.AudioServiceReceiver();
			this.audioServiceReceiver = audioServiceReceiver;

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listens for the two results of SetRingtoneService, which setRingtone starts.
		Audio540972.SetRingtoneReceiver setRingtoneReceiver = this.setRingtoneReceiver;

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio540972.SetRingtoneReceiver();
			this.setRingtoneReceiver = setRingtoneReceiver;

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Receives the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts that
		// answer loadPlaylist, savePlaylist and expandPlaylist.
		Audio540972.PlaylistManagerReceiver playlistManagerReceiver = this.playlistManagerReceiver;

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio540972.PlaylistManagerReceiver();
			this.playlistManagerReceiver = playlistManagerReceiver;

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service is usually not connected yet, so this shows the idle state;
		// onServiceConnected runs it again with real data.
		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a stop, an expandable playlist is refreshed from the manager's last status:
		// EXPANDED starts another expansion, SAVED loads the saved file with a 24-hour max age,
		// and any other status leaves the current playlist as it is.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus expansionStatus = Audio540972_PlaylistManager.getStatus(this);

			if (expansionStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expansionStatus == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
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
		// Saves the first fully visible row, the play state and the current index to the
		// activity's own preferences on every pause, so refreshPlaylistView can scroll back to
		// that row later.
		super.onPause();

		savePlaylistState();
		configRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner again into the same container once the base class reports a delayed ad
		// load.
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipping while the manager is saving or expanding avoids queueing a second save of the
		// same file.
		if (playlistExpandable && ! Audio540972_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) asks a running sync to stop; its loops test isCancelled between tracks, so
		// it ends after the current track.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only binding had started, since bindService was already called; both
		// flags are cleared so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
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

		// Dropping the cached views makes setTrackTitle and updatePlayerControls look them up
		// again; until then POSITION_CHANGED broadcasts and progressUpdater leave the seek bar
		// alone.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The pending fetch is cancelled and its fields cleared, and the blinker stopped, before
		// the base class destroys the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is keeping state across a configuration change; the next
		// onPause clears the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending; onCreate reads it back and treats the info dialog
		// as still wanted.
		if (trackInfoItem != null) {
			outState.putParcelable(GettingTrackInfo, trackInfoItem);
		}

		outState.putString(keyLastBadHtml, lastBadHtml);

		outState.putBoolean(ShowingTrackInfo, showingTrackInfo);

		// The scroll offset is read only while the info dialog is up, so onPrepareDialog can
		// scroll the description back to the same place after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}

		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);

		outState.putBoolean(StartProgressWhenActionReady, progressPending);
		outState.putBoolean(NeedRefreshAction, refreshNeeded);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);

		outState.putString(StatusText, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Connects the activity to AudioService and reconciles the two playlists on each connection.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioService, cast the IBinder and get AudioService
			// instance.
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through serviceReference; the result of get() is tested
			// for null below before it is used.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlayerControls();

			// After binding, a paused service playing this playlist starts the blinker, as the
			// Paused broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Make sure both rely on the same object
			if (playlist != null && audioService != null) {
				// Three cases: the service has no tracks, so it takes this playlist; it holds the
				// same playlist, so this activity adopts the service's instance and points the
				// adapter at it, leaving both on one object; or it plays another playlist, which
				// is left alone.
				Playlist activePlaylist = audioService.getPlaylist();

				if (activePlaylist == null || activePlaylist.size() == 0) {
					// Make sure it's the active playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(activePlaylist)) {
					playlist = activePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}

				// A track from the launching intent wins over autoPlayPending, and both are
				// cleared so a later reconnect does not replay it. Example: AutoPlayTrack 2 plays
				// index 2 even while autoPlayPending is true.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are refreshed even without a playlist, from the saved modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound changes; audioService keeps its old reference and serviceBinding
			// is left as it was.
			serviceBound = false;
		}
	};

	/** Caching service for whole audio files. */
	private AudioCacheService audioCacheService;
	/**
	 * True from onServiceConnected until the cache service disconnects.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioCacheService, cast the IBinder and get
			// AudioCacheService instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is set before this activity's own file is merged in.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeFrom("Audio540972_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/////////////////////////////////////////////////////////////////////////////
	//
	// Audio UI initialization, etc.
	//
	/////////////////////////////////////////////////////////////////////////////

	private void expandPlaylist() {
		// Sends an EXPAND request: the manager gets a playlist without tracks carrying the path,
		// load mode and current modes, plus resource ids for files, titles, descriptions and types
		// and the file to save into afterwards. The reply arrives as PLAYLIST_EXPANDED, which
		// stops the spinner started here.
		Intent expandIntent = new Intent("com.selratia.adham_slimane.Audio540972.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540972_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio540972/playlist_982570_841869_540972";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		// Handed over through the manager's static setter before startService, so it is in place
		// before the request is sent.
		Audio540972_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540972_track_files);
		expandIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540972_track_titles);
		expandIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540972_track_descriptions);
		expandIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540972_track_types);
		expandIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540972_playlist.json");
		expandIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		// Nothing is drawn before onCreate has found the recycler.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist, so its item views and
		// the scroll position are kept.
		if (recyclerView.getAdapter() == null) {
			// First time
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540972);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// getPreferences(MODE_PRIVATE) is the activity's private preferences file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		// The first fully visible row saved by savePlaylistState, or 0 when nothing was saved.
		if (prefs != null) {
			int index = prefs.getInt(SavedListIndex, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play needs both a playlist and a service. Example: AutoPlayTrack 4 with the service
		// stopped plays index 4; with the service paused on this same playlist nothing plays, yet
		// autoPlayIndex is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

				// Precedence reads as isStopped() || (isPaused() && !playing). Auto-play fires
				// while the service is stopped, or when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && ! playing) {
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			} else if (autoPlayPending) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && ! playing) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play it returns before clearing autoPlayPending, which is
				// false in that case anyway.
				return;
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), stands for no row and is
		// ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		// For analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {
		// The index is set on the playlist first and the item then comes from the adapter; with no
		// adapter item or no service nothing is sent, though the playlist's current index has
		// already moved.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		// The service is given this playlist before the play intent, and the intent names the
		// index, so the service plays the tapped row of the list on screen.
		if (trackItem != null && audioService != null) {
			// Ensure the service has our playlist...
			audioService.setPlaylist(this.playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView forces setTrackTitle to find the view again, and lets
			// updatePlayerControls replace the title with the service's text.
			titleView = null;

			// If the service is not bound yet the same intent is used to bind, and serviceBinding
			// is set so onStart and onStop see the pending bind.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * This is a separate file from getPreferences(MODE_PRIVATE). Modes live here, while list position and
	 * play state live in the activity's own preferences.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.selratia.adham_slimane.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service and the playlist, repaints the indicator, stores the mode
	 * name with commit, which writes synchronously, and shows a toast only for a non-empty
	 * message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences settings = getActivityPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(keyRepeatMode, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showMessage(toastMessage);
		}
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's; switching to
	 * SHUFFLE reorders them, while other modes only change the flag and keep the current order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle only if the service playlist doesn't hold the same tracks
				if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
					// This keeps a playlist shared with the service from being shuffled twice when
					// hasSameOrder reports the same order; a playlist in a different order is
					// shuffled on its own.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getActivityPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(keyPlaylistMode, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showMessage(toastMessage);
		}
	}

	// Saved repeat mode, falling back to the playlist or the service
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getActivityPreferences();
		// The stored name defaults to OFF when absent, so the fallback below runs only when prefs
		// is null; a stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(keyRepeatMode, Playlist.RepeatMode.OFF.name())) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	// Saved shuffle mode, falling back to the playlist or the service
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getActivityPreferences();
		// Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(keyPlaylistMode, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Called from onPause and before a manual refresh; nothing is written before the layout
	 * manager exists.
	 */
	private void savePlaylistState() {
		// Store the list position, the play state and the current track.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION (-1) comes back when no row is fully visible, for example a row taller
			// than the list, and the saved index then falls back to 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			final SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt(SavedListIndex, index);

					// Play state and current index are saved only with a playlist; the list index
					// is saved either way.
					if (playlist != null) {
						editor.putString(SavedPlayerState, playlist.playerState.name());
						editor.putInt(SavedCurrentTrack, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the menu each time it is created: share becomes an always-visible action when
	 * showShareAction is set, and the refresh item stays only while refreshNeeded is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) { // item != null is always true here
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping refreshItem lets startRefreshAnimation find it later; a spinner asked for
		// earlier through progressPending is started now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater to a three-argument overload in the base class, which gives the
		// final result.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each showing of the menu, so the checked submenu entries follow the saved
		// modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleSubmenu = shuffleItem != null ? shuffleItem.getSubMenu() : null;

		if (shuffleSubmenu != null) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
			int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			MenuItem submenuItem = shuffleSubmenu.findItem(itemId);

			if (submenuItem != null) {
				submenuItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubmenu = repeatItem != null ? repeatItem.getSubMenu() : null;

		if (repeatSubmenu != null) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			int itemId;

			// OFF shares the default branch, so any other repeat mode also checks "off".
			switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				case OFF:

				default:
					itemId = R.id.repeat_mode_off;
					break;
			}

			MenuItem submenuItem = repeatSubmenu.findItem(itemId);

			if (submenuItem != null) {
				submenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handle item selection.
		boolean handled = false;
		// Items that set handled are consumed here; the rest, the two shuffle items included, also
		// go to the base class.
		final int itemId = menuItem.getItemId();

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The list position is saved first so refreshPlaylistView can scroll back to it when
			// the expanded playlist arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				// For analytics
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat entries act only with a playlist; without one they fall through to the base
			// class.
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

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.stop:
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			case R.id.share:
				// The share text is built in order of preference: the service's now-playing text
				// with the track uri when shareable, else the activity playlist's current item,
				// else "listening to" plus the app name. Example: service text X with a shareable
				// item gives the listening_to text for X, a space and the uri.
				String nowPlayingText = "";

				if (audioService != null && audioService.hasTrack()) {
					String serviceTitle = audioService.getNowPlayingText();

					// The service's text is skipped when it equals no_track, so an idle service
					// gives no "listening to" line for that placeholder.
					if (serviceTitle != null && serviceTitle.length() > 0 && ! serviceTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, serviceTitle);
					}

					AudioItem item = audioService.getCurrentItem();

					if (item != null && item.isUrlShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					String playlistTitle = AppUtils.getAppName(this, appNameId);
					nowPlayingText = getString(R.string.listening_to, playlistTitle);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);

				handled = true;
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * True only when the service is known and plays the same playlist; it gates the broadcast
	 * handling and the control updates below.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Only valid indices get a menu; every entry added carries the position as item id so
		// onContextItemSelected can find the track.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(SHOW_TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as isPhone decides.
			if (ringtoneEnabled && isPhone()) {
				menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone); // groupId, itemId, order, title
			}

			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound); // groupId, itemId, order, title
			}

			if (shareEnabled) {
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share); // groupId, itemId, order, title
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The "item id" is our track number because the menu is specifically
		// for a track item.
		final int position = item.getItemId();

		// NO_POSITION (-1) as item id cannot be a track, so the base class handles the item.
		if (position == RecyclerView.NO_POSITION) {
			// Unknown menu
			return super.onContextItemSelected(item);
		}

		// handled starts true and only the default branch clears it, so known groups are consumed
		// even when their own conditions skip the action.
		boolean handled = true;
		final int group = item.getGroupId();

		switch (group) {
			// All three tone types follow one chain: without write-settings access the settings
			// prompt comes first and onActivityResult resumes with the storage step; with access
			// the storage step runs at once and ends in setRingtone.
			case RINGTONE_GROUP_ID: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetRingtone(Permission_Ringtone, position);
					} else {
						requestSettingsThenSetRingtone(Permission_Ringtone, position);
					}
				}

				break;

			case NOTIFICATION_SOUND_GROUP_ID:

				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetRingtone(Permission_Notification, position);
					} else {
						requestSettingsThenSetRingtone(Permission_Notification, position);
					}
				}

				break;

			case ALARM_SOUND_GROUP_ID:

				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetRingtone(Permission_Alarm, position);
					} else {
						requestSettingsThenSetRingtone(Permission_Alarm, position);
					}
				}

				break;

			case SHARE_GROUP_ID:

				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(position);

						if (trackItem != null) {
							String text = getNowPlayingText(trackItem);

							if (text.length() == 0) {
								String siteTitle = AppUtils.getAppName(this, appNameId);
								text = getString(R.string.listening_to, siteTitle);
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

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;

			case SHOW_TRACK_INFO_MENU_GROUP_ID:

				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(position);

					if (trackItem != null) {
						trackItem.type.isLiveStream();
						// Only the item is stored here; showing the progress dialog runs
						// onPrepareDialog, which picks and starts the fetch task.
						trackInfoItem = trackItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}

				break;

			case PLAY_NOW_GROUP_ID:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case PLAY_NEXT_GROUP_ID:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// For the track the service is playing from this playlist, the service seeks to 0 and,
			// with a bound cache, its saved progress is zeroed; for other tracks only the cache
			// progress is zeroed, which needs a bound cache service. Rows are redrawn only after a
			// reset happened.
			case RESET_TRACK_GROUP_ID:

				if (audioService != null && playlist != null) {
					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}

						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Pause and stop act only on the row that is current in the playlist the service is
			// playing; any other row is ignored.
			case PAUSE_TRACK_GROUP_ID:

				if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

				break;

			case STOP_TRACK_GROUP_ID:

				if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;

			case DELETE_CACHED_GROUP_ID:

				if (playlist != null) {
					AudioItem activeItem = playlist.getItem(position);

					if (activeItem != null) {
						// With the cache service bound the entry is deleted directly; otherwise a
						// DELETE intent with the uri starts the service.
						if (audioCacheService != null) {
							audioCacheService.delete(activeItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", activeItem.uri);
							startService(deleteIntent);
						}
					}
				}

				break;

			// Only downloadable, non-live tracks qualify. A PLAY intent for the service with track
			// index, player type 0, playlist id, manager prefix and title is wrapped in a
			// PendingIntent and given to the cache download as its autoplay action, so the cache
			// service can fire it after the download.
			case PLAY_AFTER_DOWNLOAD_GROUP_ID: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(position);

					if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodeGenerator, so the
						// load intent and the play intent never share a request code.
						int selfRequestCode = RequestCodeGenerator.next();
						final Playlist activePlaylist = playlist;
						final String title = trackItem.title;
						Intent audioIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);

						if (activePlaylist != null) {
							audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", activePlaylist.id);
						}

						audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX", Audio540972_PlaylistManager.getActionPrefix());

						if (title != null && ! title.isEmpty()) {
							audioIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", title);
						}

						// Intent for the playlist manager, so that the playlist can be loaded before playing
						final Intent loadIntent = Audio540972_PlaylistManager.createLoadIntent(this, "Audio540972_playlist.json");
						audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						final PendingIntent pendingIntent = PendingIntent.getService(this, selfRequestCode, audioIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								// With the cache bound the download is asked for directly; the
								// unbound path below expresses the same autoplay request through
								// the AUTOPLAY and AUTOPLAY_INTENT extras instead.
								audioCacheService.download(trackItem.uri, false, true, pendingIntent);
							} else {
								// Cache service isn't bound, but we can still start it
								// and configure for download.
								final Intent downloadIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}

			break;

			// Same eligibility as above but without an autoplay intent; AUTOPLAY false is sent
			// when the cache service has to be started.
			case DOWNLOAD_ONLY_GROUP_ID: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(position);

					if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri);
						} else {
							// No cache service, but we can still start it
							final Intent downloadIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
			}

			break;

			case CANCEL_DOWNLOAD_GROUP_ID: {
				final Playlist activePlaylist = playlist;

				// Cancelling needs a bound cache service; without one nothing happens.
				if (activePlaylist != null && audioCacheService != null) {
					AudioItem trackItem = activePlaylist.getItem(position);

					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
			}

			break;

			// Unknown groups go to the base class.
			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Storage step of the tone chain: the request is remembered, and if storage write access is
	 * missing the user is prompted and the chain resumes in onRequestPermissionsResult with
	 * pendingTrackIndex. With access already granted the tone is set at once and the pending
	 * fields are reset.
	 */
	private void requestStorageThenSetRingtone(int type, int position) {
		// Remember the request for the permission callback
		this.pendingRequestType = type;
		this.pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the platform reports that the user declined
			// before; otherwise the system prompt opens directly with type as its request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener yesno = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from pendingRequestType, which still
								// holds type unless the dialog was dismissed in between.
								ActivityCompat.requestPermissions(Audio540972.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:

							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, yesno, cancelListener);
			} else {
				// Show permission UI.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

			return;
		}

		// Otherwise set the tone.
		switch (type) {
			// A type other than the three Permission values sets nothing but still clears the
			// pending fields.
			case Permission_Ringtone: // ringtone
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case Permission_Notification:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case Permission_Alarm:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Reset to invalid values
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * One listener handles both buttons, telling them apart by the which argument; a back press or
	 * outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener yesno, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesno).setNegativeButton(android.R.string.cancel, yesno).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Each request code maps to its RingtoneManager type; an empty grantResults, as when the
		// request is interrupted, counts as not granted.
		switch (requestCode) {
			case Permission_Ringtone:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case Permission_Notification:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case Permission_Alarm:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset to invalid values
		pendingRequestType = -1;
		// Cleared after every result, including codes passed on to the base class.
		pendingTrackIndex = -1;
	}

	/**
	 * Settings step of the tone chain: after the user confirms, the system write-settings screen
	 * for this package opens, and onActivityResult with Permission_System continues from the
	 * remembered type and track.
	 */
	private void requestSettingsThenSetRingtone(int type, int position) {
		// Ask for the system settings permission first;
		// remember the request for the activity result
		this.pendingRequestType = type;
		this.pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener yesno = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri must name this application so the settings screen opens
						// on its own entry.
						intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
						startActivityForResult(intent, Permission_System);
						break;

					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, yesno, cancelListener);
	}

	/**
	 * True if system settings may be written (always before Android 6.0, i.e. API 23)
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Clears the pending task and item first, so a later cancel of the progress dialog does
	 * nothing, then builds the dialog text on the handler's thread and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// The identity test matches only the shared empty() instance; with no metadata
					// the dialog shows just the item title and an empty status section, which
					// onPrepareDialog then hides.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");

						// Example: item title "Radio" with song title "Song" gives "Radio", a
						// blank line, then "Song"; an empty song title leaves just "Radio".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							// No stream title, use the item title
							trackInfoTitle = item.title;
						}

						// The status section lists online or offline (a non-zero status means
						// online), current and unique listeners, peak, maximum and bitrate, one
						// per line with the platform line separator.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + (getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline) + (getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + newline) + (getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline) + getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are cleared so their sections stay hidden; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the view only while it is set.
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewBadHtml(String html) {
		// True for a non-null uri other than lastBadHtml; with lastBadHtml null every non-null uri
		// qualifies.
		return html != null && ! html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The view is inflated without a parent and kept in trackInfoView; the managed
				// dialog is created once and reused, so onPrepareDialog refills it on each
				// showing.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); // null layout parent
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both closing paths clear showingTrackInfo so onSaveInstanceState no
						// longer records an open dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog so the
				// next request builds a fresh one; once showTrackInfo has cleared trackInfoTask
				// this does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							// User cancellation request
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is about to show, so all content comes from fields
		// rather than from state kept in the dialog.
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View container;

		switch (id) {
			case DIALOG_TRACK_INFO:

				// Each section below is shown, heading and line included, only when its text is
				// non-empty; otherwise all three of its views are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					container = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (container != null) {
							container.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (container != null) {
							container.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					container = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (container != null) {
							container.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (container != null) {
							container.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					container = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (container != null) {
							container.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (container != null) {
							container.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					container = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (container != null) {
							container.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (container != null) {
							container.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					container = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (container != null) {
							container.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Scrolling is posted so it runs after layout, when the
								// description's height is known; trackInfoScrollY is 0 for a newly
								// fetched track.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (container != null) {
							container.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;

			case DIALOG_GET_TRACK_INFO:

				// Live streams use MetadataFetchTask unless the uri equals lastBadHtml. Assets use
				// ArtworkFetchTask on an asset descriptor. Anything else uses HttpInfoTask on the
				// uri. With no item, the progress dialog is just removed.
				final AudioItem item = trackInfoItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewBadHtml(item.uri)) {
							trackInfoItem = item;
							// The task is kept in trackInfoTask so cancelling the progress dialog
							// can stop it.
							MetadataFetchTask metadataReader = new MetadataFetchTask(new Audio540972_MetadataListener(this, item));
							trackInfoTask = metadataReader;
							metadataReader.execute(item.uri);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoCallback listener = new Audio540972_TrackInfoListener(this, item);

						// Assets are opened through AssetManager.openFd; a missing asset throws
						// IOException and leads to the fallback posted below.
						if (item.isAsset()) {
							ArtworkFetchTask artworkReader = new ArtworkFetchTask(listener);
							trackInfoTask = artworkReader;

							try {
								String uri = item.uri;
								Playlist folderSource = playlist != null ? playlist : Audio540972_PlaylistManager.getCurrentPlaylist();
								String folder = folderSource != null ? folderSource.assetFolder : null;
								// Example: assetFolder "audio" and uri "a.mp3" give "audio/a.mp3";
								// a null or empty folder uses the uri alone. The folder comes from
								// the activity's playlist, or the manager's when the field is
								// null.
								String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;

								AssetFileDescriptor fd = getAssets().openFd(path);
								artworkReader.execute(fd);
							} catch (IOException ioex) {
								ioex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									// The pending fields are cleared first, then the fallback is
									// posted to the handler.
									handler.post(new Audio540972_TrackInfoFallback(this, item));
								}
							}
						} else {
							HttpInfoTask metadataReader = new HttpInfoTask(listener);
							trackInfoTask = metadataReader;
							metadataReader.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With no item to fetch, the progress dialog is removed after it has been
					// shown.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the write-settings screen's result is handled here: with access now granted the
		// chain moves on to the storage step for the remembered track, otherwise the request is
		// dropped.
		if (requestCode == Permission_System) {
			if (canWriteSettings()) {
				// request was for ringtone permission
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					requestStorageThenSetRingtone(this.pendingRequestType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules one out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int position, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid index, a non-live
		// track, and for ringtones a phone. Each failed check shows its own toast; passing all
		// sends the item, the playlist's asset folder and the type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist playlist = this.playlist;

			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
						toast.show();
					} else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
						intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getRingtoneTypeName(int type) {
		// The three RingtoneManager types map to display names; any other value throws
		// IllegalArgumentException, so callers must pass only those three.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private String getNowPlayingText(AudioItem trackItem) {
		// Builds the title plus "(artist, album, year)" with only the parts present, adds the uri
		// when shareable, and wraps the result in listening_to. Example: title "T", artist "A",
		// album "B" and no year give "T (A, B)"; with no title the uri is used alone.
		String nowPlayingText = "";

		if (trackItem != null) {
			String title = trackItem.title;

			if (title != null && title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				nowPlayingText = title;

				if (trackItem.isUrlShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += trackItem.uri;
				}
			} else {
				String url = trackItem.uri;

				if (url != null && url.length() > 0) {
					nowPlayingText = trackItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play hands the playlist to the service and starts its current index, or 0 without a
			// playlist; pause and stop forward to the service; previous and next move the service
			// when it plays this list, otherwise they only move the activity's playlist and redraw
			// the rows.
			int id = view.getId();

			if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // For analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
				if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Each press moves the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF.
                switch (mode) {
                    case OFF:
                        // change to play current track over and over
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // change to repeat whole list
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // change to not repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
	}

	void startRefreshAnimation() {
		// With the refresh item present the spinner is its expanded action view; otherwise
		// progressPending defers it to onCreateOptionsMenu and, through the Bundle, across
		// recreation.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			// It's not ready yet...
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// progressPending is cleared even without a menu item, so a stopped spinner is not started
		// again later.
		progressPending = false;
	}

	private void loadPlaylist(long maxAge) {
		// PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED adopts the saved playlist,
		// PLAYLIST_NOT_LOADED falls back to a full expansion.
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540972.PlaylistManager.action.LOAD", null, this, Audio540972_PlaylistManager.class);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540972_playlist.json");
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540972.PlaylistManager.action.SAVE", null, this, Audio540972_PlaylistManager.class);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540972_playlist.json");
		// Handed over through the static setter before startService, so the SAVE request sees the
		// activity's current playlist.
		Audio540972_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Decides whether the new playlist replaces the one in the service.
			boolean playbackPending = true;

			if ("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Reads as audioService == null || (service playlist non-null && different).
				// Example: a service with no playlist keeps playbackPending true and receives the
				// loaded one; a service playing another list keeps its own.
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					playbackPending = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager shares its result through its static current playlist; the activity
				// adopts that object and applies the saved shuffle and repeat modes to it.
				Playlist loadedPlaylist = Audio540972_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaylistState(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after a load writes the adopted playlist back through the
					// manager.
					savePlaylist();

					if (playbackPending) {
						// playbackPending can be true here only with a non-null audioService, per
						// the test above.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerControls();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it again
				expandPlaylist();
			} else if ("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the load case but without a save, since the expand request already asked
				// for SAVE_AFTER_EXPANDING.
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					playbackPending = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio540972_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaylistState(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playbackPending) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.selratia.adham_slimane.Audio540972.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
				if (result != null) {
					// The STATUS extra must hold a PlaylistStatus name; load and save errors keep
					// the current playlist, and only an expansion error stops the spinner.
					PlaylistStatus expansionStatus = PlaylistStatus.valueOf(result);

					switch (expansionStatus) {
						case ERROR_LOADING:

						case ERROR_SAVING:
							// Continue with the current data.
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reflects service broadcasts in the panel and the rows only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int playerType;

			String action = intent.getAction();

			// Update UI ONLY if we are showing the playlist that is being played.
			if (! isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
				playerType = intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE",
						0);
				// The STATE extra must be a PlayState constant name for valueOf.
				AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);

				switch (state) {
					case Paused:
						// Paused shows the play button and blinks the time; Playing reloads all
						// controls and stops the blink; Preparing resets position and takes the
						// service's title; Stopped resets time and position and may blank the
						// title.
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;

					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						resetTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();

						// The title is blanked unless it already shows no_track, so the idle text
						// stays.
						if (statusText != null) {
							String noTrack = getString(R.string.no_track);

							if (! statusText.equals(noTrack)) {
								setTrackTitle("");
							}
						}

						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The SEEK_POSITION extra becomes both the progress and the formatted time;
					// nothing changes while seekBar is null.
					int seekPos = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");

				// Example: an empty text becomes no_track; a non-empty text while the service is
				// Stopped becomes "" unless the title already shows no_track, in which case it is
				// shown as sent.
				if (trackText == null || trackText.length() == 0) {
					trackText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped) {
					if (statusText != null) {
						String stopText = getString(R.string.no_track);

						if (! statusText.equals(stopText)) {
							trackText = "";
						}
					}
				}

				setTrackTitle(trackText);
			} else if ("com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.selratia.adham_slimane.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track
	private void transferPlaylistState(Playlist playlist) {
		// Nothing happens without a service or a playlist; a service without a playlist is simply
		// given the new one.
		if (audioService != null && playlist != null) {
			Playlist activePlaylist = audioService.getPlaylist();

			if (activePlaylist != null) {
				Playlist.prepare();

				// When the service already holds the activity's own instance no index mapping is
				// needed; a different playlist in the service ends the method without handing
				// anything over.
				if (! activePlaylist.isSameInstance(this.playlist)) {
					if (! activePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					int currentIndex = activePlaylist.getCurrentIndex();

					// The service's current item is looked up in the new playlist when the old
					// index is -1 or no longer points at that item, first by item and then by uri.
					// Example: the service plays uri U; if the new list has U at 3, index 3
					// becomes current.
					if (currentIndex == -1 || ! AudioItem.areEqual(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();

						if (trackItem != null) {
							currentIndex = playlist.indexOf(trackItem);

							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(trackItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index that was not found (-1) leaves the new playlist's current index
					// unchanged.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist takes the service's play state before it is handed to the
				// service.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	// True if the cached file exists on storage
	private boolean isCachedFilePresent(String uri) {
		// Requires a bound cache service and a non-empty uri before touching the file system.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Reconciles cache entries with files and the settings for every track. Entries marked in cache
	 * stay only while caching is enabled and the file is present. DOWNLOADED entries are either
	 * marked in cache or reset to NONE. QUEUED entries start downloading when auto-download is
	 * enabled. PLAYING or STREAMING entries that are not the current track become STOPPED. The
	 * current track takes the service's state. The result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set before execute, since doInBackground reads the activity's fields through it
		 * on a worker thread.
		 */
		Audio540972 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean modified = false;

			if (playlist != null && activity.audioCacheService != null) {
				// isWifi holds the cache-enabled setting and isOnline the auto-download setting,
				// and the checks below use them in those roles.
				boolean isWifi = CacheSettings.isCacheEnabled();
				boolean isOnline = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Some modifications to the cache are for the current track only
					boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist the current item is
					// AudioItem.empty(); current-track handling below also requires
					// isActivePlaylist, so no track of this list is treated as current.
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();

					// The loop stops early once the task is cancelled.
					for (int i = 0; i < n && ! isCancelled(); ++i) {
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem == null) {
							continue;
						}

						String uri = trackItem.uri;
						boolean isCurrentTrack = trackItem.isSameAs(currentItem);

						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// An in-cache entry stays marked only while caching is enabled and its
							// file is on storage; otherwise it is marked not cached.
							if (cacheItem.isCached) {
								// With caching off, every in-cache entry is marked not in cache,
								// even when the file exists.
								if (! (isWifi && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setCached(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								// A finished download is marked cached when caching is on and the
								// file exists, and is reset to NONE otherwise; either way the row
								// changes.
								if (isWifi && activity.isCachedFilePresent(uri)) {
									activity.audioCacheService.setCached(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
								}

								modified = true;
							}

							CacheItem.Status state = cacheItem.state;

							// Queued tracks start downloading only with auto-download on, and only
							// when downloadable and not live.
							if (isOnline && state == CacheItem.Status.QUEUED) {
								if (trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
									activity.audioCacheService.download(trackItem.uri);
								}
							} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (! isActivePlaylist || ! isCurrentTrack)) {
								// PLAYING or STREAMING marks left on tracks that are not playing
								// now become STOPPED.
								activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
								modified = true;
							}
						}

						// The current track takes the service state: STREAMING or PLAYING while
						// playing, PAUSED while paused; any other state skips the track without
						// marking a change.
						if (isActivePlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
								}
							} else {
								if (! activity.audioService.isPaused()) {
									continue;
								}

								activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
							}

							modified = true;
						}
					}
				} else {
					// Without the audio service, only the file and caching checks run.
					int n = activity.playlist.size();

					// Without the service only the cached-file and caching checks run, and each
					// entry they change marks the pass as modified.
					for (int i = 0; i < n && ! isCancelled(); ++i) {
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem == null) {
							continue;
						}

						String uri = trackItem.uri;

						if (! activity.audioCacheService.contains(uri)) {
							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.getItem(uri);

						if (cacheItem.isCached) {
							if (isWifi && activity.isCachedFilePresent(uri)) {
								continue;
							}

							activity.audioCacheService.setCached(uri, false);
						} else {
							if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
								continue;
							}

							if (isWifi && activity.isCachedFilePresent(uri)) {
								activity.audioCacheService.setCached(uri, true);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
							}
						}

						modified = true;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}

			return modified;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The adapter is redrawn once, only when a pass changed something and was not
			// cancelled.
			if (! isCancelled()) {
				boolean modified = result.booleanValue();

				if (modified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Posted on the seek bar and reposted every 1000 ms only while the service is playing,
			// so it ends by itself on pause or stop, or when the seek bar or service is gone.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();

					// -1 means no position is known; the time then shows 0:00.
					if (pos != - 1) {
						seekBar.setProgress(pos);
						String timeString = TimeFormatter.format(pos);
						setCurrentTime(timeString);
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayerControls() {
		// Looked up again on each call, because onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			String trackTitle;

			// With no service, or a service on another playlist, the panel is reset to an idle
			// state and the rows are redrawn.
			if (audioService == null || ! isPlayingCurrentPlaylist()) {
				// Could be null audioService, or current audioService may be
				// playing a different playlist.

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				trackTitle = getString(R.string.no_track);
				setTrackTitle(trackTitle);
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			this.seekBar.setEnabled(true);
			boolean hasStream = audioService.hasTrack();

			if (hasStream) {
				// The seek bar's max is the track duration, so positions from the service and from
				// POSITION_CHANGED use the same unit.
				seekBar.setMax(audioService.getDuration());

				// The service's text replaces the title only when the title view was dropped, no
				// title was ever set, or the title is no_track; otherwise an earlier message such
				// as an error stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}

				int seekPos = audioService.getCurrentPosition();

				if (seekPos != -1) {
					this.seekBar.setProgress(seekPos);
					String timeString = TimeFormatter.format(seekPos);
					setCurrentTime(timeString);
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				if (duration != - 1) {
					String timeString = TimeFormatter.format(duration);
					setTotalTime(timeString);
				} else {
					setTotalTime("0:00");
				}

				// Starts the once-a-second updater only while playing.
				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}

			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this activity's playlist; while a service
					// exists the time text follows the thumb either way.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							String timeString = TimeFormatter.format(progress);
							setCurrentTime(timeString);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			};

			this.seekBar.setOnSeekBarChangeListener(listener);

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only while the service plays this playlist; otherwise the play button is
		// shown.
		if (playing && isPlayingCurrentPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			// Exactly one of play and pause is visible when both are found: pause while playing,
			// play otherwise.
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		TextView textView = totalTimeView;

		if (textView != null) {
			textView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		TextView textView = currentTimeView;

		if (textView != null) {
			textView.setText(timeString);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists yet, so the title saved in the
		// Bundle is current.
		this.statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		TextView textView = titleView;

		if (textView != null) {
			textView.setText(title);
		}
	}

	void resetTimeBlink() {
		BlinkTimer helper = blinker;

		// Stops the blinker and shows the time again; with no time view found yet nothing changes.
		if (helper != null && currentTimeView != null) {
			helper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Update the shuffle indicator to reflect the current shuffle mode.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			Drawable shuffleIndicator;

			// SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode
			// reset the icon and tint it inactive.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleIndicator);
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleIndicator);
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Update the repeat indicator to reflect the current repeat mode.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			Drawable drawable;

			// ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat
			// icon, tinted active for ALL_TRACKS and inactive for OFF.
			switch (mode) {
				case ONE_TRACK:
					drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created on first use and reused, so rapid toggles replace the shown
			// text instead of queuing separate toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
}
