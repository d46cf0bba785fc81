/*
 * Runs a playlist audio screen: it gets a playlist (built at once from resource arrays, or loaded
 * and expanded by Audio540978_PlaylistManager in the background), shows it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it play, pause, stop, next and previous
 * intents. Playback state comes back as local broadcasts, which AudioServiceReceiver turns into
 * button, seek bar and title updates, while PlaylistManagerReceiver swaps in playlists the manager
 * has loaded or expanded. The shared `playlist` field ties these together: the service connection,
 * both receivers and the menu handlers read it, and syncServicePlaylist keeps the service's copy
 * on the same track. Binding and receivers are set up in onStart and removed in onStop, so
 * broadcasts reach the screen only while it is started. Row context menus add a track info dialog,
 * sharing, cache actions and setting a track as ringtone, notification or alarm sound once the
 * needed permissions are granted.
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

import java.io.File;
import java.io.IOException;

public class Audio540978 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// ============================================================================================
	// Constants
	// ============================================================================================

	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Together with KEY_PLAYLIST_MODE, names the entries in the named preferences file from
	 * getPreferences(); the values are enum names written with name() and read back with valueOf.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Written by savePlaylistPosition into getPreferences(MODE_PRIVATE). That is the activity's
	 * own store, not the named file that holds the shuffle and repeat modes.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	
	private static final String KEY_LIST_INDEX = "listIndex";

	private static final String KEY_CURRENT_TRACK = "currentTrack";
	
	/**
	 * Keys for the track info dialog state. onSaveInstanceState saves it and onCreate restores it,
	 * so the dialog text, its scroll offset and any pending lookup survive a recreation.
	 */
	private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_TRACKINFO_TSHOWING = "ShowingTrackInfo";
	private static final String KEY_TRACKINFO_TASK = "GettingTrackInfo";
	private static final String KEY_TRACKINFO_BADHTML = "LastBad7Html";

	/**
	 * The status line text, the deferred spinner request and whether the refresh menu item is
	 * wanted; all three are saved and restored with the instance state.
	 */
	private static final String KEY_SAVED_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * Saved so a recreated activity keeps the expandable flag while the manager is busy. In that
	 * case onCreate does not recompute it.
	 */
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	// Dialog ids
	private static final int TRACKINFO_DIALOG_ID = 2;
	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog calls. Preparing the
	 * progress dialog starts a lookup, and the info dialog shows its result.
	 */
	private static final int TRACKINFO_PROGRESS_DIALOG_ID = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Context menu group ids (also used as permission request codes)
	private static final int RINGTONE_ID = 1;
	/**
	 * These values must stay distinct from each other and from the row action ids below, because
	 * onContextItemSelected dispatches on the group id alone.
	 */
	private static final int NOTIFICATION_SOUND_ID = 2;
	private static final int ALARM_SOUND_ID = 3;
	private static final int SHARE_ID = 4;
	private static final int AUDIO_INFO_ID = 6;

	// Context menu group ids of the playlist rows
	private static final int AUDIO_ITEM_DOWNLOAD_THEN_PLAY = 11;
	/**
	 * Row actions are dispatched by group id, while the menu item id carries the playlist position
	 * of the row.
	 */
	private static final int AUDIO_ITEM_DOWNLOAD = 12;
	private static final int AUDIO_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_ITEM_START = 14;
	private static final int AUDIO_ITEM_RESUME = 15;
	private static final int AUDIO_ITEM_PAUSE = 16;
	private static final int AUDIO_ITEM_STOP = 17;
	private static final int AUDIO_ITEM_RESTART = 18;
	private static final int AUDIO_ITEM_DELETE_CACHE = 19;

	// ============================================================================================
	// Classes
	// ============================================================================================

	//
	// SetRingtoneReceiver
	//
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		// ========================================================================================
		// SetRingtoneReceiver Methods
		// ========================================================================================

		// BroadcastReceiver Method(s)

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Variable(s)
			String action;

			// Initialize
			action = intent.getAction();

			// Handle broadcast
			if (!"com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.selratia.adham_slimane.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//
	// PlaylistManagerReceiver
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// ========================================================================================
		// PlaylistManagerReceiver Methods
		// ========================================================================================

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Variable(s)
			String action, status;

			// Initialize
			action = intent.getAction();

			// Handle broadcast
			if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Handles PLAYLIST_LOADED. The manager's current playlist replaces the local one
				// but takes the stored shuffle and repeat modes; it is then synced to the service,
				// shown, saved and reflected in the controls.
				boolean serviceIsPlayingPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// serviceIsPlayingPlaylist is computed before `playlist` is replaced. It is true
				// when the bound service has no playlist or is playing the one this screen held,
				// and it decides whether the service is handed the new copy.
				Playlist managerPlaylist;

				// Get values
				serviceIsPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes come from preferences, so the new playlist follows the user's current
				// shuffle and repeat choice rather than any modes the manager's copy carries.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// If the manager has no current playlist, nothing on the screen changes.
				managerPlaylist = Audio540978_PlaylistManager.getCurrentPlaylist();

				// Set playlist
				if (managerPlaylist != null)
				{
					// Set playlist
					playlist = managerPlaylist;

					// Set modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync with the service
					syncServicePlaylist(playlist);

					// Apply playlist
					refreshPlaylistView();

					// Update indicators
					updateIndicators();

					// Save playlist
					savePlaylist();

					// Restore playing state
					if (serviceIsPlayingPlaylist)
					{
						// retryCount is zeroed on every playlist handover in this class, so the
						// service starts counting afresh for the new instance.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Update player controls
					updatePlayerControls();

					// Blink the time if paused
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayState.Paused)
					{
						// updatePlayerControls never starts the blink, so a paused service needs
						// it restarted here after the controls are rebuilt.
						startTimeBlink();
					}
				}
			}
			else if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager found nothing to load, so the track arrays are expanded afresh;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// PLAYLIST_EXPANDED follows the same handover as PLAYLIST_LOADED, but the playlist
				// is not saved here because the expand request already set SAVE_AFTER_EXPANDING.
				// The spinner is hidden after this block even when the manager has no playlist, so
				// a finished expand always stops the refresh action.
				boolean serviceIsPlayingPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist managerPlaylist;

				// Get values
				serviceIsPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				managerPlaylist = Audio540978_PlaylistManager.getCurrentPlaylist();

				// Set playlist
				if (managerPlaylist != null)
				{
					// Set playlist
					playlist = managerPlaylist;

					// Set modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync with the service
					syncServicePlaylist(playlist);

					// Apply playlist
					refreshPlaylistView();

					// Update indicators
					updateIndicators();

					// Restore playing state
					if (serviceIsPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Stop refresh action
				hideRefreshAction();
			}
			else if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get error
				status = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS");
				// A missing status extra changes nothing. A name that is not a PlaylistStatus
				// value makes valueOf throw IllegalArgumentException.
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only an expand failure needs UI work: the spinner started by
						// expandPlaylist is stopped. Save and load errors leave the screen as it
						// is.
						case ERROR_EXPANDING:

							// Stop refresh action
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	//
	// AudioServiceReceiver
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// ========================================================================================
		// AudioServiceReceiver Methods
		// ========================================================================================

		// BroadcastReceiver Method(s)

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Variable(s)
			String action, status, text;
			int progress;
			AudioService.PlayState playState;

			// Initialize
			action = intent.getAction();

			// Ignore if not playing playlist
			if (!isPlayingPlaylist())
			{
				// Broadcasts about another playlist playing through the shared service are
				// dropped, so these controls mirror only this screen's own playlist.
				return;
			}

			// Handle broadcast
			if ("com.selratia.adham_slimane.broadcast.STATE_CHANGED".equals(action))
			{
				// STATE carries a PlayState name. valueOf throws if the extra is absent or is not
				// one of the enum names.
				status = intent.getStringExtra("com.selratia.adham_slimane.extra.STATE");
				intent.getIntExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
				playState = AudioService.PlayState.valueOf(status);

				// Update player controls
				switch (playState)
				{
					// Preparing shows the new track's text, switches to the pause button and
					// zeroes the position while the track loads.
					case Preparing:

						// Update
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped clears the title unless it already shows the no-track text, so the
					// name of a finished track does not stay on screen.
					case Stopped:

						// Update
						resetProgress();
						updatePlayButtons(false);
						stopTimeBlink();

						// Update track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Playing goes through updatePlayerControls, which sets the seek bar maximum
					// from the duration and schedules progressUpdater.
					case Playing:

						// Update
						updatePlayerControls();
						updatePlayButtons(true);
						stopTimeBlink();
						break;

					// Paused makes the time text blink until the next state change stops it.
					case Paused:

						// Update
						updatePlayButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}
				// The whole list is redrawn after every state change so rows can show the new
				// state; playlistView is assumed to exist here.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.selratia.adham_slimane.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update seek bar
				if (seekBar != null)
				{
					// The position is in the same unit as getDuration, which updatePlayerControls
					// used as the seek bar maximum, so progress and text stay consistent.
					progress = intent.getIntExtra("com.selratia.adham_slimane.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				text = intent.getStringExtra("com.selratia.adham_slimane.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string. A real text is
				// blanked when the service is stopped and the title shows something other than
				// no-track, which matches the Stopped handling above.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.selratia.adham_slimane.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.selratia.adham_slimane.broadcast.ERROR".equals(action))
			{
				// Get error
				text = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
				// The error message replaces the title; a broadcast without a message keeps the
				// current title.
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	//
	// AudioCacheServiceReceiver
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// ========================================================================================
		// AudioCacheServiceReceiver Methods
		// ========================================================================================

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs a background pass over the playlist that reconciles the cache service's records with
	 * the files on disk and with what the audio service is doing. It returns whether any record
	 * changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute: doInBackground and onPostExecute dereference it without a
		 * null check.
		 */
		Audio540978 activity;
		
		// ===================================================
		// Protected (Override)
		// ===================================================

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			CacheItem cacheItem;
			AudioItem currentTrack, item;
			String path;
			CacheItem.Status audioCacheState;
			boolean isCached, isCurrentTrack, autoDownload, cacheEnabled;
			boolean didChange = false;

			// Nothing is reconciled unless both a playlist and a bound cache service exist; the
			// task then returns false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching off, no file counts as cached and every cached record is cleared.
				cacheEnabled = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the audio service bound, each item is also compared with the service's
				// current track. Without it, only the cached flags and DOWNLOADED records are
				// checked.
				if (activity.audioService != null)
				{
					// currentTrack is the service's item only when the service plays this
					// playlist. Otherwise the empty item stands in, so that no row counts as
					// current.
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isPlaylistPlaying)
					{
						currentTrack = activity.audioService.getCurrentItem();
					}
					else
					{
						currentTrack = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// isCancelled is checked on every turn, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							path = item.uri;
							isCurrentTrack = item.isSameAs(currentTrack);

							// Fix cache items for current file
							if (activity.audioCacheService.contains(path))
							{
								// First case: a record flagged as cached loses the flag when its
								// file is gone, and every cached flag is cleared while caching is
								// off. For example, cacheEnabled false leaves isCached false, so
								// setCached(path, false) runs.
								cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.isCached)
								{
									isCached = false;
									if (cacheEnabled)
									{
										isCached = Audio540978.isCachedFile(activity, path);
									}
									if (!isCached)
									{
										activity.audioCacheService.setCached(path, false);
										didChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									// Second case: a DOWNLOADED record that is not flagged cached
									// becomes cached if its file exists, and is reset to NONE if
									// it does not. didChange is set either way.
									isCached = false;
									if (cacheEnabled)
									{
										isCached = Audio540978.isCachedFile(activity, path);
									}
									if (isCached)
									{
										activity.audioCacheService.setCached(path, true);
									}
									else
									{
										activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
									}
									didChange = true;
								}
								audioCacheState = cacheItem.state;
								// A QUEUED item starts downloading only when auto-download is on,
								// the item is downloadable and it is not a live stream.
								if (autoDownload && audioCacheState == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											activity.audioCacheService.download(item.uri);
										}
									}
								}
								else if ((audioCacheState == CacheItem.Status.PLAYING) || (audioCacheState == CacheItem.Status.STREAMING))
								{
									// A record still marked as playing or streaming is set to
									// STOPPED unless it is the current track of this playlist in
									// the service.
									if (!isPlaylistPlaying || !isCurrentTrack)
									{
										activity.audioCacheService.setStatus(path, CacheItem.Status.STOPPED);
										didChange = true;
									}
								}
							}
							// The current track's record is then set from the service, even if the
							// cache service had no record for it: STREAMING or PLAYING while it
							// plays, PAUSED when it is paused. Any other state leaves the record
							// as it was.
							if (isPlaylistPlaying && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(path, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(path, CacheItem.Status.PLAYING);
									}
									didChange = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(path, CacheItem.Status.PAUSED);
									didChange = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service bound
					int count = activity.playlist.size();
					// Without the audio service only the two file checks run, and play states are
					// left untouched.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							path = item.uri;
							// Fix cache items for current file
							if (activity.audioCacheService.contains(path))
							{
								cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.isCached)
								{
									isCached = false;
									if (cacheEnabled)
									{
										isCached = Audio540978.isCachedFile(activity, path);
									}
									if (!isCached)
									{
										activity.audioCacheService.setCached(path, false);
										didChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									isCached = false;
									if (cacheEnabled)
									{
										isCached = Audio540978.isCachedFile(activity, path);
									}
									if (isCached)
									{
										activity.audioCacheService.setCached(path, true);
									}
									else
									{
										activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
									}
									didChange = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// The result is boxed because the AsyncTask is untyped; onPostExecute unboxes it.
			return new Boolean(didChange);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			boolean didChange = ((Boolean)object).booleanValue();
			// A cancelled task leaves the list alone. Otherwise the adapter is redrawn only when
			// some record changed.
			if (!isCancelled() && didChange)
			{
				if (activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// ============================================================================================
	// Variables
	// ============================================================================================

	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True while the track info dialog should be visible. It is saved across recreation and
	 * cleared when the dialog is confirmed or cancelled.
	 */
	boolean showingTrackInfo;

	/**
	 * Taken from the binder in audioConnection and cleared only in onDestroy, so it can stay
	 * non-null after onStop has unbound.
	 */
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects. Each cache action checks it and, when it is null,
	 * starts AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheController.StatusListener cacheListener;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private boolean serviceBound = false;
	/**
	 * serviceBinding marks a bind request in flight so that onStart does not bind twice;
	 * serviceBound is set once the connection arrives. onStop unbinds if either flag is set.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	/**
	 * The playlist this screen shows. It is replaced by manager broadcasts, or by the service's
	 * own instance when the service already plays the same playlist.
	 */
	private Playlist playlist;
	/**
	 * True when the track arrays need expanding by the playlist manager. It drives the refresh
	 * menu item, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * Read from preferences in every onStart.
	 */
	private PlaybackStreamType playerType = PlaybackStreamType.STREAM;

	private boolean autoPlayPending;

	/**
	 * Taken from the AutoPlayTrack extra on first creation. Whichever of onServiceConnected or
	 * refreshPlaylistView runs with both a playlist and a service plays it and resets it to -1;
	 * autoPlayPending asks for track 0 the same way.
	 */
	private int pendingAutoPlayIndex = -1;

	private int displayRotation = -1;

	/**
	 * Toggled by every blinkTimer tick. The value before the toggle decides whether the time is
	 * shown or hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. Comparing
	 * it with the no-track string decides whether other handlers may overwrite the title.
	 */
	private String statusText;

	// Track Info Members

	private View trackInfoView;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The dialog's scroll offset. onSaveInstanceState captures it, and onPrepareDialog reapplies
	 * it after setting the description.
	 */
	int trackInfoScrollY;

	/**
	 * The item whose info lookup is under way. It is saved with the instance state; while it is
	 * non-null on restore, onCreate passes a zero maximum age to loadPlaylist.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared with an item's uri by isNewBadHtml and saved across recreation; volatile makes a
	 * write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and showTrackInfo clears it.
	 */
	TrackInfoTask activeTask;
	private boolean retainingInstance;
	/**
	 * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu starts
	 * the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenReady;

	private MenuItem refreshItem;

	// Runtime Permission Variables

	private int pendingRingtoneType = -1;
	/**
	 * These hold the sound type and the playlist row that wait for a permission or settings
	 * result; -1 means nothing is pending. Despite its name, pendingRingtoneRequestCode holds the
	 * row position.
	 */
	private int pendingRingtoneRequestCode = -1;

	// Broadcast Receiver(s)

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * -1 until onCreate looks it up; the share actions use it for their fallback text.
	 */
	int appNameId = -1;
	private int controlsBackgroundColor;
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	private Toast toast = null;

	/**
	 * Created with the activity on the main thread, so posted work runs on the UI thread;
	 * showTrackInfo and onPrepareDialog post their dialog changes through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask loadTask;

	/**
	 * Switches for the context menu entries. All start true, and each is checked again when its
	 * entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Service Connections

	// Define a ServiceConnection to interact with the service
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference and refreshes the controls, then
		// reconciles playlists. If the service already plays the same playlist, its instance
		// replaces the local one so both sides share one object. If it has none or an empty one,
		// it receives this screen's playlist. A different non-empty playlist is left alone. Any
		// pending autoplay starts last.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Variable(s)
			Playlist servicePlaylist;

			// Get values
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// Set bound flag
			serviceBound = true;

			// Update the player controls
			updatePlayerControls();

			// Blink the time if paused
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayState.Paused)
			{
				startTimeBlink();
			}

			// Apply playlist
			if (playlist != null && audioService != null)
			{
				servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none: the local one is handed over with
				// autoplay off.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				
				// Autoplay needs both the playlist and the service, which is why it waits for this
				// connection when onCreate ran first. For example, an AutoPlayTrack extra of 3
				// gives pendingAutoPlayIndex 3, so track 3 plays here and the index goes back to
				// -1.
				if (pendingAutoPlayIndex >= 0)
				{
					playTrack(pendingAutoPlayIndex);
					pendingAutoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update indicators
			updateIndicators();
		}

		// Only the bound flag is reset; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Reset bound flag
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On every connect, the service is first asked to merge from audio_cache.dat and then
		// switched to Audio540978_cache.dat, in that order.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get values
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			// Set bound flag
			cacheServiceBound = true;
			audioCacheService.mergeFrom("audio_cache.dat");
			audioCacheService.setCacheFile("Audio540978_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Reset bound flag
			cacheServiceBound = false;
			// The cache listener is dropped along with the connection.
			cacheListener = null;
		}
	};

	// Blinks the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips visibility. stopTimeBlink forces the view visible again, so the time is
		// not left hidden when blinking ends.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. Each run reads the position, updates the bar
	 * and the text, and schedules itself again only if the service is still playing, so a pause or
	 * stop ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Variable(s)
			int progress;

			// Check if the audio service is null
			if (audioService == null)
			{
				// Without a service nothing is read, and the loop is not rescheduled.
				return;
			}

			// Update progress
			if (seekBar != null)
			{
				progress = audioService.getCurrentPosition();
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, then the non-empty album, artist and year in
	 * parentheses joined by commas, then the uri when the item allows sharing it, all wrapped in
	 * the listening_to string. For example, title T, artist A, year Y and no album give "T (A,
	 * Y)". Without a title only the uri is used, whether shareable or not.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		// Variable(s)
		String text;
		boolean hasTitle, hasAlbum, hasArtist, hasYear;
		String title, album, artist, year;

		// Initialize
		text = "";

		// Get now playing text
		if (audioItem != null)
		{
			title = audioItem.title;
			hasTitle = (title != null && title.length() > 0);
			album = audioItem.album;
			hasAlbum = (album != null && album.length() > 0);
			artist = audioItem.artist;
			hasArtist = (artist != null && artist.length() > 0);
			year = audioItem.year;
			hasYear = (year != null && year.length() > 0);

			// Create now playing text
			if (hasTitle)
			{
				text = title;
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				// The shareable uri is appended only after a title; an item without a title takes
				// the branch below.
				if (audioItem.isUrlShareable())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else
			{
				// An item with neither a title nor a uri yields only the listening_to wrapper
				// around an empty string.
				if (audioItem.uri != null && audioItem.uri.length() > 0)
				{
					text = audioItem.uri;
				}
			}
		}

		// Insert into text
		text = getString(R.string.listening_to, text);

		return text;
	}

	// ===================================
	// Methods (Override)
	// ===================================
	
	// ===========================
	// Lifecycle
	// ===========================

	// Audio Methods (Override)

	@Override
	protected boolean isParentReachable()
	{
		// The result comes from the shared ParentChecker for this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio540978_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Sets up views and click listeners, restores the saved dialog and refresh state, and then
	 * chooses how the playlist arrives. When the track arrays need expanding, a load request goes
	 * to the playlist manager and the result comes back by broadcast; otherwise the playlist is
	 * built here at once. If the manager is already loading or expanding, only the flags and the
	 * spinner are set, and the pending broadcast delivers the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Variable(s)
		boolean showingTrackInfo;
		Intent intent;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title of this activity
		setToolbarTitle(R.string.Audio540978_activity_title);

		// Controls view stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep the id from its own XML.
			// onToolbarSwatchReady later finds it by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			View inflaterView = stub.inflate();
			if (inflaterView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play/pause buttons
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Button(s)
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Get the list view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. playlistView is used without null checks in many
		// methods.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppUtils.getAppNameId(this);
		}

		// Initialize members
		showingTrackInfo = false;

		// Restore values
		if (savedInstanceState != null)
		{
			// The field and the local differ: the field keeps only the saved dialog flag, while
			// the local also becomes true when a lookup was pending. Both feed the maximum age
			// below.
			showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACKINFO_TSHOWING);
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(KEY_TRACKINFO_BADHTML);

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_TRACKINFO_TASK);
			if (pendingTrackItem != null)
			{
				showingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
			trackAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
			trackArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
			trackYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
			trackShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(KEY_SAVED_STATUS_TEXT);
			if (statusText != null)
			{
				// Restoring through setTrackTitle puts the text in the title view and in
				// statusText alike.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);

			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		// Get intent data
		intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Read only on first creation, so a recreated activity does not autoplay again.
			pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Playlist Initialize
		if (!Audio540978_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists come from the manager. The load uses a one-day maximum age, 24
			// * 60 * 60000 = 86,400,000 ms, or zero when an info dialog was showing or a lookup
			// was pending.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540978_track_types, R.array.Audio540978_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(
					((!this.showingTrackInfo && !showingTrackInfo) ? 24L * 60L * 60000L : 0L));
			}
			else
			{
				// A static playlist is built synchronously from the resource arrays with the
				// stored modes and is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio540978/playlist_982570_841869_540978";
				expander = expander.setTrackResources(this, R.array.Audio540978_track_files, R.array.Audio540978_track_titles, R.array.Audio540978_track_descriptions, R.array.Audio540978_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Playlist is expandable if not restoring instance configuration
			if (savedInstanceState == null)
			{
				// Recomputed only on first creation; a restore keeps the saved flags.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540978_track_types, R.array.Audio540978_track_files);
			}
			// While an expand runs, the spinner is shown; a plain load shows nothing.
			if (Audio540978_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ad(s)
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyAccentColor to take the color from the toolbar theme.
		applyAccentColor(-1);
	}
	
	/**
	 * Sets the accent from the argument, or from the toolbar theme's text color when the argument
	 * is -1, and derives the inactive color from it. Play, pause, previous, next, title and both
	 * times get the accent. Shuffle and repeat start in the inactive color until updateIndicators
	 * tints them for their modes.
	 */
	private void applyAccentColor(int accent)
	{
		if (accent == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		}
		else
		{
			accentColor = accent;
		}
		// If the theme cannot be resolved, the inactive color stays equal to the accent.
		inactiveColor = accentColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
		}

		// Initialize play/pause buttons
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Initialize text view(s)
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		// Initialize button(s)
		ImageView rewindButton = (ImageView)findViewById(R.id.prev);
		if (rewindButton != null)
		{
			rewindButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView forwardButton = (ImageView)findViewById(R.id.next);
		if (forwardButton != null)
		{
			forwardButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}
	

	/**
	 * A background of -1 leaves the controls' color unchanged; the text color always goes to
	 * applyAccentColor, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// Update controls background color
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor; 
			
			// The cast needs the inflated controls root to be a LinearLayout.
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(controlsBackgroundColor); 
			}
		}

		// Apply accent color
		applyAccentColor(textColor);

	}


	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to AudioService unless it is already bound or binding, and registers the three local
	 * receivers, each only if it is not yet registered. onStop undoes all of this.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get stream type configuration
		playerType = PodcastPreferences.getStreamType(this);

		// Bind to Service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent audioIntent = new Intent("com.selratia.adham_slimane.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register Broadcast Receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;

			// Create intent filter
			intentFilter = new IntentFilter("com.selratia.adham_slimane.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selratia.adham_slimane.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selratia.adham_slimane.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selratia.adham_slimane.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selratia.adham_slimane.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter;

			// Create intent filter
			intentFilter = new IntentFilter("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selratia.adham_slimane.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter;

			// Create intent filter
			intentFilter = new IntentFilter("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update Player Controls
		updatePlayerControls();
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's status. EXPANDED triggers a fresh expand, SAVED a load with a one-day maximum age,
	 * and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Variable(s)
		PlaylistStatus status;

		if (playlistExpandable)
		{
			AdManager.reset();
			status = Audio540978_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist((24L * 60L * 60000L));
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

	/**
	 * Stores the first fully visible row so that refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save position
		savePlaylistPosition();

		// Reset flag
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load ad(s)
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable playlist, cancels the cache task, unbinds from the audio service and
	 * unregisters the receivers. audioService itself is kept until onDestroy.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Check if playlist needs to be saved
		if (playlistExpandable)
		{
			// A save is skipped while the manager is already saving or expanding; expanding saves
			// on its own.
			if (!Audio540978_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Check if async loading of cache items is still ongoing
		if (loadTask != null)
		{
			// cancel(true) makes the loop's isCancelled check stop the pass and keeps
			// onPostExecute from touching the list.
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbind from the service that sound is playing through
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Remove Broadcast Receiver
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forget references to player control widgets
		trackTitleView = null;
		// Both views are looked up again on next use, by setTrackTitle and updatePlayerControls.
		seekBar = null;
		// This also clears startProgressWhenReady, so the next menu creation does not restart the
		// spinner.
		hideRefreshAction();
	}

	/**
	 * Cancels any lookup and stops the blink timer; this is the only place audioService is
	 * cleared.
	 */
	@Override
	protected void onDestroy()
	{
		if (activeTask != null)
		{
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Marks that the instance is being recreated; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the status text and the refresh flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// Variable(s)
		View scrollView;

		// Save pending task
		if (pendingTrackItem != null)
		{
			state.putParcelable(KEY_TRACKINFO_TASK, pendingTrackItem);
		}
		
		// Save bad HTML
		state.putString(KEY_TRACKINFO_BADHTML, lastBadHtml);

		// Save track info
		state.putBoolean(KEY_TRACKINFO_TSHOWING, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll offset is stored only while the dialog shows and its view exists;
					// otherwise onCreate reads the default 0.
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
				}
			}
		}
		state.putString(KEY_TRACKINFO_TITLE, trackTitle);
		state.putString(KEY_TRACKINFO_ALBUM, trackAlbum);
		state.putString(KEY_TRACKINFO_ARTIST, trackArtist);
		state.putString(KEY_TRACKINFO_YEAR, trackYear);
		state.putString(KEY_TRACKINFO_SHOUTCAST, trackShoutcast);
		state.putString(KEY_TRACKINFO_DESCRIPTION, trackDescription);

		state.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

		state.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

		state.putString(KEY_SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	// ===========================
	// Playlist Methods
	// ===========================

	private void expandPlaylist()
	{
		// Publishes a playlist built without track resources as the manager's current one, then
		// asks the manager to expand the track arrays into Audio540978_playlist.json and save it.
		// The result comes back as PLAYLIST_EXPANDED or ERROR.
		Intent managerIntent = new Intent("com.selratia.adham_slimane.Audio540978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540978_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio540978/playlist_982570_841869_540978";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio540978_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		// Pass data to manager service
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540978_track_files);
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540978_track_titles);
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540978_track_descriptions);
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540978_track_types);
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540978_playlist.json");
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start intent service
		startService(managerIntent);

		// Show refresh action
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or hands it the current playlist, scrolls to the saved row
	 * and then starts any pending autoplay. Autoplay starts only when the service is stopped, or
	 * paused on another playlist, so it does not interrupt this playlist while it plays. The
	 * pending index is consumed even when nothing plays.
	 */
	private void refreshPlaylistView()
	{
		// Variable(s)
		PlaylistAdapter currentTracksAdapter;
		SharedPreferences sharedPreferences;
		int index;

		if (playlistView == null)
		{
			return;
		}

		// Set the adapter
		if (playlistView.getAdapter() == null)
		{
			currentTracksAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540978);
			playlistView.setAdapter(currentTracksAdapter);
		}
		else
		{
			currentTracksAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (currentTracksAdapter != null)
			{
				currentTracksAdapter.setPlaylist(playlist);
			}
		}

		// Scroll list
		sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// The row comes from the activity's own preferences, where savePlaylistPosition wrote
			// it; 0 if none was saved.
			index = sharedPreferences.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Handle current track
		if (playlist != null && audioService != null)
		{
			// Handle autoplay
			if (pendingAutoPlayIndex >= 0)
			{
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service paused on this same playlist keeps its track, and the
				// requested index is simply dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
				{
					playTrack(pendingAutoPlayIndex);
				}
				pendingAutoPlayIndex = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// Nothing is pending, so there is no autoplay work.
					return;
				}
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Negative positions such as NO_POSITION are ignored; any other tap plays that row.
	 */
	@Override
	public final void onItemClick(int position)
	{	
		// Return if the position is invalid
		if (position < 0)
		{
			return;
		}
		
		// Play the selected track
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index. Then, if the adapter has an item at that position and
	 * the service exists, hands the playlist to the service and starts it with a play intent that
	 * carries TRACK_INDEX. Without a service nothing plays, but the index has still moved.
	 */
	private void playTrack(int position)
	{
		// Variable(s)
		PlaylistAdapter currentTracksAdapter;
		AudioItem audioItem;

		// Set the position
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Get the selected audio item
		currentTracksAdapter = (PlaylistAdapter) playlistView.getAdapter();
		audioItem = null;
		if (currentTracksAdapter != null)
		{
			audioItem = (AudioItem) currentTracksAdapter.getItem(position);
		}

		// Start playing the selected item in the background
		if (audioItem != null && audioService != null)
		{
			// Set playlist
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// Play the selected track
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);

			// Start background service
			startService(startIntent);

			// Forgetting the title view makes updatePlayerControls write the new track's text
			// instead of keeping the old title.
			trackTitleView = null;
			// When not bound, the same start intent is used to bind; the controls update once
			// onServiceConnected runs.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}

	/**
	 * A named file shared by every instance of this class. It is a different store from
	 * getPreferences(MODE_PRIVATE), which Activity keys by the activity's class name.
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences("com.selratia.adham_slimane.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon and stores the
	 * enum name, so getRepeatMode returns it from then on. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;

		// Set repeat mode in service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update indicator
		updateRepeatIndicator(repeatMode);

		// Save preference
		sharedPreferences = getPreferences();
		if (sharedPreferences != null)
		{
			editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reshuffles the local playlist when shuffle is turned on, updates the service's playlist mode
	 * too, updates the icon and stores the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Variable(s)
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		Playlist servicePlaylist;

		// Set shuffle mode in playlist(s)
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is reshuffled only when it lacks the local playlist's
				// order, so it is not shuffled a second time into a different order.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Update indicator
		updateShuffleIndicator(shuffleMode);

		// Save preference
		sharedPreferences = getPreferences();
		if (sharedPreferences != null)
		{
			editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The stored preference wins, with OFF as the default when nothing is stored. The fallbacks to
	 * the playlist or service run only if getPreferences() returns null, since valueOf never
	 * returns null and throws on an unknown name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Variable(s)
		SharedPreferences sharedPreferences;
		Playlist.RepeatMode repeatMode;

		// Get mode from shared preferences
		repeatMode = null;
		sharedPreferences = getPreferences();
		if (sharedPreferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Variable(s)
		SharedPreferences sharedPreferences;
		Playlist.ShuffleMode shuffleMode;

		// Get mode from shared preferences
		shuffleMode = null;
		sharedPreferences = getPreferences();
		if (sharedPreferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Writes the scroll row and, when a playlist exists, its player state and current index into
	 * the activity's preferences.
	 */
	private void savePlaylistPosition()
	{
		// Variable(s)
		int index;

		// Save index
		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty list or one with no fully visible row gives NO_POSITION, which is saved as
			// row 0.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			// Save position and state in shared preferences
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, index);
					if (playlist != null)
					{
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// ===========================================================
	// Menu implementation
	// ===========================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Variable(s)
		MenuInflater inflater;
		// Inflates the list menu and keeps or removes the share and refresh items. It also
		// remembers the refresh item so showRefreshAction can expand it, and a spinner requested
		// before the menu existed starts now.
		MenuItem item;

		// Initialize
		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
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

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Each time the menu opens, ticks the submenu entries that match the stored modes; any repeat
	 * mode other than one track or all tracks ticks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		int id;

		// Update shuffle menu state
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				shuffleMode = getShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		// Update repeat menu state
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				repeatMode = getRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices keep handled false, so the base class also receives them. Repeat choices are
	 * handled here only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		Intent intent;
		String nowPlaying;
		String text;
		AudioItem audioItem;

		handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:

				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:

				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:

				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:

				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:

				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:

				// Stop playing file
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.refresh:

				// Save playlist position
				savePlaylistPosition();

				// Expand
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The share text prefers the service's now-playing text and current item. Otherwise it
			// uses the playlist's current item, and an empty result falls back to listening to the
			// app name.
			case R.id.share:

				text = "";
				if (audioService != null && audioService.hasTrack())
				{
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlShareable())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				}
				else
				{
					// Get now playing from current track
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						text = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				// The listening_to wrapper from getNowPlayingText normally makes the text
				// non-empty, so this fallback mainly covers the service path.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}

				// Build a share intent
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				// Start share activity
				startActivity(intent);

				handled = true;
				break;

			// This entry always reports that there is no current track.
			case R.id.goto_current_track:

				// Tell the user there is no current track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * True only when both the service and the playlist exist and isSamePlaylist matches them.
	 */
	private boolean isPlayingPlaylist()
	{
		// Variable(s)
		boolean isPlaying;

		// Initialize
		isPlaying = false;

		// Check if we're playing this playlist
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				isPlaying = true;
			}
		}

		return isPlaying;
	}

	// ===========================================================
	// PlaylistAdapter Methods (Override)
	// ===========================================================


	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Variable(s)
		AudioItem audioItem;

		// Builds a row's menu. Each entry uses its feature id as the group and the row position as
		// the item id, which onContextItemSelected decodes. Positions outside the playlist get no
		// menu.
		if (playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(position))
		{
			return;
		}

		audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(AUDIO_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled)
		{
			// Ringtone is offered only when isPhoneDevice holds, that is when a phone type is
			// reported or no telephony manager exists.
			if (isPhoneDevice())
			{
				menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled)
		{
			menu.add(NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the row position. An item id of -1 and
	 * unknown groups go to the base class; every action handled here returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Variable(s)
		int id, position;
		boolean handled;
		AudioItem audioItem;
		Intent intent;
		String text;

		id = item.getItemId();
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}

		position = id;
		id = item.getGroupId();
		switch (id)
		{
			case AUDIO_INFO_ID:

				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						// Remember task
						pendingTrackItem = audioItem;

						// Show dialog
						showDialog(TRACKINFO_PROGRESS_DIALOG_ID);
					}
				}

				break;

			// The three sound actions first need write-settings access; only with it does the
			// storage permission step run, and that step starts the ringtone service.
			case RINGTONE_ID:

				// Check if option is enabled
				if (!ringtoneEnabled)
				{
					break;
				}

				// Handle ringtone
				if (canWriteSettings())
				{
					requestStoragePermission(RINGTONE_ID, position);
				}
				else
				{
					requestWriteSettingsPermission(RINGTONE_ID, position);
				}

				break;

			case NOTIFICATION_SOUND_ID:

				// Check if option is enabled
				if (!notificationEnabled)
				{
					break;
				}

				// Handle notification sound
				if (canWriteSettings())
				{
					requestStoragePermission(NOTIFICATION_SOUND_ID, position);
				}
				else
				{
					requestWriteSettingsPermission(NOTIFICATION_SOUND_ID, position);
				}

				break;

			case ALARM_SOUND_ID:

				// Check if option is enabled
				if (!alarmEnabled)
				{
					break;
				}

				// Handle alarm sound
				if (canWriteSettings())
				{
					requestStoragePermission(ALARM_SOUND_ID, position);
				}
				else
				{
					requestWriteSettingsPermission(ALARM_SOUND_ID, position);
				}

				break;

			case SHARE_ID:

				// Check if option enabled
				if (!shareEnabled)
				{
					break;
				}

				// Get current track
				intent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Get now playing and build intent
						text = getNowPlayingText(audioItem);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
						}

						// Build intent
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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

				// Start share activity
				if (intent != null)
				{
					startActivity(intent);
				}

				break;

			case AUDIO_ITEM_DOWNLOAD_THEN_PLAY:
			{
				if (playlist == null)
				{
					break;
				}
				audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				{
					break;
				}

				// Two fresh request codes keep the play and load PendingIntents from replacing
				// each other or earlier ones with matching intents.
				int cacheActionId = RequestCodeGenerator.next();

				Playlist cachePlaylist = playlist;
				String cacheTitle = audioItem.title;
				// The play intent carries the track index, player type, playlist id, the manager's
				// action prefix, the title and a PendingIntent for loading the saved playlist. It
				// is handed to the cache service along with the download request.
				Intent audioIntent = new Intent("com.selratia.adham_slimane.audio.action.PLAY", null, this, AudioService.class);
				audioIntent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", position);
				audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);
				if (cachePlaylist != null)
				{
					audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_ID", cachePlaylist.id);
				}
				audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_MANAGER_PREFIX", Audio540978_PlaylistManager.getActionPrefix());
				if (cacheTitle != null && (!cacheTitle.isEmpty()))
				{
					audioIntent.putExtra("com.selratia.adham_slimane.extra.TITLE", cacheTitle);
				}

				Intent loadIntent = Audio540978_PlaylistManager.createLoadIntent(this, "Audio540978_playlist.json");
				audioIntent.putExtra("com.selratia.adham_slimane.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

				// The PendingIntent is null-checked before use; a null one shows an error toast
				// instead of downloading.
				PendingIntent playIntent = PendingIntent.getService(this, cacheActionId, audioIntent, 0);
				if (playIntent != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, true, playIntent);
					}
					else
					{
						// Send intent to start cache service
						intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", true);
						intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", playIntent);

						// Start cache service
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
				else
				{
					// Alert the user that something went wrong
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}

				break;
			}

			// Same eligibility as download-then-play, but no play intent is attached and AUTOPLAY
			// is false.
			case AUDIO_ITEM_DOWNLOAD:

				if (playlist == null)
				{
					break;
				}
				audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				{
					break;
				}

				if (audioCacheService != null)
				{
					audioCacheService.download(audioItem.uri);
				}
				else
				{
					// Send intent to start cache service
					intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false);

					// Start cache service
					startService(intent);
				}

				break;

			// Cancelling needs the bound cache service; without it the action does nothing.
			case AUDIO_ITEM_CANCEL_DOWNLOAD:

				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			case AUDIO_ITEM_START:

				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;

			case AUDIO_ITEM_RESUME:

				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service plays; other rows are ignored.
			case AUDIO_ITEM_PAUSE:

				// Pause the current file
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					// Start background service
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case AUDIO_ITEM_STOP:

				// Stop the current file
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					// Start background service
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			// For the current track the service seeks to 0 and the cached progress is zeroed. For
			// any other row only the cached progress is reset, which needs the cache service. The
			// list redraws only if one of these ran.
			case AUDIO_ITEM_RESTART:

				// Restart the file from the beginning
				if (audioService != null && playlist != null)
				{
					handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Deletion goes through the bound service, or otherwise through a DELETE intent that
			// starts it.
			case AUDIO_ITEM_DELETE_CACHE:

				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
						}
						else
						{
							// Send intent to start cache service
							intent = new Intent("com.selratia.adham_slimane.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				break;

			default:

				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Stores the pending type and row, then either asks for WRITE_EXTERNAL_STORAGE with the type
	 * as request code, after a rationale dialog when Android suggests one, or, if already granted,
	 * starts the ringtone service at once and clears the pending values. The user's answer arrives
	 * in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int type, int index)
	{

		// Variable(s)
		int result;

		// Remember pending values
		pendingRingtoneType = type;
		pendingRingtoneRequestCode = index;

		// Check if permission already granted
		result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{

			// Check if we should show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Inside the dialog the request uses pendingRingtoneType, which was just set to
				// the same type.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Positive
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Request permission again
								ActivityCompat.requestPermissions(Audio540978.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;
							}

							default:
							{
								// Reset pending values
								pendingRingtoneType = -1;
								pendingRingtoneRequestCode = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Reset pending values
						pendingRingtoneType = -1;
						pendingRingtoneRequestCode = -1;
					}
				});
			}
			else
			{
				// Request permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Start set ringtone service
			switch (type)
			{
				case RINGTONE_ID:
					startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_SOUND_ID:
					startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_SOUND_ID:
					startRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Reset pending values
			pendingRingtoneType = -1;
			pendingRingtoneRequestCode = -1;
		}
	}

	/**
	 * One listener serves both OK and Cancel; callers tell them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Display dialog
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The request code is the sound type, and pendingRingtoneRequestCode supplies the row. Pending
	 * values are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] result)
	{
		switch (code)
		{
			case RINGTONE_ID:

				// Was the request granted?
				if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingRingtoneRequestCode, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case NOTIFICATION_SOUND_ID:

				// Was the request granted?
				if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingRingtoneRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case ALARM_SOUND_ID:

				// Was the request granted?
				if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingRingtoneRequestCode, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(code, permissions, result);
				break;
		}

		// Reset pending values
		pendingRingtoneType = -1;
		pendingRingtoneRequestCode = -1;
	}


	/**
	 * Sends the user to the system write-settings screen for this package; onActivityResult
	 * continues with the storage step if access was given.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{

		// Remember pending values
		pendingRingtoneType = type;
		pendingRingtoneRequestCode = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					// Positive
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Request permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selratia.adham_slimane"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

						break;
					}

					default:
					{
						// Reset pending values
						pendingRingtoneType = -1;
						pendingRingtoneRequestCode = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Reset pending values
				pendingRingtoneType = -1;
				pendingRingtoneRequestCode = -1;
			}
		});
	}

	/**
	 * Below API 23 write-settings access needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		// Variable(s)
		boolean canWriteSettings;

		// Initialize
		canWriteSettings = true;

		// Check if we can write settings
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	// ===========================================================
	// Track Info Methods
	// ===========================================================

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
	{
		// Ends a lookup: the task and pending item are cleared at once, then on the UI thread the
		// progress dialog is replaced by the info dialog with its scroll reset to the top.
		activeTask = null;
		pendingTrackItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss dialog
					removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);

					// Build track info from audio item
					setTrackInfo(audioItem, trackMetadata);

					trackInfoScrollY = 0;

					// Show dialog
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG_ID);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * With metadata, the title gets the stream's song title after a blank line, and the stream
	 * text lists status, current and unique listeners, peak, max and bitrate. Without metadata
	 * only the item's title is used. Artist, album and year are always emptied, so their rows are
	 * hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata)
	{
		// The comparison with TrackMetadata.empty() is by reference.
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
		{
			String lineSeparator;

			lineSeparator = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0)
			{
				trackTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
			}
			else
			{
				trackTitle = audioItem.title;
			}
			trackShoutcast = (getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)));
		}
		else
		{
			trackTitle = audioItem.title;
			trackShoutcast = "";
		}

		trackArtist = "";
		trackAlbum = "";
		trackYear = "";

		trackDescription = audioItem.description;
	}

	/**
	 * True for any non-null uri that differs from the last bad one; null is never new. For
	 * example, with lastBadHtml null, every uri returns true.
	 */
	private boolean isNewBadHtml(String html)
	{
		// Return true if this is a newly encountered bad html file
		if (html == null)
		{
			return false;
		}
		return (!html.equals(lastBadHtml));
	}

	// ===========================================================
	// Dialog Methods (Override)
	// ===========================================================

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Variable(s)
		LayoutInflater inflater;
		// Each dialog is created once and cached, so content that changes per showing belongs in
		// onPrepareDialog. removeDialog drops the cache, so the progress dialog is built and
		// prepared afresh next time.
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id)
		{
			case TRACKINFO_DIALOG_ID:

				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Set flag
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Set flag
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case TRACKINFO_PROGRESS_DIALOG_ID:

				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops only a running lookup, and removing the dialog lets its
						// next showing start a fresh one.
						if (activeTask != null)
						{
							activeTask.cancel(true);
							activeTask = null;
							pendingTrackItem = null;
							removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);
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

	/**
	 * Preparing the progress dialog starts a lookup. Live streams fetch stream metadata unless
	 * their uri is the last bad one, asset items read tags from the asset file, and other items
	 * ask the server. The info dialog fills each section and hides those whose text is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Variable(s)
		View headingView, lineView;
		TextView textView;

		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACKINFO_PROGRESS_DIALOG_ID:
			{
				// With no pending item, the dialog is removed through a posted runnable, after
				// preparation has returned.
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem == null)
				{
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Dismiss dialog
								removeDialog(TRACKINFO_PROGRESS_DIALOG_ID);
							}
						});
					}
					break;
				}

				// A live stream whose uri is the last bad one skips the fetch and shows the dialog
				// without metadata.
				if (audioItem.type.isLiveStream())
				{
					if (isNewBadHtml(audioItem.uri))
					{
						// Remember task
						pendingTrackItem = audioItem;

						// Download html and get metadata
						MetadataFetchTask task = new MetadataFetchTask(new Audio540978$16(this, audioItem));
						activeTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
					break;
				}

				// Remember task
				pendingTrackItem = audioItem;

				// Request the tags; a failure shows the item's own title and description
				TrackInfoCallback listener = new Audio540978$17(this, audioItem);

				// activeTask is set before execute, so cancelling the progress dialog can stop the
				// asset read.
				if (audioItem.isAsset())
				{
					// Read track info from the asset file
					ArtworkFetchTask task = new ArtworkFetchTask(listener);
					activeTask = task;
					try
					{
						String uri = audioItem.uri;
						Playlist folderSource = playlist != null ? playlist : Audio540978_PlaylistManager.getCurrentPlaylist();
						String audioAssetFolder = folderSource != null ? folderSource.assetFolder : null;
						// Asset uris are relative to the playlist's asset folder when it has one;
						// folder f and uri a.mp3 give f/a.mp3.
						if (audioAssetFolder != null && !"".equals(audioAssetFolder))
						{
							uri = (audioAssetFolder + "/" + uri);
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the lookup ends at once: the task state
						// is cleared and a runnable for the item is posted to the UI thread.
						e.printStackTrace();
						activeTask = null;
						pendingTrackItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Audio540978$18(this, audioItem));
						}
					}
				}
				else
				{
					// Request track info from server
					HttpInfoTask task = new HttpInfoTask(listener);
					activeTask = task;
					task.execute(new String[] { audioItem.uri });
				}
				break;
			}

			case TRACKINFO_DIALOG_ID:

				// The dialog is filled only while the flag says it should show.
				if (!showingTrackInfo)
				{
					break;
				}
				if (trackInfoView != null)
				{
					// Update title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackTitle != null && trackTitle.length() > 0)
						{
							textView.setText(trackTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Update artist
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Update album
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Update year
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Update shoutcast
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Update description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							// The saved offset is applied in a posted runnable, after layout has
							// measured the description, so the scroll position can be restored.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * On return from the write-settings screen, the saved request continues with the storage step
	 * if canWrite now reports access; otherwise it is dropped. resultCode is not consulted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingRingtoneRequestCode != -1)
				{
					requestStoragePermission(pendingRingtoneType, pendingRingtoneRequestCode);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingRingtoneRequestCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// ===========================================================
	// Ringtone Manager Methods
	// ===========================================================

	private boolean isPhoneDevice()
	{
		// Variable(s)
		boolean isPhone;

		// Get telephone manager
		isPhone = true;
		// No telephony manager counts as a phone; otherwise any phone type other than NONE does.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return isPhone;
	}

	private void startRingtoneService(int index, int type)
	{
		// Variable(s)
		Intent intent;
		// Checks in order that external storage is mounted, a playlist exists, the row is valid,
		// the item is not a live stream and a ringtone is set only on a phone. Each failure shows
		// a toast and stops. Otherwise SetRingtoneService receives the item, the asset folder and
		// the RingtoneManager type.
		AudioItem audioItem;

		// Check for external storage
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Start ringtone service
		if (playlist != null)
		{
			audioItem = null;
			if (playlist.isValidIndex(index))
			{
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Send intent to start RingtoneService
				intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				intent.putExtra("com.selratia.adham_slimane.SetRingtoneService.RINGTONE_TYPE", type);

				// Start RingtoneService
				startService(intent);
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
	}

	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types have names; any other type throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	// ===========================================================
	// OnClick Methods (Override)
	// ===========================================================

	@Override
	public void onClick(View view)
	{
		// Variable(s)
		Intent intent;
		// Play starts the playlist's current index in the service with this screen's playlist,
		// which also moves the service off any other playlist. Previous and next go through the
		// service only while it plays this playlist; otherwise they only move the local current
		// index and redraw the list.
		RecyclerView.Adapter adapter;
		Playlist.RepeatMode repeatMode;

		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.play:

				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					// Play the selected track
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play intent asks for track 0.
					intent.putExtra("com.selratia.adham_slimane.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.selratia.adham_slimane.extra.PLAYER_TYPE", 0);

					// Start background service
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:

				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:

				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:

				// isPlayingPlaylist guarantees audioService is non-null before its action getters
				// are used.
				if (isPlayingPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:

				if (isPlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:

				// Each tap toggles between sequential and shuffle and shows a toast with the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:

				// Each tap moves repeat from off to one track, from one track to all tracks, and
				// from all tracks back to off.
				repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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

			default:
				break;
		}
	}

	// ===========================================================
	// Refresh Methods
	// ===========================================================

	void showRefreshAction()
	{
		// Start progress
		if (refreshItem != null)
		{
			// Before the menu exists there is no item to expand, so the request is kept in
			// startProgressWhenReady for onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// ===========================================================
	// Player Methods
	// ===========================================================

	private void updatePlayerControls()
	{
		// Get seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up again each time because onStop drops it. For this playlist
		// with a track, sets the maximum, position and time texts, sets the title if none is
		// shown, and starts polling while playing; otherwise everything resets to the no-track
		// state. A new seek listener is set on each call.
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				int position;

				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached, no text has been
					// set or it shows no-track, so an error message stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set current time text
					position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Set total time text
					position = audioService.getDuration();
					if (position != -1)
					{
						setTotalTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Start progress updater
					if (audioService.isPlaying())
					{
						// The delayed post starts the once-a-second progressUpdater loop.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist;
						// the time text follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load Audio540978_playlist.json, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS; the results arrive through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent managerIntent = new Intent("com.selratia.adham_slimane.Audio540978.PlaylistManager.action.LOAD", null, this, Audio540978_PlaylistManager.class);
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540978_playlist.json");
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	/**
	 * The playlist is published as the manager's current one before the SAVE request, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent managerIntent = new Intent("com.selratia.adham_slimane.Audio540978.PlaylistManager.action.SAVE", null, this, Audio540978_PlaylistManager.class);
		managerIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", "Audio540978_playlist.json");
		Audio540978_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * The pause button shows only when the service is playing and the playlist is this screen's;
	 * otherwise the play button shows, so only one is visible at a time.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		// Play/Pause Buttons
		isPlaying = (isPlaying && isPlayingPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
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
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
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
	 * Shuffle tints the icon with the accent; sequential resets the icon and uses the inactive
	 * color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Variable(s)
		ImageButton button;

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:

					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Update the "repeat" icon near the seek bar
	 * 
	 * @param repeatMode
	 *            The playlist repeat mode to show
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Get the button
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both modes are read from preferences, so the icons match what getShuffleMode and
	 * getRepeatMode return.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing toasts; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() <= 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void setTotalTimeText(String timeText)
	{
		// Set text
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		// Set text
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when no title view is found, so later checks still see the latest
	 * text.
	 */
	private void setTrackTitle(String titleText)
	{
		// Set text
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * After stopping, the time is forced visible, so a blink that ends mid-cycle does not leave it
	 * hidden.
	 */
	void stopTimeBlink()
	{
		if (blinkTimer == null || currentTimeView == null)
		{
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void startTimeBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Returns the bar and the time text to the start.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds another instance of the same playlist and its index no longer
		// points at its current item, that item is looked up in the new playlist, first as an item
		// and then by uri, and set as current. A different playlist in the service ends the method
		// before any handover. With no service playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, the service's index 2 no longer holds its current item, indexOf
					// finds that item at 5, and 5 becomes current. If neither lookup finds it, -1
					// fails isValidIndex and the current index is left as it was.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's play state is copied into the new playlist whenever the service
				// already had one.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * service's path for that uri.
	 */
	static boolean isCachedFile(Audio540978 activity, String uri)
	{
		return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
	}
}
