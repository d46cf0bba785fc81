/*
 * Runs an audio playlist screen. It builds or requests a playlist, shows it in a RecyclerView, and
 * sends playback requests as start intents to a bound AudioService, while a playlist manager
 * service loads, expands and saves the playlist in the background. onStart binds the player
 * service and registers three local broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters them. The activity's playlist field is shared with the service, and on connect, load
 * and expand the code reconciles the two so a service that is already playing keeps its track.
 * Service broadcasts drive the seek bar, time labels, play/pause buttons and title, while the
 * menus set shuffle and repeat, share text, manage cached downloads, show track metadata dialogs
 * and, after settings and storage permission checks, hand a track to a ringtone service.
 */
package com.selratia.adham_slimane;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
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

public class Audio540975 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	private static boolean loggingEnabled = true;

	/**
	 * The field is static, so one checker is shared by every instance of this activity;
	 * isParentReachable passes it the current activity and the "material" key.
	 */
	@SuppressWarnings("StaticFieldLeak")
	private static ParentChecker parentChecker = new ParentChecker();

	// Status
	private String statusText;
	/**
	 * -1 means the app name resource id is not resolved yet; onCreate looks it up once per
	 * instance, and the share fallbacks use it to build the "listening to" text from the app name.
	 */
	int appNameId = -1;
	/**
	 * Holds the background colour last received in onToolbarSwatchReady, which is applied to the
	 * music controls bar.
	 */
	private int swatchColor;

	// Broadcasts
	private LocalBroadcastManager broadcastManager;

	// Pending permission request
	private int pendingPermissionType = -1;
	/**
	 * The type is a context menu group (1 ringtone, 2 notification, 3 alarm) and the action is the
	 * playlist position; -1 in both means nothing is pending. Every path that ends a request
	 * (grant, denial, cancel, negative button) resets both together.
	 */
	private int pendingPermissionAction = -1;

	// Dialogs
	private View trackInfoView;

	// Track info
	int trackInfoScrollY;
	/**
	 * These strings are filled by applyTrackInfo or restored from saved state; onPrepareDialog for
	 * dialog 2 reads them and hides any section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch for dialog 3 is pending. It is saved under
	 * "GettingTrackInfo", so a recreated activity loads the playlist with a max age of 0 instead
	 * of a day.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and it is cleared as soon as showTrackInfo receives a result.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with a live stream's uri by differsFromLastBadHtml; when they are equal the fetch
	 * is skipped and empty metadata is shown. It is volatile so that a write on one thread is
	 * visible to reads on another.
	 */
	volatile String lastBadHtml;

	// Playlist loading
	private boolean playlistExpandable;

	// Player
	private int activeColor = 0xdfffffff; // Set default active color to white by default
	private int inactiveColor = 0xdfffffff; // Set default inactive color to white by default
	/**
	 * When true and no auto-play track is pending, onServiceConnected or refreshPlaylistAdapter
	 * starts track 0 and then clears the flag; onCreate resets it to false.
	 */
	private boolean refreshPending;

	// Service
	private boolean serviceBound = false;
	/**
	 * serviceBinding records that bindService was called. onStart binds only when both flags are
	 * false, and onStop unbinds when either is set and then clears both, so bind and unbind calls
	 * stay paired.
	 */
	private boolean serviceBinding = false;

	// Toast
	private Toast statusToast = null;

	// Configuration change
	private boolean retainedInstance;

	// For saving list position
	protected RecyclerView recyclerView;
	/**
	 * Kept so that savePlaybackState can read the first fully visible row and
	 * refreshPlaylistAdapter can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	// Track info
	boolean showingTrackInfo;

	// Playlist
	private Playlist playlist;

	// Current player type
	private PlaybackStreamType playerType = PlaybackStreamType.STREAM;

	// Pending request
	private AudioCacheController.StatusListener cacheListener;

	// Menu
	private boolean shareMenuVisible = true;
	/**
	 * These flags decide which set-as and share entries onCreateContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Player UI
	private SeekBar seekBar;
	/**
	 * These view references are looked up lazily by the setters; onStop nulls trackTitleView and
	 * seekBar so the next use finds the current views again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on each blinker tick; because it starts false, the first tick hides the current time
	 * and the next one shows it.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks in
	 * showTrackInfo and onPrepareDialog change dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation once the item is found, and the flag survives
	 * recreation through saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true for expandable playlists
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private int lastRotation = -1;
	/**
	 * Reset and looked up again on every onCreateOptionsMenu; it stays null when needRefreshAction
	 * removed the item, and then start/stop animation fall back to the deferred flag.
	 */
	private MenuItem refreshItem;

	// Cache service
	private boolean cacheBound;
	/**
	 * Set only while the cache service connection is live. The context menu download, cancel,
	 * delete and reset actions use it directly when present, and otherwise send start intents to
	 * AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder, or this cast throws ClassCastException.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Points the service at the shared cache file first, then merges in the entries from
			// this screen's own cache file.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeFrom("Audio540975_cache.dat");
			isAutoPlayEnabled();
		}

		@Override public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The cache listener is dropped once the connection is lost.
			cacheListener = null;
			isAutoPlayEnabled();
		}
	};

	// Player service
	private AudioService audioService;
	/**
	 * Completes the bind begun in onStart or playTrack, then reconciles this activity's playlist
	 * with whatever the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been established, giving us the AudioService object we can use to
			// interact with the service. We've bound to AudioService, cast the IBinder and get AudioService instance.

			// Get service
			ServiceBinder binder = (ServiceBinder) service;
			// The reference may yield null, which is why the UI refresh and the playlist steps
			// below check audioService again.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Update UI
			refreshPlayerUi();
			isSeekUpdateEnabled();

			if (audioService != null)
			{
				// A service paused on this playlist makes the current time blink, matching what
				// the Paused broadcast does.
				if (isServicePlayingPlaylist())
				{
					AudioService.PlayState state = audioService.getState();
					if (state == AudioService.PlayState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}

			// Set playlist to service's playlist
			if (playlist != null && audioService != null)
			{
				// Get playlist from service
				Playlist servicePlaylist = audioService.getPlaylist();

				// With a non-empty service playlist, this activity adopts the service's instance
				// only when it is the same playlist, so the current index and order are shared; a
				// different playlist is left playing untouched. A null or empty service playlist
				// is replaced with this one.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();

				// A pending auto-play track takes priority over refreshPending, and both are
				// consumed so a later reconnect does not replay. For example, a launch with
				// AutoPlayTrack 3 plays index 3 and leaves autoPlayTrack at -1.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else
				{
					if (refreshPending)
					{
						playTrack(0);
						refreshPending = false;
					}
				}
			}

			// Both icons come from the stored preferences first, so they match the modes persisted
			// by setShuffleMode and setRepeatMode.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; the audioService reference is kept until onDestroy nulls
			// it.
			serviceBound = false;
		}
	};

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Blinker
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Alternates the current time view between visible and invisible on each timer tick while
		// playback is paused; stopTimeBlink makes it visible again.
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * -1 means no request. It is read from the "AutoPlayTrack" extra only on a fresh creation, and
	 * it is consumed by whichever of onServiceConnected or refreshPlaylistAdapter has both a
	 * playlist and a service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Delegates to the shared static checker with this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The names come from a string array resource, so changing the parent list needs no code
	 * change.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio540975_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls and list, restores the track info, status and menu state, and then either
	 * requests the playlist from the manager or builds it directly from the resource arrays.
	 * Service binding and the receivers wait until onStart.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// This local copy only chooses the playlist load age below; the field is set from saved
		// state separately.
		boolean showingTrackInfo = false;

		// Get activity title
		setToolbarTitle(R.string.Audio540975_activity_title);

		// Get music controls ViewStub and inflate views if it exists
		ViewStub musicControlStub = findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			// Inflate views
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id defined inside the inflated layout rather than overriding it with
			// one given by the stub.
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControlView = musicControlStub.inflate();
			if (musicControlView == null)
			{
				// Inflation failed, hide the stub
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// Get play button
		if (playButton == null) playButton = findViewById(R.id.play);
		// Every control routes to onClick, which tells them apart by view id; a button missing
		// from the layout is skipped.
		if (playButton != null) playButton.setOnClickListener(this);

		// Get pause button
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		// Get prev button
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		// Get next button
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		// Get shuffle button
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		// Get repeat button
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Setup recycler view
		recyclerView = findViewById(R.id.recycler);
		// The list's size does not change with item content, so layout passes can skip measuring
		// the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get default color
		if (appNameId == -1)
		{
			appNameId = AppUtils.getAppNameId(this);
		}

		// Get parameters
		boolean gettingTrackInfo = false;
		// Restores the dialog, status and menu flags saved by onSaveInstanceState; the keys must
		// match the ones written there exactly.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a metadata fetch was in progress when the state was saved.
			if (this.trackInfoItem != null) gettingTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Shows the saved status text immediately, before any service connects.
			if (statusText != null) setTrackTitle(statusText);

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Get intent info
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// Unless the manager is loading or expanding, an expandable playlist is loaded from its
		// saved file, and a PLAYLIST_NOT_LOADED reply falls back to expanding it. Other playlists are
		// built directly from the resource arrays.
		if (Audio540975_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Expandability depends only on the track type and file arrays, so the same answer
			// comes back on every call.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540975_track_types, R.array.Audio540975_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is in milliseconds: 0 when the track info dialog was open or a fetch
				// was pending, otherwise 86400000, which is 24 hours.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 86400000L);
			}
			else
			{
				// Non-expandable playlists are built directly from the four track arrays with the
				// stored shuffle and repeat modes, then shown at once without going through the
				// manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio540975/playlist_982570_841869_540975";
				Playlist.PlaylistExpander trackExpander = expander.setTrackResources(this, R.array.Audio540975_track_files, R.array.Audio540975_track_titles, R.array.Audio540975_track_descriptions, R.array.Audio540975_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on a fresh start; after
			// recreation the restored values stand, and the manager's broadcast delivers the
			// playlist later.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio540975_track_types, R.array.Audio540975_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The options menu may not exist yet, so startRefreshAnimation may only record
			// progressWhenReady for onCreateOptionsMenu to act on.
			if (Audio540975_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// The hardware volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 asks applyThemeColors to derive the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A colour of -1 takes the active colour from the toolbar theme's text colour when that theme
	 * resolves, and otherwise keeps the current value. The inactive colour starts equal to the
	 * active one and is then derived from it through the theme. The shuffle and repeat indicators
	 * get the inactive tint, and the other controls get the active one.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			@StyleRes int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;

		@StyleRes int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRes), activeColor);

		// Set text colors to backdrop/text color
		ImageView play = findViewById(R.id.play);
		if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(activeColor);

		ImageView prev = findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = findViewById(R.id.next);
		if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(activeColor);
	}

	/**
	 * A background of -1 means no swatch, so the controls keep their background; the primary
	 * colour is passed through, and -1 there falls back to the theme.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
	{
		// Set background color of music controls
		if (backgroundColor != -1)
		{
			swatchColor = backgroundColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(swatchColor);
		}

		applyThemeColors(primaryColor);
	}

	/**
	 * Lower-cases the type name and appends a suffix, which gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player service at most once per start/stop cycle and registers the player,
	 * ringtone and playlist manager receivers. All are released in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get player type
		playerType = PodcastPreferences.getStreamType(this);

		// Bind to service
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;

			// Bind to player service
			Intent playerIntent = new Intent("com.selratia.adham_slimane.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Add player receiver
		if (audioServiceReceiver == null)
		{
			// Construct intent filter
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create broadcast receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Add set ringtone receiver
		if (setRingtoneReceiver == null)
		{
			// Construct intent filter
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create broadcast receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Add playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			// Construct intent filter
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create broadcast receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// This runs before the new binding connects, so it uses whatever audioService still holds;
		// onServiceConnected refreshes the UI again.
		refreshPlayerUi();
	}

	/**
	 * After the screen returns, an expandable playlist is expanded again when the manager's status
	 * is EXPANDED, or reloaded with a one-day max age when it is SAVED; any other status leaves it
	 * alone.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio540975_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Called when an activity loses focus
	@Override
	protected void onPause()
	{
		// Saves the list position and player state on every pause, so refreshPlaylistAdapter can
		// scroll back to the same row.
		super.onPause();

		savePlaybackState();

		// onRetainCustomNonConfigurationInstance sets this to true during a configuration change;
		// each pause clears it.
		retainedInstance = false;
	}

	/**
	 * Reloads the banner into the same layout that onCreate used.
	 */
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding it, cancels cache
	 * syncing, unbinds the player and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		// The save is skipped while the manager is already saving or expanding, so no second
		// request is queued on top of a running one.
		super.onStop();

		// Save playlist
		if (playlistExpandable)
		{
			if (Audio540975_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}

		// Cancelling with interruption lets the sync loop stop at its next isCancelled check.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding whenever a bind was started, even one that has not connected yet, keeps it
		// paired with the bindService call.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Remove audio service receiver if it exists
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove set ringtone receiver if it exists
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Remove playlist manager receiver if it exists
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these references makes the setters and the seek bar code look the views up
		// again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata fetch and drops the service reference. The instance state was already
	 * saved before this point, so clearing trackInfoItem does not lose a pending fetch.
	 */
	@Override protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		this.trackInfoItem = null;

		audioService = null;

		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is written only while the track info dialog is showing; otherwise onCreate
	 * reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Expands the playlist through the playlist manager
	 */
	private void expandPlaylist()
	{
		// Expand playlist
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540975.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540975_PlaylistManager.class);

		// The manager's current playlist is set before the EXPAND intent is sent. The intent
		// carries the resource ids of the four track arrays, the JSON file name, and a flag asking
		// the manager to save after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio540975/playlist_982570_841869_540975";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist expanderPlaylist = expander.build();
		Audio540975_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540975_track_files);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540975_track_titles);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540975_track_descriptions);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540975_track_types);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540975_playlist.json");
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The animation keeps running until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
		// arrives, or until onStop stops it.
		startRefreshAnimation();
	}

	/**
	 * Sets a playlist to a list view
	 */
	@SuppressLint("RestrictedApi") private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) return;

		// Get recyclerView adapter
		if (recyclerView.getAdapter() == null)
		{
			// Create adapter from the playlist
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio540975));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
		}

		// Scroll to last saved list position
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null)
		{
			// listIndex is written by savePlaybackState on pause; without a saved value the list
			// starts at row 0.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		// Start playing this playlist
		if (playlist != null && audioService != null)
		{
			// A requested track starts only when the service is stopped or is
			// paused on a different list, so a service that is already playing is not interrupted.
			// The request is consumed either way.
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			}
			else
			{
				if (refreshPending)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false))
					{
						playTrack(0);
					}

					refreshPending = false;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override public final void onItemClick(int position)
	{
		if (position < 0) return;

		this.playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Playback starts only when the adapter has an item at that index and a service reference
	 * exists. The service gets this playlist with auto-play off and a play intent carrying the
	 * index, and the activity binds with the same intent if it is not already bound.
	 */
	private void playTrack(int trackIndex)
	{
		// Set current track
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			// Set playlist and track
			this.audioService.setPlaylist(playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoPlay(false);

			// Start playing with trackIndex
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clear text
			trackTitleView = null;

			// Connect to new service
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * This named preferences file holds the shuffle and repeat modes. The list position lives in
	 * the activity-private preferences returned by getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		// Create and retrieve a local instance of the preferences object.
		return getSharedPreferences("com.selratia.adham_slimane.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores the mode's
	 * name synchronously with commit, and shows a toast only when the status text is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		// Store repeat mode
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
		{
			showToast(statusText);
		}
	}

	/**
	 * The local playlist is shuffled first. The service's playlist is reshuffled only when there
	 * is no local playlist or its order differs from the local one. The mode is then stored and
	 * the icon updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		// Store shuffle mode
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
		{
			showToast(statusText);
		}
	}

	/**
	 * Returns the stored mode's name, or OFF when none is stored. A stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException. The playlist or service fallback is
	 * used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Retrieve the correct repeat mode we're currently in
		// If preference does not exist, get mode from either the playlist or service
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode mode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Works like getRepeatMode, but with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Retrieve the correct shuffle mode we're currently in
		// If preference does not exist, get mode from either the playlist or service
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode mode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, falling back to 0 when none is fully visible
	 * (NO_POSITION), together with the playlist's player state name and current index.
	 */
	private void savePlaybackState()
	{
		// Save index and playback state
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null)
			{
				// Get preferences editor
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					// Save player state
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and an animation requested before the menu existed starts here.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Get menu inflater
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			// Get the share menu item
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		refreshItem = null;
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Prepare shuffle mode and repeat mode submenus
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set shuffle mode checked
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries that match the stored modes on each menu preparation, so an
		// icon toggle in onClick is reflected the next time the menu opens.
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int nextId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(nextId);
				if (item != null) item.setChecked(true);
			}
		}

		// Set repeat mode checked
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int nextId;
				switch (mode)
				{
					case ONE_TRACK:
						nextId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						nextId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						nextId = R.id.repeat_mode_off;
				}
				item = submenu.findItem(nextId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that leave result false pass the item to the superclass as well. This includes both
	 * shuffle entries and the repeat entries when there is no playlist.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		boolean result = false;
		switch (itemId)
		{
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			// Share text comes from the service's now-playing text plus the uri when the item is
			// shareable, otherwise from the playlist's current item. When it is still empty, it
			// falls back to "listening to" with the app name.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The placeholder "no track" title is excluded, so it is never shared as a
					// track name.
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.isUrlShareable())
					{
						if (shareText.length() > 0) shareText = shareText + " ";
						shareText = shareText + trackInfo.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem trackInfo = playlist.getCurrentItem();
						shareText = buildNowPlayingText(trackInfo);
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}

				// Create intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			// Shows only a toast, and does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				// If we got here, the user's action was not recognized. Invoke the superclass to handle it.
				break;
		}

		if (result == false)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist. Receivers, buttons and the seek bar use it to ignore activity for other playlists.
	 */
	private boolean isServicePlayingPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The group id encodes the action and the item id carries the position, which
	 * onContextItemSelected decodes. The track info entry needs a non-null item, and the ringtone
	 * entry needs telephony hardware.
	 */
	@Override public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Add to context menu
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Groups handled here return true. Unknown groups and a position of -1 go to the superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// Get list item that was pressed
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Set shared intent
				case 4:
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// When the app cannot yet write system settings, the write-settings screen comes
				// first, and onActivityResult continues to the storage check after it returns.
				case 1:
					if (ringtoneMenuEnabled)
					{
						// Check if we can write to settings
						if (canWriteSettings())
						{
							// Check if we have permission to write to storage
							ensureStorageAndSetAs(groupId, position);
						}
						else
						{
							ensureWriteSettingsAndSetAs(groupId, position);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled)
					{
						// Check if we can write to settings
						if (canWriteSettings())
						{
							// Check if we have permission to write to storage
							ensureStorageAndSetAs(groupId, position);
						}
						else
						{
							ensureWriteSettingsAndSetAs(groupId, position);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled)
					{
						// Check if we can write to settings
						if (canWriteSettings())
						{
							// Check if we have permission to write to storage
							ensureStorageAndSetAs(groupId, position);
						}
						else
						{
							ensureWriteSettingsAndSetAs(groupId, position);
						}
					}
					break;

				// Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
				// starts the fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(3); // getting metadata
						}
					}
					break;

				case 15:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 14:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pauses only when the service holds this playlist and the position is its current
				// track.
				case 16:
					// Pause
					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				// Stops under the same condition as the pause group above.
				case 17:
					// Stop
					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// When the service is playing this position, it seeks to 0 and the cached progress
				// is zeroed as well; otherwise only the cached progress is reset, which needs a
				// bound cache service. The rows refresh in either case.
				case 18:
					// Reset play position
					if (audioService != null && playlist != null)
					{
						boolean updateUI = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							updateUI = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							updateUI = true;
						}

						if (updateUI)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				// Downloadable, non-live items only. The play request becomes a PendingIntent
				// carrying the index, playlist id, manager action prefix, title and a second
				// PendingIntent for the manager's load of the saved JSON, so playback can begin
				// when the download finishes. The two PendingIntents get distinct request codes.
				case 11:
					// Download and play when the download is complete
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
						{
							int requestId = RequestCodeGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX", Audio540975_PlaylistManager.getActionPrefix());
							if (title != null && title.isEmpty() == false)
								playIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", title);
							Intent loadIntent = Audio540975_PlaylistManager.createLoadIntent(this, "Audio540975_playlist.json");
							playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playPendingIntent != null)
							{
								// The bound cache service takes the request directly; otherwise a
								// DOWNLOAD start intent carries the same auto-play request.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								}
								else
								{
									// Construct intent and start download
									Intent intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
									intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download only
				case 12:
					// Same eligibility as group 11, but with no auto-play request attached.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
						{
							if (audioCacheService != null)
							{
								// If cache service exists, start download
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								// Construct intent and start download
								Intent intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling requires the bound cache service; there is no intent fallback
					// here.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 19:
					// Deletes through the bound cache service when there is one, otherwise through
					// a DELETE start intent.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(audioItem.uri);
							}
							else
							{
								// Construct intent and delete the cached file
								Intent intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the pending request. Without storage permission it either explains first or requests
	 * directly, using the group id as the request code, so onRequestPermissionsResult can map 1, 2
	 * and 3 back to the sound type. With permission it sets the sound at once and clears the
	 * pending state.
	 */
	private void ensureStorageAndSetAs(int type, int position)
	{
		// Save state
		pendingPermissionType = type;
		pendingPermissionAction = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Ensure permissions for writing to storage
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// We previously attempted to request this permission but the user refused, so give explanation
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Retry requesting the permission
										ActivityCompat.requestPermissions(Audio540975.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionAction = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

				// The request code is the menu group of the sound type. The callback method gets the
				// result of the request.
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAudioAs(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * The same listener is used for both buttons, so callers tell OK and Cancel apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The request codes are the context menu groups 1 to 3 set in ensureStorageAndSetAs. The
	 * pending state is cleared after every result, including codes handed to the superclass.
	 */
	@SuppressWarnings("UnusedParameters")
	@Override public void onRequestPermissionsResult(int requestCode,
	                                                 @NonNull String permissions[],
	                                                 @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission is granted
					setAudioAs(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission is granted
					setAudioAs(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission is granted
					setAudioAs(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionAction = -1;
	}

	// Make sure we have permissions to change system settings
	private void ensureWriteSettingsAndSetAs(int ringtoneOrNotification, int position)
	{
		// Save state
		pendingPermissionType = ringtoneOrNotification;
		// Opens the system write-settings screen for this app's package with request code 50;
		// onActivityResult picks the flow up again from there.
		pendingPermissionAction = position;

		// Ensure permissions for writing to settings
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@TargetApi(23) @Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
					}
				});
	}

	/**
	 * Before API 23 writing settings needs no runtime grant, so it returns true. From API 23 it
	 * returns Settings.System.canWrite. For example, API 22 gives true, and API 26 without the
	 * grant gives false.
	 */
	@TargetApi(23)
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23 && Settings.System.canWrite(this))
		{
			return true;
		}

		return Build.VERSION.SDK_INT < 23;
	}

	/**
	 * May be called from a fetch callback. The task and item are cleared at once so a later state
	 * save no longer records a pending fetch, and the dialog swap is posted to the main thread
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info)
	{
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // track info
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	private boolean differsFromLastBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 inflates a fresh track info view each time it is created and keeps it in
	 * trackInfoView; closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress
	 * dialog whose cancel stops the fetch and removes the dialog, so the next showDialog(3)
	 * creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
			{
				// Getting metadata
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(3);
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

	/**
	 * Runs on every showDialog. For dialog 2 it fills or hides each section from the track info
	 * fields. For dialog 3 it starts the fetch that matches the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// Posting the scroll lets it run after the dialog has been laid out; an
						// earlier scrollTo could be clamped against a layout that is not measured
						// yet.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Live streams use MetadataFetchTask unless their uri equals lastBadHtml, in which
			// case empty metadata is shown at once. Assets use ArtworkFetchTask, and anything else
			// uses HttpInfoTask. A null item only removes the dialog.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (differsFromLastBadHtml(item.uri))
					{
						trackInfoItem = item;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio540975$16(this, item));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				trackInfoItem = item;
				// The tags fill the track info dialog; the title and description are the item's own
				TrackInfoCallback listener = new Audio540975$17(this, item);
				if (item.isAsset())
				{
					ArtworkFetchTask assetTask = new ArtworkFetchTask(listener);
					metadataTask = assetTask;
					try
					{
						String fileName = item.uri;
						Playlist folderSource = playlist != null ? playlist : Audio540975_PlaylistManager.getCurrentPlaylist();
						String folder = folderSource != null ? folderSource.assetFolder : null;
						// For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
						// or empty folder leaves just "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the pending state is cleared and a
						// runnable for the item is posted to the handler instead of starting a
						// task.
						e.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio540975$18(this, item));
						}
						return;
					}
				}
				HttpInfoTask urlTask = new HttpInfoTask(listener);
				metadataTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// Posting the removal lets onPrepareDialog return before the dialog is removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the write-settings screen opened by ensureWriteSettingsAndSetAs; when it
		// is now granted and a request is still pending, the flow continues to the storage
		// permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionAction != -1)
				{
					ensureStorageAndSetAs(pendingPermissionType, pendingPermissionAction);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony when the type is a ringtone. Each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the asset folder and the RingtoneManager type.
	 */
	private void setAudioAs(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless the service is playing this activity's playlist. A
		 * missing STATE extra makes valueOf throw.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If our playlist is not the one in AudioService, exit
			if (isServicePlayingPlaylist() == false) return;

			if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action))
			{
				// Get extra data included in the Intent
				String stateName = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
				intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
				AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);

				switch (state)
				{
					// refreshPlayerUi also posts progressUpdater while the service reports
					// playing, so the seek bar keeps moving.
					case Playing:
						isPlayerUiEnabled();

						// Update time
						refreshPlayerUi();

						// Update play pause buttons
						updatePlayPauseButtons(true);

						// Stop blinking
						stopTimeBlink();
						break;

					case Paused:
						// Update play/pause buttons
						updatePlayPauseButtons(false);

						// Blink current track time
						if (blinker != null) blinker.start();
						break;

					case Preparing:
						// Set track title
						if (audioService != null)
						{
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}

						// Update play/pause buttons
						updatePlayPauseButtons(true);

						// Stop blinking
						stopTimeBlink();

						// Set progress position
						if (seekBar != null) seekBar.setProgress(0);

						// Set timer
						setCurrentTime("0:00");
						break;

					// The seek bar is looked up here because onStop may have cleared it. The title
					// is blanked unless it already shows "no track".
					case Stopped:
						// Take care of seekBar
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);

						// Clear timer
						setCurrentTime("0:00");

						// Clear button
						updatePlayPauseButtons(false);

						// Stop blinking
						stopTimeBlink();

						// Clear text
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Refreshing every row lets the list show the new play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update progress
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					isSeekUpdateEnabled();
				}
			}
			else if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While the service is stopped, real text is
				// replaced with "" unless the title currently reads "no track". For example, when
				// stopped with a title of "Song A", an incoming "Song B" leaves the title blank.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped)
				{
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.selratia.adham_slimane.broadcast.ERROR".equals(action))
			{
				// Get error message
				String errorMessage = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	// Cache events
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			isAutoPlayEnabled();
		}
	}

	// Cache syncing
	private CacheSyncTask cacheTask;

	// Playlist manager events
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both replace the local playlist with the manager's and reapply the
		 * stored modes; LOADED also saves the result. NOT_LOADED falls back to expanding. For
		 * ERROR, only ERROR_EXPANDING stops the refresh animation.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if the service has our playlist so it can be given the loaded one
				boolean isPlaying = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Computed before the playlist is replaced. It is true when the service has no
					// playlist or holds this one; for example, a service that is playing another
					// screen's list gives false and keeps that list.
					isPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				// Get playback settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get playlist from PlaylistManager
				Playlist loadedPlaylist = Audio540975_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Update playlist
					playlist = loadedPlaylist;

					// Set playlist playback settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update service playlist
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save playlist
					savePlaylist();

					if (isPlaying)
					{
						// isPlaying can only be true inside the null check above, so audioService
						// is non-null here.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Reset UI
					isPlayerUiEnabled();
					refreshPlayerUi();
					isSeekUpdateEnabled();

					// If service is paused, start blinker
					if (audioService != null)
					{
						if (isServicePlayingPlaylist())
						{
							AudioService.PlayState state = audioService.getState();
							if (state == AudioService.PlayState.Paused)
							{
								if (blinker != null) blinker.start();
							}
						}
					}
					isAutoPlayEnabled();
				}
			}
			else if ("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check if the service has our playlist so it can be given the expanded one
				boolean isPlaying = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					isPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}

				// Get playback settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get playlist from PlaylistManager
				Playlist expandedPlaylist = Audio540975_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					// Update playlist
					playlist = expandedPlaylist;

					// Set playlist playback settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update service playlist
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					isAutoPlayEnabled();
				}

				// Stop refresh animation
				stopRefreshAnimation();
			}
			else if ("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.selratia.adham_slimane.Audio540975.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorName = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
				if (errorName != null)
				{
					// A status name that matches no constant makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(errorName);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:

							// Stop refresh animation
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone results are received but leave the screen unchanged.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to update
			}
			else if ("com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to update
			}
		}
	}

	/**
	 * Walks the playlist in the background, reconciling each cache entry with the file on disk and
	 * with the player's state, then refreshes the list rows when anything changed. The activity
	 * field must be set before execute, and the loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio540975 activity;

		@Override protected Object doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean cacheData = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another list, a placeholder item stands in for
					// its current track.
					AudioItem trackInfo = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isMatch = item.isSameAs(trackInfo);

							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry loses its flag when caching is off or its file is
								// missing. A DOWNLOADED entry becomes cached when the file exists,
								// and is reset to NONE otherwise.
								if (cacheItem.isCached)
								{
									if ((cacheData && activity.isCachedFilePresent(uri)) == false)
									{
										activity.audioCacheService.setCached(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									if (cacheData && activity.isCachedFilePresent(uri))
									{
										activity.audioCacheService.setCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									updated = true;
								}

								CacheItem.Status state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the item is downloadable and not live. Entries marked
								// PLAYING or STREAMING that are not the service's current track
								// become STOPPED.
								if (autoDownload && state == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && item.type.isLiveStream() == false)
									{
										// Start queued download
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (isPlaylistCurrent == false || isMatch == false))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									updated = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED; a
							// stopped service leaves its status unchanged.
							if (isPlaylistCurrent && isMatch)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
								}
								else
								{
									// Service is stopped
									if (activity.audioService.isPaused() == false) continue;
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								}
								updated = true;
							}
						}
					}
				}
				else // Service is idle
				{
					// With no player service, only the cached flag and the DOWNLOADED status are
					// reconciled, and play states are left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isCached)
								{
									if (cacheData && activity.isCachedFilePresent(uri)) continue;
									activity.audioCacheService.setCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) continue;
									if (cacheData && activity.isCachedFilePresent(uri))
									{
										activity.audioCacheService.setCached(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return updated;
		}

		@Override protected void onPostExecute(Object result)
		{
			// The result is the Boolean returned by doInBackground; a cancelled task skips the
			// refresh.
			boolean updated = (Boolean) result;

			if (isCancelled()) return;

			if (updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override protected void onCancelled()
		{
		}
	}

	/**
	 * The max age is in milliseconds and is passed straight to the manager's LOAD request along
	 * with the playlist file name.
	 */
	private void loadPlaylist(long expireTime)
	{
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540975.PlaylistManager.action.LOAD", null, this, Audio540975_PlaylistManager.class);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540975_playlist.json");
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the manager's current playlist must be set before
	 * the SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540975.PlaylistManager.action.SAVE", null, this, Audio540975_PlaylistManager.class);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540975_playlist.json");
		Audio540975_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Playing is forced to false unless the service holds this playlist, and exactly one of the
	 * play and pause buttons is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying == true && isServicePlayingPlaylist() == true);

		// Show or hide play button
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show or hide pause button
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
	 * other mode reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; the other modes use the plain repeat drawable,
	 * tinted active for ALL_TRACKS and inactive otherwise.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A single Toast is reused, so rapid toggles replace its text instead of queuing separate
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Records the text as well, because onSaveInstanceState stores statusText and several checks
	 * compare it with the "no track" string.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Does nothing until the time view has been looked up. Otherwise it restores visibility, since
	 * the blinker may have stopped while the view was hidden.
	 */
	void stopTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For example, title "Song", album "A", artist "B" and an empty year give "Song (A, B)",
	 * followed by the uri when it is shareable. A missing title falls back to the uri alone. The
	 * result is always wrapped in the "listening to" string, even when it is empty.
	 */
	private String buildNowPlayingText(AudioItem trackInfo)
	{
		String itemText = "";

		if (trackInfo != null)
		{
			String nowPlaying = trackInfo.title;
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				String album = trackInfo.album;
				String artist = trackInfo.artist;
				String year = trackInfo.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = nowPlaying + " (";
					if (hasAlbum)
					{
						nowPlaying = nowPlaying + album;
						if (hasArtist)
						{
							nowPlaying = nowPlaying + ", " + artist;
						}
						if (hasYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying = nowPlaying + artist;
						if (hasYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
				}

				if (trackInfo.isUrlShareable())
				{
					if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
					nowPlaying = nowPlaying + trackInfo.uri;
				}
				itemText = nowPlaying;
			}
			else
			{
				String url = trackInfo.uri;
				if (url != null && url.length() > 0)
				{
					itemText = trackInfo.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Play, pause and stop send intents to the service. Previous and next go through the service
	 * when it holds this playlist, and otherwise only move the local index and redraw the rows.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Set playlist and track
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play request asks for index 0.
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isServicePlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it defers through
	 * progressWhenReady, which onCreateOptionsMenu checks.
	 */
	void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			// Start when the menu item is ready
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a menu built later does not start an animation that was
	 * already stopped.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call. When the service holds this playlist, it enables
	 * seeking, sets the maximum to the duration, fills the title when it is unset or reads "no
	 * track", and shows the position and duration, with -1 shown as 0:00. Otherwise everything
	 * resets to the no-track state.
	 */
	private void refreshPlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// progressUpdater keeps rescheduling itself every 1000 ms while the
						// service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Set progress to beginning
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek the service, and only when it holds this playlist;
						// programmatic setProgress calls from the updater also reach this listener
						// but are ignored.
						if (fromUser)
						{
							// Update service if it is playing the selected playlist
							if (audioService != null)
							{
								if (isServicePlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// audioService is non-null here by the enclosing check.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		// Each run updates the bar and time label and posts itself again after 1000 ms while
		// playing. The chain ends when playback pauses or stops, the seek bar is cleared, or the
		// service reference is gone.
		@Override public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					isSeekUpdateEnabled();
				}
			}
		}
	};

	/**
	 * False for a null or empty uri or while the cache service is unbound.
	 */
	private boolean isCachedFilePresent(String uri)
	{
		// Asks the cache service for the local path of the uri and checks that a file exists
		// there.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Fills the fields onPrepareDialog reads for a stream. Info that is the TrackMetadata.empty()
	 * instance counts as none. A song title goes below the item title after a blank line, and
	 * artist, album and year are cleared.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata info)
	{
		if (info != null && info != TrackMetadata.empty())
		{
			// Uses the platform line separator, so the title and statistics lines break the same
			// way on each device.
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline from a non-zero status, current and unique
			// listeners, peak, maximum, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Streams carry no tags, so these sections are emptied and onPrepareDialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the given playlist to the service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service already holds another copy of the same playlist, its current track is
		// found in the new playlist by index when the item still matches, and otherwise by item
		// and then by uri. For example, if the playing track moved from index 2 to 5, indexOf
		// returns 5 and the new playlist's current index becomes 5.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// This compares against the field, which callers have already set to newPlaylist,
				// so the search is skipped when the service holds the very same instance.
				if (servicePlaylist.isSameInstance(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false) return;

					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || AudioItem.areEqual(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem trackInfo = audioService.getCurrentItem();
						if (trackInfo != null)
						{
							currentTrackIndex = newPlaylist.indexOf(trackInfo);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOfUri(trackInfo.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) newPlaylist.setCurrentIndex(currentTrackIndex);
				}
				// Copies the service's play state onto the new playlist, so the adapter shows the
				// right state once the playlist is swapped in.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Constant switches: this one and isNowPlayingTextEnabled return true, while
	 * isSeekUpdateEnabled and isAutoPlayEnabled return false.
	 */
	private static boolean isPlayerUiEnabled()
	{
		return true;
	}

	private static boolean isSeekUpdateEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	/**
	 * Fixed at false, so every setAutoPlay(isAutoPlayEnabled()) call passes false.
	 */
	private static boolean isAutoPlayEnabled()
	{
		return false;
	}
}
