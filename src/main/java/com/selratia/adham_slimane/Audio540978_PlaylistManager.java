/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports outcomes through local broadcasts. A successful
 * LOAD or EXPAND stores its result in a static current playlist, which later EXPAND and SAVE
 * requests read, so EXPAND needs a playlist loaded first. Each stage records a PlaylistStatus both
 * in a field and in private shared preferences, so other components can query it through the
 * static getters. CANCEL requests are handled at once on the main thread by setting a flag and
 * cancelling the active loader or expander, which the worker checks after each stage.
 */
package com.selratia.adham_slimane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Playlist management.
 */

public class Audio540978_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent reads and writes them on the worker thread; status stays UNKNOWN until the
     * first request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives one service instance: IntentService stops itself when its
     * queue empties, and a later EXPAND or SAVE in a new instance still finds the playlist set by
     * LOAD.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate, which the framework runs before any intent reaches onHandleIntent, so
     * every broadcast below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
     

    // Set the current playlist
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    // Get the current playlist
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    // Required empty constructor
    public Audio540978_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates to run onHandleIntent.
        super("Audio540978_PlaylistManager");
    }
    

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy()
    {
        //
        // Cancel activity
        //
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistLoader != null)
            {
                // Skipped while status is SAVING, so a save in progress keeps its loader state;
                // otherwise a loader still reading or writing is marked CANCELLED.
                if (this.playlistLoader.isReading() || this.playlistLoader.isWriting()) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (this.playlistExpander != null)
        {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    

    //
    // Cancel requests are handled here rather than queued for onHandleIntent.
    //
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // CANCEL takes effect while an earlier request is still running instead of waiting behind
        // it.
        if (intent != null && "com.selratia.adham_slimane.Audio540978.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Set our cancelled flag
            this.cancelled = true;

            // If we're loading, expanding or saving, cancel that operation too
            if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null) this.playlistExpander.cancel();

            // stopSelf asks the service to stop, which leads to onDestroy cancelling anything
            // still active.
            this.stopSelf();
        }

        // Every intent, CANCEL included, is still passed on so IntentService queues it; CANCEL
        // then reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            //
            // Load a playlist
            //
            if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.action.LOAD".equals(action))
            {
                //
                // Get the parameters
                //
                String filename = null;

                // Filename
                this.setStatus(PlaylistStatus.LOADING);
                // LOADING is recorded before the filename is checked, so a bad request moves
                // LOADING to ERROR_LOADING rather than leaving the previous status in place.
                filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");

                // Max age
                long maxAgeMillisecs = intent.getLongExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                //
                // Validate parameters
                //
                if (filename == null || "".equals(filename))
                {
                    // A null or empty filename fails before any loader is made; the error
                    // broadcast carries ERROR_LOADING and, for an empty name, the filename too.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                //
                // Load playlist
                //
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                //
                // If we or the loader or the expander were cancelled, send an error broadcast
                //
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                                      (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                {
                    // Checked before the null test, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist had already set another status.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                //
                // If we can't load a playlist, send broadcast of failure and return
                //
                if (playlist == null)
                {
                    // Send broadcast
                    Intent msgintent = new Intent();
                    // No error broadcast is sent here; the STATUS extra tells receivers why, for
                    // example STALE, NOT_FOUND or ERROR_LOADING as set inside loadPlaylist.
                    msgintent.setAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msgintent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", this.status.name());
                    msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(msgintent);
                    
                    return;
                }
                
                //
                // Success! Send broadcast
                //
                if (playlist != null)
                {
                    Intent msgintent = new Intent();
                    msgintent.setAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msgintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast goes out, so a
                    // receiver that calls getCurrentPlaylist sees the newly loaded one.
                    Audio540978_PlaylistManager.setCurrentPlaylist(playlist);
                    msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                    msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(msgintent);
                }
            }
            //
            // Expand playlist
            //
            else if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on the static current playlist, so it needs a prior successful LOAD
                // or EXPAND in this process; without one it ends in ERROR_EXPANDING with neither
                // filename nor id.
                this.setStatus(PlaylistStatus.EXPANDING);
                
                //
                // Get the parameters
                //
                Playlist playlist = Audio540978_PlaylistManager.getCurrentPlaylist();
                // Resource ids default to 0 when an extra is missing; the extras are only read
                // once a current playlist exists.
                int tracksResId = 0;
                int titlesResId = 0;
                int descResId = 0;
                int tracktypesResId = 0;
                String filename = null;
                boolean save = false;
                if (playlist != null)
                {
                    // Tracks
                    tracksResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", 0);

                    // Titles
                    titlesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", 0);

                    // Descriptions
                    descResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    // Track types
                    tracktypesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Filename
                    filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");

                    // Save?
                    save = intent.getBooleanExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An empty filename turns saving off here, while a null filename leaves save
                    // on and is then rejected by savePlaylist with ERROR_SAVING.
                    if ("".equals(filename)) save = false;
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                
                //
                // Expand playlist
                //
                Playlist expandedPlaylist = null;

                // A CANCEL that arrived while earlier work ran is honoured here, before any
                // resources are read.
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    // Read the track resources
                    Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // Expand the playlist
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.playlistExpander != null)
                        {
                            String[] tracks = resources.getStringArray(tracksResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] tracktypes = resources.getStringArray(tracktypesResId);
                            // The expander starts from the loaded playlist's id and name and takes
                            // these four settings from it too, so it works with the same asset
                            // folder, defaults and version.
                            this.playlistExpander.assetFolder = playlist.assetFolder;
                            this.playlistExpander.defaultDescription = playlist.defaultDescription;
                            this.playlistExpander.defaultType = playlist.defaultType;
                            this.playlistExpander.version = playlist.version;
        
                            // cancel() from onStartCommand or onDestroy targets this expander
                            // while expand runs; build() turns the expander's result into the new
                            // playlist.
                            expandedPlaylist = this.playlistExpander.expand(tracks, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                
                //
                // If the expander was cancelled, send an error broadcast
                //
                if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                
                //
                // If we can't expand the audio list, send broadcast of failure and return
                //
                if (expandedPlaylist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }

                //
                // Success! Save current playlist and send broadcast
                //
                
                // Update status
                this.setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told first, then the current playlist is swapped and receivers
                // notified; on any earlier failure the loaded playlist stays current.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                // Send broadcast
                if (expandedPlaylist != null)
                {
                    Intent msgintent = new Intent();
                    msgintent.setAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    msgintent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio540978_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(msgintent);
                }
                
                //
                // Save playlist to a filename
                //
                if (save)
                {
                    // Runs after the EXPANDED broadcast, so savePlaylist then moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast.
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            //
            // Save current playlist to a filename
            //
            else if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.action.SAVE".equals(action))
            {
                //
                // Get the parameters
                //
                this.setStatus(PlaylistStatus.SAVING);
                // SAVING is stored before the filename is read; savePlaylist validates both the
                // filename and the current playlist and reports failure itself.
                String filename = null;

                // Filename
                filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");

                //
                // Save playlist
                //
                this.savePlaylist(Audio540978_PlaylistManager.getCurrentPlaylist(), filename);
            }
            //
            // Cancel activity
            //
            else if ("com.selratia.adham_slimane.Audio540978.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do here - see onStartCommand()
            }
        }
    }


    // Load playlist from filename
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            try
            {
                // The time is taken before the read starts, so a file's age is measured from the
                // start of this request.
                long now = System.currentTimeMillis();
                this.playlistLoader.read(this, filename);
                if (this.playlistLoader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed())
                {
                    long diffInMillisecs = now - this.playlistLoader.fileTimestamp;
                    // A max age of 0 or less turns the check off, as createLoadIntent does. With
                    // the 24-hour default of 86,400,000 ms, a file stamped 2 hours ago gives
                    // 7,200,000 and loads as FRESH, one stamped 25 hours ago gives 90,000,000 and
                    // is STALE, and a future timestamp gives a negative difference and is STALE
                    // too.
                    if (maxAgeMillisecs > 0 && (diffInMillisecs < 0 || diffInMillisecs > maxAgeMillisecs))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only this branch returns a playlist; stale, failed, cancelled or missing
                        // files all return null with the reason left in status.
                        playlist = this.playlistLoader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and before the current playlist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file is told apart as NOT_FOUND; the reverse order would not compile.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }


    // Save playlist as filename.
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist covers a SAVE sent before any LOAD or EXPAND succeeded in this process.
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);
            
            // A new loader wraps the playlist and replaces the field, so a later CANCEL or
            // onDestroy acts on this writer rather than on the loader used for reading.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null)
            {
                try
                {
                    this.playlistLoader.write(this, filename);
                    // SAVED is recorded only after write returns without an IOException.
                    this.setStatus(PlaylistStatus.SAVED);
                    
                    // Send broadcast
                    Intent msgintent = new Intent();
                    msgintent.setAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    msgintent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(msgintent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }


    //
    // Set and return status
    //
    
    private void setStatus(PlaylistStatus status)
    {
        // The field serves broadcasts from this instance; the preference copy lets getStatus
        // answer from any component, even when the service is not running.
        this.status = status;
        
        SharedPreferences settings = this.getSharedPreferences("com.selratia.adham_slimane.Audio540978.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences("com.selratia.adham_slimane.Audio540978.PlaylistManager", Context.MODE_PRIVATE);
        // UNKNOWN is returned when no status has ever been stored.
        if (settings != null && settings.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    
    //
    // Is this service expanding, loading or saving?
    //
    
    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the stored status, so they reflect the last value committed by
        // setStatus, which remains after the service finishes.
        return Audio540978_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio540978_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio540978_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    //
    // Load a cached playlist without expiration
    //
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540978.PlaylistManager.action.LOAD", null, context, Audio540978_PlaylistManager.class);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a cached file that reads
        // without failure loads as FRESH however old it is.
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    
    //
    // Prefix of the action names
    //
    public static String getActionPrefix()
    {
        // This prefix covers the action and broadcast names only. Extra keys use
        // "com.selratia.adham_slimane.PlaylistManager." without the class segment.
        return "com.selratia.adham_slimane.Audio540978.PlaylistManager.";
    }

    //
    // Send an error broadcast
    //
    private void broadcastError(String filename, String playlistId)
    {
        Intent msgintent = new Intent();
        msgintent.setAction("com.selratia.adham_slimane.Audio540978.PlaylistManager.broadcast.ERROR");
        msgintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error carries the status; filename and playlist id are added only when given, so
        // receivers must allow for either being absent.
        msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) msgintent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        this.broadcastManager.sendBroadcast(msgintent);
    }
}
