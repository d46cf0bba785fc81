/*
 * Plays playlists for the screens, which drive it with start commands and follow it through local
 * broadcasts or a bound ServiceBinder. A play request for a playlist the service does not hold is
 * parked in pendingPlaylistId and pendingIndex while the request's PendingIntent has the playlist
 * loaded. The playlist managers then call onPlaylistLoaded, which hops to the main thread and
 * plays the parked track. Each track goes through play, prepareAsync, then onPrepared, and
 * onCompletion asks the playlist for the next index. onError retries the current track up to
 * MAX_RETRIES times. Every state change is mirrored into the playlist and broadcast.
 */
package com.selratia.adham_slimane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the screens' playlists: asset files, remote files and live streams. The screens send it
 * the actions below and follow it through its local broadcasts; when a track ends it moves on by
 * the playlist's repeat and shuffle modes. While it plays, a notification leads back to the
 * screen of the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from play until onPrepared or onError; only Playing and Paused count as
     * having a track whose length and position can be read.
     */
    public enum PlayState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.selratia.adham_slimane.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Id of the playback notification; pause leaves it shown, stop removes it.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * How often a track that fails to play is tried again before the error is reported.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, which the playlist managers tell of playlists they load.
     */
    private static AudioService instance;

    /**
     * Tries of the current track so far; the screens reset it when they hand over a playlist.
     */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayState state = PlayState.Stopped;
    private boolean autoPlay;
    /**
     * Sent with every STATE_CHANGED broadcast; a PLAY command without the extra keeps the last
     * value.
     */
    private int playerType;

    // A play request for a playlist that is being loaded
    private String pendingPlaylistId;
    /**
     * -1 when nothing is parked; onPlaylistReady only looks at it after matching
     * pendingPlaylistId.
     */
    private int pendingIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static onPlaylistLoaded reach the running service.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O; older systems ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops before releasing so the reset and the Stopped broadcast happen on a live player.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared only when it still points here, so a service created since keeps its
        // registration.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches no branch, and the service just
        // returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Parks the request when the intent names a playlist with a way to load it and the
            // service holds no playlist or a different one; a request for the held playlist falls
            // through to the branches below.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Played once the playlist manager has loaded the playlist
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the id alone drops the request, since onPlaylistReady checks the id
                    // first.
                    pendingPlaylistId = null;
                }
            } else if (state == PlayState.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else if (playlist != null) {
                // A picked track starts a new shuffle order
                playlist.setCurrentIndex(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
                if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                // A track the user picks starts with a fresh count of tries.
                retryCount = 0;
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayState.Playing) {
                pause();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                retryCount = 0;
                // play stops the service when the returned index is not valid for the playlist.
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                retryCount = 0;
                play(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Posted to the main looper so the service's fields are changed only on the main thread,
     * whatever thread the manager calls from; instance is read when the runnable runs, so a
     * service destroyed meanwhile is skipped.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.onPlaylistReady(loaded);
                }
            }
        });
    }

    /**
     * Told with the playlist that its tracks were expanded into.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Plays the track that a play request waited for, once its playlist holds it.
     */
    private void onPlaylistReady(Playlist ready) {
        // A playlist with another id, or one that does not yet hold the index, leaves the request
        // parked for a later call.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(ready.id) && ready.isValidIndex(pendingIndex)) {
            int index = pendingIndex;
            pendingPlaylistId = null;
            pendingIndex = -1;
            playlist = ready;
            retryCount = 0;
            play(index);
        }
    }

    // ============================================================================================
    // Playing
    // ============================================================================================

    private void play(int index) {
        // Covers next or previous running off the playlist's end as well as a missing playlist.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // Set before the broadcasts so getNowPlayingText names the new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // One player is reused; reset returns it to the idle state that setDataSource requires.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        setState(PlayState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // Asset paths are relative to the playlist's asset folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3"; an empty folder uses the uri alone.
                AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer keeps its own reference to the descriptor, so it can be closed right
                // after setDataSource.
                asset.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; onPrepared or onError follows on the player's callback.
            player.prepareAsync();
        } catch (Exception e) {
            // Setup failures take the same retry path as playback errors; returning skips the
            // notification, since onError either re-posts play or stops.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Enters the foreground while still preparing, before any sound plays.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        player.pause();
        setState(PlayState.Paused);
        // false keeps the notification shown while the service leaves the foreground.
        stopForeground(false);
    }

    private void resume() {
        player.start();
        setState(PlayState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        // Avoids a second STATE_CHANGED broadcast when already stopped.
        if (state != PlayState.Stopped) {
            setState(PlayState.Stopped);
        }
        stopForeground(true);
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The track played through, so the next one starts with a fresh count.
        retryCount = 0;
        // -1 means the repeat and shuffle modes leave nothing to play next.
        int next = playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    /**
     * Tries the track again, and after the last try stops and reports the error.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // With MAX_RETRIES 3, retryCount goes 0→1→2→3 over three retries, so the fourth failure in
        // a row stops and reports. The retry is posted rather than called so play runs after this
        // callback has returned.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            final int index = playlist.getCurrentIndex();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    play(index);
                }
            });
        } else {
            stop();
            broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                    getString(R.string.error_unable_to_play, getNowPlayingText())));
        }
        // true tells MediaPlayer the error is handled, so it does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Lets screens move their seek bars to where the seek actually landed.
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
    }

    private void setState(PlayState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so a screen reading the playlist sees the player's state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows what plays; a tap opens the screen of the playlist.
     */
    private Notification buildNotification() {
        // The playlist id is used as the screen's activity class name; SINGLE_TOP hands the intent
        // to that screen when it is already on top.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT on the PendingIntent below replaces the extras of an earlier pending
        // intent for the same screen.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.name)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    // ============================================================================================
    // State
    // ============================================================================================

    public PlayState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayState.Playing;
    }

    public boolean isPaused() {
        return state == PlayState.Paused;
    }

    public boolean isStopped() {
        return state == PlayState.Stopped;
    }

    /**
     * Whether the track plays from the network rather than from the app.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Only assets count as local; files and live streams both play from the network.
        return item != null && !item.isAsset();
    }

    /**
     * Whether a track is ready, so that its length and position are known.
     */
    public boolean hasTrack() {
        // Length and position can be read only from a prepared player, so every other state
        // answers -1 below.
        return state == PlayState.Playing || state == PlayState.Paused;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // Falls back to the uri when the track has no title.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a screen's playlist; with autoplay on, a stopped service starts playing it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Autoplay starts only a stopped service with a non-empty playlist, from its current track
        // or the first when the current index is -1.
        if (autoPlay && state == PlayState.Stopped && playlist != null && playlist.size() > 0) {
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as their defaults and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters let bound screens build start intents without repeating the action
     * strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
