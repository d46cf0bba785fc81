/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step is also recorded as a status in
 * shared preferences, so other components can read it through the static getStatus helpers without
 * holding this service. The static currentPlaylist is shared state: a successful load or expansion
 * replaces it, and EXPAND and SAVE act on whatever it holds, so a load or setCurrentPlaylist must
 * come first. A cancel request is acted on at once in onStartCommand on the main thread, by
 * flagging the active loader and expander. The worker checks those flags after its call returns
 * and reports a cancelled status instead of the result.
 */
package com.selratia.adham_slimane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540970_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
     * hence volatile. It mirrors the value setStatus stores in preferences, and broadcastError
     * copies it into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each load or save puts a new loader here and each expansion a new expander, so a cancel from
     * the main thread reaches the one now at work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent sets this, and nothing in this class clears it, so it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is what a later EXPAND or SAVE request
     * works on.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests use without loading
     * one first.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio540970_PlaylistManager.currentPlaylist = playlist;
    }    
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    public Audio540970_PlaylistManager()
    {
        super("Audio540970_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every result and error goes out through this manager, so it must exist before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is under way the loader is left alone, so a playlist file being written is
        // not cut short; a read or write in any other status is marked cancelled. A running or
        // pending expansion is cancelled in either case.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because queued intents run one after
            // another and a cancel queued behind a long load would only run once that load had
            // finished.
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                Audio540970_PlaylistManager.this.stopSelf();
            }
        }
        
        // The superclass queues the intent, the cancel included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist result = null;
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. A value of 0 or less
                // turns the age check in loadPlaylist off.
                final long maxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // made.
                if(filename != null && !"".equals(filename))
                    result = loadPlaylist(filename, maxAgeMillis);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, because a cancel can arrive while the file
                // is being read. The expander tested here may be left over from an earlier EXPAND
                // request.
                if(cancelled || 
                   (playlistLoader != null && playlistLoader.isCancelled()) ||
                   (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers the stale, not-found and error cases; loadPlaylist has
                // already set the matching status, and the NOT_LOADED broadcast carries it.
                if(result != null)
                {
                    if(result != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Read into a local once, so a setCurrentPlaylist call from elsewhere cannot swap
                // the playlist during the expansion.
                final Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    final String playlistId = playlist.id;
                    // All four ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and 0 is the
                    // default when an extra is absent.
                    final int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = 
                            intent.getStringExtra(EXTRA_FILENAME);
                    // True only if the flag is set and the filename is not empty. A null filename
                    // still passes this test, so savePlaylist rejects it and broadcasts
                    // ERROR_SAVING.
                    boolean saveAterExpanding = 
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // If a cancel came in before this request ran, the expansion is skipped and
                    // CANCELLED_EXPANDING is reported.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist == null)
                    {
                        result = null;
                    }
                    else
                    {
                        final Resources res = getResources();
                        if(res != null)
                        {
                            // Stored in the field before any work starts, so a cancel or onDestroy
                            // can reach it. The asset folder, defaults and version are then copied
                            // over from the current playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);                            
                            if(playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.assetFolder = playlist.assetFolder;
                                expander.defaultDescription = playlist.defaultDescription;
                                expander.defaultType = playlist.defaultType;
                                expander.version = playlist.version;
                                
                                result = 
                                    expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                result = null;
                            }
                        }
                        else
                        {
                            result = null;
                        }
                    }
                    
                    // A cancel during expand leaves the expander marked cancelled, and the built
                    // result is then thrown away instead of published.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                 
                    if(result != null)
                    {
                        // The status is saved and AudioService is told before the broadcast, so
                        // receivers of EXPANDED find both already up to date.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if(result != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast, so its SAVED or error
                        // broadcast follows it and the status moves on from EXPANDED to SAVING.
                        if(saveAterExpanding)
                            savePlaylist(result, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // If no playlist is current or the filename is null or empty, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // This queued copy of a cancel was already acted on in onStartCommand, so nothing
                // is left to do.
                ;
            }
        }
    }
    
    /**
     * Returns the playlist only when the load succeeded and is fresh enough; otherwise null. A
     * cancelled load leaves the status at LOADING, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before the read, so the file's age is measured from when
                // loading began.
                long t = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if(playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example with the default one-day limit: a file written two hours ago gives
                    // 7,200,000, which is within 86,400,000, so it is FRESH. A negative diff means
                    // the file's timestamp is later than the start time, and that counts as STALE
                    // too.
                    long diff = t - playlistLoader.fileTimestamp;
                    if(maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller checks for a
                        // cancel or sets currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e1)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Writes the playlist to the file. On success it reports SAVED and returns early. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);                
            // Replaces the shared loader, so onDestroy sees a writer. Because the status is
            // SAVING, it leaves that writer running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }    
            catch(IOException ex)
            {
                ex.printStackTrace();
            }                
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and also stores the enum name under "STATUS". The preferences file is
     * named after the action prefix without its trailing dot,
     * "com.selratia.adham_slimane.Audio540970.PlaylistManager". commit writes at once, so
     * getStatus from another component sees the new value straight away.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences settings = 
            getSharedPreferences(
                getActionPrefix().substring(
                    0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor ed = settings.edit();
            if(ed != null)
            {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads only the stored preferences, so it works whether or not the service is running. It
     * gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {        
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = 
            context.getSharedPreferences(
                getActionPrefix().substring(
                    0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if(settings != null)
        {
            if(settings.contains("STATUS"))
                result = 
                    PlaylistStatus.valueOf(
                        settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds a LOAD request with a maximum age of 0, so the freshness check is skipped and any
     * file that reads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String pathAndFilename)
    {
        Intent intent = 
            new Intent(ACTION_LOAD, null, context, Audio540970_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathAndFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Carries whatever status was set last, so callers set the status before calling this. The
     * filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Must end with a dot: the action and broadcast names append straight onto it, and setStatus
     * and getStatus remove the last character to name the preferences file.
     */
    public static String getActionPrefix()
    {
        return "com.selratia.adham_slimane.Audio540970.PlaylistManager.";
    }
    public static final String ACTION_LOAD = 
        getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = 
        getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = 
        getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = 
        getActionPrefix() + "action.CANCEL";
    /**
     * Extra keys are fixed strings and are not built from getActionPrefix.
     */
    public static final String EXTRA_FILES_RES_ID = 
        "com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
        "com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = 
        "com.selratia.adham_slimane.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = 
        getActionPrefix() + "broadcast.ERROR";      
    public static final String EXTRA_PLAYLIST_ID =
        "com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        "com.selratia.adham_slimane.PlaylistManager.extra.STATUS";  
}
