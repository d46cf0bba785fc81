/*
 * Shows one audio playlist with player controls and drives playback through AudioService, which is
 * bound in onStart and unbound in onStop. The list is either built directly from the Audio540973
 * resource arrays or obtained from Audio540973_PlaylistManager. The manager's LOAD, EXPAND and
 * SAVE replies arrive as local broadcasts and are merged into the service. Controls and menus send
 * action intents to the service, and AudioServiceReceiver and progressUpdater carry its state back
 * to the seek bar, times, title and buttons. The playlist field may be the very object the service
 * plays.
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

import com.selratia.adham_slimane.Playlist.AdvanceReason;
import com.selratia.adham_slimane.Playlist.RepeatMode;
import com.selratia.adham_slimane.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Besides the player buttons, it receives row clicks and row context-menu requests from
 * PlaylistAdapter. In the row menu, the group id selects the action and the item id carries the
 * track position.
 */
public class Audio540973 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Dialog ids.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Preparing DIALOG_GET_TRACK_INFO starts the background fetch. onTrackInfoLoaded later removes
	 * that dialog and shows DIALOG_TRACK_INFO with the result.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Context menu groups of the track list.
	private static final int MENU_GROUP_SET_RINGTONE_ID = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND_ID = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND_ID = 3;
	private static final int MENU_GROUP_SHARE_ID = 4;
	/**
	 * Groups 1 to 3 are also passed as the requestCode to requestPermissions, so
	 * onRequestPermissionsResult can tell which sound type was being set. Their values must stay
	 * distinct from any other codes handled there.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Passed to startActivityForResult for the system write-settings screen. onActivityResult
	 * matches on it to continue a stashed ringtone request.
	 */
	private static final int REQUEST_CODE_REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the parent with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentReachability
			= new AndromoActivity.ParentChecker();

	/**
	 * Swatch color received in onToolbarSwatchReady and painted on the controls panel.
	 */
	private int backgroundColor;

	// Status text may be set by a playing now request.
	private String statusText;

	// The audio service handles playback.
	private AudioService audioService;
	/**
	 * The three receiver fields are non-null only between onStart and onStop. onStart registers a
	 * receiver only when its field is null, and onStop unregisters it and clears the field, so
	 * repeated starts never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Null until the cache service connects. Callers check it, and several fall back to sending an
	 * intent to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;

	// For receiver broadcasts from the playlist manager.
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate so it exists before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop; its doInBackground stops looping once it is cancelled.
	 */
	private Audio540973.CacheRefreshTask cacheTask;
	/**
	 * Inflated when DIALOG_TRACK_INFO is first created. onPrepareDialog fills it, and
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;

	// For saving and restoring the current track info view.
	int trackInfoScrollY;
	/**
	 * Each of these strings is written to the saved instance state under its own key and read back
	 * in init, so the info dialog can be rebuilt after recreation. onPrepareDialog hides the
	 * heading, line and text of any section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// NOT NULL when retrieving track info.
	AudioItem trackInfoItem;
	// NULL when not retrieving track info.
	TrackInfoTask trackInfoTask;

	/**
	 * differsFromLastHtml compares a live stream's uri with this value. When they are equal, no
	 * metadata fetch starts and empty metadata is shown instead. Because the field is volatile, a
	 * write is visible to any thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the list comes through the playlist manager rather than straight from the resource
	 * arrays. It makes onStop request a save and onRestart reload or re-expand the list.
	 */
	private boolean playlistExpandable;

	// When TRUE, start the first track when the playlist is ready.
	private boolean autoPlayPending;

	/**
	 * Set when the framework asks for a non-configuration instance, as on a configuration change,
	 * and cleared again in every onPause.
	 */
	private boolean retainingInstance;

	// The recycler view manages the list of audio items.
	protected RecyclerView recyclerView;
	/**
	 * Used both to save the first fully visible row and to scroll back to that row in
	 * updatePlaylistView.
	 */
	protected LinearLayoutManager layoutManager;

	// NULL if this is not supported.
	private MenuItem refreshMenuItem;
	// TRUE if it is waiting for the menu to be created.
	private boolean startProgressWhenReady;

	// If TRUE, this activity needs the icon to refresh the playlist.
	private boolean needRefreshAction;

	/**
	 * True from the moment the info dialog is shown until it is dismissed with OK or cancelled. It
	 * is kept across recreation, so onPrepareDialog refills the dialog and init requests the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * After onServiceConnected or a merge, this can be the very object the service plays, so a
	 * change here is also a change to the service's list.
	 */
	private Playlist playlist;
	private AudioCacheController.StatusListener cacheListener;

	/**
	 * onStop clears trackTitleView and seekBar. refreshPlayerUi finds the seek bar again on every
	 * call, and setTrackTitleText looks the title view up whenever it is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// These are the play and pause buttons.
	// When one is visible, the other is gone.
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the name has not been looked up yet. init fills it once, and the share paths use it
	 * for the app-name fallback text.
	 */
	int appNameId = -1;

	// Menu group and track index of a pending ringtone request.
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the menu group (1 to 3) and pendingAction holds the track index. A
	 * value of -1 in either means no request is waiting, and every result or cancel path resets
	 * both.
	 */
	private int pendingAction = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackStreamType playerMode = PlaybackStreamType.STREAM;

	// Toast messages
	private Toast toast = null;

	/**
	 * Default until applyThemeColors reads the toolbar theme. 0xDFFFFFFF is white with alpha 0xDF,
	 * which is 223 of 255.
	 */
	private int onIconColor = 0xDFFFFFFF;

	// Color of the shuffle and repeat indicators when they are off.
	private int offIconColor = 0xDFFFFFFF;

	/**
	 * serviceBindPending is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind that has not connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	// True if the app should set ringtone, notification, or alarm sound
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	// Share buttons and menu items
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on every blinker tick; the time view is shown when the flag was true before the
	 * flip.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the activity, the main thread. Track info results are posted through it to reach the views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at init time, as returned by Display.getRotation.
	 */
	private int lastRotation = -1;

	// The track to autoplay when ready
	private int autoPlayTrackIndex = -1;

	/**
	 * On connect, the service reference is taken from the binder and the UI is refreshed. The
	 * playlist is then reconciled: if the service already holds a non-empty copy of the same
	 * playlist, the activity adopts the service's object; otherwise the service is given this
	 * activity's list. A pending autoplay is honoured last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			// get() can return null; every use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			isDebugLoggingEnabled();
			// A service already paused on this playlist restarts the blinking time display, just
			// as the Paused broadcast would.
			if (audioService != null && isServiceOnCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Keep the service's copy of the same playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here on playlist and the service's list are one object, so shuffle
						// and repeat changes reach both. setShuffleMode uses isSameInstance so
						// that this shared list is not shuffled twice.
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
					// The service has no tracks (null or size 0), so it takes this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(isAutoPlay());
				}
				isAutoPlay();
				// autoPlayTrackIndex is filled from the "AutoPlayTrack" intent extra on first
				// creation only, and it wins over autoPlayPending, which starts track 0. Whichever
				// of this callback and updatePlaylistView first has both a playlist and a service
				// consumes them and resets both, so the track is not started twice.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs whether or not a playlist was reconciled, so the shuffle and repeat icons match
			// the saved preferences once the service is known.
			updateIndicators();
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The cache file name is set before mergeFrom, so the merged entries end up in that
		// file.
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			// cacheBound mirrors the connection and is cleared again on disconnect, together with
			// cacheListener.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeFrom("Audio540973_cache.dat");
			isAutoPlay();
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
			isAutoPlay();
		}
	};

	// Blinks the current time while the player is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				// Two ticks give one hide-and-show cycle. resetBlinker stops the timer and forces
				// the view visible, so the time is not left hidden.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time every second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int listPos = audioService.getCurrentPosition();
					// -1 means the service has no position. The bar is given -1 as well, and the
					// text falls back to 0:00.
					if (listPos != -1) {
						seekBar.setProgress(listPos);
						setCurrentTimeText(TimeFormatter.format(listPos));
					} else {
						seekBar.setProgress(listPos);
						setCurrentTimeText("0:00");
					}
					// The runnable re-posts itself every 1000 ms only while the service is
					// playing, so the loop ends by itself at pause or stop. refreshPlayerUi posts
					// it again when it finds playback running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isDebugLoggingEnabled();
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540973_activity_title);
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		init(savedInstanceState);
	}

	/**
	 * Wires the controls, restores saved state, and then picks the playlist source: a static list
	 * built at once when the list is not expandable, or a load request to the playlist manager
	 * when it is. Load results arrive later through PlaylistManagerReceiver, so playlist may still
	 * be null when init returns.
	 */
	private void init(Bundle savedInstanceState) {
		// Set the title to the sub-app name.
		setToolbarTitle(R.string.Audio540973_activity_title);

		// Media controls
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// Inflating with setInflatedId(NO_ID) keeps the id of the inflated layout itself. If
		// inflate yields nothing, the stub is hidden instead.
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflatedControls = controls.inflate();
			if (inflatedControls == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The guards keep any button that was already found; updatePlayPauseButtons uses the same
		// lazy lookup.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// There is no null check here, so the layout must contain R.id.recycler; the list and many
		// handlers depend on it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		// TRUE if track info is shown or being retrieved.
		boolean trackInfoPending;
		// The keys must match those written in onSaveInstanceState. A missing boolean reads as
		// false and a missing string as null.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Restore the in-progress task (if there is one too).
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled item means a fetch was in progress. It counts as pending, so the
			// playlist load below uses a max age of 0 rather than a day.
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown again in the title view.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check the intent for a track to play.
		Intent intent = getIntent();
		// The intent is read only on first creation, so a recreated activity does not autoplay the
		// track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is loading, a reply broadcast is already on its way. No new request is
		// made here; only the flags and the spinner are set up.
		if (!Audio540973_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio540973_track_types,
					R.array.Audio540973_track_files);
			if (playlistExpandable) {
				// This is a streamable playlist. Show a refresh icon and load the saved playlist.
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day, the same limit onRestart uses. With
				// track info shown or pending, the max age is 0 instead.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// This is a static playlist built from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The static list is built from four parallel resource arrays (files, titles,
				// descriptions and types) with the saved shuffle and repeat modes, and it is shown
				// at once.
				expander.path = "Audio540973/playlist_982570_841869_540973";
				Playlist.PlaylistExpander tracksExpander = expander.setTrackResources(this, R.array.Audio540973_track_files,
						R.array.Audio540973_track_titles,
						R.array.Audio540973_track_descriptions,
						R.array.Audio540973_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = this.getClass().getName();
				playlist = tracksExpander.build();
				updatePlaylistView();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation they were already
			// restored from the bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio540973_track_types,
								R.array.Audio540973_track_files);
			}
			// If the manager is expanding, the refresh icon starts animating, or it is marked to
			// start once the menu exists.
			if (Audio540973_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume buttons control the media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) this
				.findViewById(R.id.contentAdLayout));
		// Update the last rotation state.
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the icon color from the toolbar theme;
		// onToolbarSwatchReady calls it again with a real color.
		applyThemeColors(-1);
	}

	// A color of -1 takes the icon color from the toolbar theme.
	private void applyThemeColors(int toolbarColor) {
		// -1 is the int value of opaque white, 0xFFFFFFFF, so a white toolbarColor is also treated
		// as a request for the theme color.
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				onIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			onIconColor = toolbarColor;
		}
		// The off color starts equal to the on color. It is dimmed by getInactiveColor only when
		// the toolbar theme attribute resolves to a non-zero resource.
		offIconColor = onIconColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			offIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), onIconColor);
		}

		// Play and pause buttons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Track title and current time text views
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(onIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(onIconColor);
		}
		// Skip previous and next tracks
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat indicators
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		// Both indicators start in the off color; updateShuffleIndicator and updateRepeatIndicator
		// switch to the on color for an active mode.
		if (imageView != null) {
			imageView.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Total time text view
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(onIconColor);
		}
	}

	@Override protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		// -1 means there is no swatch, so the panel keeps its color, but the icon colors are still
		// refreshed from toolbarTextColor.
		if (swatchColor != -1) {
			// Update the controls panel background color.
			backgroundColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(toolbarTextColor);
	}

	private static String eventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override protected void onStart() {
		super.onStart();

		// Bind and start the audio service if not bound.
		playerMode = PodcastPreferences.getStreamType(this);
		// Binding with BIND_AUTO_CREATE also creates the service. serviceBindPending blocks a
		// second bind until onStop clears it.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.selratia.adham_slimane.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio service receiver
		if (audioServiceReceiver == null) {
			// The service reports state, now-playing text, position, track changes and errors
			// through these actions; AudioServiceReceiver handles them.
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the set ringtone service receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register the playlist manager receiver
		if (playlistManagerReceiver == null) {
			// These are the playlist manager's replies: LOADED and EXPANDED deliver a new list,
			// NOT_LOADED triggers an expansion, and ERROR may stop the spinner.
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from the service as far as it is already connected;
		// onServiceConnected refreshes them again once the connection arrives.
		refreshPlayerUi();
	}

	@Override protected void onRestart() {
		super.onRestart();

		// Static lists have nothing to reload, so only an expandable list is refreshed on return.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio540973_PlaylistManager.getStatus(this);

			// EXPANDED re-runs the expansion, and SAVED loads the file when it is under a day old.
			// Any other status leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Load the playlist if the file is less than a day old.
				requestPlaylistLoad(86400000L);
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
		// Saving here, before any stop or destruction, keeps the scroll position and current track
		// in preferences even if the process is later killed.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override protected void onStop() {
		super.onStop();
		// An expandable list is written out before the activity stops, unless the manager is saving.
		if (playlistExpandable && !Audio540973_PlaylistManager.isSaving(this)) {
			requestPlaylistSave();
		}
		// A running cache refresh would otherwise keep touching the list after the activity stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind that is still waiting to connect. Both flags are reset so
		// the next onStart binds again.
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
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
		if (blinker != null) {
			blinker.stop();
		}
		// Cleared so the next start looks these views up again, and so refreshPlayerUi rewrites
		// the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override protected void onDestroy() {
		// The task is cancelled here rather than in onStop, so a fetch can still complete while
		// the activity is stopped but alive.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a fetch that is still running is parcelled; init treats its presence as pending
		// track info.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// If the dialog is not showing, no offset is stored and init restores 0.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager service to rebuild the list from the resource arrays. A playlist built with
	 * the path and the saved modes is handed to the manager through setCurrentPlaylist before the
	 * start intent is sent. The intent also asks for a save after expanding.
	 * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED reply.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.selratia.adham_slimane.Audio540973.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio540973_PlaylistManager.class);
		Playlist.PlaylistExpander expander
			= new Playlist.PlaylistExpander(this);
		expander.path = "Audio540973/playlist_982570_841869_540973";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio540973_PlaylistManager.setCurrentPlaylist(expander.build());
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540973_track_files);
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540973_track_titles);
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540973_track_descriptions);
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540973_track_types);
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540973_playlist.json");
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
	 * saved by savePlaybackState and consumes any pending autoplay, provided both the playlist and
	 * the service exist.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540973));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll back to the saved list position.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrackIndex >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Autoplay starts only when the service is stopped, or paused on a different playlist;
			// a service paused on this same list is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	@Override public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current in the local list. Then, if the adapter has an item at that position
	 * and the service exists, it hands the list to the service and sends a play intent with the
	 * track index. With no service or no item, nothing is sent.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlayerUi rewrite the title from the
			// service.
			trackTitleView = null;

			// Bind the service if it is not bound yet.
			if (!serviceBound) {
				// If the service is not bound yet, the same play intent is used to bind it, and
				// the UI refresh then happens in onServiceConnected.
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file holding the shuffle and repeat settings. It is separate from
		// getPreferences, which holds the list position and player state.
		return getSharedPreferences("com.selratia.adham_slimane.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local list, updates the icon, and stores the mode
	 * name with commit, which writes synchronously. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Both the local list and the service's list get the new mode. isSameInstance keeps a shared
	 * list from being shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Don't shuffle the same playlist object twice.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * The stored name wins and defaults to OFF; the playlist and then the service are consulted
	 * only when no preferences object is available. RepeatMode.valueOf throws if the stored name
	 * is not one of its constants.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Uses the same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Remembers the position in the list, as well as the player state and track.
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list, and is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Player state and current track are stored only when a playlist exists; the
					// list position is stored regardless.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is shown in the toolbar with its icon; otherwise
		// it is removed.
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The icon is hidden for static playlists.
		if (needRefreshAction) {
			// The item is kept so startRefreshSpinner can animate it.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs each time the menu is shown, so the checked submenu entries always follow the
		// stored modes. Shuffle has two entries and repeat has three.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int subId = shuffleMode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// R.id.repeat_mode_off is preset, so a mode without a case still checks the off
				// entry.
				int subId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						subId = R.id.repeat_mode_all;
						break;

					case OFF:
						subId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						subId = R.id.repeat_mode_single;
						break;
				}
				MenuItem subItem = subMenu.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// true means the item was handled here. false lets the superclass see the item too, which
		// the shuffle entries always do after setting the mode.
		boolean result = true;

		int id = item.getItemId();
		switch (id) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			break;

		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt, so updatePlaylistView can
			// scroll back to it.
			savePlaybackState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_all:
			// The repeat entries need a playlist; without one they report the item as unhandled
			// and store no mode.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;

		case R.id.share:
			String sharedText = "";
			// The text comes from the service when it holds a track, using the now-playing text
			// unless it is empty or the no_track placeholder. For example, text "Song" and a
			// shareable uri "u" give the listening_to message for "Song", followed by " u".
			if (audioService != null && audioService.hasTrack()) {
				// Use the now playing text of the service.
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isUrlShareable()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a service track, the local current item is formatted by
				// buildNowPlayingText; an index of -1 means there is no current track.
				sharedText = buildNowPlayingText(playlist.getCurrentItem());
			}

			// Empty text falls back to the listening_to message with the app name.
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(intent);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;

		default:
			result = false;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Returns false when either side is missing; otherwise Playlist.isSamePlaylist decides, and it
	 * can be true for two distinct objects.
	 */
	private boolean isServiceOnCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Entries are added only for a valid position. Each entry uses the action as its group id and
	 * the position as its item id, which onContextItemSelected reads back. The ringtone entry also
	 * requires phone capability.
	 */
	@Override public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem listItem = playlist.getItem(position);
			if (listItem != null) {
				menu.setHeaderTitle(listItem.title);
				menu.add(MENU_GROUP_TRACK_INFO,
					position, 0, R.string.audio_context_menu_track_info);
			} else {
				// A null item still gets the action entries, under a generic header.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_SET_RINGTONE_ID,
						position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND_ID,
						position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND_ID,
						position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(MENU_GROUP_SHARE_ID,
						position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();

		// Ignore invalid item ids.
		if (which == -1) {
			return super.onContextItemSelected(item);
		}
		int type = item.getGroupId();
		// Track info is handled before the switch: the item is stashed in trackInfoItem and the
		// progress dialog is shown, and preparing that dialog starts the fetch.
		if (type == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(which);
				if (listItem != null) {
					listItem.type.isLiveStream();
					trackInfoItem = listItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent = null;
		boolean listChanged = false;
		switch (type) {
		case MENU_GROUP_SET_RINGTONE_ID:
			if (ringtoneEnabled) {
				// On API 23 and above without write-settings access, the settings screen comes
				// first. After it, onActivityResult runs the storage check with the stashed
				// request.
				if (canWriteSystemSettings()) {
					checkStoragePermissionAndSet(MENU_GROUP_SET_RINGTONE_ID, which);
				} else {
					checkWriteSettingsPermission(MENU_GROUP_SET_RINGTONE_ID, which);
				}
			}
			break;

		case MENU_GROUP_SET_NOTIFICATION_SOUND_ID:
			if (notificationEnabled) {
				if (canWriteSystemSettings()) {
					checkStoragePermissionAndSet(MENU_GROUP_SET_NOTIFICATION_SOUND_ID, which);
				} else {
					checkWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND_ID, which);
				}
			}
			break;

		case MENU_GROUP_SET_ALARM_SOUND_ID:
			if (alarmEnabled) {
				if (canWriteSystemSettings()) {
					checkStoragePermissionAndSet(MENU_GROUP_SET_ALARM_SOUND_ID, which);
				} else {
					checkWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND_ID, which);
				}
			}
			break;

		case MENU_GROUP_SHARE_ID:
			if (shareContextEnabled) {
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(which);
					if (listItem != null) {
						String sharedText = buildNowPlayingText(listItem);
						if (sharedText.length() == 0) {
							sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharedText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 11:
			// Download the track and play it when it is cached.
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(which);
				// Live streams and items that are not downloadable are skipped without a message.
				if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
					// The play intent is wrapped in a PendingIntent that travels with the
					// download, and a second PendingIntent carries a load request for the saved
					// playlist file. Each gets a fresh code from RequestCodeGenerator, because
					// with flags 0, PendingIntents that differ only in extras and share a request
					// code resolve to the same one.
					int requestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = listItem.title;
					Intent playIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", which);
					playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX",
							Audio540973_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", title);
					}
					Intent loadIntent = Audio540973_PlaylistManager.createLoadIntent(this,
							"Audio540973_playlist.json");
					playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null) {
						// With the cache service bound, the call goes directly to it. Otherwise a
						// DOWNLOAD intent carrying AUTOPLAY true and the PendingIntent starts
						// AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.download(listItem.uri, false, true, service);
						} else {
							Intent downloadIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", listItem.uri);
							downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Download the track.
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(which);
				// The checks are the same as above, but the download starts with no playback
				// afterwards.
				if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(listItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", listItem.uri);
						downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

		case 13:
			// Cancel the download.
			if (playlist != null && audioCacheService != null) {
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				AudioItem listItem = playlist.getItem(which);
				if (listItem != null) {
					audioCacheService.cancelDownload(listItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			// Both groups start the track the same way a row click does.
			playTrack(which);
			eventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause the track if it is the current one.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(which)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			// Stop the track if it is the current one.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(which)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18:
			// Rewind the track to the start.
			if (audioService != null && playlist != null) {
				// For the current track of the service's list, playback seeks to 0 and the saved
				// cache progress is zeroed. For any other track, only the saved progress is
				// zeroed, which needs the cache service. Rows are refreshed only if something
				// changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(which), 0);
					}
					listChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(which), 0);
					listChanged = true;
				}
				if (listChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			// Delete the cached file.
			if (playlist != null) {
				AudioItem listItem = playlist.getItem(which);
				if (listItem != null) {
					// Deletes through the bound service when one is present, otherwise through a
					// DELETE intent carrying the uri.
					if (audioCacheService != null) {
						audioCacheService.delete(listItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.selratia.adham_slimane.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", listItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			// Unknown groups go to the superclass; every handled group returns true below.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	// Sets the track once the storage permission is granted.
	private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
		// Stash the request because the dialog is async.
		pendingRequestCode = requestCode;
		pendingAction = trackIndex;
		// When the permission is already held, the sound is set at once and the stash is cleared.
		// Otherwise the request goes to the system, preceded by an explanation dialog when Android
		// suggests a rationale.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode, the menu group, doubles as the
										// request code so the result can pick the sound type.
										ActivityCompat.requestPermissions(
											Audio540973.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
										return;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Clear the action when the alert dialog is cancelled.
										pendingRequestCode = -1;
										pendingAction = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialog) {
								// Clear the action when the alert dialog is cancelled.
								pendingRequestCode = -1;
								pendingAction = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// Only groups 1 to 3 set a sound; any other code falls through and just clears the stash.
		switch (requestCode) {
			case MENU_GROUP_SET_RINGTONE_ID:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND_ID:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_SET_ALARM_SOUND_ID:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingAction = -1;
	}

	private void showPermissionDialog(String messageText,
			DialogInterface.OnClickListener permitListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button argument. Cancelling
		// the dialog goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(messageText)
				.setPositiveButton(android.R.string.ok, permitListener)
				.setNegativeButton(android.R.string.cancel, permitListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The track index comes from pendingAction. An empty grantResults, as when the request is
		// interrupted, counts as denied. The stash is cleared after every code, including codes
		// passed to the superclass.
		switch (requestCode) {
			case MENU_GROUP_SET_RINGTONE_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_SET_ALARM_SOUND_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingAction, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingAction = -1;
	}

	private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stash the request because the dialog is async.
		pendingRequestCode = requestCode;
		pendingAction = trackIndex;
		// The OK button opens the system screen for this package's write-settings access. The
		// answer is checked again in onActivityResult, not in a callback here.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
								// The result is handled in onActivityResult.
								startActivityForResult(intent, REQUEST_CODE_REQUEST_WRITE_SETTINGS);
								return;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear the action when the alert dialog is cancelled.
								pendingRequestCode = -1;
								pendingAction = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						// Clear the action when the alert dialog is cancelled.
						pendingRequestCode = -1;
						pendingAction = -1;
					}
				});
	}

	private boolean canWriteSystemSettings() {
		// Settings.System.canWrite exists only from API 23, so below that the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called with the fetch result. The task and item are cleared first so a later request can
	 * start. The dialog work is posted to the handler, which runs it on the main thread.
	 */
	void onTrackInfoLoaded(final AudioItem listItem, final TrackMetadata trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		// Show the track info on the ui thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Metadata is used unless it is null or is the very TrackMetadata.empty()
					// object, which is a reference comparison. For example, item title "Radio" and
					// song title "Song" give "Radio", two line separators, then "Song".
					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							Audio540973.this.trackInfoTitle = listItem.title + separator + separator + trackInfo.getSongTitle();
						} else {
							Audio540973.this.trackInfoTitle = listItem.title;
						}
						// A status of 0 selects the offline text and any other value the online
						// text. The listener, peak, max and bitrate lines follow, one per line
						// separator.
						Audio540973.this.trackInfoShoutcast = getString((trackInfo.status == 0)
								? R.string.metadata_status_offline
								: R.string.metadata_status_online)
							+ separator
							+ getString(R.string.metadata_current_listeners,
									trackInfo.currentListeners,
									trackInfo.uniqueListeners)
							+ separator
							+ getString(R.string.metadata_peak_listeners,
									trackInfo.peakListeners)
							+ separator
							+ getString(R.string.metadata_max_listeners,
									trackInfo.maxListeners)
							+ separator
							+ getString(R.string.metadata_bitrate,
									trackInfo.bitrate);
					} else {
						Audio540973.this.trackInfoTitle = listItem.title;
						Audio540973.this.trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					// The description comes from the playlist item.
					Audio540973.this.trackInfoArtist = "";
					Audio540973.this.trackInfoAlbum = "";
					Audio540973.this.trackInfoYear = "";
					Audio540973.this.trackInfoDescription = listItem.description;
					Audio540973.this.trackInfoScrollY = 0;
					Audio540973.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastHtml(listItem.uri);
				}
			});
		}
	}

	private boolean differsFromLastHtml(String htmlPage) {
		// A null uri counts as not different, so no fetch is started for it.
		return htmlPage != null && !htmlPage.equals(lastBadHtml);
	}

	/**
	 * With the showDialog API, a dialog is created once per id and reused until removeDialog is
	 * called. onPrepareDialog runs before every show.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog while a fetch runs cancels the task, clears the
			// pending item and removes the dialog, so the next request creates a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;

		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Both dismissal paths clear showingTrackInfo, so the dialog is not restored
					// after recreation.
					@Override public final void onClick(DialogInterface dialog, int which) {
						Audio540973.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						Audio540973.this.showingTrackInfo = false;
					}
				})
				.create();

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section follows one pattern: a null or empty value hides its heading, line and
			// text, and a value shows all three. The title instead falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				View labelView;
				View lineView;
				int textId;
				int labelId;
				int lineId;
				textId = R.id.title_text;
				text = (TextView) trackInfoView.findViewById(textId);
				if (text != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						text.setText(getString(R.string.track_has_no_title));
					} else {
						text.setText(trackInfoTitle);
					}
				}

				labelId = R.id.artist_heading;
				lineId = R.id.artist_line;
				textId = R.id.artist_text;
				labelView = trackInfoView.findViewById(labelId);
				lineView = trackInfoView.findViewById(lineId);
				text = (TextView) trackInfoView.findViewById(textId);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				labelId = R.id.album_heading;
				lineId = R.id.album_line;
				textId = R.id.album_text;
				labelView = trackInfoView.findViewById(labelId);
				lineView = trackInfoView.findViewById(lineId);
				text = (TextView) trackInfoView.findViewById(textId);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				labelId = R.id.year_heading;
				lineId = R.id.year_line;
				textId = R.id.year_text;
				labelView = trackInfoView.findViewById(labelId);
				lineView = trackInfoView.findViewById(lineId);
				text = (TextView) trackInfoView.findViewById(textId);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				labelId = R.id.shoutcast_heading;
				lineId = R.id.shoutcast_line;
				textId = R.id.shoutcast_text;
				labelView = trackInfoView.findViewById(labelId);
				lineView = trackInfoView.findViewById(lineId);
				text = (TextView) trackInfoView.findViewById(textId);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				labelId = R.id.description_heading;
				lineId = R.id.description_line;
				textId = R.id.description_text;
				labelView = trackInfoView.findViewById(labelId);
				lineView = trackInfoView.findViewById(lineId);
				text = (TextView) trackInfoView.findViewById(textId);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the scroller to its last position.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll applies after the dialog has laid out its
							// content. trackInfoScrollY is 0 for fresh info and the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override public final void run() {
									scrollView.scrollTo(0, Audio540973.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;

		// Preparing the progress dialog starts the fetch that fits the item: stream metadata for
		// live streams, file tags through ArtworkFetchTask for assets, and HttpInfoTask otherwise.
		// Each path stores its task in trackInfoTask so that cancelling the dialog or onDestroy
		// can stop it.
		case DIALOG_GET_TRACK_INFO:
			final AudioItem listItem = trackInfoItem;
			if (listItem != null) {
				if (listItem.type.isLiveStream()) {
					// Live streams get their info from the stream server.
					if (differsFromLastHtml(listItem.uri)) {
						trackInfoItem = listItem;
						MetadataFetchTask downloader = new MetadataFetchTask(new Audio540973$16(this, listItem));
						trackInfoTask = downloader;
						downloader.execute(new String[] { listItem.uri });
						return;
					}
					// The uri matches lastBadHtml, so empty metadata is shown at once without a
					// fetch.
					onTrackInfoLoaded(listItem, TrackMetadata.empty());
					return;
				}
				trackInfoItem = listItem;
				// Shows the tags read from the file.
				TrackInfoCallback metadataListener = new Audio540973$17(this, listItem);
				if (listItem.isAsset()) {
					ArtworkFetchTask task = new ArtworkFetchTask(metadataListener);
					trackInfoTask = task;
					try {
						String url = listItem.uri;
						Playlist folderSource = playlist != null ? playlist : Audio540973_PlaylistManager.getCurrentPlaylist();
						String assetFolder = folderSource != null ? folderSource.assetFolder : null;
						// An asset path is the asset folder, "/", then the uri; folder "music" and
						// uri "a.mp3" give "music/a.mp3". With a null or empty folder the uri is
						// used as it is. The folder comes from the local playlist, or from the
						// manager's when there is none.
						String asset = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + url : url;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
						return;
					} catch (IOException e) {
						// openFd failed, so no task runs; the state is cleared and Audio540973$18
						// is posted with the item.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio540973$18(this, listItem));
						}
						return;
					}
				}
				HttpInfoTask task = new HttpInfoTask(metadataListener);
				trackInfoTask = task;
				task.execute(new String[] { listItem.uri });
				return;
			}
			// Remove the track info requested dialog.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override public final void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_REQUEST_WRITE_SETTINGS:
				// The grant is read back with canWrite, not from resultCode. With access, the
				// stashed request moves on to the storage check; without it, the request is
				// dropped.
				if (canWriteSystemSettings()) {
					if (pendingRequestCode != -1 && pendingAction != -1) {
						checkStoragePermissionAndSet(pendingRequestCode, pendingAction);
					}
				} else {
					pendingRequestCode = -1;
					pendingAction = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE makes the result
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
	 * a live stream, and, for ringtones, phone capability; each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the asset folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}

	private String getSoundTypeName(int ringtoneType) {
		// TYPE_ALARM is checked first. Ringtone and notification have their own names, and any
		// other type throws IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(R.string.alarm_sound);
	}

	// Builds "title (artist, album, year) url" for sharing.
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The details in parentheses join whichever of artist, album and year are
				// non-empty with ", ". For example, title "T", artist "A", no album and year
				// "1999" give "T (A, 1999)". With none of the three, the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						String withArtist = details + artist;
						details = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// A shareable item appends a space and its uri. An item with no title uses the uri
				// alone, or "" if it has no uri.
				text = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Every path is formatted through listening_to, including one with empty text.
		return getString(R.string.listening_to, text);
	}

	@Override public void onClick(View control) {
		if (control == null) {
			return;
		}
		Intent intent;
		switch (control.getId()) {
			case R.id.play:
				// Play hands the local list to the service and starts the current index, or 0 when
				// there is no playlist. With no service, the click does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(
							audioService.getPlayAction(),
							null, Audio540973.this, audioService.getClass());
					intent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, Audio540973.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, Audio540973.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// When the service plays this list, the service moves the track. Otherwise only
				// the local current index moves and the rows are redrawn, without anything being
				// played.
				if (isServiceOnCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, Audio540973.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
				break;

			case R.id.next:
				if (isServiceOnCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, Audio540973.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				// Each click cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for the
				// new mode.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
				}
				break;
		}
	}

	void startRefreshSpinner() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it.
		// Expanding the action view is what animates the icon.
		if (refreshMenuItem != null) {
			// Animate the icon.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Set to start after menu creation callback.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even when there is no menu item, so a request made before the menu
		// existed is dropped.
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the player area from the service. When the service is missing or on another list,
	 * everything is reset to zero and no_track, and the rows are redrawn. Otherwise the bar, times
	 * and title follow the service, and a new seek listener is installed on each call.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService == null || !isServiceOnCurrentPlaylist()) {
				// The current playlist is not in the audio service.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetBlinker();
				// Clear the list highlights.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				// The current playlist equals the audio service list.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Sync up the progress bar with the current state in the player.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only if the view was cleared, no
					// status is recorded, or the placeholder is showing, so a status or error text
					// set by a broadcast stays.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(
									R.string.no_track))) {
						setTrackTitleText(
								audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// -1 from the position or the duration means unknown and shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Posting here restarts the per-second updater, which stops itself when
					// playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Only seek if the current player list is this one.
							if (isServiceOnCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							// The time text follows the thumb even when the service is playing
							// another list.
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void requestPlaylistLoad(long maxAge) {
		// Replies come as broadcasts to PlaylistManagerReceiver, and a PLAYLIST_NOT_LOADED reply
		// makes it call expandPlaylist.
		Intent startIntent = new Intent("com.selratia.adham_slimane.Audio540973.PlaylistManager.action.LOAD",
				null, this, Audio540973_PlaylistManager.class);
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540973_playlist.json");
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
	}

	private void requestPlaylistSave() {
		Intent startIntent = new Intent("com.selratia.adham_slimane.Audio540973.PlaylistManager.action.SAVE",
				null, this, Audio540973_PlaylistManager.class);
		startIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540973_playlist.json");
		// The list to save is handed to the manager before the start intent is sent.
		Audio540973_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	private void updatePlayPauseButtons(boolean playing) {

		// The pause button shows only while playing with the service on this list. When both
		// buttons exist, exactly one of them is visible after the call.
		boolean visibility = playing && isServiceOnCurrentPlaylist();
		// Show the pause button while playing, else the play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visibility) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visibility) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only switches to the on color.
					imageView.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {

			switch (mode) {
				// ALL_TRACKS and ONE_TRACK use the on color, and ONE_TRACK has its own drawable.
				// OFF and unknown modes use the off color.
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(onIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused for every message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String totalTimeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeStr);
		}
	}

	private void setCurrentTimeText(String currentTimeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeStr);
		}
	}

	private void setTrackTitleText(String titleText) {
		// statusText records every title set here. It is saved in the instance state, and
		// refreshPlayerUi and the service receiver compare it with no_track before overwriting it.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	// Stops the blinker and leaves the current time visible.
	void resetBlinker() {
		// Nothing happens before the time view has been looked up, since the blinker only toggles
		// that view.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false without a bound cache service or an uri, so such items count as not
	 * cached.
	 */
	private boolean cachedFileExists(String uri) {
		// The file path for the uri comes from audioCacheService.getPath.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// Keeps the current track of the service when a loaded playlist replaces the old one.
	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
		// If the service plays a different object that is the same playlist, its current track is
		// carried into the loaded list. The track is kept by index when that index still holds the
		// service's current item; otherwise the loaded list is searched for the item, then its
		// uri. A service on an unrelated playlist is left untouched. Otherwise the loaded list
		// takes the service's player state and becomes the service's list.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if service index 3 holds item X while the service plays X,
					// index 3 is kept. If index 3 holds something else, X is looked up, and a
					// result of -1 leaves the loaded list's index unchanged.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							index = loadedPlaylist.indexOf(currentServiceItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentServiceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private static boolean isPlayerUiSyncEnabled() {
		return true;
	}

	private static boolean isDebugLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Returns false, so setAutoPlay in onServiceConnected always passes false.
	 */
	private static boolean isAutoPlay() {
		return false;
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Receives the broadcasts of the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Remember the state of the merge check because the merge can change the result.
				boolean initialResult = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from preferences, falling back to the old playlist, before the
				// field is replaced, and they are then written onto the loaded list.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist fileList = Audio540973_PlaylistManager.getCurrentPlaylist();

				if (fileList != null) {
					playlist = fileList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);
					updatePlaylistView();
					updateIndicators();

					// Save the loaded playlist.
					requestPlaylistSave();

					// initialResult was true when the service had no list or held the old one.
					// Such a service is pointed at the new list even if the merge returned early.
					if (initialResult) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					isPlayerUiSyncEnabled();
					refreshPlayerUi();
					isDebugLoggingEnabled();
					// A service already paused on the new list restarts the blinking time.
					if (audioService != null && isServiceOnCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
					isAutoPlay();
				}
				return;

			} else if ("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that no save is requested here and the
				// spinner stops whether or not a list arrived.
				boolean initialResult = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist fileList = Audio540973_PlaylistManager.getCurrentPlaylist();
				if (fileList != null) {
					playlist = fileList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);
					updatePlaylistView();
					updateIndicators();

					if (initialResult) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					isAutoPlay();
				}

				stopRefreshSpinner();

			} else if ("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.selratia.adham_slimane.Audio540973.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_EXPANDING:
							// Stop the refresh spinner because we didn't get a playlist.
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			isAutoPlay();
		}
	}

	// Receives the broadcasts of the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive while the service is on another playlist are dropped
			// entirely, errors included.
			if (!isServiceOnCurrentPlaylist()) {
				// Only display if the service is on the current playlist.
				return;
			}
			if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
				intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlayState name.
				AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the bar and the time
						// to zero.
						updatePlayPauseButtons(true);
						resetBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinker();
						// Only clear the track title when the default text isn't showing.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Playing:
						isPlayerUiSyncEnabled();
						// refreshPlayerUi syncs the bar and times and restarts the per-second
						// updater.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetBlinker();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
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
					// A missing SEEK_POSITION extra reads as 0.
					int seekPos = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
					return;
				}
				isDebugLoggingEnabled();
			} else if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track placeholder. With the service stopped, a
				// non-placeholder title is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);

				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayState.Stopped) {
					// A stopped player clears the title unless the default text is showing.
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitleText(nowPlayingText);

			} else if ("com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.selratia.adham_slimane.broadcast.ERROR".equals(action)) {
				// An error message replaces the title, and statusText, until the next title
				// update.
				String message = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	// Syncs the cache states of the playlist items with the cache files and the player.
	final class CacheRefreshTask extends AsyncTask {
		Audio540973 activity;

		@Override protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean) obj;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// With caching disabled, every cached record counts as missing.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlayingTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					result = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isNowPlayingTrack = item.isSameAs(nowPlayingTrack);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked cached is unmarked when its file is gone or
								// caching is off. A DOWNLOADED record becomes cached when its file
								// exists and caching is on; otherwise it returns to NONE.
								if (cacheItem.isCached) {
									if (!(cacheEnabled && activity.cachedFileExists(uri))) {
										activity.audioCacheService.setCached(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(uri)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									result = true;
								}
								CacheItem.Status state = cacheItem.state;
								// With auto-download on, QUEUED items that are downloadable and
								// not live start downloading. PLAYING or STREAMING records for
								// anything other than the service's current track on this list are
								// set to STOPPED.
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!isCurrentPlaylist || !isNowPlayingTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									result = true;
								}
							}
							// The now-playing track gets STREAMING or PLAYING while playing and
							// PAUSED while paused. In any other player state it is skipped without
							// marking a change.
							if (isCurrentPlaylist && isNowPlayingTrack) {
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
								result = true;
							}
						}
					}
				} else {
					// Without a service, only the cached flag and DOWNLOADED records are
					// reconciled; player states are left as they are.
					int size = activity.playlist.size();
					result = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isCached) {
									if (cacheEnabled && activity.cachedFileExists(uri)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(uri)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(result);
		}

		@Override protected final void onCancelled() {
		}
	}
}
