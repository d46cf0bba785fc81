/*
 * Shows an audio playlist in a RecyclerView, binds to a playback service and mirrors that
 * service's state in a bar of music controls. The playlist is built directly from resource arrays,
 * or, when those arrays are expandable, by a playlist-manager service that loads, expands and
 * saves it and answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the audio service and registers three local receivers, and onStop undoes all of it and saves an
 * expandable playlist, so bindings and receivers live only between those two calls. Row taps,
 * control buttons and menu items become intents sent to the service, while shuffle and repeat
 * modes are kept in shared preferences and pushed into both the activity's playlist and the
 * service's. Ringtone, notification and alarm actions pass through write-settings and storage
 * permission steps before the track goes to a ringtone service, and a track info dialog is filled
 * by background fetch tasks.
 */
package com.selratia.adham_slimane;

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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the playlist adapter's row-click
 * and context-menu listener, so all user input arrives at methods of this one instance.
 */
public class Audio540969
	extends
		AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable hands it this activity and the "material" key
	 * and returns its answer unchanged.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Obtained in onCreate. All three receivers below are registered on it in onStart and
	 * unregistered in onStop, and each receiver field is null whenever its receiver is not
	 * registered, which is how onStart avoids registering the same kind twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. It can be swapped for the service's instance when both hold
	 * the same tracks, or for the manager's shared playlist after a load or expand, so other code
	 * should read this field each time rather than keep its own reference.
	 */
	private Playlist playlist;
	private MenuItem refreshItem;
	/**
	 * True when the resource arrays must be expanded through the playlist manager. It decides
	 * whether the playlist is loaded on create, saved on stop and reloaded on restart, and it is
	 * written to the saved state so a recreated activity keeps the same answer while the manager
	 * is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView or the service connection plays track 0 once and clears it;
	 * onCreate starts it false.
	 */
	private boolean autoPlayPending;
	/**
	 * Remembers that the refresh action's progress should appear once the options menu exists.
	 * updateRefreshAction sets it when no menu item is available yet, and onCreateOptionsMenu acts
	 * on it after inflating.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
	 * when this is false. It is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Null until audioConnection connects and reset to null in onDestroy. Nearly every control
	 * path checks it first and does nothing, or falls back to local playlist changes, while it is
	 * null.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set just before bindService is called, so a second onStart or playTrack does not bind again
	 * while a connection is still on its way; onStop unbinds when either this or serviceBound is
	 * set.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * -1 until onCreate resolves the application name resource; the share actions use it for their
	 * fallback text.
	 */
	int appNameId = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;
	
	/**
	 * Context-menu group of the action waiting on a permission: 1 ringtone, 2 notification, 3
	 * alarm, or -1 when none is pending. With permissionItemIndex it carries the pending action
	 * across the confirm dialogs, the settings screen result and onRequestPermissionsResult.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	
	/**
	 * Filled by cacheConnection when the cache service connects. While it is null the download and
	 * delete menu actions start the cache service with an intent instead, and the pause-download
	 * action does nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheController.StatusListener cacheListener;
	/**
	 * Cancelled with interruption and dropped in onStop so a sync does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Re-read from podcast preferences on every onStart.
	 */
	private PlaybackStreamType playerType = PlaybackStreamType.STREAM;
	/**
	 * Created once by showToast and reused, so a new status message replaces the text of the shown
	 * toast instead of queuing a second one.
	 */
	private Toast statusToast = null;
	
	// ---- Music controls -------------------------
	
	private int toolbarColor = -536870913; // foreground color of the controls
	private int accentColor = -536870913;  // foreground color for shuffle/repeat mode off
	/**
	 * Set only from a non-white swatch color in onToolbarSwatchReady; the controls keep their
	 * layout background until then.
	 */
	private int controlsBackgroundColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flipped on every titleBlinker tick; it decides whether the next tick shows or hides the
	 * current-time view.
	 */
	private boolean titleBlinkVisible = false;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even while the title view is not found and saved in
	 * the instance state. Several checks compare it with the "no track" string to decide whether
	 * the title may be blanked or refreshed.
	 */
	private String statusText;

	// ---- Context menu -------------------------
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Decides whether onCreateOptionsMenu pins the share item to the action bar with its icon or
	 * removes it from the menu.
	 */
	private boolean shareMenuVisible = true;

	// ---- Track info dialog -------------------------

	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be open; showTrackInfo sets it and the dialog's
	 * OK button and cancel clear it. It is saved so a recreated activity can repopulate the
	 * dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * Scroll offset of the description area, restored after the dialog is laid out and reset to 0
	 * each time new track info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The track info fields are filled by showTrackInfo, copied into the dialog by onPrepareDialog
	 * and saved with the instance state, so a dialog rebuilt after recreation shows the same text
	 * without fetching again.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Compared by isNewBadHtml against a track uri and saved and restored under its own key; it is
	 * volatile because it can be read outside the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose details are being fetched while dialog 3 is up. It is saved as a parcelable,
	 * and a non-null restored value makes onCreate treat the info dialog as showing.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch task, cancelled in onDestroy and when the user cancels the progress
	 * dialog.
	 */
	TrackInfoTask infoTask;

	/**
	 * Display rotation captured in onCreate; -1 when no display was available.
	 */
	private int rotation = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, by whichever of refreshPlaylistView and onServiceConnected first has both a playlist
	 * and a bound service.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks
	 * update dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the activity's
	 * own preferences that hold the list position.
	 */
	private static final String PREFS_FILENAME = "com.selratia.adham_slimane.AudioActivity";

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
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
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio540969_activity_title );
	}
	
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		// After the superclass work, loads a banner into the content ad layout, which may be
		// absent from the layout; onCreate loads one into the same container directly.
		super.onDelayedAdLoad();
		
		AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}
	
	/**
	 * Builds the screen, restores dialog and refresh state from a saved bundle, and chooses how
	 * the playlist is obtained. If the manager is idle, an expandable playlist is loaded through
	 * the manager and a fixed one is built at once from resource arrays. If the manager is busy,
	 * the result arrives later through PlaylistManagerReceiver and this method only shows
	 * progress. Binding to the audio service waits for onStart.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		this.broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio540969_activity_title );
		
        // The controls bar comes from a ViewStub. NO_ID keeps the inflated root's own layout id
        // rather than giving it the stub's id, and a failed inflation hides the stub so no empty
        // space remains.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
	        stub.setLayoutResource( R.layout.music_controls );
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if ( inflated == null )
	        {
	        	stub.setVisibility( View.GONE );
	        }
        }

        // The play and pause buttons are cached in fields here; updatePlayPauseButtons looks them
        // up again if they are still null, because it toggles their visibility on every state
        // change.
        if ( this.playButton == null )
        {
        	this.playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( this.playButton != null )
        {
        	this.playButton.setOnClickListener( this );
        }

        if ( this.pauseButton == null )
        {
            this.pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( this.pauseButton != null )
        {
        	this.pauseButton.setOnClickListener( this );
        }
		
		ImageButton prevTrackButton = (ImageButton)findViewById( R.id.prev );
		if ( prevTrackButton != null )
		{
			prevTrackButton.setOnClickListener( this );
		}
		
		ImageButton nextTrackButton = (ImageButton)findViewById( R.id.next );
		if ( nextTrackButton != null )
		{
			nextTrackButton.setOnClickListener( this );
		}
		
		ImageButton shuffleStatusButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleStatusButton != null )
		{
			shuffleStatusButton.setOnClickListener( this );
		}
		
		ImageButton repeatStatusButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeatStatusButton != null )
		{
			repeatStatusButton.setOnClickListener( this );
		}

		// The layout must provide this RecyclerView; the next call dereferences it without a
		// check.
		this.recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		this.recyclerView.setHasFixedSize( true );

		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager( this );
		this.recyclerView.setLayoutManager( this.layoutManager );

		// Resolved only when still -1, so a value set earlier on this instance is kept.
		if ( this.appNameId == -1 )
		{
			this.appNameId = AppUtils.getAppNameId( this );
		}
		
		// Local flag that becomes true when a fetch was in flight at save time, even if the dialog
		// itself was not marked as showing; only the playlist load below reads it.
		boolean showingTrackInfo = false;
		
		// Restores everything onSaveInstanceState wrote. Restored status text is pushed to the
		// title view at once so the bar does not flash "no track" before the service reconnects.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			this.gettingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( this.gettingTrackItem != null )
			{
				showingTrackInfo = true;
			}
			this.trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			this.trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			this.trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			this.trackYear = savedInstanceState.getString( "TrackInfoYear" );
			this.trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			this.trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			this.statusText = savedInstanceState.getString( "StatusText" );
			if ( this.statusText != null )
			{
				setTrackTitle( this.statusText );
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			this.playlistExpandable= savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		
		// Process intent
		Intent intent = this.getIntent();
		// Intent extras are read only on a first creation, so a rotation does not start the
		// autoplay track a second time.
		if ( intent != null && savedInstanceState == null )
		{
			// Track index to autoplay after loading tracks into playlist
			this.autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		this.autoPlayPending = false;
		
		// With the manager idle, this activity decides the playlist's source itself. Otherwise the
		// restored flags are kept and the manager's broadcast delivers the playlist.
		if ( !Audio540969_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio540969_track_types, R.array.Audio540969_track_files );
			if ( this.playlistExpandable )
			{
				this.needRefreshAction = true;
				// Try to load the playlist
				loadPlaylist( !this.showingTrackInfo && !showingTrackInfo ? 24L * 60L * 60L * 1000L : 0L );
	 		}
		 	else
		 	{
		 		// Build the playlist from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				// The path, modes and class name match those set in expandPlaylist, so playlists
				// built here and by the manager describe the same list.
				expander.path = "Audio540969/playlist_982570_841869_540969";
				expander = expander.setTrackResources( this, R.array.Audio540969_track_files, R.array.Audio540969_track_titles,
						R.array.Audio540969_track_descriptions, R.array.Audio540969_track_types );
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();
				
				// Built synchronously from the arrays, so the list can be filled at once without
				// waiting for a broadcast.
				this.playlist = expander.build();
				refreshPlaylistView();
		 	}
		}
		else
		{
			// Only on a first creation is expandability recomputed; a recreated activity keeps the
			// values restored from the bundle.
			if ( savedInstanceState == null )
			{
				this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio540969_track_types, R.array.Audio540969_track_files );
				this.needRefreshAction = this.playlistExpandable;
			}
			// An expand already in progress shows its progress indicator. If the menu does
			// not exist yet, updateRefreshAction defers this through startProgressWhenReady.
			if ( Audio540969_PlaylistManager.isExpanding( this ) )
			{
				// Expanding is in progress
				updateRefreshAction();
			}
		}
			
		// Volume buttons control music stream
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		// The display may be unavailable, in which case rotation stays -1.
		Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			this.rotation = display.getRotation();
		}

		// Apply default toolbar colors; onToolbarSwatchReady may replace them later
		applyToolbarColors( Color.WHITE );
	}

	/**
	 * Recolors the controls bar: play, pause, previous, next, title and both time views use
	 * toolbarColor, and the shuffle and repeat indicators use accentColor. Each view is looked up
	 * fresh and skipped when absent. If Color.WHITE is passed and no toolbar theme exists,
	 * toolbarColor keeps whatever value it had before.
	 */
	private void applyToolbarColors( int color )
	{
		// Color.WHITE means "no swatch color". The foreground then comes from the toolbar theme's
		// text color, so white itself is never applied as a literal foreground.
		if ( color == Color.WHITE )
		{
			int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( theme != 0 )
			{
				this.toolbarColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, theme ) );
			}
		}
		else
		{
			this.toolbarColor = color;
		}
		
		// The accent starts equal to the foreground. It is replaced by the foreground dimmed by
		// the toolbar theme when a toolbar theme exists, and the shuffle and repeat
		// indicators use it for "off".
		this.accentColor = this.toolbarColor;
		// The theme is resolved again here because the branch above runs it only for the white
		// case.
		int theme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( theme != 0 )
		{
			this.accentColor = ThemeUtils.getInactiveColor( ThemeUtils.createThemedContext( this, theme ), this.toolbarColor );
		}
		
		ImageView playButton = (ImageView)findViewById( R.id.play );
		if ( playButton != null )
		{
			playButton.setColorFilter( this.toolbarColor, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView pauseButton = (ImageView)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setColorFilter( this.toolbarColor, PorterDuff.Mode.SRC_IN );
		}

		TextView titleView = (TextView)findViewById( R.id.track_title );
		if ( titleView != null )
		{
			titleView.setTextColor( this.toolbarColor );
		}
		
		TextView timeView = (TextView)findViewById( R.id.time_current );
		if ( timeView != null )
		{
			timeView.setTextColor( this.toolbarColor );
		}

		ImageView prevTrackButton = (ImageView)findViewById( R.id.prev );
		if ( prevTrackButton != null )
		{
			prevTrackButton.setColorFilter( this.toolbarColor, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView nextTrackButton = (ImageView)findViewById( R.id.next );
		if ( nextTrackButton != null )
		{
			nextTrackButton.setColorFilter( this.toolbarColor, PorterDuff.Mode.SRC_IN );
		}
	
		ImageView shuffleStatusButton = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( shuffleStatusButton != null )
		{
			shuffleStatusButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView repeatStatusButton = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatStatusButton != null )
		{
			repeatStatusButton.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView totalTimeView = (TextView)findViewById( R.id.time_total );
		if ( totalTimeView != null )
		{
			totalTimeView.setTextColor( this.toolbarColor );
		}
	}

	/**
	 * A white primary swatch leaves the controls background untouched; any other color is stored
	 * and painted on the controls layout. The secondary swatch then goes to applyToolbarColors,
	 * where white again means "use the theme color".
	 */
	@Override
	protected void onToolbarSwatchReady( int primaryColor, int secondaryColor )
	{
		int bgColor = primaryColor;
		if ( bgColor != Color.WHITE )
		{
			this.controlsBackgroundColor = bgColor;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if ( controls != null )
			{
				controls.setBackgroundColor( this.controlsBackgroundColor );
			}
		}
		
		applyToolbarColors( secondaryColor );
	}
	
	/**
	 * Lowercases "Audio" and appends "_event", so it always returns "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the audio service and registers the receivers for service state, ringtone results and
	 * playlist-manager results. updateControls runs at the end; while the service is not yet
	 * connected it resets the bar to "no track", and onServiceConnected refreshes it once the
	 * binding completes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
				
		this.playerType = PodcastPreferences.getStreamType( this );

		if ( !this.serviceBound && !this.serviceBinding )
		{
			this.serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and a
			// player type of 0 ride on the bind intent.
			Intent serviceIntent = new Intent( "com.selratia.adham_slimane.audio.action.START", null, this, AudioService.class );
			serviceIntent.putExtra( "com.selratia.adham_slimane.extra.PLAYER_TYPE", 0 );
			bindService( serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE );
		}
		
		// Each receiver is created and registered only while its field is null, which onStop
		// restores, so repeated onStart calls never register a second copy.
		if ( this.audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.selratia.adham_slimane.broadcast.STATE_CHANGED" );
			filter.addAction( "com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.selratia.adham_slimane.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.selratia.adham_slimane.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.selratia.adham_slimane.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.audioServiceReceiver = new AudioServiceReceiver();
			if ( this.audioServiceReceiver != null )
			{
				this.broadcastManager.registerReceiver( this.audioServiceReceiver, filter );
			}
		}
		
		if ( this.setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.selratia.adham_slimane.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if ( this.setRingtoneReceiver != null )
			{
				this.broadcastManager.registerReceiver( this.setRingtoneReceiver, filter );
			}
		}

		// The manager's results arrive only while this receiver is registered between onStart and
		// onStop; onRestart re-requests a load or expand because broadcasts sent while stopped are
		// not seen here.
		if ( this.playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( this.playlistManagerReceiver != null )
			{
				this.broadcastManager.registerReceiver( this.playlistManagerReceiver, filter );
			}
		}
		
		updateControls();
	}
	
	@Override
	protected void onRestart()
	{
		// Only an expandable playlist is re-requested. An EXPANDED status re-runs the expand and a
		// SAVED status reloads the file with a one-day age limit; any other status leaves the
		// current playlist as it is.
		super.onRestart();
		
		if ( this.playlistExpandable )
		{
			AdManager.reset();

			final PlaylistStatus playlistStatus = Audio540969_PlaylistManager.getStatus( this );
			
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist( 24L * 60L * 60L * 1000L );
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and playback index on every pause, so refreshPlaylistView can
		// scroll back to it after a rebuild.
		saveListPosition();
		
		this.retaining = false;
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist, then releases the sync task, the service binding and all
		// three receivers in that order. The saved title and seek bar views are dropped so the
		// next updateControls looks them up afresh, and the refresh progress is hidden since the
		// menu item may not survive.
		super.onStop();
		
		// An expandable playlist is saved when the activity leaves the screen, unless the manager
		// is saving or expanding it.
		if ( this.playlistExpandable && !Audio540969_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}
		
		if ( this.cacheTask != null )
		{
			this.cacheTask.cancel( true );
			this.cacheTask = null;
		}

		// Both flags are tested because bindService has already been called in either state; both
		// are cleared together so onStart binds again next time.
		if ( this.serviceBound || this.serviceBinding )
		{
			unbindService( this.audioConnection );
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		
		if ( this.audioServiceReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.audioServiceReceiver );
			this.audioServiceReceiver = null;
		}
		
		if ( this.setRingtoneReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.setRingtoneReceiver );
			this.setRingtoneReceiver = null;
		}

		if ( this.playlistManagerReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.playlistManagerReceiver );
			this.playlistManagerReceiver = null;
		}

		// A null title view also makes updateControls rewrite the now-playing title on the next
		// service update.
		this.titleView = null;
		this.seekBar = null;
		
		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// The fetch task and the item it was fetching are dropped first, so a late callback finds
		// no item to show; the blinker is stopped before the activity goes away.
		if ( this.infoTask != null )
		{
			this.infoTask.cancel( true );
			this.infoTask = null;
		}
		this.gettingTrackItem = null;
		
		this.audioService = null;
		
		if ( this.titleBlinker != null )
		{
			this.titleBlinker.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with retained state; onPause clears the mark.
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		// Writes every field that onCreate restores. The scroll offset is read from the live
		// dialog only while it is showing; otherwise the key is left out and onCreate's default of
		// 0 applies.
		super.onSaveInstanceState( savedInstanceState );
		
		if ( this.gettingTrackItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", this.gettingTrackItem );
		}
		savedInstanceState.putString( "LastBad7Html", this.lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo",  this.showingTrackInfo );
		if ( this.showingTrackInfo )
		{
			if ( this.trackInfoView != null )
			{
				View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
				if ( scrollView != null )
				{
					this.trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
				}
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", this.trackTitle );
		savedInstanceState.putString( "TrackInfoAlbum", this.trackAlbum );
		savedInstanceState.putString( "TrackInfoArtist", this.trackArtist );
		savedInstanceState.putString( "TrackInfoYear", this.trackYear );
		savedInstanceState.putString( "TrackInfoShoutcast", this.trackShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", this.trackDescription );
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", this.startProgressWhenReady );
		savedInstanceState.putBoolean( "NeedRefreshAction", this.needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );
		savedInstanceState.putString( "StatusText", this.statusText );
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A base playlist with
	 * path, modes and class name but no track resources is placed in the manager's shared slot,
	 * and the intent carries the array ids, the file name and a request to save after expanding.
	 * The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown until
	 * one of them arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.selratia.adham_slimane.Audio540969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540969_PlaylistManager.class );
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio540969/playlist_982570_841869_540969";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Playlist basePlaylist = expander.build();

		Audio540969_PlaylistManager.setSharedPlaylist( basePlaylist );
		
		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540969_track_files );
		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540969_track_titles );
		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540969_track_descriptions );
		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540969_track_types );
		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540969_playlist.json" );
		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );
	
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it, then
	 * scrolls to the saved list index, which defaults to 0. With both a playlist and a service it
	 * consumes any pending autoplay: it plays when the service is stopped, or paused while holding
	 * a playlist that isSamePlaylist reports as different. For example, a service paused on this
	 * same playlist gets no autoplay, but the index is still cleared.
	 */
	private void refreshPlaylistView()
	{
		if ( this.recyclerView == null )
		{
			return;
		}
		
		if ( this.recyclerView.getAdapter() == null )
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, this.playlist, R.layout.audio_list_row_audio540969 );
			
			this.recyclerView.setAdapter( adapter );
		}
		else
		{
			// update the adapter's dataset
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( this.playlist );
			}
		}
		
		// These are the activity's own preferences, written by saveListPosition, not the named
		// file that holds the modes.
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int index0 = prefs.getInt( "listIndex", 0 );

			// scroll to the last saved position
			if ( this.layoutManager != null )
			{
				this.layoutManager.scrollToPosition( index0 );
			}
		}
		
		if ( this.playlist != null && this.audioService != null )
		{
			if ( this.autoPlayIndex >= 0 )
			{
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean loadingNewPlaylist = this.playlist.isSamePlaylist( servicePlaylist );
				if ( this.audioService.isStopped() || ( this.audioService.isPaused() && !loadingNewPlaylist ) )
				{
					playTrack( this.autoPlayIndex );
				}
				this.autoPlayIndex = -1;
				this.autoPlayPending = false;
			}
			else if ( this.autoPlayPending )
			{
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean loadingNewPlaylist = this.playlist.isSamePlaylist( servicePlaylist );
				if ( this.audioService.isStopped() || ( this.audioService.isPaused() && !loadingNewPlaylist ) )
				{
					playTrack( 0 );
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Connects the activity to the audio service and reconciles the two playlists: an empty or
	 * missing service playlist receives the activity's, a matching one replaces the activity's own
	 * instance so both share one current index, and a different one is left with the service
	 * untouched. Any pending autoplay then runs, and the mode indicators are refreshed from
	 * preferences.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder)service;
			Audio540969.this.audioService = (AudioService)binder.serviceReference.get();
			Audio540969.this.serviceBound = true;
			// Runs before the playlist reconciliation below, so the bar reflects whatever the
			// service is already playing.
			updateControls();
			
			if ( Audio540969.this.audioService != null )
			{
				// A service that is paused on this playlist when the connection is made starts the
				// blinking time display straight away.
				if ( isPlaylistPlaying() )
				{
					if ( Audio540969.this.audioService.getState() == AudioService.PlayState.Paused )
					{
						if ( Audio540969.this.titleBlinker != null )
						{
							Audio540969.this.titleBlinker.start();
						}
					}
				}
			}
			if ( Audio540969.this.playlist != null && Audio540969.this.audioService != null )
			{
				// Normalize playlist references in playlist and service
				Playlist serviceItems = Audio540969.this.audioService.getPlaylist();
				// A missing or empty service playlist is replaced outright. The retry count restarts
				// and autoplay is turned off.
				if ( serviceItems == null || serviceItems.size() == 0 )
				{
					Audio540969.this.audioService.setPlaylist( Audio540969.this.playlist );
					Audio540969.this.audioService.retryCount = 0;
					Audio540969.this.audioService.setAutoPlay( false );
				}
				else if ( Audio540969.this.playlist.isSamePlaylist( serviceItems ) )
				{
					// Adopting the service's instance means index changes made by either side are
					// seen by the other.
					Audio540969.this.playlist = serviceItems;
					Audio540969.this.audioService.retryCount = 0;
					Audio540969.this.audioService.setAutoPlay( false );

					// The adapter is absent until refreshPlaylistView has run, in which case only
					// the field is updated here.
					final PlaylistAdapter adapter = (PlaylistAdapter)Audio540969.this.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( serviceItems );
					}
				}

				// Unlike refreshPlaylistView, this path plays the autoplay track without checking
				// whether the service is stopped or paused.
				if ( Audio540969.this.autoPlayIndex >= 0 )
				{
					playTrack( Audio540969.this.autoPlayIndex );
					Audio540969.this.autoPlayIndex = -1;
					Audio540969.this.autoPlayPending = false;
				}
				else if ( Audio540969.this.autoPlayPending )
			 	{
					playTrack( 0 );
					Audio540969.this.autoPlayPending = false;
			 	}
			}
			
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}
	
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			Audio540969.this.serviceBound = false;
		}
	};
	
	/**
	 * Connects to the cache service and restores its entries: data from "audio_cache.dat" is
	 * merged in first, and only then is the service pointed at this activity's own
	 * "Audio540969_cache.dat" file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder)service;
			Audio540969.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
			Audio540969.this.cacheServiceBound = true;
			// Restore existing state of cache
			Audio540969.this.audioCacheService.mergeFrom( "audio_cache.dat" );
			Audio540969.this.audioCacheService.setCacheFile( "Audio540969_cache.dat" );
		}
	
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// The status listener is dropped with the connection, since it belonged to that
			// binding.
			Audio540969.this.cacheServiceBound = false;
			Audio540969.this.cacheListener = null;
		}
	};

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			
			if ( "com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.selratia.adham_slimane.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Ticks toggle the current-time view, not the title, between visible and invisible. It is
	 * started whenever the service is found paused on this playlist and stopped through
	 * hideTitleBlink and onDestroy.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( Audio540969.this.currentTimeView != null )
			{
				if ( Audio540969.this.titleBlinkVisible )
				{
					Audio540969.this.currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					Audio540969.this.currentTimeView.setVisibility( View.INVISIBLE );
				}
				Audio540969.this.titleBlinkVisible = !Audio540969.this.titleBlinkVisible;
			}
		}
	});

	/**
	 * Applies service broadcasts to the controls bar. Every action is ignored unless the service's
	 * playlist is this activity's, so a second audio screen's playback does not move this screen's
	 * controls.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if ( !isPlaylistPlaying() )
			{
				// Don't update this activity's UI if playlist wasn't created from this activity
				return;
			}
			
			if ( "com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals( action ) )
			{
				final String stateName = intent.getStringExtra( "com.selratia.adham_slimane.extra.STATE" );
				
				intent.getIntExtra( "com.selratia.adham_slimane.extra.PLAYER_TYPE", 0 );
				
				AudioService.PlayState playState = AudioService.PlayState.valueOf( stateName );
				switch ( playState )
				{
					// Stopped rewinds the bar to 0:00 and shows the play button. The title is
					// blanked unless it already reads "no track", so that placeholder stays
					// visible.
					case Stopped :
						if ( Audio540969.this.seekBar == null )
						{
							Audio540969.this.seekBar = (SeekBar)findViewById( R.id.seekbar );
						}
						if ( Audio540969.this.seekBar != null )
						{
							Audio540969.this.seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						hideTitleBlink();
						if ( Audio540969.this.statusText != null && !Audio540969.this.statusText.equals( getString( R.string.no_track ) ) )
					    {
							setTrackTitle( "" );
					    }
						break;
					// Preparing already shows the pause button, so the user can interrupt loading,
					// and takes the title from the service's now-playing text.
					case Preparing :
						if ( Audio540969.this.audioService != null )
						{
							setTrackTitle( Audio540969.this.audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						hideTitleBlink();
						if ( Audio540969.this.seekBar != null )
						{
							Audio540969.this.seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					// Playing calls updateControls, which re-reads the duration and starts the
					// one-second progress polling.
					case Playing :
						updateControls();
						updatePlayPauseButtons( true );
						hideTitleBlink();
						break;
					// Paused starts the blinking time display; the other states stop it through
					// hideTitleBlink.
					case Paused :
						updatePlayPauseButtons( false );
						if ( Audio540969.this.titleBlinker != null )
						{
							Audio540969.this.titleBlinker.start();
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so their per-track state follows the
				// service.
				final RecyclerView.Adapter adapter = Audio540969.this.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates apply only while a seek bar is cached; the value is in the same
				// unit as getDuration, which updateControls sets as the bar's maximum.
				if ( Audio540969.this.seekBar != null )
				{
					int position = intent.getIntExtra( "com.selratia.adham_slimane.extra.SEEK_POSITION", 0 );
					Audio540969.this.seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty or missing text becomes "no track". While the service is stopped, real
				// text is blanked unless the current title is "no track"; for example, stopped
				// with title "Song A" and incoming "Song B" gives an empty title.
				String playingText = intent.getStringExtra( "com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT" );
				if ( playingText == null || playingText.length() == 0 )
				{
					playingText = getString( R.string.no_track );
				}
				else
				{
					// Don't set track title when playlist stopped, unless the track name is "No track"
					if ( Audio540969.this.audioService != null && Audio540969.this.audioService.getState() == AudioService.PlayState.Stopped )
					{
						if ( Audio540969.this.statusText != null && !Audio540969.this.statusText.equals( getString( R.string.no_track ) ) )
					    {
							playingText = "";
					    }
					}
				}
				setTrackTitle( playingText );
			}
			else if ( "com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.selratia.adham_slimane.broadcast.ERROR".equals( action ) )
			{
				// An error message replaces the title; a missing message leaves the title as it
				// was.
				final String error = intent.getStringExtra( "com.selratia.adham_slimane.extra.ERROR_MESSAGE" );
				if ( error != null )
				{
					setTrackTitle( error );
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's, takes the persisted shuffle and repeat modes and is handed to the service; a
	 * failed load falls back to expanding from the resource arrays; an expand error only ends the
	 * progress display.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			
			if ( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Captured before this.playlist is replaced, because isSamePlaylist would afterwards
				// compare the service against the new instance. It is true when a service is bound
				// and either holds no playlist or holds one matching the old activity playlist.
				// Only then is the loaded playlist pushed to the service again below.
				boolean playlistLoadedIsPlaying = Audio540969.this.audioService != null
						&& ( Audio540969.this.audioService.getPlaylist() == null
						|| Audio540969.this.audioService.getPlaylist().isSamePlaylist( Audio540969.this.playlist ) );
				
				// Modes come from preferences and are stamped onto the loaded playlist, so
				// persisted choices override whatever the saved file held.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist loadedPlaylist = Audio540969_PlaylistManager.getSharedPlaylist();
				if ( loadedPlaylist != null )
				{
					Audio540969.this.playlist = loadedPlaylist;
					Audio540969.this.playlist.repeatMode = repeatMode;
					Audio540969.this.playlist.shuffleMode = shuffleMode;
					
					// The service gets the new playlist with its current track carried over before
					// the list is redrawn; savePlaylist then puts this playlist in the manager's
					// shared slot and writes it.
					swapServicePlaylist( Audio540969.this.playlist );
					
					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					savePlaylist();
					// Set again after the save with the retry count reset; swapServicePlaylist may
					// have returned early without giving the service anything when the track lists
					// differed.
					if ( playlistLoadedIsPlaying )
					{
						Audio540969.this.audioService.setPlaylist( Audio540969.this.playlist );
						Audio540969.this.audioService.retryCount = 0;
					}
					updateControls();
					if ( Audio540969.this.audioService != null )
					{
						if ( isPlaylistPlaying() )
						{
							if ( Audio540969.this.audioService.getState() == AudioService.PlayState.Paused )
							{
								if ( Audio540969.this.titleBlinker != null )
								{
									Audio540969.this.titleBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No saved file could be used, so the playlist is rebuilt from the resource
				// arrays, which answers later with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Captured before the playlist field is replaced, exactly as in the loaded branch
				// above.
				boolean playlistExpandedIsPlaying = Audio540969.this.audioService != null
						&& ( Audio540969.this.audioService.getPlaylist() == null
						|| Audio540969.this.audioService.getPlaylist().isSamePlaylist( Audio540969.this.playlist ) );

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist loadedPlaylist = Audio540969_PlaylistManager.getSharedPlaylist();
				if ( loadedPlaylist != null )
				{
					Audio540969.this.playlist = loadedPlaylist;
					Audio540969.this.playlist.repeatMode = repeatMode;
					Audio540969.this.playlist.shuffleMode = shuffleMode;
					
					swapServicePlaylist( Audio540969.this.playlist );
					
					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					if ( playlistExpandedIsPlaying )
					{
						Audio540969.this.audioService.setPlaylist( Audio540969.this.playlist );
						Audio540969.this.audioService.retryCount = 0;
					}
				}
				
				// The progress display ends even when the manager's shared slot held no playlist.
				hideRefreshAction();
			}
			else if ( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra names a PlaylistStatus constant; only an expand error hides the
				// refresh progress, and load and save errors change nothing here.
				String statusText = intent.getStringExtra( "com.selratia.adham_slimane.PlaylistManager.extra.STATUS" );
				if ( statusText != null )
				{
					PlaylistStatus managerStatus = PlaylistStatus.valueOf( statusText );
					switch ( managerStatus )
					{
						case ERROR_LOADING :
							break;
						case ERROR_SAVING :
							break;
						case ERROR_EXPANDING :
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected in it when both lists hold the same tracks.
	 */
	private void swapServicePlaylist( Playlist loadedPlaylist )
	{
		if ( this.audioService != null && loadedPlaylist != null )
		{
			Playlist serviceItems = this.audioService.getPlaylist();
			if ( serviceItems != null )
			{
				// Called before the playlist comparisons below.
				Playlist.prepare();
				// When the service already holds the activity's own instance, the index search is
				// skipped and only the player state is copied.
				if ( !serviceItems.isSameInstance( this.playlist ) )
				{
					if ( !serviceItems.isSamePlaylist( loadedPlaylist ) )
					{
						// A service playlist with different tracks is left in place; nothing is
						// handed to the service in that case.
						return;
					}
					
					// Try pointing to the same item in the current track list
					int currentTrackIndex = serviceItems.getCurrentIndex();
					// The service playlist's own index is trusted only when it still points at the
					// service's current item; otherwise the item is searched for in the loaded
					// playlist, first as an item and then by uri. For example, if the current item
					// sits at index 5 of the loaded list, index 5 becomes current there.
					if ( currentTrackIndex == -1 || !AudioItem.areEqual( serviceItems.getItem( currentTrackIndex ), this.audioService.getCurrentItem() ) )
					{
						AudioItem currentTrack = this.audioService.getCurrentItem();
						if ( currentTrack != null )
						{
							currentTrackIndex = loadedPlaylist.indexOf( currentTrack );
							if ( currentTrackIndex == -1 )
							{
								currentTrackIndex = loadedPlaylist.indexOfUri( currentTrack.uri );
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					
					// An index of -1, or one outside the loaded playlist, leaves its current index
					// unchanged.
					if ( loadedPlaylist.isValidIndex( currentTrackIndex ) )
					{
						loadedPlaylist.setCurrentIndex( currentTrackIndex );
					}
				}
				loadedPlaylist.playerState = this.audioService.getState();
			}
			// Reached also when the service holds no playlist at all, in which case the loaded one
			// is installed without any index matching.
			this.audioService.setPlaylist( loadedPlaylist );
			this.audioService.retryCount = 0;
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with playback, off the main thread. The
	 * activity field must be set before execute; doInBackground returns a Boolean that is true
	 * when any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio540969 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground( Object[] args )
		{
			boolean modified = false;
			
			// Without a playlist or a bound cache service there is nothing to reconcile, and false
			// is returned.
			if ( this.activity.playlist == null || this.activity.audioCacheService == null )
			{
				if ( this.activity.playlist != null )
				{
					AudioCacheService cacheService = this.activity.audioCacheService;
				}
				return new Boolean( modified );
			}
			
			// Files count as cached only while caching is enabled; auto-download decides whether
			// queued entries start downloading.
			final boolean autoRemove = CacheSettings.isCacheEnabled();
			final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			
			if ( this.activity.audioService != null )
			{
				// currentItem is the service's item only when the service plays this playlist;
				// otherwise it is AudioItem.empty(), used only for the isSameAs comparison below.
				final boolean isPlaylistPlaying = this.activity.playlist.isSamePlaylist( this.activity.audioService.getPlaylist() );
				final AudioItem currentItem = isPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				
				final int trackCount = this.activity.playlist.size();
				// The loop checks isCancelled on every track, so onStop's cancel ends it between
				// tracks.
				for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ )
				{
					AudioItem t = this.activity.playlist.getItem( trackIndex );
					if ( t != null )
					{
						final String cacheTrackUri = t.uri;
						final boolean isCurrentItem = t.isSameAs( currentItem ); 

						if ( this.activity.audioCacheService.contains( cacheTrackUri ) )
						{
							CacheItem cacheItem = this.activity.audioCacheService.getItem( cacheTrackUri );
							// An entry marked cached keeps that mark only while caching is enabled
							// and its file name and file both exist. For example, with caching
							// disabled every cached entry is unmarked and the result becomes true.
							if ( cacheItem.isCached )
							{
								boolean isCached = autoRemove
										&& this.activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( this.activity.audioCacheService.getPath( cacheTrackUri ) ).exists();
								
								if ( !isCached )
								{
									this.activity.audioCacheService.setCached( cacheTrackUri, false );
									modified = true;
								}
							}
							else if ( cacheItem.state == CacheItem.Status.DOWNLOADED )
							{
								boolean isCached = autoRemove
										&& this.activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( this.activity.audioCacheService.getPath( cacheTrackUri ) ).exists();

								if ( isCached )
								{
									this.activity.audioCacheService.setCached( cacheTrackUri, true );
								}
								else
								{
									this.activity.audioCacheService.setStatus( cacheTrackUri, CacheItem.Status.NONE );
								}
								modified = true;
							}
							
							CacheItem.Status cacheState = cacheItem.state;
							
							// Queued entries start downloading only when auto-download is on and
							// the track is downloadable and not a live stream.
							if ( autoDownload && cacheState == CacheItem.Status.QUEUED )
							{
								if ( t.isDownloadable() && !t.type.isLiveStream() )
								{
									this.activity.audioCacheService.download( t.uri );
								}
							}
							else if ( cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING )
							{
								if ( !isPlaylistPlaying || !isCurrentItem )
								{
									this.activity.audioCacheService.setStatus( cacheTrackUri, CacheItem.Status.STOPPED );
									modified = true;
								}
							}
						}
						
						// The current track's status follows the service: streaming or playing
						// while it plays, paused while it is paused, and unchanged otherwise.
						if ( isPlaylistPlaying && isCurrentItem )
						{
							if ( this.activity.audioService.isPlaying() )
							{
								if ( this.activity.audioService.isStreaming() )
								{
									this.activity.audioCacheService.setStatus( cacheTrackUri, CacheItem.Status.STREAMING );
								}
								else
								{
									this.activity.audioCacheService.setStatus( cacheTrackUri, CacheItem.Status.PLAYING );
								}
								modified = true;
							}
							else if ( this.activity.audioService.isPaused() )
							{
								this.activity.audioCacheService.setStatus( cacheTrackUri, CacheItem.Status.PAUSED );
								modified = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a bound audio service only the file checks run; playback marks are left
				// alone.
				final int trackCount = this.activity.playlist.size();
				for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ )
				{
					AudioItem t = this.activity.playlist.getItem( trackIndex );
					if ( t != null )
					{
						final String cacheTrackUri = t.uri;
						
						if ( this.activity.audioCacheService.contains( cacheTrackUri ) )
						{
							CacheItem cacheItem = this.activity.audioCacheService.getItem( cacheTrackUri );
							if ( cacheItem.isCached )
							{
								boolean isCached = autoRemove
										&& this.activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( this.activity.audioCacheService.getPath( cacheTrackUri ) ).exists();
								
								if ( isCached )
								{
									// A cached entry whose file still exists needs no change, so
									// the rest of this track's checks are skipped.
									continue;
								}

								this.activity.audioCacheService.setCached( cacheTrackUri, false );
								modified = true;
							}
							else if ( cacheItem.state == CacheItem.Status.DOWNLOADED )
							{
								boolean isCached = autoRemove
										&& this.activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( this.activity.audioCacheService.getPath( cacheTrackUri ) ).exists();

								if ( isCached )
								{
									this.activity.audioCacheService.setCached( cacheTrackUri, true );
								}
								else
								{
									this.activity.audioCacheService.setStatus( cacheTrackUri, CacheItem.Status.NONE );
								}
								modified = true;
							}
						}
					}
				}
			}
			
			return modified;
		}

		@Override
		protected void onPostExecute( Object result0 )
		{
			final Boolean result = (Boolean)result0;
				
			// A cancelled task changes nothing in the UI.
			if ( isCancelled() ) return;
			if ( result.booleanValue() && this.activity.recyclerView != null )
			{
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Makes trackIndex current in the activity's playlist and, when the service is bound, installs
	 * that playlist in it and sends its play action with the index. The item comes from the
	 * adapter, so a missing adapter or item sends nothing. startService keeps the service running
	 * apart from this binding, and the title view is dropped so updateControls writes the new
	 * title.
	 */
	private void playTrack( int trackIndex )
	{
		if ( this.playlist != null )
		{
			this.playlist.setCurrentIndex( trackIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem t = adapter != null ? (AudioItem)adapter.getItem( trackIndex ) : null;
		if ( t != null )
		{
			if ( this.audioService != null )
			{
				this.audioService.setPlaylist( this.playlist );
				this.audioService.retryCount = 0;
				this.audioService.setAutoPlay( false );
				
				// Start service & send command to change to the selected track
				final Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
				intent.putExtra( "com.selratia.adham_slimane.extra.TRACK_INDEX", trackIndex );
				startService( intent );
				
				this.titleView = null;
				// If the binding is gone, the play intent itself is used to bind again, and
				// updateControls waits for the connection.
				if ( !this.serviceBound )
				{
					this.serviceBinding = true;
					bindService( intent, this.audioConnection, Context.BIND_AUTO_CREATE );
				}
				else
				{
					updateControls();
				}
			}
		}
	}
		
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( PREFS_FILENAME, MODE_PRIVATE );
	}
	
	/**
	 * Applies the mode to the service and the activity's playlist, updates the indicator and
	 * persists the mode name under "REPEAT_MODE" with a synchronous commit. A null or empty status
	 * text shows no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode newRepeatMode, String statusText )
	{
		Playlist.RepeatMode objectRepeatMode = newRepeatMode;
		
		if ( this.audioService != null )
		{
			this.audioService.setRepeatMode( newRepeatMode );
		}
		if ( this.playlist != null )
		{
			this.playlist.repeatMode = newRepeatMode;
		}
		
		updateRepeatIndicator( objectRepeatMode );
		
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null )
			{
				edit.putString( "REPEAT_MODE", newRepeatMode.name() );
				edit.commit();
			}
		}
		
		if ( statusText != null && statusText.length() > 0 )
		{
			showToast( statusText );
		}
	}
	
	/**
	 * Sets the mode on the activity's playlist and shuffles it when shuffle is chosen. The
	 * service's playlist gets the same mode and is shuffled only when its order differs from the
	 * activity's, so a shared instance is shuffled once rather than twice. The mode name is
	 * persisted under "PLAYLIST_MODE".
	 */
	private void setShuffleMode( Playlist.ShuffleMode newShuffleMode, String statusText )
	{
		Playlist.ShuffleMode objectShuffleMode = newShuffleMode;
		
		if ( this.playlist != null )
		{
			this.playlist.shuffleMode = newShuffleMode;
			
			if ( objectShuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				this.playlist.shuffle();
			}
		}

		Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if ( playlist != null )
		{
			playlist.shuffleMode = newShuffleMode;
			
			if ( objectShuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				boolean reshuffle = true;
				if ( this.playlist != null )
				{
					reshuffle = !playlist.hasSameOrder( this.playlist );
				}

				if ( reshuffle )
				{
					playlist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator( objectShuffleMode );
		
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null )
			{
				edit.putString( "PLAYLIST_MODE", newShuffleMode.name() );
				edit.commit();
			}
		}
		
		if ( statusText != null && statusText.length() > 0 )
		{
			showToast( statusText );
		}
	}
	
	/**
	 * The stored name defaults to "OFF", so whenever preferences are available the stored mode or
	 * OFF is returned; the playlist and service fallbacks are reached only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		String repeatModeName = prefs != null ? prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) : null;
		if ( repeatModeName != null )
		{
			repeatMode = Playlist.RepeatMode.valueOf( repeatModeName );
		}
		if ( repeatMode != null )
		{
			return repeatMode;
		}

		if ( this.playlist != null )
		{
			return this.playlist.repeatMode;
		}
		else if ( this.audioService != null )
		{
			return this.audioService.getRepeatMode();
		}
		
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Same lookup as getRepeatMode: the "PLAYLIST_MODE" entry defaults to "SEQUENTIAL", so the
	 * fallbacks are reached only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleModeEnum = null;

		SharedPreferences prefs = getPrefs();
		String shuffleModeName = prefs != null ? prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) : null;
		if ( shuffleModeName != null )
		{
			shuffleModeEnum = Playlist.ShuffleMode.valueOf( shuffleModeName );
		}
		if ( shuffleModeEnum != null )
		{
			return shuffleModeEnum;
		}
		
		if ( this.playlist != null )
		{
			return this.playlist.shuffleMode;
		}
		else if ( this.audioService != null )
		{
			return this.audioService.getShuffleMode();
		}

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, for example when one
	 * row is taller than the list. With a playlist, its player state name and current index are
	 * stored too, all in one synchronous commit.
	 */
	private void saveListPosition()
	{
		if ( this.layoutManager != null )
		{
			int index0 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index0 == RecyclerView.NO_POSITION )
			{
				index0 = 0;
			}
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor edit = prefs.edit();
				if ( edit != null )
				{
					edit.putInt( "listIndex", index0 );
			    	if ( this.playlist != null )
			    	{
			    		edit.putString( "playerState", this.playlist.playerState.name() );
			    		edit.putInt( "currentTrack", this.playlist.getCurrentIndex() );
			    	}
			    	edit.commit();
				}
			}
		}
	}

	/**
	 * Pins the share item or removes it, then keeps the refresh item only when needRefreshAction
	 * is set. A progress request that arrived before the menu existed is shown now that
	 * refreshItem is available.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();

		int menuResId = R.menu.audio_list_options_menu;
		inflater.inflate( menuResId, menu );
		
		if ( shareMenuVisible )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		
		if ( this.needRefreshAction )
		{
			this.refreshItem = menu.findItem( R.id.refresh );
			if ( this.startProgressWhenReady )
			{
				// Show pending refresh action progress indicator
				updateRefreshAction();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens; SEQUENTIAL maps to "off" and any other shuffle mode to "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
		{
			SubMenu shuffleModeMenu = item.getSubMenu();
			if ( shuffleModeMenu != null )
			{
				int shuffleModeItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = shuffleModeMenu.findItem( shuffleModeItem );
				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			SubMenu repeatModeMenu = item.getSubMenu();
			if ( repeatModeMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItem;
				switch ( repeatMode )
				{
					case ONE_TRACK:
						repeatModeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItem = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatModeItem = R.id.repeat_mode_off;
						break;
				}
				item = repeatModeMenu.findItem( repeatModeItem );
				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}
	
	/**
	 * Handles the options menu. The shuffle items leave handled false, so the superclass also
	 * receives them, and the repeat items are handled only while a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Handle item selection
		boolean handled = false;
		switch ( item.getItemId() )
		{
			case R.id.goto_current_track :
				// This item always reports that there is no current track.
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.refresh :
				// The scroll position is saved before the expand replaces the list, so the rebuilt
				// view can scroll back to it.
				saveListPosition();
				expandPlaylist();
				handled = true;
				
				eventName();
				getActivityTitleForAnalytics();
				
				break;
			case R.id.shuffle_mode_off :
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.repeat_mode_off :
				if ( this.playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if ( this.playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if ( this.playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.stop :
				if ( this.audioService != null )
				{
					startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
				}
				handled = true;
				break;
			// Prefers the service's now-playing text plus the current item's uri when the item
			// allows sharing it; without a service track, the activity playlist's current item is
			// described instead. If both give nothing, the text names the application.
			case R.id.share :
				String trackDescription = "";

				if ( this.audioService != null && this.audioService.hasTrack() )
				{
					String text = this.audioService.getNowPlayingText();
					if ( text != null && text.length() > 0 && !text.equals( getString( R.string.no_track ) ) )
					{
						trackDescription = getString( R.string.listening_to, text );
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isUrlShareable() )
					{
						if ( trackDescription.length() > 0 )
						{
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				}
				else if ( this.playlist != null
						&& this.playlist.getCurrentIndex() != -1 )
				{
					trackDescription = describeTrack( this.playlist.getCurrentItem() );
				}

				if ( trackDescription.length() == 0 )
				{
					final String appTitle = AppUtils.getAppName( this, this.appNameId );
					trackDescription = getString( R.string.listening_to, appTitle );
				}
				
				final Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, trackDescription );
				
				startActivity( shareIntent );
				
				handled = true;
				
				break;
			default:
				break;
		}
		
		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * True only when a service is bound, a playlist exists and both hold the same playlist; most
	 * controls use this to decide between commanding the service and changing the local playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		return this.audioService != null
			&& this.playlist != null
			&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
	}
	
	/**
	 * Negative indexes, such as a row that is no longer in the adapter, are ignored.
	 */
	@Override
	public final void onItemClick( int trackIndex )
	{
		if ( trackIndex < 0 )
		{
			return;
		}
		
		playTrack( trackIndex );

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu. Each entry's item id is the track index and its group id the
	 * action: 6 info, 1 ringtone, offered only on phones, 2 notification, 3 alarm and 4 share.
	 * Invalid indexes get no menu entries from this method.
	 */
	@Override
	public final void onCreateContextMenu( ContextMenu menu, int trackIndex )
	{
		if ( this.playlist == null
			|| !this.playlist.isValidIndex( trackIndex )
		)
		{
			return;
		}

		AudioItem t = this.playlist.getItem( trackIndex );
		
		if ( t != null )
		{
			menu.setHeaderTitle( t.title );
			menu.add( 6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info ); 
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		if ( this.ringtoneMenuEnabled )
		{
			if ( isPhone() )
			{
				menu.add( 1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone ); 
			}
		}
		
		if ( this.notificationMenuEnabled )
		{
			menu.add( 2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound ); 
		}
		
		if ( this.alarmMenuEnabled )
		{
			menu.add( 3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound ); 
		}
		
		if ( this.shareMenuEnabled )
		{
			menu.add( 4, trackIndex, Menu.NONE, R.string.audio_context_menu_share ); 
		}
	}

	/**
	 * Dispatches on the group id and reads the track index back from the item id. Groups 11 to 19
	 * are handled for any menu item that carries those ids, although onCreateContextMenu adds none
	 * of them. Every group listed in the switch returns true, even when its checks performed
	 * nothing.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		final int trackIndex = item.getItemId();
		if ( trackIndex == -1 )
		{
			return super.onContextItemSelected( item );
		}
		final int typeId = item.getGroupId();
		
		switch ( typeId )
		{
			// Sound actions first need the write-settings permission and then storage permission;
			// each step stores the group and index so the next step can resume.
			case 1: // ringtone
				if ( this.ringtoneMenuEnabled )
				{
					if ( !canWriteSettings() )
					{
						requestWriteSettings( typeId, trackIndex );
					}
					else
					{
						requestStoragePermission( typeId, trackIndex );
					}
				}
				break;
			case 2: // notification sound
				if ( this.notificationMenuEnabled )
				{
					if ( !canWriteSettings() )
					{
						requestWriteSettings( typeId, trackIndex );
					}
					else
					{
						requestStoragePermission( typeId, trackIndex );
					}
				}
				break;
			case 3: // alarm sound
				if ( this.alarmMenuEnabled )
				{
					if ( !canWriteSettings() )
					{
						requestWriteSettings( typeId, trackIndex );
					}
					else
					{
						requestStoragePermission( typeId, trackIndex );
					}
				}
				break;
			// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
			// gettingTrackItem.
			case 6: // track details
				if ( this.playlist != null )
				{
					AudioItem t = this.playlist.getItem( trackIndex );
					if ( t != null )
					{
						t.type.isLiveStream();
	
						this.gettingTrackItem = t;

						showDialog( 3 );
					}
				}
				break;
			case 4: // share
				if ( this.shareMenuEnabled )
				{
					Intent shareIntent = null;
					
					if ( this.playlist != null )
					{
						AudioItem t = this.playlist.getItem( trackIndex );
						if ( t != null )
						{
							String trackDescription = describeTrack( t );
							
							if ( trackDescription.length() == 0 )
							{
								final String appTitle = AppUtils.getAppName( this, this.appNameId );
								trackDescription = getString( R.string.listening_to, appTitle );
							}
							
							shareIntent = new Intent( Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( Intent.EXTRA_TEXT, trackDescription );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					
					if ( shareIntent != null )
					{
						startActivity( shareIntent );
					}
				}
				break;
			// Builds a play intent for the audio service carrying the index, player type, playlist
			// id, manager prefix and title, plus a pending intent that reloads the saved playlist
			// file. The cache service receives the play intent as a pending intent to fire once
			// the download is done. Each PendingIntent gets its own request code from
			// RequestCodeGenerator so the two do not overwrite each other.
			case 11: // download and play
				if ( this.playlist != null )
				{
					AudioItem track = this.playlist.getItem( trackIndex );
					if ( track != null )
					{
						if ( track.isDownloadable() && !track.type.isLiveStream() )
						{
							final String uri = track.uri;
							
							final int requestCode = RequestCodeGenerator.next();
							final Playlist playlist = this.playlist;
							final String title = track.title;
							final String playlistFilename = "Audio540969_playlist.json";
							
							Intent audioIntent = new Intent( "com.selratia.adham_slimane.audio.action.PLAY", null, this, AudioService.class );
							audioIntent.putExtra( "com.selratia.adham_slimane.extra.TRACK_INDEX", trackIndex );
							audioIntent.putExtra( "com.selratia.adham_slimane.extra.PLAYER_TYPE", 0 );
							if ( playlist != null )
							{
								audioIntent.putExtra( "com.selratia.adham_slimane.extra.PLAYLIST_ID", playlist.id );
							}
							audioIntent.putExtra( "com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX", Audio540969_PlaylistManager.getActionPrefix() );
							if ( title != null && !title.isEmpty() )
							{
								audioIntent.putExtra( "com.selratia.adham_slimane.extra.TITLE", title );
							}
							// The load intent is built from the same file name used by
							// loadPlaylist and savePlaylist.
							Intent playlistLoadIntent = Audio540969_PlaylistManager.createLoadIntent( this, playlistFilename );
							audioIntent.putExtra( "com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodeGenerator.next(), playlistLoadIntent, 0 ) );
							PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, audioIntent, 0 );
							
							// Without a pending intent nothing is downloaded and the user is told
							// the audio service could not start.
							if ( autoPlayIntent != null )
							{
								if ( this.audioCacheService != null )
								{
									this.audioCacheService.download( uri, false, true, autoPlayIntent );
								}
								else
								{
									// Service not bound, start it with an intent
									Intent serviceIntent = new Intent( "com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class );
									serviceIntent.putExtra( "com.selratia.adham_slimane.extra.FROM_URI", uri );
									serviceIntent.putExtra( "com.selratia.adham_slimane.extra.AUTOPLAY", true );
									serviceIntent.putExtra( "com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", autoPlayIntent );
									startService( serviceIntent );
								}
								
								eventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
					}
				}
				break;
			case 12: // download
				if ( this.playlist != null )
				{
					AudioItem track = this.playlist.getItem( trackIndex );
					if ( track != null )
					{
						if ( track.isDownloadable() && !track.type.isLiveStream() )
						{
							// A bound cache service downloads directly; otherwise the service is
							// started with a download action and autoplay off.
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.download( track.uri );
							}
							else
							{
								// Service not bound, start it with an intent
								Intent serviceIntent = new Intent( "com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class );
								serviceIntent.putExtra( "com.selratia.adham_slimane.extra.FROM_URI", track.uri );
								serviceIntent.putExtra( "com.selratia.adham_slimane.extra.AUTOPLAY", false );
								startService( serviceIntent );
							}
						}
					}
				}
				break;
			case 13: // pause download
				// Cancelling needs a bound cache service; there is no intent fallback here as
				// there is for download.
				if ( this.playlist != null && this.audioCacheService != null )
				{
					AudioItem track = this.playlist.getItem( trackIndex );
					if ( track != null )
					{
						this.audioCacheService.cancelDownload( track.uri );
					}
				}
				break;
			case 14:
				playTrack( trackIndex );

				eventName();
				getActivityTitleForAnalytics();
				
				break;
			case 15:
				playTrack( trackIndex );

				eventName();
				getActivityTitleForAnalytics();
				
				break;
			case 16: // pause
				// Pause, like stop below, acts only when this playlist is the service's and the
				// chosen row is its current track; retries and autoplay are reset first.
				if ( this.audioService != null
					&& this.playlist != null
					&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) )
				{
					if ( this.playlist.isCurrentIndex( trackIndex ) )
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay( false );

						final Intent intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
						startService( intent );
					}
				}
				break;
			case 17: // stop
				if ( this.audioService != null
					&& this.playlist != null
					&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) )
				{
					if ( this.playlist.isCurrentIndex( trackIndex ) )
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay( false );

						final Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
						startService( intent );
					}
				}
				break;
			// Rewinding the current track seeks the service to 0; any other track only has its
			// cached progress reset, which needs a bound cache service. The list is redrawn when
			// either happened.
			case 18: // rewind
				if ( this.audioService != null
					&& this.playlist != null )
				{
					boolean trackStopped = false;
					
					if ( this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( trackIndex ) )
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay( false );
						this.audioService.seekTo( 0 );

						if ( this.audioCacheService != null )
						{
							this.audioCacheService.setProgress( this.playlist.getItemUri( trackIndex ), 0 );
						}
						trackStopped = true;
					}
					else if ( this.audioCacheService != null )
					{
						this.audioCacheService.setProgress( this.playlist.getItemUri( trackIndex ), 0 );
						trackStopped = true;
					}
					
					if ( trackStopped )
					{
						RecyclerView.Adapter a = this.recyclerView.getAdapter();
						if ( a != null )
						{
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete download
				// Deletion goes through the bound cache service, or through a DELETE intent that
				// starts it.
				if ( this.playlist != null )
				{
					AudioItem track = this.playlist.getItem( trackIndex );
					if ( track != null )
					{
						if ( this.audioCacheService != null )
						{
							this.audioCacheService.delete( track.uri );
						}
						else
						{
							Intent serviceIntent = new Intent( "com.selratia.adham_slimane.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class );
							serviceIntent.putExtra( "com.selratia.adham_slimane.extra.FROM_URI", track.uri );
							startService( serviceIntent );
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected( item );
		}
		
		return true;
	}

	/**
	 * Stores the pending action, then asks for storage permission when it is missing, through a
	 * rationale dialog when the system asks for one. The request code is the menu group, so
	 * onRequestPermissionsResult can map it back to a sound type. With the permission already
	 * granted, the sound is set at once: for example, group 2 calls setAsRingtone with
	 * TYPE_NOTIFICATION, then the pending state is cleared.
	 */
	private void requestStoragePermission( int requestCode, int trackIndex )
	{
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = trackIndex;
		
		if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog(
					getString( R.string.file_save_permission_request ),
					
					
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions( Audio540969.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio540969.this.permissionRequestCode );
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining in the rationale dialog drops the pending action.
									Audio540969.this.permissionRequestCode = -1;
									Audio540969.this.permissionItemIndex = -1;
									break;
							}
						}
					},
					
					
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							Audio540969.this.permissionRequestCode = -1;
							Audio540969.this.permissionItemIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions( Audio540969.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.permissionRequestCode );
			}
		}
		else
		{
			// Permission has already been granted
			switch ( requestCode )
			{
				case 1:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionItemIndex = -1;
		 }
	}
	
	/**
	 * The same listener serves OK and Cancel and tells them apart by the button value; dismissing
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener )
	{
	    new AlertDialog.Builder( this )
	        .setMessage( message )
	        .setPositiveButton( android.R.string.ok, listener )
	        .setNegativeButton( android.R.string.cancel, listener )
	        .setOnCancelListener( cancelListener )
	        .create()
	        .show();
	}
	
	/**
	 * Maps request codes 1 to 3 to ringtone, notification and alarm, using the index stored before
	 * the request. Other codes go to the superclass, and the pending state is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE );
				}
					
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				
			    break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( this.permissionItemIndex, RingtoneManager.TYPE_ALARM );
				}
				
			    break;
			}
			default:
			{
		        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		        break;
			}
		}
		
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}
	
	/**
	 * Stores the pending action and asks for confirmation before opening the system screen that
	 * grants this package permission to change system settings; onActivityResult with code 50
	 * takes over from there.
	 */
	private void requestWriteSettings( int requestCode, int trackIndex )
	{
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = trackIndex;

	    // Get permission to write to system settings
		showConfirmDialog(
			getString( R.string.write_settings_permission_request ),
			
			
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
						{							
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.selratia.adham_slimane" ) );
							// The activity result continues with the pending context menu action
							startActivityForResult( intent, 50 );
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio540969.this.permissionRequestCode = -1;
							Audio540969.this.permissionItemIndex = -1;
							break;
					}
				}
			},
			
			
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					Audio540969.this.permissionRequestCode = -1;
					Audio540969.this.permissionItemIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Below API 23 no separate grant exists, so writing is always allowed; from 23 on the system
	 * settings grant decides.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= 23 )
		{
		    if ( Settings.System.canWrite( this ) )
		    {
		    	return true;
		    }
		}
		else
		{
			return true;
	    }
		return false;
	}
	
	/**
	 * Receives fetched info from any thread and posts the UI work to the main thread. The progress
	 * dialog is closed, the info fields are filled and the info dialog is shown; artist, album and
	 * year are always blank here, and the description comes from the item.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata info )
	{
		this.infoTask = null;
		this.gettingTrackItem = null;
		if ( this.handler != null )
		{
			this.handler.post(
					
				new Runnable()
				{
					@Override
					public void run() 
					{
						removeDialog( 3 );
						
						// A null result, or one that is by reference TrackMetadata.empty(), shows
						// only the item title and no status block.
						if ( info != null && info != TrackMetadata.empty() )
						{
							final String osLineSeparator = System.getProperty( "line.separator" );
							
							// The fetched song title goes under the item title after one blank
							// line; for example, "Radio" and "Tune" give "Radio", a blank line and
							// "Tune".
							if ( info.getSongTitle().length() > 0 )
							{
								Audio540969.this.trackTitle = item.title + osLineSeparator + osLineSeparator + info.getSongTitle();
							}
							else
							{
								Audio540969.this.trackTitle = item.title;
							}

							// The status block has five lines: online or offline, current and
							// unique listeners, peak listeners, maximum listeners and bitrate.
							Audio540969.this.trackShoutcast = getString( info.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline )
								+ osLineSeparator + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
								+ osLineSeparator + getString( R.string.metadata_peak_listeners, info.peakListeners )
								+ osLineSeparator + getString( R.string.metadata_max_listeners, info.maxListeners )
								+ osLineSeparator + getString( R.string.metadata_bitrate, info.bitrate );
						}
						else
						{
							Audio540969.this.trackTitle = item.title;

							Audio540969.this.trackShoutcast = "";
						}
						Audio540969.this.trackArtist = "";
						Audio540969.this.trackAlbum = "";
						Audio540969.this.trackYear = "";
						
						Audio540969.this.trackDescription = item.description;

						Audio540969.this.trackInfoScrollY = 0;

						Audio540969.this.showingTrackInfo = true;
						showDialog( 2 );
	
						isNewBadHtml( item.uri );
					}
				}
			);
		}
	}
	
	/**
	 * True when the uri is non-null and differs from lastBadHtml; for example, with lastBadHtml
	 * still null any non-null uri gives true.
	 */
	private boolean isNewBadHtml( String bad7Html )
	{
		if ( bad7Html != null && !bad7Html.equals( this.lastBadHtml ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds the two managed dialogs: 3 is an indeterminate progress dialog whose cancel stops the
	 * fetch and clears its item, and 2 is the info dialog whose view is kept in trackInfoView for
	 * onPrepareDialog. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		
		switch ( id )
		{
			case 3: // getting track info
				ProgressDialog pd = new ProgressDialog( this );
				dialog = pd;
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if ( Audio540969.this.infoTask != null )
						{
							Audio540969.this.infoTask.cancel( true );
							Audio540969.this.infoTask = null;
							Audio540969.this.gettingTrackItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;
			case 2: // track info
				this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this ).setCancelable( true )
					.setView( this.trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
		    		{
						@Override
	    				public void onClick( DialogInterface dialog, int which )
	    				{
	    					Audio540969.this.showingTrackInfo = false;
	    				}
		    		} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
	    					Audio540969.this.showingTrackInfo = false;
						}
					} )
					.create();
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog, every section is shown with
	 * its text when that text is non-empty and hidden otherwise; for the progress dialog it starts
	 * the fetch for gettingTrackItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		
		if ( id == 2 && this.showingTrackInfo && this.trackInfoView != null )
		{
			final TextView titleTextView = (TextView)this.trackInfoView.findViewById( R.id.title_text );
			if ( titleTextView != null )
			{
				// An empty title shows the "no title" string instead of a blank heading.
				if ( this.trackTitle != null && this.trackTitle.length() > 0 )
				{
					titleTextView.setText( this.trackTitle );
				}
				else
				{
					titleTextView.setText( getString( R.string.track_has_no_title ) );
				}
			}
			
			final View artistHeadingTextView = this.trackInfoView.findViewById( R.id.artist_heading );
			final View artistLineView = this.trackInfoView.findViewById( R.id.artist_line );
			final TextView artistTextView = (TextView)this.trackInfoView.findViewById( R.id.artist_text );
			if ( this.trackArtist != null && this.trackArtist.length() > 0 )
			{
				if ( artistHeadingTextView != null )
				{
					artistHeadingTextView.setVisibility( View.VISIBLE );
				}
				if ( artistLineView != null )
				{
					artistLineView.setVisibility( View.VISIBLE );
				}
				if ( artistTextView != null )
				{
					artistTextView.setText( this.trackArtist );
					artistTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( artistHeadingTextView != null )
				{
					artistHeadingTextView.setVisibility( View.GONE );
				}
				if ( artistLineView != null )
				{
					artistLineView.setVisibility( View.GONE );
				}
				if ( artistTextView != null )
				{
					artistTextView.setVisibility( View.GONE );
				}
			}
			
			final View albumHeadingTextView = this.trackInfoView.findViewById( R.id.album_heading );
			final View albumLineView = this.trackInfoView.findViewById( R.id.album_line );
			final TextView albumTextView = (TextView)this.trackInfoView.findViewById( R.id.album_text );
			if ( this.trackAlbum != null && this.trackAlbum.length() > 0 )
			{
				if ( albumHeadingTextView != null )
				{
					albumHeadingTextView.setVisibility( View.VISIBLE );
				}
				if ( albumLineView != null )
				{
					albumLineView.setVisibility( View.VISIBLE );
				}
				if ( albumTextView != null )
				{
					albumTextView.setText( this.trackAlbum );
					albumTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( albumHeadingTextView != null )
				{
					albumHeadingTextView.setVisibility( View.GONE );
				}
				if ( albumLineView != null )
				{
					albumLineView.setVisibility( View.GONE );
				}
				if ( albumTextView != null )
				{
					albumTextView.setVisibility( View.GONE );
				}
			}
			
			final View yearHeadingTextView = this.trackInfoView.findViewById( R.id.year_heading );
			final View yearLineView = this.trackInfoView.findViewById( R.id.year_line );
			final TextView yearTextView = (TextView)this.trackInfoView.findViewById( R.id.year_text );
			if ( this.trackYear != null && this.trackYear.length() > 0 )
			{
				if ( yearHeadingTextView != null )
				{
					yearHeadingTextView.setVisibility( View.VISIBLE );
				}
				if ( yearLineView != null )
				{
					yearLineView.setVisibility( View.VISIBLE );
				}
				if ( yearTextView != null )
				{
					yearTextView.setText( this.trackYear );
					yearTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( yearHeadingTextView != null )
				{
					yearHeadingTextView.setVisibility( View.GONE );
				}
				if ( yearLineView != null )
				{
					yearLineView.setVisibility( View.GONE );
				}
				if ( yearTextView != null )
				{
					yearTextView.setVisibility( View.GONE );
				}
			}
			
			final View shoutcastHeadingTextView = this.trackInfoView.findViewById( R.id.shoutcast_heading );
			final View shoutcastLineView = this.trackInfoView.findViewById( R.id.shoutcast_line );
			final TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById( R.id.shoutcast_text );
			if ( this.trackShoutcast != null && this.trackShoutcast.length() > 0 )
			{
				if ( shoutcastHeadingTextView != null )
				{
					shoutcastHeadingTextView.setVisibility( View.VISIBLE );
				}
				if ( shoutcastLineView != null )
				{
					shoutcastLineView.setVisibility( View.VISIBLE );
				}
				if ( shoutcastTextView != null )
				{
					shoutcastTextView.setText( this.trackShoutcast );
					shoutcastTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( shoutcastHeadingTextView != null )
				{
					shoutcastHeadingTextView.setVisibility( View.GONE );
				}
				if ( shoutcastLineView != null )
				{
					shoutcastLineView.setVisibility( View.GONE );
				}
				if ( shoutcastTextView != null )
				{
					shoutcastTextView.setVisibility( View.GONE );
				}
			}
			
			final View descriptionHeadingTextView = this.trackInfoView.findViewById( R.id.description_heading );
			final View descriptionLineView = this.trackInfoView.findViewById( R.id.description_line );
			final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById( R.id.description_text );
			if ( this.trackDescription != null && this.trackDescription.length() > 0 )
			{
				if ( descriptionHeadingTextView != null )
				{
					descriptionHeadingTextView.setVisibility( View.VISIBLE );
				}
				if ( descriptionLineView != null )
				{
					descriptionLineView.setVisibility( View.VISIBLE );
				}
				if ( descriptionTextView != null )
				{
					descriptionTextView.setText( this.trackDescription );
					descriptionTextView.setVisibility( View.VISIBLE );
					
					final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById( R.id.scrollview );
					if ( scrollview != null )
					{
					    // The scroll is posted so it runs after layout, when the description's
					    // height is known; scrolling earlier could be clamped to 0.
					    scrollview.post( new Runnable()
					    {
					    	@Override
					        public void run()
					        {
					        	// Restore the saved scroll position
					            scrollview.scrollTo( 0, Audio540969.this.trackInfoScrollY );
					        }
					    } );
					}
				}
			}
			else
			{
				if ( descriptionHeadingTextView != null )
				{
					descriptionHeadingTextView.setVisibility( View.GONE );
				}
				if ( descriptionLineView != null )
				{
					descriptionLineView.setVisibility( View.GONE );
				}
				if ( descriptionTextView != null )
				{
					descriptionTextView.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == 3 )
		{
			// When there is no item, the progress dialog is closed and the user is told the track
			// is not in the playlist.
			final AudioItem item = this.gettingTrackItem;
			
			if ( item != null )
			{
				// A live stream is looked up only when isNewBadHtml accepts its uri. Otherwise the
				// dialog opens with empty info, showing the title and description only.
				if ( item.type.isLiveStream() )
				{
					if ( isNewBadHtml( item.uri ) )
					{
						this.gettingTrackItem = item;
						
						MetadataFetchTask dr = new MetadataFetchTask( new Audio540969$16( this, item ) );
						this.infoTask = dr;
						dr.execute( new String[] { item.uri } );
					}
					else
					{
						showTrackInfo( item, TrackMetadata.empty() );
					}
				}
				else
				{
					this.gettingTrackItem = item;
		
					TrackInfoCallback callback = new Audio540969$17( this, item );
					
					// Asset tracks are read from the app's assets, prefixed with the playlist's
					// asset folder when it is non-empty; for example, folder "music" and uri
					// "a.mp3" open "music/a.mp3". The manager's shared playlist supplies the
					// folder when the activity has none.
					if ( item.isAsset() )
					{
						ArtworkFetchTask amt = new ArtworkFetchTask( callback );
						this.infoTask = amt;
						try
						{
							String assetPath = item.uri;
							Playlist folderSource = this.playlist != null ? this.playlist : Audio540969_PlaylistManager.getSharedPlaylist();
							String folder = folderSource != null ? folderSource.assetFolder : null;
							String path = folder != null && !"".equals( folder ) ? folder + "/" + assetPath : assetPath;
							amt.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						}
						catch ( IOException e )
						{
							// If the asset cannot be opened, the fetch state is cleared and a
							// runnable is posted to the handler.
							e.printStackTrace();
							this.infoTask = null;
							this.gettingTrackItem = null;
							if ( this.handler != null )
							{
								this.handler.post( new Audio540969$19( this ) );
							}
						}
					}
					else
					{
						// Tracks that are neither live streams nor assets are looked up by their
						// uri over HTTP.
						HttpInfoTask hit = new HttpInfoTask( callback );
						this.infoTask = hit;
						hit.execute( new String[] { item.uri } );
					}
				}
			}
			else
			{
				if ( this.handler != null )
				{
					this.handler.post(
						
						new Runnable()
						{
							@Override
							public void run() 
							{
								removeDialog( 3 );
								Toast.makeText( Audio540969.this, R.string.error_track_not_in_playlist, Toast.LENGTH_LONG ).show();
							}
						}
					);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
			// Returning from the system settings screen: if writing is now allowed and an action
			// is pending, the storage step continues it; otherwise the pending action is dropped.
			case 50: // write settings permission screen
				if ( canWriteSettings() )
				{
					if ( this.permissionRequestCode != -1 && this.permissionItemIndex != -1 )
					{
						requestStoragePermission( this.permissionRequestCode, this.permissionItemIndex );
					}
				}
				else
				{
					this.permissionRequestCode = -1;
					this.permissionItemIndex = -1;
				}
				break;
			default:
				break;
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this
	 * false.
	 */
	private boolean isPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * so is the ringtone type on devices without telephony; otherwise the item, the playlist's
	 * asset folder and the type go to SetRingtoneService, which reports back through the
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsRingtone( int itemIndex, int type )
	{
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( this.playlist != null )
			{
				AudioItem t = this.playlist.isValidIndex( itemIndex ) ? this.playlist.getItem( itemIndex ) : null;
				if ( t != null )
				{
					if ( t.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
					}
					else if ( !isPhone() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
					{
						Intent i = new Intent( this, SetRingtoneService.class );
						i.putExtra( "com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", t );
						i.putExtra( "com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder );
						i.putExtra( "com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", type );
						startService( i );
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display strings; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel( int type )
	{
		String label;
		
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString( R.string.ringtone );
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString( R.string.notification_sound );
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		
		return label;
	}
	
	/**
	 * Returns the "listening to" string around a description built from the title, up to three
	 * extra fields in parentheses and, for shareable tracks, the uri. A track with no title is
	 * described by its uri alone, and a null track gives the string around an empty description.
	 */
	private String describeTrack( AudioItem track )
	{
		String trackDescription = "";
		if ( track != null )
		{
			if ( track.title != null && track.title.length() > 0 )
			{
				String artist = track.artist;
				String album = track.album;
				String composer = track.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;

				trackDescription = track.title;
				// Example: title "Song", artist "A", year "Y" and no album give "Song (A, Y)".
				// A remote track then gets " " and its uri appended.
				if ( hasArtist || hasAlbum || hasComposer )
				{
					trackDescription += " (";
					if ( hasArtist )
					{
						trackDescription += artist;
						if ( hasAlbum )
						{
							trackDescription += ", " + album;
						}
						if ( hasComposer )
						{
							trackDescription += ", " + composer;
						}
					}
					else if ( hasAlbum )
					{
						trackDescription += album;
						if ( hasComposer )
						{
							trackDescription += ", " + composer;
						}
					}
					else if ( hasComposer )
					{
						trackDescription += composer;
					}
					
					trackDescription += ")";
				}
				
				if ( track.isUrlShareable() )
				{
					if ( trackDescription.length() > 0 )
					{
						trackDescription += " ";
					}
					trackDescription += track.uri;
				}
			}
			else if ( track.uri != null && track.uri.length() > 0 )
			{
				trackDescription = track.uri;
			}
		}
		
		return getString( R.string.listening_to, trackDescription );
	}
	
	/**
	 * Handles the controls bar. Play installs the playlist in the service and plays its current
	 * index, or 0 without a playlist; previous and next command the service only while it plays
	 * this playlist and otherwise just move the local index and redraw the rows.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null ) return;
		
		final int viewId = view.getId();
		
		if ( viewId == R.id.play )
		{
			if ( this.audioService != null )
			{
				this.audioService.setPlaylist( this.playlist );
				this.audioService.retryCount = 0;
				Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
				intent.putExtra( "com.selratia.adham_slimane.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.selratia.adham_slimane.extra.PLAYER_TYPE", 0 );
				startService( intent );
				
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( viewId == R.id.pause )
		{
			if ( this.audioService != null )
			{
				startService( new Intent(  this.audioService.getPauseAction(), null, this, this.audioService.getClass() ) );
			}
		}
		else if ( viewId == R.id.stop )
		{
			if ( this.audioService != null )
			{
				startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
			}
		}
		else if ( viewId == R.id.prev )
		{
			if ( isPlaylistPlaying() )
			{
				startService( new Intent( this.audioService.getPreviousAction(), null, this, this.audioService.getClass() ) );
			}
			else
			{
				if ( this.playlist != null )
				{
					this.playlist.previous();
					RecyclerView.Adapter a = this.recyclerView.getAdapter();
					if ( a != null )
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( viewId == R.id.next )
		{
			if ( isPlaylistPlaying() )
			{
				startService( new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() ) );
			}
			else
			{
				if ( this.playlist != null )
				{
					this.playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter a = this.recyclerView.getAdapter();
					if ( a != null )
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( viewId == R.id.indicator_shuffle )
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( viewId == R.id.indicator_repeat )
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast for
			// each step.
			switch ( repeatMode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS :
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Expanding the refresh item's action view shows the progress; without the menu item, the
	 * request is remembered until onCreateOptionsMenu can show it.
	 */
	void updateRefreshAction()
	{
		if ( this.refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( this.refreshItem );

			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any remembered request, so a menu created later does not show progress for work
	 * that has already finished.
	 */
	private void hideRefreshAction()
	{
		if ( this.refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( this.refreshItem );
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop drops it. When this playlist is the
	 * service's, the bar is enabled and filled from the service's duration, position and title, a
	 * new seek listener replaces the old one and polling starts while playing. Otherwise
	 * everything is reset to 0:00 with the "no track" title.
	 */
	private void updateControls()
	{
		this.seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( this.seekBar != null )
		{
			if ( this.audioService != null
					&& isPlaylistPlaying()
			)
			{
				this.seekBar.setEnabled( true );
				if ( this.audioService.hasTrack() )
				{
					this.seekBar.setMax( this.audioService.getDuration() );
					// The title is rewritten only when no title view is cached or the current text
					// is missing or "no track", so a title set by a broadcast is not overwritten.
					if ( this.titleView == null
							|| Audio540969.this.statusText == null
							|| Audio540969.this.statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( this.audioService.getNowPlayingText() );
					}

		            int currentPosition = this.audioService.getCurrentPosition();
		            // A position of -1 from the service is shown as 0:00; a duration of -1 is
		            // treated the same way below.
		            if ( currentPosition != -1 )
		            {
		                this.seekBar.setProgress( currentPosition );
		                setCurrentTime( TimeFormatter.format( currentPosition ) );
		            }
		            else
		            {
		                this.seekBar.setProgress( 0 );
		                setCurrentTime( "0:00" );
		            }
		            
		            int trackDuration = this.audioService.getDuration();
		            if ( trackDuration != -1 )
		            {
		                setTotalTime( TimeFormatter.format( trackDuration ) );
		            }
		            else
		            {
		                setTotalTime( "0:00" );
		            }
		            
					// Polling starts only while playing; progressRunnable keeps itself going from
					// there.
					if ( this.audioService.isPlaying() )
					{
						this.seekBar.postDelayed( this.progressRunnable, 1000 );
					}
				}
				else
				{
					this.seekBar.setProgress( 0 );
				}
				
				this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Only user drags seek, and only while this playlist is the service's; the
						// time label follows the drag in either case.
						if ( fromUser && Audio540969.this.audioService != null )
						{
							// Only seek on user changes, and only while this playlist is playing
							if ( isPlaylistPlaying() )
							{
								Audio540969.this.audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}
				} );
				
				updatePlayPauseButtons( this.audioService.isPlaying() );
			}
			else
			{
				this.seekBar.setEnabled( false );
				this.seekBar.setProgress( 0 );

				updatePlayPauseButtons( false );

				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				hideTitleBlink();
				
				RecyclerView.Adapter a = this.recyclerView.getAdapter();
				if ( a != null )
				{
					a.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Refreshes the seek bar and time label and reposts itself every 1000 ms while the service is
	 * playing; it stops on the first run that finds playback stopped or no seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ( Audio540969.this.audioService != null )
			{
				if ( Audio540969.this.seekBar != null )
				{
		            int currentPosition = Audio540969.this.audioService.getCurrentPosition();
		            if ( currentPosition != -1 )
		            {
		                Audio540969.this.seekBar.setProgress( currentPosition );
		                setCurrentTime( TimeFormatter.format( currentPosition ) );
		            }
		            else
		            {
			            Audio540969.this.seekBar.setProgress( currentPosition );
		                setCurrentTime( "0:00" );
		            }
		            
					if ( Audio540969.this.audioService.isPlaying() )
					{
						Audio540969.this.seekBar.postDelayed( Audio540969.this.progressRunnable, 1000 );
					}
				}
			}
		}
		
	};
	
	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( "com.selratia.adham_slimane.Audio540969.PlaylistManager.action.LOAD", null, this, Audio540969_PlaylistManager.class );
		
		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540969_playlist.json" );
		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

		startService( intent );
	}

	/**
	 * The manager reads the playlist from its shared slot, so the slot is set before the save
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.selratia.adham_slimane.Audio540969.PlaylistManager.action.SAVE", null, this, Audio540969_PlaylistManager.class );

		intent.putExtra( "com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540969_playlist.json" );
		Audio540969_PlaylistManager.setSharedPlaylist( this.playlist );

		startService( intent );
	}
	
	/**
	 * Shows exactly one of play and pause; "playing" counts only while the service plays this
	 * playlist, so another screen's playback shows the play button here.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		playing = playing && isPlaylistPlaying();
		
		if ( this.playButton == null )
		{
			this.playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( this.playButton != null )
		{
			if ( playing )
			{
				this.playButton.setVisibility( View.GONE );
			}
			else
			{
				this.playButton.setVisibility( View.VISIBLE );
			}
		}
		
		if ( this.pauseButton == null )
		{
            this.pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( this.pauseButton != null )
		{
			if ( playing )
			{
				this.pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				this.pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the foreground color; SEQUENTIAL and any other
	 * mode reset the drawable and use the dimmed accent color.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter( this.toolbarColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	
	/**
	 * OFF and unknown modes use the plain repeat icon in the accent color, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both of those in the foreground color.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			switch ( repeatMode )
			{
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( this.toolbarColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS :
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( this.toolbarColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast( String statusMessage )
	{
		if ( statusMessage != null && statusMessage.length() > 0 )
		{
	    	if ( this.statusToast == null )
	    	{
	    		this.statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
	    	}
	    	if ( this.statusToast != null )
	    	{
	    		this.statusToast.setText( statusMessage );
				this.statusToast.show();
	    	}
		}
	}

	/**
	 * The time and title views are looked up on first use and cached; all three setters skip
	 * silently when the view is absent.
	 */
	private void setTotalTime( String totalTimeText )
	{
        if ( this.totalTimeView == null )
        {
            this.totalTimeView = (TextView)findViewById( R.id.time_total );
        }
        if ( this.totalTimeView != null )
        {
            this.totalTimeView.setText( totalTimeText );
        }
	}
	
	private void setCurrentTime( String currentTimeText )
	{
        if ( this.currentTimeView == null )
        {
            this.currentTimeView = (TextView)findViewById( R.id.time_current );
        }
        if ( this.currentTimeView != null )
        {
            this.currentTimeView.setText( currentTimeText );
        }
	}
	
	private void setTrackTitle( String newTitle )
	{
		// The text is stored even when no title view exists, so later checks and the saved state
		// see it.
		this.statusText = newTitle;
		
        if ( this.titleView == null )
        {
            this.titleView = (TextView)findViewById( R.id.track_title );
        }
        if ( this.titleView != null )
        {
        	this.titleView.setText( newTitle );
        }
	}
	
	/**
	 * Stops the blinking and leaves the time visible, but only once the time view has been cached
	 * by setCurrentTime or a blink tick.
	 */
	void hideTitleBlink()
	{
        if ( this.titleBlinker != null
        	&& this.currentTimeView != null )
        {
        	this.titleBlinker.stop();
        	this.currentTimeView.setVisibility( View.VISIBLE );
        }
	}
}
