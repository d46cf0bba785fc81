/*
 * Runs one audio playlist screen. It builds the track list here, or asks a background playlist
 * manager service to load or expand it, shows it in a RecyclerView, and forwards play, pause,
 * seek, skip, shuffle and repeat requests to a bound audio service. Updates arrive through local
 * broadcast receivers that are registered in onStart and removed in onStop; the player and
 * playlist-manager receivers replace the shared playlist field, the adapter contents and the
 * control bar. Shuffle and repeat choices persist in one named preferences file, while list scroll
 * position and current track go to the activity's own preferences on pause. A per-track context
 * menu offers info, ringtone, notification, alarm and share actions; the three sound actions first
 * pass write-settings and storage permission steps, which carry the chosen type and row through
 * shared fields.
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
import android.graphics.Color;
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

public class Audio540979 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * One file name serves the load, expand and save requests and createLoadIntent, so a playlist
	 * saved after expansion is the same file later load requests ask for.
	 */
	private static final String PLAYLIST_FILENAME = "Audio540979_playlist.json";
	/**
	 * 24 * 3600 * 1000 is 86,400,000 ms, one day. The product is computed in int arithmetic, and
	 * it stays under the int limit of about 2.1 billion before widening to long. It is sent as the
	 * maximum age with load requests, but onCreate sends 0 instead when it restores track info or
	 * a pending fetch.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = (24 * 3600 * 1000);

	/**
	 * "Audio" lowercased gives "audio", so the result is "audio_event". The string is rebuilt on
	 * each call.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean enabledFlag = true;

	/**
	 * Reachability is decided by the single static checker shared by every instance of this class,
	 * using the "material" label.
	 */
	@Override
	protected boolean isParentReachable() { return sParentChecker.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio540979_activity_title); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 *   Sets the content view for this activity.
	 */
	@Override
	protected void setContentView() {
		// onCreate dereferences the R.id.recycler view without a null check, so that id must exist
		// in this layout. The music_controls stub, buttons and time views are looked up with null
		// checks and may be missing.
		setContentView(R.layout.audio_main);
	}

	/**
	 *   Initialize activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager must exist before onStart, because onStart registers all three receivers
		// through it and onStop unregisters them.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540979_activity_title);

        // Initialize music control buttons
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Setting NO_ID keeps whatever id the inflated root declares. onToolbarSwatchReady
            // later finds the controls by R.id.music_controls, so it finds them only if the
            // inflated root carries that id.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons swaps their
        // visibility on every state change. Each null check lets a layout without one of these ids
        // still start.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat share the single onClick handler, which dispatches on the
        // view id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the RecyclerView.
		this.recyclerView = findViewById(R.id.recycler);
		// Block any size changes to the RecyclerView widget.
		this.recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		this.layoutManager = new LinearLayoutManager(this);
		// The layout manager is kept in a field for two reasons. refreshAdapter scrolls it back to
		// the saved listIndex, and savePlaybackState reads the first fully visible row from it.
		this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means the app name id is not yet resolved. It is looked up once, and the share
        // actions use it for their fallback text.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

		// Set when restored state shows the info dialog or a pending info fetch. In that case the
		// playlist is requested with a maximum age of 0 instead of one day.
		boolean playlistLoading = false;

        // The keys read here must match those written in onSaveInstanceState; "LastBad7Html" is
        // used verbatim on both sides.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (this.showingTrackInfo) {
                playlistLoading = true;
            }
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                playlistLoading = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Going through setTrackTitle puts the text back into the view and also stores it back
            // into statusText.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restored so onCreateOptionsMenu can start the refresh indicator once the menu item
            // exists.
            this.progressPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not replay the
        // track. -1 means no request. onServiceConnected or refreshAdapter consumes a value of 0
        // or more.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
		// Cleared on every create. The service connection and refreshAdapter start track 0 only
		// while this flag is true.
		this.autoPlayPending = false;

		// Load playlist
        if (!Audio540979_PlaylistManager.isLoadingOrExpanding(this)) {
			// PlaylistManager is not loading or expanding yet, load or build it here
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540979_track_types, R.array.Audio540979_track_files);
            // An expandable playlist is built by the manager service and arrives later by
            // broadcast. A non-expandable one is built right here from the resource arrays, and
            // refreshAdapter shows it at once.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh launch asks for a saved file no older than one day. A restore with track
                // info showing or a fetch pending asks with 0.
                long maxPlaylistAge = PLAYLIST_MAX_AGE_MILLISECS;
                if (this.showingTrackInfo || playlistLoading) {
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // The builder takes its path, track arrays, shuffle and repeat from this screen
                // and preferences. That keeps a directly built playlist in the same modes the user
                // last chose.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio540979/playlist_982570_841869_540979";
                builder = builder.setTrackResources(this, R.array.Audio540979_track_files, R.array.Audio540979_track_titles,
                        R.array.Audio540979_track_descriptions, R.array.Audio540979_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadPlayOrder();
                builder.repeatMode = loadRepeatMode();
                builder.className = this.getClass().getName();
                // The playlist is ready here, so the adapter is filled at once instead of waiting
                // for a manager broadcast.
                this.playlist = builder.build();

                refreshAdapter();
            }
        } else {
			// PlaylistManager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // The manager is already busy. On a fresh start expandability is recomputed and
                // the refresh action follows it. After a rotation both flags keep their restored
                // values.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540979_track_types, R.array.Audio540979_track_files);
            }
            // While the manager is expanding, the refresh indicator is shown.
            if (Audio540979_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet at this point, so this normally only sets
                // progressPendingStart for onCreateOptionsMenu to act on.
                showRefreshing();
            }
        }

		// Enable hardware volume buttons control:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Cache display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// displayRotation stays -1 if no default display is returned.
			this.displayRotation = display.getRotation();
		}

		// White is the signal to take the text colour from the toolbar theme rather than use the
		// passed colour as is.
		applyToolbarColors(Color.WHITE);
	}

    /**
     * White selects the theme's text colour as the accent, and any other colour is used directly.
     * If white is passed and no toolbar theme is set, the accent keeps its previous value. The dim
     * colour starts equal to the accent and becomes the theme's inactive variant when a theme
     * exists. Transport buttons and time texts get the accent. Both mode indicators get the dim
     * colour here, whatever the current mode; updateShuffleIcon and updateRepeatIcon paint an
     * active mode in the accent.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        // Determine the controls color
        if (toolbarTextColor == Color.WHITE) {
            // Get theme affinity color, if the theme is not set to default theme
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            this.accentColor = toolbarTextColor;
        }
		this.dimColor = this.accentColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRes), this.accentColor);
        }

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView indicatorView = findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no swatch colour was found. The controls background is then left unchanged, but
        // the text colours are still applied below.
        if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			// Set toolbar color for music controls
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(toolbarTextColor);
    }

    /**
     * Package-visible and -1 until onCreate resolves it through AppUtils.
     */
    int appNameId = -1;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	/**
	 * This is the playlist the adapter shows. Manager broadcasts replace it, and
	 * onServiceConnected swaps in the service's own instance when both describe the same playlist.
	 * The adapter, the audio service and the manager's static slot can then all hold the same
	 * object.
	 */
	private Playlist playlist;
    private AudioCacheController.StatusListener cacheListener;
	/**
	 * Set only in onCreateOptionsMenu while needRefreshAction is true. When it is null,
	 * showRefreshing defers the indicator through progressPendingStart.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPendingStart; // true if progress indicator should be started when it becomes available
	private boolean needRefreshAction;
	/**
	 * playTrack and onStop reset this to null so the next setTrackTitle looks the view up again.
	 * updatePlayerUi also treats null as a reason to reload the service's now-playing text.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The last text passed to setTrackTitle. Several branches compare it with the no_track string
	 * to decide whether the title may be cleared or replaced.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean autoPlayPending;
	/**
	 * -1 means no pending request to play a given track.
	 */
	private int autoPlayTrack = -1;

	private int accentColor = 0xdfffffff;
	private int dimColor = 0xdfffffff;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, which covers a bind whose callback has not arrived
	 * yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates both adding its context-menu entry and acting on that entry when it is
	 * selected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blinker tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlaybackStreamType playbackMode = PlaybackStreamType.STREAM;
	private int displayRotation = -1;

	// Handle the track information data
	boolean showingTrackInfo;
	/**
	 * The track-info fields are filled by fetchTrackInfo and read by onPrepareDialog when it fills
	 * the info dialog. They survive configuration changes through the instance-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog. onSaveInstanceState captures it, and onPrepareDialog
	 * re-applies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched. While it is non-null a fetch is pending. It is saved
	 * as a Parcelable so a restore re-enters the loading path.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Inflated in onCreateDialog for the info dialog. onPrepareDialog and onSaveInstanceState look
	 * up child views in it.
	 */
	private View trackInfoView;

	/**
	 * isNewMetadataUrl compares a live track's url with this value, and a match skips the network
	 * fetch. Being volatile, a read sees the latest write from any thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Created on the thread that builds the activity; the fetch callbacks post dialog work through
	 * it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The running info fetch. onDestroy cancels it, and so does cancelling the loading dialog;
	 * fetchTrackInfo clears it when results arrive.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingConfig;

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this carries the sound type (1 ringtone, 2 notification,
     * 3 alarm) and the row index across permission dialogs and activity results. Both are -1 when
     * nothing is pending.
     */
    private int permissionTrackIndex = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Connection to the audio service. On connect it refreshes the controls and hands the service
	 * this playlist or adopts the service's copy. It then acts on a pending autoplay request and
	 * redraws the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// The binder holds the service through serviceReference, and get() may return null.
			// Later steps check audioService before using it, but serviceBound is still set.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// This runs before any playlist hand-off. If the service is playing another playlist
			// at this point, the controls show the idle no_track state.
			updatePlayerUi();
			isProgressLoggingEnabled();

			// Reconnecting to a paused session of this playlist resumes the blinking time display.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlayState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			// A service with no playlist, or an empty one, takes this one. If the service's
			// playlist is the same logical one, this screen adopts the service's instance, so both
			// work on a single object. A different playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(isAutoPlay());
				} else {
					// isSamePlaylist compares logical identity, while isSameInstance, used
					// elsewhere, compares the object itself.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist; // Use AudioService playlist with tracks added
						audioService.retryCount = 0;
						audioService.setAutoPlay(isAutoPlay());
						isAutoPlay();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				isAutoPlay();

                // Begin playing
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are redrawn from stored preferences, not from the service, so they match
			// what the user last chose.
			updateShuffleIcon(loadPlayOrder());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Connection to the cache service. On connect it points the service at the shared
	 * audio_cache.dat first, and then merges this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeFrom("Audio540979_cache.dat");
			isAutoPlay();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A disconnect drops cacheListener together with the binding.
			cacheListener = null;
			isAutoPlay();
		}
	};

	private LocalBroadcastManager broadcastManager;

	// Receives messages from the AudioService:
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Each broadcast is ignored unless this screen's playlist is the one loaded in the
		 * service, so playback belonging to other screens does not touch these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return; // Nothing to do, it's not our playlist
			}
			if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws if the STATE extra is missing or is not a PlayState name.
				String stateString = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
				intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
				// Preparing shows the loading text and the pause button and zeroes the time.
				// Stopped zeroes the time and shows play. Playing redraws the whole bar. Paused
				// shows play and starts the blinking time.
				switch (AudioService.PlayState.valueOf(stateString)) {
					case Preparing: {
						// Show the "Loading..." status:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows the pause button while the track is still preparing,
						// so the user can stop a slow start.
						updatePlayPauseButtons(true);
						stopBlink();

						// clear the time displays:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTimeText("0:00");
						break;
					}
					// onStop sets seekBar to null, so Stopped looks the seek bar up again before
					// zeroing it.
					case Stopped: {
						// update the current position to zero:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlink();

						// clear the status text unless it already shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Clears the title unless it already shows the no_track message, which
							// stays visible.
							String PLAYER_STATUS = "";
							setTrackTitle(PLAYER_STATUS);
						}
						break;
					}
					case Playing: {
						// show the current track and duration:
						isPlayerUiEnabled();
						// A full redraw also restarts the once-per-second progress updater for the
						// new track.
						updatePlayerUi();

						updatePlayPauseButtons(true);

						stopBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);

						// While paused, the blinker makes the current time flash.
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws all rows, so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action)) {
				// update the seekbar and current position display:
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // updatePlayerUi sets from getDuration.
                    int seekSec = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekSec);
                    setCurrentTimeText(TimeFormatter.format(seekSec));
                } else {
                    isProgressLoggingEnabled();
                }
			} else if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				// update the Now Playing text in the title area:
				String text = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track message. A non-empty text that arrives while
				// the service is stopped is replaced by "" unless the title already shows
				// no_track. For example, title "Song" and incoming "Next" while stopped give "";
				// title no_track and incoming "Next" show "Next".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selratia.adham_slimane.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The receiver handles the two results the ringtone service broadcasts. Neither branch changes
	 * this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handles results from the playlist manager service. A loaded or expanded playlist replaces
	 * the local one and is synced to the audio service. A missing saved file triggers expansion.
	 * An expand error hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay only records whether the audio service should receive the new playlist.
				// That is the case when the service has none or already plays the same logical
				// playlist. It does not start playback.
				boolean autoPlay = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist))	{
						// The audio service plays this playlist, so hand it the loaded one
						autoPlay = true;
					}
                }

				// The modes are read from preferences before the swap and written onto the new
				// playlist. A loaded file therefore cannot override the user's current shuffle and
				// repeat choice.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlayOrder();

				// The manager shares the result through a static slot. If it is null, this screen,
				// the adapter and the service keep their current playlist.
				Playlist updatedPlaylist = Audio540979_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					// Apply the stored repeat and shuffle modes to the loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the playing track's index over to the new object
					// before the adapter redraws, so the highlighted row stays on the same track.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(loadPlayOrder());
					updateRepeatIcon(loadRepeatMode());

					// Only the load path saves here, so the stored file picks up the current
					// modes. The expand request already asks the manager to save after expanding.
					savePlaylist();

	                // By now syncServicePlaylist has already given the service this playlist in
	                // the usual case. This repeats the hand-off and resets the retry count.
	                if (autoPlay) {
	                    audioService.setPlaylist(playlist);
	                    audioService.retryCount = 0;
	                }

	                isPlayerUiEnabled();
	                updatePlayerUi();
	                isProgressLoggingEnabled();

					// Blink the time display while paused
	                if (audioService != null && isCurrentPlaylistPlaying()) {
	                    if (audioService.getState() == AudioService.PlayState.Paused) {
	                        if (blinker != null) {
	                            blinker.start();
	                        }
	                    }
	                }
	                isAutoPlay();
				}
			} else if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be used, the screen falls back to building it from
				// the resource arrays through the manager.
				expandPlaylist();
			} else if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist))	{
						// The audio service plays this playlist, so hand it the expanded one
						autoPlay = true;
					}
                }

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlayOrder();

				Playlist updatedPlaylist = Audio540979_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					// Apply the stored repeat and shuffle modes to the expanded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(loadPlayOrder());
					updateRepeatIcon(loadRepeatMode());

					if (autoPlay) {
	                    audioService.setPlaylist(playlist);
	                    audioService.retryCount = 0;
					}
					isAutoPlay();
				}

				// The refresh indicator is hidden even when the manager slot was empty, so a
				// finished expansion never leaves it spinning.
				hideRefreshing();
			} else if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name. Only an
					// expand error hides the indicator; load and save errors leave the screen as
					// it is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that squares each cache entry with the files on disk and,
	 * when a player is bound, with the playing track. It returns whether it changed any entry, so
	 * onPostExecute redraws the list only when needed.
	 */
	final class CacheRefreshTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it without a null check.
         */
        Audio540979 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheFilesModified = false;

			if (activity.playlist == null) {
			} else if (activity.cacheService == null) {
			} else {
                // With caching disabled, no file is treated as stored. For example, an entry
                // marked cached while cacheAudio is false is demoted with setCached(false), and
                // the list is marked changed.
                boolean cacheAudio = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the comparison target is
                    // AudioItem.empty(). The playing-state branches below also require
                    // isCurrentPlaylist.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        // A null item is skipped, and cancellation is checked before each track so
                        // that cancel(true) from onStop ends the loop early.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean audioIsNowPlaying = item.isSameAs(nowPlayingTrack);
                        boolean keyExists = activity.cacheService.contains(key);
                        if (keyExists) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // An entry marked cached is kept only if its file name is non-empty
                            // and the file at the service's path for the key exists; otherwise it
                            // is demoted.
                            if (cacheItem.isCached) {
                                // item marked as downloaded, confirm the stored file
                                boolean isStored = false;
                                if (cacheAudio) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getPath(key));
                                            isStored = cacheFile.exists();
                                        }
                                    }
                                }
                                if (!isStored) {
                                    activity.cacheService.setCached(key, false);
                                    cacheFilesModified = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                // item considered downloaded, but we need to confirm stored file
                                boolean isStored = false;
                                if (cacheAudio) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getPath(key));
                                            isStored = cacheFile.exists();
                                        }
                                    }
                                }
                                // A DOWNLOADED entry with its file present is promoted to cached;
                                // without the file it drops to NONE. Either outcome counts as a
                                // change.
                                if (isStored) {
                                    activity.cacheService.setCached(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                }
                                cacheFilesModified = true;
                            }
                            // Queued downloads start only when auto-download is on and the track
                            // is downloadable and not a live stream.
                            CacheItem.Status cacheState = cacheItem.state;
                            if (downloadQueued && cacheState == CacheItem.Status.QUEUED) {
                                boolean queuedTrackDownloadAllowed = item.isDownloadable() && !item.type.isLiveStream();
                                if (queuedTrackDownloadAllowed) {
                                    String fromUri = item.uri;
                                    activity.cacheService.download(fromUri);
                                }
                            } else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
								// Fix stuck item states
                                if (!isCurrentPlaylist || !audioIsNowPlaying) {
                                    // This track is not currently playing, clear stuck playing state
                                    activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    // A PLAYING or STREAMING state left on a track that is not the
                                    // current one in this playlist is reset to STOPPED.
                                    cacheFilesModified = true;
                                }
                            }
                        }
                        // This runs even when the key had no cache entry. The playing track gets
                        // STREAMING or PLAYING from the service's mode, or PAUSED; a stopped
                        // player leaves it unchanged.
                        if (isCurrentPlaylist && audioIsNowPlaying) {
							// Handle current playing item states
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                }
                                cacheFilesModified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                cacheFilesModified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run. Playing states are neither
                    // cleared nor set.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean keyExists = activity.cacheService.contains(key);
                        if (keyExists) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.isCached) {
                                // item marked as downloaded, confirm the stored file
                                boolean isStored = false;
                                if (cacheAudio) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getPath(key));
                                            isStored = cacheFile.exists();
                                        }
                                    }
                                }
                                if (!isStored) {
                                    activity.cacheService.setCached(key, false);
                                    cacheFilesModified = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                // item considered downloaded, but we need to confirm stored file
                                boolean isStored = false;
                                if (cacheAudio) {
                                    if (activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getPath(key));
                                            isStored = cacheFile.exists();
                                        }
                                    }
                                }
                                if (isStored) {
                                    activity.cacheService.setCached(key, true);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                }
                                cacheFilesModified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheFilesModified);
		}

		@Override
		protected void onPostExecute(Object result) {
			// This runs on the main thread. A cancelled task skips the redraw even if it changed
			// entries.
			boolean cacheFilesModified = (boolean)((Boolean)result);
			if (!this.isCancelled()) {
				if (cacheFilesModified) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	private CacheRefreshTask refreshTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlay();
		}
	}

	/**
	 *   Restore saved UI state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// onCreate already restores every custom field from the same bundle, so only the base
		// restore runs here.
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Asks the manager service to build the playlist from the resource arrays and save it
     * afterwards, and shows the refresh indicator meanwhile. The result comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

		Intent intent = new Intent("com.selratia.adham_slimane.Audio540979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540979_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio540979/playlist_982570_841869_540979";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = loadPlayOrder();
		builder.repeatMode = loadRepeatMode();
		builder.className = this.getClass().getName();
		// A seed playlist with path, modes and class name goes into the manager's static slot
		// before the intent is sent.
		Audio540979_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540979_track_files);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540979_track_titles);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540979_track_descriptions);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540979_track_types);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Saving after expansion makes the next onRestart see SAVED and load the file rather than
		// expanding again.
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshing();
	}

	/**
	 * Creates the adapter on first use and afterwards just swaps its playlist. It then restores
	 * the saved scroll row and acts on a pending autoplay request once both the playlist and the
	 * service exist.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		// The activity is passed as context, click listener and context-menu listener, so row taps
		// reach onItemClick and long presses reach onCreateContextMenu.
		if (this.recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio540979);
			this.recyclerView.setAdapter(adapter);
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
		}

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // listIndex comes from savePlaybackState and defaults to row 0.
            int listIndex = settings.getInt("listIndex", 0);

            // Scroll to position
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}
		// Without a playlist or a bound service the autoplay requests are kept for
		// onServiceConnected.
		if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                // First start player if needed
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The player starts only if it is stopped, or paused on a different playlist. For
                // example, autoPlayTrack 3 while the service is paused on this same playlist plays
                // nothing, but the request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // First start player if needed
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request the method returns here and autoPlayPending is not
                // touched.
                return;
            }

            autoPlayPending = false;
        }
	}

	// Play/pause track when clicked:
	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Plays the row at the given position. The index is set on the local playlist first so that
     * the service receives the playlist already pointing at it. Nothing else happens without an
     * adapter item or a bound service. The service's play action carries the index, and a bind is
     * started if none exists.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set even when the service is missing, so the list highlights the chosen
            // row anyway.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            // Playback from a tap turns autoplay off.
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);

            startService(intent);

            // Resetting the cached title view makes updatePlayerUi load the new track's
            // now-playing text instead of keeping the old title.
            this.trackTitleView = null;

            // If no binding exists yet, the same play intent is used to bind. onServiceConnected
            // then redraws the controls once the connection arrives.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

	/**
	 * The file has a fixed name instead of using getPreferences like the scroll state. It holds
	 * REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.selratia.adham_slimane.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist and the icon, then stores it
	 * synchronously with commit. The menu path passes a null message, which skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// Persist new repeat mode
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the local playlist and the service's playlist when shuffle is chosen. The service
	 * copy is shuffled separately only if it is a different object from the local one, because
	 * shuffling a shared instance twice would reorder it again. Choosing sequential only changes
	 * the mode fields.
	 */
	private void setPlayOrder(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
		}
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		// Persist new playback mode
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Prefers the stored name, defaulting to OFF. valueOf throws on a stored name that is not a
	 * RepeatMode. The playlist and then the service are consulted only when preferences are
	 * unavailable.
	 */
	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
			);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else {
				mode = this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadPlayOrder() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		} 
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else {
				mode = this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.selratia.adham_slimane.Audio540979.PlaylistManager.action.SAVE", null, this, Audio540979_PlaylistManager.class);
		intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves whatever sits in its static slot, so the slot is pointed at this
		// screen's playlist before the SAVE intent is sent.
		Audio540979_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row for refreshAdapter to scroll back to, together with the
	 * playlist's player state and current index. Nothing is written if the layout manager is
	 * missing.
	 */
	private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION (-1), for example in an empty list, is stored as row 0.
            int scrollToPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollToPosition == RecyclerView.NO_POSITION) {
                scrollToPosition = 0;
            }
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollToPosition);
					if (this.playlist != null) {
						editor.putString(
								"playerState",
								this.playlist.playerState.name()
						);
						editor.putInt(
								"currentTrack",
								this.playlist.getCurrentIndex()
						);
					}
					editor.commit();
                }
            }
        }
	}

	// Points the audio service at the given playlist, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives the audio service the new playlist while keeping the playing track selected.
		// Callers assign the playlist field first, so this.playlist is normally newPlaylist
		// itself. If the service already holds that object, index mapping is skipped.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Index mapping only runs when the service holds a different object that describes
				// the same logical playlist.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					// A different logical playlist returns here, leaving the service's playlist,
					// its state and retryCount untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service playlist's own index still points at the playing item, that
					// index is reused unchanged. Otherwise the item is searched in the new
					// playlist by equality and then by uri. For example, service index -1 with the
					// playing item at row 6 of the new list selects 6.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, from a track not found, leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so the new object reports the service's real state.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Also reached when the service had no playlist; retryCount is reset on every
			// swap.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	// Fixed switches; their values never change.
	private static boolean isPlayerUiEnabled() {
		return true;
	}

	private static boolean isProgressLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isAutoPlay() {
		return false;
	}

	/**
	 *   Called when this activity becomes visible.
	 */
	@Override
	protected void onStart() {
		// Binds the player, registers the three local receivers if they are not registered
		// already, and redraws the controls. Until the connection arrives, audioService may still
		// be null, in which case the bar shows the idle state.
		super.onStart();
		this.playbackMode = PodcastPreferences.getStreamType(this);

		// Checking both flags prevents a second bind while an earlier one is still waiting for its
		// callback.
		if (!this.serviceBound && !this.serviceBinding) {
			// Bind to the AudioService so its methods can be called from the UI thread.
			this.serviceBinding = true;
			Intent intent = new Intent("com.selratia.adham_slimane.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop sets the fields back to
		// null, which keeps registration and unregistration paired.
		if (this.audioReceiver == null) {
			// These messages are broadcast by the AudioService running in the background:
			IntentFilter audioFilter = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// These messages are broadcast by the SetRingtoneService:
			IntentFilter ringtoneFilter = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// These messages are broadcast by the PlaylistManager service running in the background:
		if (playlistReceiver == null) {
			// The manager's broadcast actions carry this screen's class name, so only this
			// screen's manager results arrive here.
			IntentFilter playlistFilter = new IntentFilter("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Redraws with whatever service reference is present, or the idle state if there is none.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		// On return to a stopped screen, an expandable playlist is refreshed. EXPANDED status
		// triggers a new expansion, SAVED loads the file with a one-day maximum age, and any other
		// status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio540979_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAge = PLAYLIST_MAX_AGE_MILLISECS;
				loadPlaylist(maxPlaylistAge);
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
		// Saving here, before the screen stops, lets a later start scroll back to the same row.
		super.onPause();

		// Save the list position and current track
		savePlaybackState();

		this.retainingConfig = false;
	}

    /**
     * A delayed ad load retries the banner in the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
	 *   Called when this activity is no longer visible.
	 */
	@Override
	protected void onStop() {

		// Saves the playlist, stops background work, unbinds the player and removes the receivers.
		// It also drops cached views so the next start looks them up again.
		super.onStop();

        // Skipped while a save or expansion is running, so saves do not pile up.
        if (this.playlistExpandable && !Audio540979_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		// Cancelling lets CacheRefreshTask stop at its next per-track check and skip its redraw.
		if (this.refreshTask != null) {
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}

		// Both flags are reset so onStart binds again. audioService itself stays set until
		// onDestroy.
		if (this.serviceBound || this.serviceBinding) {
			// Unbind from the service.
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clearing these makes updatePlayerUi and setTrackTitle look the views up again after a
		// restart.
		this.trackTitleView = null;
        this.seekBar = null;

		hideRefreshing();
	}

	@Override
	protected void onDestroy() {

		// Cancel any pending track info request.
		if (this.metadataTask != null) {
			// A cancelled fetch cannot later post results into a destroyed activity through
			// fetchTrackInfo.
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.pendingTrackItem = null;

		this.audioService = null;

		// Stopping the blinker ends its ticks so they no longer touch the current-time view.
		if (this.blinker != null) {
			this.blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// The flag marks that the screen is being rebuilt for a configuration change; onPause
		// resets it.
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 *   Save custom state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys that onCreate reads back, under the same names.
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing with its view.
		// Otherwise the key is left out and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollPosition = scrollView.getScrollY();
                this.trackInfoScrollY = scrollPosition;
                savedInstanceState.putInt("TrackInfoScrollY", scrollPosition);
            }
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPendingStart);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Hands the chosen track to SetRingtoneService as a ringtone, notification or alarm sound. In
	 * order, it requires mounted external storage, a playlist, a valid index, a track that is not
	 * a live stream, and telephony for the ringtone type only; each failed check shows a toast and
	 * stops.
	 */
	private void setRingtone(int position, int type) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = null;
			if (this.playlist.isValidIndex(position)) {
				item = this.playlist.getItem(position);
			}
			if (item != null) {
				// Handle live track error
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// Do we have phone
				boolean hasTelephony = hasTelephony();
				// Notification and alarm sounds are still allowed on devices without telephony.
				if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

                // The asset folder is sent too, so the service can locate a track stored as an app
                // asset.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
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

	// Build a sharing text for the given item
	private String buildNowPlayingText(AudioItem item) {

		// Example: title "Song" with artist "A" and album "B" gives "Song (A, B)". A space and the
		// uri follow when isUrlShareable is true. Without a title, only the uri is used. The
		// result always goes through the listening_to string.
		String tx = "";
		if (item != null) {
			String s = item.title;
			if (s != null && s.length() > 0) {
				tx = s;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					tx = tx + " (";

					if (hasArtist) {
						tx = tx + artist;
						if (hasAlbum) {
							tx = tx + ", " + album;
						}
						if (hasYear) {
							tx = tx + ", " + year;
						}
					} else if (hasAlbum) {
						tx = tx + album;
						if (hasYear) {
							tx = tx + ", " + year;
						}
					} else if (hasYear) {
						tx = tx + year;
					}

					tx = tx + ")";
				}
				// The uri is appended only when a title exists. A track without a title uses its
				// uri whether or not it is shareable.
				if (item.isUrlShareable()) {
					if (tx.length() > 0) {
						tx = tx + " ";
					}
					tx = tx + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				// An item with neither title nor uri leaves tx empty, and the empty string is
				// still formatted through listening_to.
				tx = item.uri;
			}
		}

		// Return now playing text
		return getString(R.string.listening_to, tx);
	}

	/**
	 * Handles the transport and mode buttons by view id. Transport actions go to the audio service
	 * through its action intents, while the mode buttons change preferences and the local and
	 * service playlists.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Play needs a bound service. It hands over the local playlist and sends its current
		// index, or 0 without a playlist.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.retryCount = 0;

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the service only when this playlist is the service's.
			// Otherwise they just move the local index and redraw the list, without starting
			// playback.
			if ((isCurrentPlaylistPlaying())) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else {
				if (this.playlist != null) {
					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if ((isCurrentPlaylistPlaying())) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode, not the playlist field, so it matches what the
			// icon and menu show.
			if (loadPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each press steps the mode in a cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then
			// back to OFF.
			Playlist.RepeatMode mode = loadRepeatMode();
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
		}
	}

	/**
	 * Expanding the refresh item's action view serves as the progress indicator. If the menu item
	 * does not exist yet, the request waits in progressPendingStart for onCreateOptionsMenu.
	 */
	void showRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPendingStart = false;
        } else {
			// Request to start the progress indicator when it becomes available
            this.progressPendingStart = true;
        }
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu creation will not
	 * start a finished indicator.
	 */
	private void hideRefreshing() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPendingStart = false;
	}

	/**
	 * True whenever the service holds this logical playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Rebuilds the control bar from the service. With no service, or another playlist in the
	 * service, it resets the bar to the idle state with the no_track title. Otherwise it loads
	 * duration, position and title, starts the progress updater while playing, and installs the
	 * seek listener.
	 */
	private void updatePlayerUi() {

        // The seek bar is looked up again on each call because onStop clears it.
        this.seekBar = findViewById(R.id.seekbar);

		if (this.seekBar == null) {
            // Exit out if layout not setup...user is probably navigating away from this activity.
			return;
		}

		// The whole list is redrawn in the idle case, so no row stays marked as playing.
		if (this.audioService == null || !isCurrentPlaylistPlaying()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlink();

			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
			return;
		}

		this.seekBar.setEnabled(true);
		if (this.audioService.hasTrack()) {
			// update the track information:
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when the view was reset or the status is empty or
            // no_track, so an error message set by a broadcast stays visible.
            if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }

			// display the current track progress:
			int progress = this.audioService.getCurrentPosition();
			// A position of -1 means none is available, and the display then shows 0:00.
			if (progress != -1) {
                this.seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
                this.seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			// display the track length:
			int dur = this.audioService.getDuration();
			if (dur != -1) {
				setTotalTimeText(TimeFormatter.format(dur));
			} else {
				setTotalTimeText("0:00");
			}
			
			// Start the seekbar progress updater:
			if (this.audioService.isPlaying()) {
                // The first progress update fires after 1000 ms. progressUpdater reposts itself
                // while the service keeps playing.
                this.seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
            this.seekBar.setProgress(0);
		}
		
		// User wants to change playback position:
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek, and only when this playlist is the service's. The
				// time text follows the drag in either case.
				if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Called after the listener is installed, so the play and pause buttons end in the state
		// that matches the service.
		updatePlayPauseButtons(this.audioService.isPlaying());
	}

	/**
	 * Runs every 1000 ms while the service plays. It stops rescheduling once the service stops
	 * playing, and it returns early when the service or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				isProgressLoggingEnabled();
				return;
			}
			int progress = audioService.getCurrentPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}
			// Rescheduling only while playing means pausing or stopping ends the chain, and the
			// next Playing broadcast starts a new one through updatePlayerUi.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

    /**
     * Asks the manager to load the saved file, subject to the given maximum age. The result
     * returns as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540979.PlaylistManager.action.LOAD", null, this, Audio540979_PlaylistManager.class);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing flag counts only when this playlist is the service's. Otherwise the play
		// button stays visible and pause stays hidden.
		boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Sequential mode, or any other value, draws the shuffle drawable dimmed. Shuffle keeps
	 * whichever drawable is set and switches it to the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
            	break;
			case SHUFFLE:
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                break;
		}
	}

	/**
	 * ONE_TRACK gets its own drawable. ALL_TRACKS shares the OFF drawable and differs from it only
	 * by the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		switch (mode) {
			case OFF: // normal play
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                break;
			case ONE_TRACK: // single repeat
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
			// The second setColorFilter replaces the first, so the accent colour is what remains.
			case ALL_TRACKS: // all repeat
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
			default: // normal play
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                break;
        }
	}

	// ---transient popup message:---
	private Toast toast = null;
	/**
	 * One Toast instance is reused and its text replaced, so quick mode toggles update a single
	 * popup instead of queueing several.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(msg);
			this.toast.show();
		}
	}

	/**
	 * The time views are cached lazily, so onCreate does not have to find them before the music
	 * controls stub is inflated.
	 */
	private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
	}

	private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
	}

	private void setTrackTitle(String trackTitle) {

		// statusText is stored even when no title view is found, so later comparisons and the
		// saved state still see the latest text.
		this.statusText = trackTitle;

        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. Ticks do nothing until
	 * that view has been cached by setCurrentTimeText.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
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
	 * Does nothing if the time view is not cached yet; otherwise it stops the blinker and leaves
	 * the time visible.
	 */
	void stopBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The sound type 1, 2 or 3 doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to a type. With storage permission
	 * already granted, the sound is set at once and the pending fields are cleared.
	 */
	private void ensureStorageAndSetRingtone(int type, int index) {
		// The type and row are stored before any dialog opens, because the dialog and permission
		// callbacks read them from these fields.
		this.permissionRequestCode = type;
		this.permissionTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio540979.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
					}
				});
			} else {
				// Without a rationale the system request goes out directly, and the answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}
		} else {
			// Other type values set nothing but still clear the pending fields.
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
				default:
					break;
			}

			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * The same handler receives both buttons and tells them apart by its which argument.
	 * Cancelling the dialog goes to cancelHandler.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelHandler
	) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Uses the row stored in permissionTrackIndex. For example, choosing alarm on row 7 stores 3
	 * and 7, and a grant for code 3 calls setRingtone(7, TYPE_ALARM). The pending fields are
	 * cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * Explains the write-settings need in a dialog. Accepting opens the system screen for this
	 * package with request code 50, and onActivityResult continues from there.
	 */
	private void ensureWriteSettingsAndSet(int type, int index) {

		this.permissionRequestCode = type;
		this.permissionTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android M no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Request code 50 ties this result to ensureWriteSettingsAndSet. If writing is now allowed and
	 * a request is pending, the storage step resumes with the same type and row; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
					ensureStorageAndSetRingtone(this.permissionRequestCode, this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * The group id selects the action and the item id carries the row position, which
     * onContextItemSelected reads back through getItemId.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
		int adapterPosition = position;
        AudioItem item = this.playlist.getItem(adapterPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
			// The track-info entry is added only when the row has an item.
			menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check setRingtone repeats
        // later.
        if (this.ringtoneAllowed && hasTelephony()) {
            menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
        }
	}

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the row read from the item id.
     * An item id of -1, or an unknown group, goes to the base class. Handled groups return true.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int adapterManagerPosition = item.getItemId();
		if (adapterManagerPosition == -1) {
			return super.onContextItemSelected(item);
		}
		int adapterPosition = adapterManagerPosition;
		switch (item.getGroupId()) {
			// Groups 1 to 3 need write-settings access first. Without it, the permission dialog
			// chain takes the request and resumes it later.
			case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetRingtone(1, adapterPosition);
                    } else {
                        ensureWriteSettingsAndSet(1, adapterPosition);
                    }
                }
				break;
			case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetRingtone(2, adapterPosition);
                    } else {
                        ensureWriteSettingsAndSet(2, adapterPosition);
                    }
                }
				break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetRingtone(3, adapterPosition);
                    } else {
                        ensureWriteSettingsAndSet(3, adapterPosition);
                    }
                }
                break;
            // The share text comes from buildNowPlayingText, with the app name as fallback for an
            // empty result.
            case 4:
                if (this.shareAllowed) {
					Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem currentTrack = this.playlist.getItem(adapterPosition);
                        if(currentTrack != null) {
							String tx = buildNowPlayingText(currentTrack);
							if (tx.length() == 0) {
								tx = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
							}

							// Fire real share intent
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, tx);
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
			// For a downloadable, non-live track, it builds a PLAY intent for this row and
			// playlist, plus a pending reload of the saved playlist. Both are wrapped in a
			// PendingIntent, and the cache service plays the track when its download completes.
			// The download runs through the bound cache service, or through a DOWNLOAD intent
			// without one.
			case 11: {
				// Use selected track as cache autoplay track
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(adapterPosition);
					if (item2 != null) {
						if (item2.isDownloadable()) {
							if (!item2.type.isLiveStream()) {
								// Separate request codes from RequestCodeGenerator keep the
								// autoplay and reload PendingIntents from being treated as one.
								int requestCode = RequestCodeGenerator.next();
								Playlist loadPlaylist = this.playlist;
								String trackTitle = item2.title;
								Intent playbackIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY", null, Audio540979.this, AudioService.class);
								playbackIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", adapterPosition);
								playbackIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
								if (loadPlaylist != null) {
									playbackIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", loadPlaylist.id);
								}
								playbackIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX", Audio540979_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playbackIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", trackTitle);
								}
								Intent loadIntent = Audio540979_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								PendingIntent loadPendingIntent = PendingIntent.getService(
										this,
										RequestCodeGenerator.next(),
										loadIntent,
										0
								);
								playbackIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								PendingIntent autoplayIntent = PendingIntent.getService(
										this,
										requestCode,
										playbackIntent,
										0
								);
								if (autoplayIntent != null) {
									if (this.cacheService != null) {
                                        this.cacheService.download(item2.uri, false, true, autoplayIntent);
                                    } else {
										Intent downloadIntent = new Intent(
												"com.selratia.adham_slimane.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", item2.uri);
										downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
										downloadIntent.putExtra(
												"com.selratia.adham_slimane.extra.AUTOPLAY_INTENT",
												autoplayIntent
										);
										startService(downloadIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								} else {
									// Inform user if autoplay request wasn't made
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
			// Group 12 downloads without autoplay, under the same downloadable and non-live checks
			// as group 11. Group 13 cancels a download and needs the bound cache service.
			case 12: {
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(adapterPosition);
					if (item2 != null) {
						if (item2.isDownloadable()) {
							if (!item2.type.isLiveStream()) {
								if (this.cacheService != null) {
									this.cacheService.download(item2.uri);
								} else {
									Intent downloadIntent = new Intent(
											"com.selratia.adham_slimane.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;
			}
			case 13: {
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item2 = this.playlist.getItem(adapterPosition);
					if (item2 != null) {
						this.cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the row through playTrack.
			case 14: {
				// Launch selected track
				playTrack(adapterPosition);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				// Launch selected track
				playTrack(adapterPosition);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Groups 16 and 17 pause or stop only when the row is the current track of the
			// playlist the service holds. Autoplay is turned off first, so the service does not
			// restart it.
			case 16: {
				// Pause the player if context menu was requested on selected track
                boolean trackIsNowPlaying = false;
                if(this.audioService != null && this.playlist != null) {
                    trackIsNowPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition);
                }
				if (trackIsNowPlaying) {
					this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 17: {
				// Stop the player if context menu was requested on selected track
                boolean trackIsNowPlaying = false;
                if(this.audioService != null && this.playlist != null) {
                    trackIsNowPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition);
                }
				if (trackIsNowPlaying) {
					this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			// Resets the row's saved progress to 0 in the cache service. For the playing row it
			// also seeks the player to 0. The list is redrawn only if something was reset.
			case 18: {
                // Stop the player, if needed, and clear resume track request
                if(this.audioService != null && this.playlist != null) {
                    boolean active = false;
                    boolean trackIsNowPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition);
					if (trackIsNowPlaying) {
						this.audioService.retryCount = 0;
	                    this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
	                    if (this.cacheService != null) {
	                        this.cacheService.setProgress(this.playlist.getItemUri(adapterPosition), 0);
	                    }
	                    active = true;
	                } else if (this.cacheService != null) {
	                    this.cacheService.setProgress(this.playlist.getItemUri(adapterPosition), 0);
	                    active = true;
	                }

					// If action has been performed, tell adapter to update corresponding track
					if (active) {
						// Update view
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
                }
				break;
			}
			// Deletes the row's cached file through the bound cache service, or through a DELETE
			// intent when none is bound.
			case 19:
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(adapterPosition);
					if (item2 != null) {
						if (this.cacheService != null) {
							this.cacheService.delete(item2.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.selratia.adham_slimane.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", item2.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(adapterPosition);
					if (item2 != null) {
						item2.type.isLiveStream();
						// Storing the item before showDialog(3) lets onPrepareDialog start the
						// fetch for it.
						this.pendingTrackItem = item2;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * Share is shown as an action with its icon, or removed when hidden. The refresh item is kept
     * only for playlists that can be refreshed, and a deferred indicator request starts once it
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Populate menu items
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPendingStart) {
                showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu submenu = shuffleModeMenu.getSubMenu();
			if (submenu != null) {
				// The checked submenu entries are chosen from stored preferences each time the
				// menu is prepared.
				MenuItem shuffleItem = submenu.findItem(loadPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu submenu = repeatModeMenu.getSubMenu();
			if (submenu != null) {
				MenuItem repeatItem = null;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						repeatItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 *   Handle the options menu selection event
	 *   Returns true if menu selection has been processed, otherwise returns false
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processed tells whether the base class still gets the item. Shuffle entries set it to
		// false, so the base also sees them after the mode change. Repeat entries set it to false
		// only when no playlist exists.
		boolean processed = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// Save playback state
				savePlaybackState();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// With a service that has a track, the share text comes from its now-playing text,
			// plus the uri when shareable. Otherwise the local playlist's current item is used,
			// and the app name is the last fallback.
			case R.id.share: {
				String nowPlayingText = "";
				// A now-playing text equal to no_track is treated as empty and is not shared.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlayingTx = this.audioService.getNowPlayingText();
					if (nowPlayingTx != null && nowPlayingTx.length() > 0 && !nowPlayingTx.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlayingTx);
					}
					AudioItem currentTrack = this.audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isUrlShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentTrack.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// A current index of -1 skips this branch and falls through to the app-name
					// text.
					nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
				}
				// Fire real share intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			}
			default: {
				processed = false;
				break;
			}
		}

		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving the screen through the home action triggers nothing here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Receives the fetched metadata for a track, or empty metadata when the fetch was skipped. It
	 * fills the track-info fields and swaps the loading dialog for the info dialog.
	 */
	void fetchTrackInfo(final AudioItem trackToPlay, final TrackMetadata trackInfo) {
		// Both are cleared before posting, so a configuration change after this point does not
		// start the fetch again.
		this.metadataTask = null;
		this.pendingTrackItem = null;
		// The dialog work runs through the handler rather than inline.
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Without metadata the title is the track's own and no listener statistics are
					// shown.
					if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
						trackInfoTitle = trackToPlay.title;
						trackInfoShoutcast = "";
					} else {
						// With a song title, the dialog title is the track title, two line
						// separators, then the song title. Without one, it is just the track
						// title.
						final String LINE_SEPARATOR = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = trackToPlay.title + LINE_SEPARATOR + LINE_SEPARATOR + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = trackToPlay.title;
						}
						// The statistics block is five lines: online or offline status, current
						// and unique listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_SEPARATOR +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + LINE_SEPARATOR +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + LINE_SEPARATOR +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + LINE_SEPARATOR +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackToPlay.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// isNewMetadataUrl only compares the uri with lastBadHtml and changes no
					// state.
					isNewMetadataUrl(trackToPlay.uri);
				}
			});
		}
	}

	/**
	 * A null url counts as not new, as does one equal to lastBadHtml.
	 */
	private boolean isNewMetadataUrl(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Builds the two custom dialogs: id 2 shows track info and id 3 shows progress while info
	 * loads. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Both OK and cancel clear the flag, so a later restore does not
								// reopen the dialog.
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
				return dialog;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog aborts the fetch only if a task exists.
						// removeDialog then discards the dialog, so the next request builds a new
						// one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: {
				dialog = super.onCreateDialog(id);
				return dialog;
			}
		}
	}

	/**
	 * For id 2 it fills the info dialog from the track-info fields; for id 3 it starts the
	 * background fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each section (artist, album, year, statistics, description) is shown with its
				// heading and divider only when its text is non-empty, and is hidden as a group
				// otherwise.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleTextView.setText(this.trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

                    View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
					} else {
						if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
					}

                    View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
						if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling earlier could be clamped to the old content height. It is
                            // restored only when a description exists.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
			}
			case 3: {
				// Three paths. A live track fetches from its url unless that url equals lastBadHtml,
				// and reports back through fetchTrackInfo. An asset reads its file descriptor.
				// Anything else is fetched over HTTP.
				final AudioItem item = this.pendingTrackItem;
				// Without a pending item there is nothing to fetch, and the progress dialog is
				// removed through the handler.
				if (item != null) {
					boolean isLiveTrack = item.type.isLiveStream();
					if (isLiveTrack) {
						String url = item.uri;
						// A live url equal to lastBadHtml is not fetched again; fetchTrackInfo is
						// called at once with empty metadata.
						boolean isNewUrl = isNewMetadataUrl(url);
						if (isNewUrl) {
							this.pendingTrackItem = item;
							MetadataFetchTask downloader = new MetadataFetchTask(new Audio540979$16(this, item));
							this.metadataTask = downloader;
							downloader.execute(new String[] { url });
							break;
						}
						this.fetchTrackInfo(item, TrackMetadata.empty());
						break;
					}
					this.pendingTrackItem = item;
					TrackInfoCallback cb = new Audio540979$17(this, item);
					// The callback is shared by the asset and HTTP paths, so both end the same
					// way.
					if (item.isAsset()) {
						ArtworkFetchTask assetTask = new ArtworkFetchTask(cb);
						this.metadataTask = assetTask;
						try {
							String uri = item.uri;
							Playlist folderSource = this.playlist != null ? this.playlist : Audio540979_PlaylistManager.getCurrentPlaylist();
							String folder = folderSource != null ? folderSource.assetFolder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". Before
							// the playlist arrives, the manager's current playlist gives the folder.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// openFd resolves the path inside the app's assets.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException e) {
							// A failed open clears the task and pending item and posts the
							// fallback for this item, so the progress dialog does not stay open.
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio540979$18(this, item));
							}
						}
						break;
					}
					// Any other track has its info fetched over HTTP from its uri.
					HttpInfoTask httpTask = new HttpInfoTask(cb);
					this.metadataTask = httpTask;
					httpTask.execute(new String[] { item.uri });
					break;
				}
				// Reached only without a pending item, for example when a restored dialog has
				// nothing left to load.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

}
