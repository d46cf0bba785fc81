/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it start-service intents for play, pause, stop, previous
 * and next. The player binding is made in onStart and dropped in onStop, and while started the
 * activity listens to local broadcasts from the player, the ringtone service and the playlist
 * manager. Those broadcasts update the title, seek bar, play/pause buttons and list rows. Shuffle
 * and repeat modes are kept in shared preferences and copied to both the activity's playlist and
 * the service's playlist. Row context menus open a track-info dialog, set ringtones after
 * permission checks, share a track, or work the download cache.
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

public class Audio540974 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean featureEnabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Synchronizes the cache state of the playlist items with the cache service
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Must be assigned before the task runs, because both callbacks read the playlist, the two
		 * services and the list through this reference without a null check.
		 */
		Audio540974 activity;

		/**
		 * Walks the activity's playlist and reconciles each item's cache record with the files on
		 * disk and, when the player is bound, with what the player is doing. The result is true
		 * when any record changed, which makes onPostExecute redraw the list. Cancellation is
		 * checked before each item, so a cancelled task stops between items and returns whatever
		 * it had found so far.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean itemUpdated = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// With the player bound, cache records are checked against files and playback
				// status is also synced; the else branch below only checks files.
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist()
					);
					// When the player holds a different playlist, no row here can be the player's
					// item, so an empty item is used and isPlayerItem stays false for every row.
					AudioItem playerItem = isSamePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlayerItem = isSamePlaylist && item.isSameAs(playerItem);
							// Only items the cache service already tracks get their cache records
							// reconciled; the player-status update further down applies to the
							// player's row whether or not it is tracked.
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A record marked cached is cleared when caching is turned off or
								// its file is gone. For example, with caching disabled every
								// cached record is cleared, whatever is on disk.
								if (cacheItem.isCached) {
									boolean isCached = isCacheEnabled
											&& activity.isCachedFileAvailable(url);
									if (!isCached) {
										activity.cacheService.setCached(url, false);
										itemUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									boolean isCached = isCacheEnabled
											&& activity.isCachedFileAvailable(url);
									if (isCached) {
										activity.cacheService.setCached(url, true);
									} else {
										// Item was set to cached but is not. Set state to NONE
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.NONE
										);
									}
									itemUpdated = true;
								}
								// Queued items start downloading only with auto-download on and
								// only when downloadable and not a live stream. Rows still shown
								// as playing or streaming that the player no longer holds fall
								// back to STOPPED.
								CacheItem.Status state = cacheItem.state;
								if (isDownloadEnabled && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (state == CacheItem.Status.PLAYING
										|| state == CacheItem.Status.STREAMING) {
									if (!isPlayerItem) {
										// Item is not in the player, reset to STOPPED
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.STOPPED
										);
										itemUpdated = true;
									}
								}
							}
							// The player's own row takes its status from the live player:
							// STREAMING or PLAYING while it plays, PAUSED while paused. Any other
							// player state leaves the row's status as it was.
							if (isPlayerItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.STREAMING
										);
									} else {
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.PLAYING
										);
									}
									itemUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(
											url,
											CacheItem.Status.PAUSED
									);
									itemUpdated = true;
								}
							}
						}
					}
				} else {
					// Audio Service not created, just do a simple check on the cached files
					int count = activity.playlist.size();
					// Without a player only the file checks run; playing, paused and streaming
					// states are left untouched because nothing can confirm or deny them.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.isCached) {
									boolean isCached = isCacheEnabled
											&& activity.isCachedFileAvailable(url);
									if (!isCached) {
										activity.cacheService.setCached(url, false);
										itemUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									boolean isCached = isCacheEnabled
											&& activity.isCachedFileAvailable(url);
									if (isCached) {
										activity.cacheService.setCached(url, true);
									} else {
										// Item was set to cached but is not. Set state to NONE
										activity.cacheService.setStatus(
												url,
												CacheItem.Status.NONE
										);
									}
									itemUpdated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			// Boxed so onPostExecute can read it; false means no record changed and the list is
			// not redrawn.
			return new Boolean(itemUpdated);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when the task finished uncancelled and changed something;
			// notifyDataSetChanged rebinds every row so cache icons follow the new states.
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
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


	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from a string-array resource, so changing the parent screens means
		// editing that array, not this code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Return a reference to this Activity for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540974_activity_title);
	}

	// Return the Activity type (for analytics)
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Only the base layout is set here; the music controls are inflated from a ViewStub later
		// in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Callback executed after we know the Toolbar swatch color and appropriate fill color
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int colorAccent) {
		// A swatch of -1 means none was found, so the previous swatchColor and the controls
		// background are kept. The accent is applied in every case; applyThemeColors treats an
		// accent of -1 as "take it from the toolbar theme".
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stays -1 until onCreate resolves the app name resource; share texts use it when no track
	 * text is available.
	 */
	private int appNameId = -1;

	private int swatchColor;
	/**
	 * Start values that stay in use until applyThemeColors replaces them from the theme or the
	 * toolbar swatch.
	 */
	private int accentColor = -0x20000001;
	private int iconColor = -0x20000001;

	// Track index passed in by the launching Intent to be played once the service is bound
	private int autoPlayIndex = -1;

	// State information associated with the ringtone context menu options
	private int pendingRequestCode = -1;
	/**
	 * Paired with pendingRequestCode to carry a ringtone request across the asynchronous
	 * permission and settings screens; -1 in either means nothing is pending, and every outcome
	 * resets both.
	 */
	private int pendingTrackIndex = -1;

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to decide whether player events may replace it.
	 */
	private String statusText;

	// Info vars used for download/display of detailed track info dialog
	AudioItem pendingItem;
	/**
	 * The track-info fetch in flight, if any; the progress dialog's cancel and onDestroy cancel
	 * it, and showTrackInfo clears it once results arrive.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a live stream's URI by isNewBadHtml to decide whether the stream status is
	 * fetched again. It is saved in the bundle under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the detail dialog is meant to be visible; the dialog's OK and cancel clear it,
	 * and onCreate uses it to pick the playlist load age.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;

	/**
	 * True when the track resources describe a playlist that the playlist manager must expand; it
	 * gates loading, saving, refreshing and the refresh menu item.
	 */
	private boolean playlistExpandable;

	/**
	 * Requests playback of track 0 once the player is available; it is consumed by the service
	 * connection or refreshPlaylistView.
	 */
	private boolean startFromBeginning;

	/**
	 * Set when the framework asks for a retained instance across a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshItem;
	// True if the refresh progress should be shown once the menu item is available
	private boolean progressPending;
	// True if the options menu includes the refresh action
	private boolean refreshNeeded;

	private LocalBroadcastManager broadcastManager;

	private boolean serviceBound;
	/**
	 * onStop unbinds when either flag is set, so a bind still in progress is also released.
	 */
	private boolean serviceBinding; // true if binding in process
	private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService cacheService;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private AudioCacheController.StatusListener cacheListener;

	private CacheUpdateTask cacheTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private boolean blinkVisible = false;

	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlaybackStreamType playbackMode = PlaybackStreamType.STREAM;

	/**
	 * One toast is reused so a new message replaces the text on screen instead of queuing behind
	 * the previous toast.
	 */
	private Toast toast = null;

	/**
	 * Identifies the return from the system write-settings screen in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_ACTION_REQUEST_CODE = 50;

	// Handles blinking of the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick shows the view if the flag is set and hides it otherwise, then flips
				// the flag, so the time alternates between shown and hidden.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the no-argument constructor during construction on the main thread, so
	 * runnables posted to it run on the UI thread; fetch callbacks rely on this for dialog work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;


	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs on the main thread after bindService succeeds. It adopts or supplies the playlist,
		// shows the player state, and plays any track requested before the binding existed.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; the null checks below cover an empty
			// reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			// A player paused on this screen's playlist gets the blinking time straight away.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayState.Paused) {
				startBlinking();
			}

			// Make sure the service's playlist is the same as the app's so prev/next work correctly
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches ours replaces ours in memory; one that
				// does not match is left alone, and our playlist is not forced on the service. A
				// null or empty service playlist is replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the same in-memory playlist object as the player
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Player doesn't have a playlist, give it the app's one
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over startFromBeginning. Both are
				// cleared after use so a later rebind does not start playback again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrack(0);
					startFromBeginning = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The shared cache file is set first so that the records merged from this screen's own
			// file land in it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeFrom("Audio540974_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Nothing in this class reads the listener after the connection is gone, so it is
			// dropped.
			cacheListener = null;
		}
	};

	private SharedPreferences getPlayerPreferences() {
		// Player settings (repeat and shuffle) live in this named private file, apart from
		// getPreferences, which holds the list position and playback state.
		return getSharedPreferences("com.selratia.adham_slimane.AudioActivity", Context.MODE_PRIVATE);
	}

	// Save the repeat mode (two sources)
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Writes the mode to the service, the activity's playlist, the icon and the preferences,
		// in that order. Absent targets are skipped, so the preference is saved even with no
		// player or playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null) {
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the new mode is on disk before getRepeatMode can
				// read it back.
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the repeat button passes a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Save the shuffle mode (two sources)
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Choosing SHUFFLE reshuffles the activity's playlist every time, even when it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					// The service's playlist is reshuffled only when its order differs from ours.
					// When it is the same object, the shuffle above already applies, so
					// hasSameOrder is true and the list is shuffled only once.
					if (!p.hasSameOrder(playlist)) {
						p.shuffle();
					}
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null) {
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Retrieve and return the repeat mode
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the preference first, defaulting to OFF when the key is missing. A stored name
		// that is no RepeatMode constant makes valueOf throw IllegalArgumentException.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The playlist and service fallbacks are reached only when no preferences object was
		// returned.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Mirrors getRepeatMode: the stored name comes first, SEQUENTIAL is the default for a
		// missing key, and an unknown name makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences playerPrefs = getPlayerPreferences();
		if (playerPrefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePlaybackState() {
		// Saves the first fully visible row (0 when none is fully visible), plus the player state
		// and current track of the playlist. Nothing is written before the layout manager exists.
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
			if (appPrefs != null) {
				SharedPreferences.Editor editor = appPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition); // index of first visible list item
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyThemeColors(final int colorAccent) {

		// A colorAccent value of -1 means the color is taken from the toolbar theme
		if (colorAccent == -1) {
			// With no toolbar theme attribute (resource id 0) accentColor keeps its previous
			// value.
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = colorAccent;
		}

		// iconColor starts equal to the accent and is replaced by an inactive shade derived from
		// the toolbar theme when one exists. Idle indicators use that shade and active ones use
		// the accent.
		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView skipPreviousButton = findViewById(R.id.prev);
		if (skipPreviousButton != null) {
			skipPreviousButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView skipNextButton = findViewById(R.id.next);
		if (skipNextButton != null) {
			skipNextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio540974_activity_title);

		// The layout is chosen before inflating. NO_ID leaves the inflated root with the id from
		// its own layout, so later lookups by id find the inflated controls.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		// Every control routes clicks to onClick, which switches on the view id.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton skipPrevButton = findViewById(R.id.prev);
		if (skipPrevButton != null) {
			skipPrevButton.setOnClickListener(this);
		}

		ImageButton skipNextButton = findViewById(R.id.next);
		if (skipNextButton != null) {
			skipNextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; this line and several later methods call the
		// RecyclerView without a null check.
		recyclerView = findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes never change its own size, so it can skip a
		// relayout on each notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean restoreTrackDetail = false;
		// A pending track-info item in the bundle also counts as restoring the detail dialog,
		// which makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			restoreTrackDetail = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoreTrackDetail;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreTrackDetail = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored text goes straight to the title view so the user sees the last message
			// before the player reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay index is read only on first creation, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromBeginning = false;

		// When the manager is idle, an expandable playlist is loaded through the manager;
		// otherwise the playlist is built right away from resources.
		if (!Audio540974_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540974_track_types, R.array.Audio540974_track_files);
			if (playlistExpandable) {

				refreshNeeded = true;

				// Accept a playlist up to one day old unless track info is being restored
				loadPlaylist(!trackInfoShowing && !restoreTrackDetail ? 86400000L : 0L);

			} else {

				// A plain playlist is built synchronously from the track resource arrays, with
				// modes from preferences and this class name, then shown at once.
				Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
				pb.path = "Audio540974/playlist_982570_841869_540974";

				Playlist.PlaylistExpander expander = pb.setTrackResources(this, R.array.Audio540974_track_files, R.array.Audio540974_track_titles,
						R.array.Audio540974_track_descriptions, R.array.Audio540974_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on first creation; a
			// restored activity keeps its saved flags. An expansion in progress shows the refresh
			// progress.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540974_track_types, R.array.Audio540974_track_files);
			}
			if (Audio540974_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys control the media stream in this Activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loaded here and again in onDelayedAdLoad.
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the accent from the toolbar theme; onToolbarSwatchReady may apply colors again
		// later.
		applyThemeColors(-1);

	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getStreamType(this);

		// Skips binding when bound or already binding, so a restart during a pending bind does not
		// bind twice; the flag is set before the call.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running. The intent names the
			// START action and player type 0.
			Intent bindIntent = new Intent("com.selratia.adham_slimane.audio.action.START",
					null, Audio540974.this, AudioService.class);
			bindIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, matching onStop, which unregisters it and sets
		// it back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects, this shows the idle state: no track, zero times, play
		// button.
		refreshPlayerUi();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio540974_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload if the playlist is more than one day old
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

	// Save persistent playback state
	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so the list position and current track survive the process being
		// killed.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onStop() {
		// Saves the playlist unless the manager is already saving or expanding, cancels the cache
		// task, unbinds and unregisters. It also drops cached views and hides the refresh
		// progress.
		super.onStop();

		if (playlistExpandable && !Audio540974_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing titleView makes refreshPlayerUi rewrite the title from the player on the next
		// start; clearing seekBar makes it be looked up again.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		// The pending fetch is cancelled before the activity goes away, and the blink timer is
		// stopped so it no longer touches the time view.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// stored value from an earlier save is not rewritten.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Sends the expand intent and shows the refresh progress
	private void expandPlaylist() {

		// Hands the playlist manager an empty playlist with this screen's path and modes, plus the
		// track resource ids as extras. The manager expands it and, as the SAVE_AFTER_EXPANDING
		// extra requests, saves it to the JSON file; PlaylistManagerReceiver handles the
		// PLAYLIST_EXPANDED result.
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540974.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio540974_PlaylistManager.class);

		Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
		pb.path = "Audio540974/playlist_982570_841869_540974";
		pb.loadMode = Playlist.LoadMode.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.className = getClass().getName();

		// The playlist manager picks up this playlist when it handles the intent
		Audio540974_PlaylistManager.setCurrentPlaylist(pb.build());

		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540974_track_files);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540974_track_titles);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540974_track_descriptions);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540974_track_types);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540974_playlist.json");
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();

	}

	private void refreshPlaylistView() {
		// Creates the adapter on first use and swaps its playlist afterwards. It then scrolls to
		// the saved row and starts any pending autoplay.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio540974));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll to previous persistent position
		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs != null) {
			int listPosition = appPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}

		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayIndex >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the player is stopped, or paused on another playlist;
				// a player already playing or paused on this list is left alone. The autoplay
				// index is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (startFromBeginning) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending there is no playback request to handle, so the method
				// returns here.
				return;
			}
			startFromBeginning = false;
		}
	}

	// Called for a short click on a track list row
	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as a row no longer attached, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();

	}

	// Starts up or restarts the player using the index in the playlist
	private void playTrack(int index) {
		// The playlist's current index is moved first, even when playback cannot start because the
		// adapter item or the service is missing.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {

			// The service is given this playlist on every play so its previous and next buttons
			// follow this list.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent playbackIntent = new Intent(audioService.getPlayAction(),
					null, Audio540974.this, audioService.getClass());
			playbackIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", index);
			startService(playbackIntent);

			// Clearing titleView makes refreshPlayerUi take the new track's title.
			titleView = null;

			// When the player is not bound yet, binding with the same intent brings it up and the
			// connection callback refreshes the UI; otherwise the UI refreshes now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playbackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Checks the current shuffle and repeat modes before showing the menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches each stored mode. The default labels route unknown
		// shuffle modes to SHUFFLE and unknown repeat modes to OFF.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
					case SEQUENTIAL:
						item = subMenu.findItem(R.id.shuffle_mode_off);
						break;
					default:
					case SHUFFLE:
						item = subMenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						item = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = subMenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				// The share text prefers the player's now-playing text wrapped in the listening_to
				// string, followed by the track URL when it may be shared. Without a player track
				// it uses the playlist's current item, and when both give nothing it names the
				// app.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, statusText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isUrlShareable()) {
						// A space separates the URL only when text already precedes it; an empty
						// text gives the URL alone.
						nowPlaying += nowPlaying.length() > 0 ? " " : "";
						nowPlaying += item2.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						nowPlaying = getNowPlayingText(item2);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// The shuffle entries leave handled false, so the superclass also receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio540974.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// Always shows the no-current-track message; it does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat entries count as handled only when a playlist exists; otherwise the
				// superclass receives them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	// Returns true if the shared audio player is already playing the current playlist
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a playlist matching ours, whatever its play state, so
		// paused and stopped players count too.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Populates the context menu for a track list row
	@Override
	public final void onCreateContextMenu(ContextMenu c, final int position) {
		// Each entry uses the row position as its item id and the action as its group id;
		// onContextItemSelected reads both back. Nothing is added for an index the playlist does
		// not hold.
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem playlistItem = playlist.getItem(position);
			if (playlistItem != null) {
				c.setHeaderTitle(playlistItem.title);
				c.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				c.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio; notification and alarm entries do not.
			if (ringtoneMenuEnabled && hasPhone()) {
				c.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				c.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				c.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				c.add(GROUP_SHARING, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Handles list-based context menu clicks
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position set in onCreateContextMenu; -1 marks an item not built
		// there.
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		Intent launchIntent = null;
		switch (menuItem.getGroupId()) {
			// Storing pendingItem before showing the progress dialog matters, because
			// onPrepareDialog reads it to choose and start the fetch.
			case GROUP_TRACK_INFO: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(DIALOG_INDETERMINATE);
					}
				}
				break;
			}

			case GROUP_RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Ringtone, notification and alarm entries first need the write-settings
					// permission, then the storage permission in requestRingtonePermission.
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_MENU, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_MENU, index);
					}
				}
				break;
			}
			case GROUP_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_MENU, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_MENU, index);
					}
				}
				break;
			}
			case GROUP_ALARM: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_MENU, index);
					} else {
						requestWriteSettingsPermission(ALARM_MENU, index);
					}
				}
				break;
			}
			case GROUP_SHARING: {
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String nowPlaying = getNowPlayingText(item);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							}
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							launchIntent = i;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (launchIntent != null) {
						startActivity(launchIntent);
					}
				}
				break;
			}

			case GROUP_CACHE_PLAY_NOW: {
				// Downloads the track and asks for playback when the download finishes. The play
				// intent carries the track index, playlist id, manager prefix, title and a pending
				// intent that reloads the playlist file, so playback can rebuild the playlist if
				// needed.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodeGenerator.next(). A
						// PendingIntent with the same code and an equal Intent would be reused
						// with its old extras.
						int serviceTaskId = RequestCodeGenerator.next();
						final Playlist playlist = this.playlist;
						final String itemTitle = item.title;
						Intent playIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY",
								null, Audio540974.this, AudioService.class);
						playIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX",
								Audio540974_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", itemTitle);
						}
						Intent loadPlaylistIntent = Audio540974_PlaylistManager.createLoadIntent(Audio540974.this, "Audio540974_playlist.json");
						playIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio540974.this,
										RequestCodeGenerator.next(), loadPlaylistIntent, 0));
						// The pending play intent goes with the download as the intent to fire for
						// autoplay; a null PendingIntent aborts with an error toast.
						PendingIntent serviceIntent = PendingIntent.getService(this,
								serviceTaskId, playIntent, 0);
						if (serviceIntent != null) {
							// The bound cache service is called directly; without it, the same
							// download is requested through a start-service intent.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, serviceIntent);
							} else {
								Intent intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", item.uri);
								intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
								intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", serviceIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case GROUP_DOWNLOAD: {
				// Plain download without autoplay, only for downloadable items that are not live
				// streams.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri);
						} else {
							Intent intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", item.uri);
							intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case GROUP_UNDOWNLOAD: {
				// Cancelling needs the bound cache service; without one nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case GROUP_PLAY_NOW:
			case GROUP_STREAM: {
				// Streaming and play-now both go through playTrack; the stream type preference
				// decides the rest in the service.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case GROUP_PAUSE: {
				// Pause and stop act only on the row the player is on in this same playlist; other
				// rows are ignored.
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, Audio540974.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case GROUP_STOP: {
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio540974.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case GROUP_RESET_CACHE: {
				// On the player's current row, playback seeks to 0 and the saved cache progress is
				// zeroed; on other rows only the saved progress is zeroed. The rows are redrawn
				// only when something was reset.
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String uri = playlist.getItemUri(index);
							cacheService.setProgress(uri, 0);
						}
						reset = true;
					} else if (cacheService != null) {
						String uri = playlist.getItemUri(index);
						cacheService.setProgress(uri, 0);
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
			}
			case GROUP_DOWNLOAD_DELETE: {
				// The bound cache service deletes directly; otherwise a DELETE intent is sent to
				// it.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.delete(item.uri);
						} else {
							Intent intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every known group reports the item as handled, even when its preconditions stopped it
		// from doing anything.
		return true;
	}

	/**
	 * Records the request, then sets the ringtone at once if storage permission is held. Otherwise
	 * it asks for the permission, after a rationale dialog when the system advises one; the answer
	 * arrives in onRequestPermissionsResult with the menu constant as request code.
	 */
	private void requestRingtonePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Already granted: the sound is set right away and the pending state is cleared, since no
		// callback will come.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			// Permission has already been granted
			switch (requestCode) {
				case RINGTONE_MENU:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_MENU:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_MENU:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads pendingRequestCode rather than the requestCode
										// parameter; the dialog does not change that field, so
										// both hold the same value.
										ActivityCompat.requestPermissions(Audio540974.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Reset state to await new input
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	private void showPermissionDialog(String message,
									   DialogInterface.OnClickListener actionListener,
									   DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the button code it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, actionListener)
				.setNegativeButton(android.R.string.cancel, actionListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// The request code is the menu constant passed earlier, which selects the ringtone type; a
		// grant sets the sound for the stored track index. The pending state is cleared on every
		// outcome.
		switch (requestCode) {
			case RINGTONE_MENU:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_MENU:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_MENU:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package.
	 * onActivityResult then continues with the storage permission step if the setting was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
								startActivityForResult(intent, WRITE_SETTINGS_ACTION_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Reset state to await new input
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 write-settings access comes with installation, so no check is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Permission granted at install time
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Called when a fetch finishes, maybe off the main thread. The pending state is cleared at
	 * once, while dialog work is posted to the main-thread handler: remove the progress dialog,
	 * fill the fields, reset scrolling, then show the detail dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_INDETERMINATE);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_DETAIL);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info fields from the item and the optional stream status
	private void setTrackInfo(AudioItem item, TrackMetadata info) {
		// Metadata equal by reference to TrackMetadata.empty() counts as none. With a song title
		// the dialog title becomes the item title, a blank line, then the song, for example
		// "Radio", two line separators, "Song".
		if (info != null && info != TrackMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds one line each for status (online for any non-zero status), current and unique
			// listeners, peak, maximum and bitrate, joined by the platform line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSep)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSep)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSep)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked so onPrepareDialog hides their sections; only the
		// item's description is carried over.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String html) {
		// A null URI never counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	// Dialog IDs
	private static final int DIALOG_DETAIL = 2;
	private static final int DIALOG_INDETERMINATE = 3;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * The values only need to differ from each other; the context menu switch matches on them.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARING = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_PLAY_NOW = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_UNDOWNLOAD = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_STREAM = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_CACHE = 18;
	private static final int GROUP_DOWNLOAD_DELETE = 19;

	// Values for pending permission request action
	private static final int RINGTONE_MENU = 1;
	/**
	 * These constants also serve as the permission request codes.
	 */
	private static final int NOTIFICATION_MENU = 2;
	private static final int ALARM_MENU = 3;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_DETAIL: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_INDETERMINATE: {
				// Cancelling the progress dialog cancels the fetch and drops the dialog, so the
				// next request creates a fresh one.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_INDETERMINATE);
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
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_DETAIL) {
			// Nothing is filled when the flag was cleared or the view was never inflated.
			if (trackInfoShowing && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the no-title placeholder instead of a blank
					// line.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when its text is
				// non-empty and all hidden otherwise; the same pattern repeats for album, year,
				// stream status and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posting the scroll lets it run after layout, when the content height is
						// known; scrolling earlier would be clipped.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}

		} else if (id == DIALOG_INDETERMINATE) {
			// Picks the fetch for the item's kind: stream status for a live stream, embedded
			// artwork data for a bundled asset, and an HTTP lookup for anything else. Each fetch
			// ends in showTrackInfo through its callback.
			final AudioItem item = pendingItem;
			if (item != null) {

				if (item.type.isLiveStream()) {
					// A live stream's status is fetched only when its URI differs from
					// lastBadHtml. Otherwise the dialog opens without stream status.
					if (isNewBadHtml(item.uri)) {
						// Download the stream status (shows track info when done)
						pendingItem = item;
						MetadataFetchTask infoTask = new MetadataFetchTask(new Audio540974$16(this, item));
						pendingTask = infoTask;
						infoTask.execute(new String[]{item.uri});
						return;
					}
					// Nothing changed, just show it again
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback infoListener = new Audio540974$17(this, item);
				if (item.isAsset()) {
					ArtworkFetchTask task = new ArtworkFetchTask(infoListener);
					pendingTask = task;
					try {
						String audioFile = item.uri;
						// The asset folder comes from this playlist or, if none is set, the
						// manager's current one. For example, folder "music" and file "a.mp3" give
						// "music/a.mp3", while a null or empty folder leaves "a.mp3".
						Playlist folderSource = playlist != null ? playlist : Audio540974_PlaylistManager.getCurrentPlaylist();
						String audioFolder = folderSource != null ? folderSource.assetFolder : null;
						String path = audioFolder != null && !"".equals(audioFolder)
								? audioFolder + "/" + audioFile : audioFile;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio540974$18(this, item));
						}
						return;
					}
				}
				HttpInfoTask task = new HttpInfoTask(infoListener);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed on
			// the next main-loop turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_INDETERMINATE);
					}
				});
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access is now granted and a request is pending,
		// continue to the storage permission step; otherwise drop the pending request.
		if (requestCode == WRITE_SETTINGS_ACTION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device without a telephony service object also counts as having a phone; only a reported
	 * phone type of none rules ringtones out.
	 */
	private boolean hasPhone() {
		// A phone type of "none" means the device cannot use a ringtone
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int index, int ringtoneType) {
		// Requires mounted external storage, a playlist, a valid index and an item that is not a
		// live stream; each failure shows its own toast. The ringtone type also needs a phone,
		// while notification and alarm sounds do not.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ?
						playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// The service gets the item, the playlist's asset folder and the type,
							// and reports back through the broadcasts SetRingtoneReceiver listens
							// for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used only for toast wording; any type other than ringtone, notification or alarm throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both results are received and ignored, so success and failure produce no feedback
			// here.
			String action = intent.getAction();
			if ("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing here at this time
			} else if ("com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing here at this time
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the player UI from the service's broadcasts; each one is dropped unless the
			// player holds this screen's playlist.
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Ignore messages for players other than the current player
				return;
			}
			if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
				intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayState constant; valueOf throws for any other
				// name.
				AudioService.PlayState playState = AudioService.PlayState.valueOf(stateName);
				switch (playState) {
					// Preparing shows the new title, switches to the pause button, stops blinking
					// and zeroes the seek bar and time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// A stop clears a real title to empty but leaves the no-track text in place.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlinker();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetBlinker();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
				}
				// Every state change redraws all rows so each row's play state matches the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum set from
					// getDuration.
					int position = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. When the player is stopped, other text
				// is blanked unless the title currently shows no-track, so a stopped player does
				// not show a stale title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selratia.adham_slimane.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
				// Error messages replace the title; a message-less error leaves it unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Applies the playlist manager's results: adopt a loaded or expanded playlist, expand
			// when nothing could be loaded, and hide the refresh progress when expansion ends or
			// fails.
			String action = intent.getAction();
			if ("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Hand the new playlist to the player only if it has none or already plays ours
				boolean updatePlayer = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio540974_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					// The loaded playlist takes the stored modes, is synced into the player, shown
					// and saved again. The player UI is then refreshed so a paused track resumes
					// blinking.
					playlist = updatedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();

					// Show the blinker if the player is paused in this Activity's playlist
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist could be used, so the resources are expanded afresh.
				expandPlaylist();

			} else if ("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean updatePlayer = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio540974_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					// Unlike the loaded branch this does not save, because expandPlaylist already
					// asked the manager to save after expanding.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The progress is hidden even when the manager returned no playlist, so the
				// refresh action never stays spinning.
				hideRefreshItem();

			} else if ("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.selratia.adham_slimane.Audio540974.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						// Only an expansion error has visible effect here, by hiding the refresh
						// progress; save and load errors are ignored.
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
					}
				}
			}
		}
	}

	// Gives the new playlist to the player, keeping the player's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the player while keeping the player's current track selected. If
		// the player holds a different, unrelated playlist, it is left untouched and the method
		// returns early.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// At both call sites this.playlist already refers to newPlaylist, so this asks
				// whether the player already holds that same object; if it does, its index is kept
				// as it is.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The player's index is trusted only when the item at it equals the current
					// item. Otherwise the item is looked up in the new list, first by equality and
					// then by URI; for example, a track at index 3 that moved to index 5 gives 5.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areEqual(
									servicePlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index the new list does not hold, including -1, leaves the new playlist's
					// selection unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the player had no playlist, in which case the new one is simply
			// installed.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Shows the refresh progress, or remembers to show it once the menu item exists
	void showRefreshItem() {
		// Expanding the refresh item's action view shows the progress. Before the menu exists, the
		// request is remembered in progressPending and onCreateOptionsMenu applies it.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	// Hide the refresh progress
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Make certain the service always has the correct playlist set
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playbackIntent = new Intent(audioService.getPlayAction(),
							null, Audio540974.this, audioService.getClass());
					// Plays the playlist's current index, or track 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playbackIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", trackIndex);
					playbackIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
					startService(playbackIntent);

					getEventName();
					getActivityTitleForAnalytics();

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, Audio540974.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio540974.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the player is on another playlist, only this list's selection moves and the
				// rows are redrawn; no playback starts.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, Audio540974.this, audioService.getClass());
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
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, Audio540974.this, audioService.getClass());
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
				// Toggle the shuffle mode
				Playlist.ShuffleMode newPlaylistMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				// Shuffle toggles between the two modes, with a toast naming the new one.
				if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
					setShuffleMode(newPlaylistMode, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(newPlaylistMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode newPlaylistMode = getRepeatMode();
				switch (newPlaylistMode) {
					case OFF:
						newPlaylistMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newPlaylistMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newPlaylistMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newPlaylistMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newPlaylistMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newPlaylistMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	private void refreshPlayerUi() {

		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// Position and duration are in the same units, so the bar's fraction is the played
				// share of the track.
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when no title view is cached, no text is set, or it
				// shows no-track, so other text already shown stays put.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int elapsedTime = audioService.getCurrentPosition();

				// A position of -1 means unknown and is shown as 0:00.
				if (elapsedTime != -1) {
					seekBar.setProgress(elapsedTime);
					setCurrentTime(TimeFormatter.format(elapsedTime));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the one-second updater only while playing; progressUpdater posts
					// itself again for as long as the player keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else
				seekBar.setProgress(0);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
					// Only drags by the user seek, and only on this playlist; the time label
					// follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// With no player or another playlist the controls show idle: disabled bar, zero times,
			// no-track title and play button, then the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Called periodically to update the state of the seek bar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int elapsedTime = audioService.getCurrentPosition();
					if (elapsedTime != -1) {
						seekBar.setProgress(elapsedTime);
						setCurrentTime(TimeFormatter.format(elapsedTime));
					} else {
						seekBar.setProgress(elapsedTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Loads the playlist
	private void loadPlaylist(long maxAgeMilliseconds) {

		// The manager loads the JSON playlist only if it is no older than the given age and
		// answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540974.PlaylistManager.action.LOAD",
				null, Audio540974.this, Audio540974_PlaylistManager.class);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540974_playlist.json");
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	// Saves the active playlist
	private void savePlaylist() {
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540974.PlaylistManager.action.SAVE",
				null, Audio540974.this, Audio540974_PlaylistManager.class);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540974_playlist.json");
		// The playlist is handed to the manager before the service starts, so the save writes this
		// exact object.
		Audio540974_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Toggle the visibility of the play and pause buttons
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this screen's playlist; in every other case play shows.
		// Exactly one of the two buttons is visible.
		boolean show = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Highlight the shuffle indicator if the mode is shuffle
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable with the accent tint; SEQUENTIAL and any other mode
		// reset the drawable and use the inactive icon color.
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Display the icon for repeat all, one or none (off)
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				// ALL_TRACKS uses the same drawable as OFF and differs from it only by the accent
				// tint.
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Show a new message popup
	private void showToast(String message) {
		// Empty or null messages are ignored; the toast is created on first use with empty text
		// and then reused.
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

	private void setTotalTime(final String value) {
		// The view is looked up lazily and cached; a missing view makes the call a no-op.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(final String value) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTrackTitle(final String title) {
		// The text is stored even when there is no title view, so it is still saved and compared
		// later.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	void resetBlinker() {
		// The time view is forced visible after stopping so it does not stay hidden on an off
		// tick; nothing happens before the view is known.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			// Make sure the time view is visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetSeekBar() {
		// Zeroes the bar and time display without touching the player.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// True if the cached file of the given uri exists
	private boolean isCachedFileAvailable(String uri) {
		// A null or empty uri is never treated as cached. The uri is turned into a file location
		// by the cache service before the existence check.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	// Creates a text string which can be used to indicate what is playing
	private String getNowPlayingText(AudioItem item) {
		// Builds the share text for one item; the result is always wrapped in the listening_to
		// string, even when empty.
		String statusText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String track = item.year;
				// A missing or empty album, artist or year is left out along with its comma; with
				// none of them no brackets are added.
				boolean includesAlbum = album != null && album.length() > 0;
				boolean includesArtist = artist != null && artist.length() > 0;
				boolean includesTrack = track != null && track.length() > 0;
				// Album, artist and year are added in brackets after the title, and missing parts
				// are skipped. For example, "Song" with album "A" and artist "B" gives "Song (A,
				// B)".
				if (includesAlbum || includesArtist || includesTrack) {
					title += " (";
					if (includesAlbum) {
						title += album;
						if (includesArtist) {
							title += ", " + artist;
						}
						if (includesTrack) {
							title += ", " + track;
						}
					} else if (includesArtist) {
						title += artist;
						if (includesTrack) {
							title += ", " + track;
						}
					} else if (includesTrack) {
						title += track;
					}
					title += ")";
				}
				if (item.isUrlShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					String url = item.uri;
					title += url;
				}
				statusText = title;
			} else {
				// Without a title the URI alone is used; with neither, the wrapped text is empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					statusText = item.uri;
				}
			}
		}
		statusText = getString(R.string.listening_to, statusText);
		return statusText;
	}

}
