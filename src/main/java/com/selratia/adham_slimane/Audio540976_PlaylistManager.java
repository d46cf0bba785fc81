/*
 * Runs playlist work for the app as an IntentService. LOAD, EXPAND and SAVE requests are handled
 * one at a time on the service's worker thread, while CANCEL is acted on at once on the main
 * thread in onStartCommand. Every step records its status in a volatile field and in private
 * SharedPreferences, so the static getStatus helpers can report progress to other components.
 * Results go out as local broadcasts (loaded, not loaded, expanded, saved, error). A loaded or
 * expanded playlist is cached in the static currentPlaylist, which EXPAND and SAVE read, so one
 * must be loaded or set with setCurrentPlaylist before those actions can succeed.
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

public class Audio540976_PlaylistManager extends IntentService
{
   /**
    * Returns the prefix shared by the action and broadcast names used in this class; the extra
    * keys use a shorter prefix without Audio540976.
    */
   public static String getActionPrefix()
   {
      return "com.selratia.adham_slimane.Audio540976.PlaylistManager.";
   }

   /**
    * IntentService needs a no-argument constructor here, and the name passed to super is used to
    * name its worker thread.
    */
   public Audio540976_PlaylistManager()
   {
      super("Audio540976_PlaylistManager");
   }

   // playlist caching
   static private Playlist currentPlaylist;
   /**
    * Static so the cached playlist outlives this service instance, which stops once its queue is
    * empty; EXPAND and SAVE read it, and successful LOAD and EXPAND replace it.
    */
   static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
   static Playlist getCurrentPlaylist() { return currentPlaylist; }

   // status
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // loading & expanding
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * creates and uses these objects on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by CANCEL and never reset in this class, so every LOAD or EXPAND this instance handles
    * afterwards ends as cancelled.
    */
   private volatile boolean cancelled;

   // broadcasting
   private LocalBroadcastManager broadcastManager;

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast from this service goes through this manager, so results are delivered only
      // inside the app's own process.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While status is SAVING the loader is not cancelled from here, so a write already under way
      // is left to run; the expander is cancelled in any status.
      if (status != PlaylistStatus.SAVING) {

         // cancel the playlist loader if it's running
         if (loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      // cancel the playlist expander if it's running
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread before the intent is queued, which lets CANCEL
      // reach a loader or expander that onHandleIntent is still running on the worker thread.
      if (intent != null) {

         final String action = intent.getAction();

         if (("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.CANCEL").equals(action)) {

            // cancel loading or expanding
            cancelled = true;

            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
               expander.cancel();
            }

            // stop now
            stopSelf();
         }
      }
      // The CANCEL intent is still passed to super and so queued; onHandleIntent ignores it when
      // it arrives.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null) {

         final String action = intent.getAction();

         if (("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.LOAD").equals(action)) {

            Playlist playlist;
            String filename;
            long maxAge;

            // message the calling activity with the status
            setStatus(PlaylistStatus.LOADING);

            // When the MAX_AGE extra is missing the limit is 86400000 ms, which is 24 hours;
            // createLoadIntent passes 0, which turns the age check in loadPlaylist off.
            filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
            maxAge = intent.getLongExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                         86400000L);

            // load the playlist
            if (filename != null && !("").equals(filename)) {
               playlist = loadPlaylist(filename, maxAge);
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // if the task wasn't cancelled, broadcast the results
            if (cancelled == false && (loader == null || loader.isCancelled() == false)
                                   && (expander == null || expander.isCancelled() == false)) {
               if (playlist != null) {

                  // broadcast, so the calling activity will know that the
                  // playlist is available and which playlist it is
                  if (playlist != null) {
                     Intent broadcastIntent;
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The cache is set before sendBroadcast, so a receiver that calls
                     // getCurrentPlaylist finds the playlist named by PLAYLIST_ID.
                     currentPlaylist = playlist;   // cache the playlist so it can be retrieved
                     broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                     broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else {

                  // broadcast failure instead of the loaded playlist
                  Intent broadcastIntent;
                  // A null playlist at this point leaves the reason that loadPlaylist put in
                  // status, such as STALE, NOT_FOUND or ERROR_LOADING, and is sent as
                  // PLAYLIST_NOT_LOADED rather than as the ERROR broadcast.
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", status.name());
                  broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
                  return;
               }
            }
            else {
               // The ERROR broadcast carries CANCELLED_LOADING and the filename, so receivers can
               // tell which load was stopped.
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            return;
         }
         else if (("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.EXPAND").equals(action)) {

            Playlist playlist = null;
            Playlist playlistForExpansion;
            String filename;
            String playlistId;
            Resources resources;
            boolean saveAfterExpanding = false;
            int filesResource;
            int titlesResource;
            int descriptionsResource;
            int trackTypeResource;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;

            // message the calling activity with the status
            setStatus(PlaylistStatus.EXPANDING);

            // The cached playlist is read once here; if nothing has been loaded, the error is sent
            // with neither a filename nor a playlist id.
            playlistForExpansion = currentPlaylist;
            if (playlistForExpansion == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            playlistId = playlistForExpansion.id;

            // The four resource ids default to 0 when an extra is missing, and getStringArray
            // throws Resources.NotFoundException for an id that does not exist, so callers must
            // supply all four.
            filesResource = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResource = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResource = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypeResource = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
            // Saving is enabled only for a non-empty name; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            if ("".equals(filename) == false) {
               saveAfterExpanding = intent.getBooleanExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // expand the playlist, unless it was cancelled
            if (cancelled) {
               playlist = null;
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistForExpansion.id);
               return;
            }
            else if ((resources = getResources()) != null) {

               // create and set up the expander
               expander = new Playlist.PlaylistExpander(playlistForExpansion.id, playlistForExpansion.name);

               if (expander != null) {
                  files        = resources.getStringArray(filesResource);
                  titles       = resources.getStringArray(titlesResource);
                  descriptions = resources.getStringArray(descriptionsResource);
                  trackTypes   = resources.getStringArray(trackTypeResource);

                  expander.assetFolder = playlistForExpansion.assetFolder;
                  expander.defaultDescription = playlistForExpansion.defaultDescription;
                  expander.defaultType = playlistForExpansion.defaultType;
                  expander.version = playlistForExpansion.version;

                  // expand the playlist, passing it the file names, metadata, and
                  // track type info from the app's resources
                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
               }
            }

            // if the task wasn't cancelled, broadcast the results
            if (expander == null || expander.isCancelled() == false) {
               if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  // The audio service learns of the expanded playlist before it is cached and
                  // broadcast.
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null) {
                     Intent broadcastIntent;
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;   // cache the playlist so it can be retrieved
                     broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // save the expanded playlist to storage
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.SAVE").equals(action)) {

            // message the calling activity with the status
            setStatus(PlaylistStatus.SAVING);

            // With no cached playlist or no filename, savePlaylist reports ERROR_SAVING instead of
            // writing.
            savePlaylist(currentPlaylist,
                         intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME"));
         }
         else if (("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.CANCEL").equals(action)) {
            // handled in onStartCommand
         }
      }
   }

   /*
      load the specified playlist from the specifed file
   */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      // Reads the file with a new loader kept in the field so cancellation can reach it, and keeps
      // the result only if it is fresh enough; it returns null for a missing file, a read error,
      // cancellation or stale data, and status holds the reason.
      long time;
      long age;
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before the read, so a slow read does not add to the file's
            // measured age.
            time = System.currentTimeMillis();

            // read the playlist file
            loader.read(this, filename);
            // On cancel playlist stays null and the status is left at LOADING. On failure without
            // an exception it is ERROR_LOADING.
            if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() == false &&
                loader.hasFailed() == false) {

               // make sure the playlist is not too old
               age = time - loader.fileTimestamp;
               // With maxAge 86400000 and a file stamped two days earlier, age is 172800000, which
               // is more than maxAge, so the result is STALE and null; a timestamp later than the
               // clock gives a negative age and is also STALE, and a maxAge of 0 or less accepts
               // any age.
               if (maxAge > 0 &&
                  (age < 0 || age > maxAge)) {
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  // The playlist is built from the file, and the audio service is told of it, only
                  // when the data passed the age check.
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // let the audio service know about the loaded playlist
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException fnfe) {

            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe) {

            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /*
      save the specified playlist to the specified file
   */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist or a null or empty filename skips straight to the ERROR_SAVING report at
      // the end.
      if (playlist != null &&
          filename != null && ("").equals(filename) == false) {

         setStatus(PlaylistStatus.SAVING);

         // This replaces the loader field, so onDestroy can see it but leaves it running while
         // status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
               // The return skips the error report below; an IOException from write falls through
               // to ERROR_SAVING.
               return;
            }
            catch (IOException ioe) {

               ioe.printStackTrace();
            }
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /*
      set status
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      SharedPreferences prefs;

      // The field feeds the STATUS extra of this instance's broadcasts, and the stored copy serves
      // getStatus; commit writes synchronously, so a reader sees the new value before the next
      // step begins.
      status = newStatus;

      prefs = getSharedPreferences("com.selratia.adham_slimane.Audio540976.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor;
         editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /*
      get status
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      SharedPreferences prefs;
      // Reflects the last value stored by any instance, even one already destroyed, and is UNKNOWN
      // only if no status has ever been stored.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      prefs = context.getSharedPreferences("com.selratia.adham_slimane.Audio540976.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /*
      return true if expanding
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /*
      return true if loading or expanding
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status;

      status = getStatus(context);
      // Because these read the stored status, they answer the same way from any component, whether
      // or not the service is running.
      return status == PlaylistStatus.LOADING ||
             status == PlaylistStatus.EXPANDING;
   }

   /*
      return true if saving or expanding
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status;

      status = getStatus(context);
      return status == PlaylistStatus.SAVING ||
             status == PlaylistStatus.EXPANDING;
   }

   /*
      create LOAD playlist intent, for convenience
   */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent;

      // Explicit intent aimed at this service class, with the action string that onHandleIntent
      // checks for LOAD.
      intent = new Intent("com.selratia.adham_slimane.Audio540976.PlaylistManager.action.LOAD", null,
                          context, Audio540976_PlaylistManager.class);

      intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 disables the staleness check, so a load started this way accepts a file of
      // any age.
      intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   /*
      broadcast error message
   */
   private void broadcastError(String filename, String playlistId)
   {
      // The STATUS extra is always sent, so receivers tell the cause from it; FILENAME and
      // PLAYLIST_ID are added only when not null.
      Intent broadcastIntent;

      broadcastIntent = new Intent();
      broadcastIntent.setAction("com.selratia.adham_slimane.Audio540976.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
