/*
 * Holds the whole suite of screen tests once. Each concrete subclass passes its screen class, and
 * that class's simple name gives both the saved playlist file name and, through the digits after
 * "Audio", the asset folder. Each test boots the app, opens the screen through AppHost and works
 * it as a user would: tapping rows, picking row and options menu items, clicking controls, and
 * letting main looper time pass so the player moves on. Helpers write the saved playlist JSON with
 * a chosen age, which decides whether the screen loads it or expands its playlist again. A local
 * Shoutcast server serves remote files and a live stream on loopback.
 */
package com.selratia.adham_slimane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import shoutcast.ShoutcastServer;

/**
 * The jobs of an audio screen, each run through the screen as the user reaches it. Each screen's
 * test names its screen; the screens share no code of their own, so each runs them all.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
    /** The tracks that the screens' arrays give once expanded, in order. */
    static final String[] EXPANDED_TITLES = { "Morning Tone", "Noon Tone", "Evening Tone", "Night Tone", "Afternoon Tone", "Example Radio" };

    /**
     * The screen under test. open starts it, and savePlaylist writes its full class name as the
     * playlist id.
     */
    private final Class<? extends Activity> screenClass;
    /**
     * The simple class name, such as Audio540967. It names the saved playlist file and builds the
     * asset folder.
     */
    private final String name;
    /**
     * The activity now showing. rotate and reopen replace it, so helpers read this field each time
     * rather than keeping a reference.
     */
    Activity screen;

    AudioScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        this.name = screenClass.getSimpleName();
    }

    /**
     * Set only by tests that serve files or take over a port. stopServer stops it after each test.
     */
    ShoutcastServer server;

    @Before
    public void boot() throws Exception {
        AppHost.boot();
    }

    @After
    public void stopServer() {
        // Most tests never start a server, so this can be null here.
        if (server != null) {
            server.stop();
        }
    }

    /** Serves a copy of the screen's morning.wav, on its own and as a live stream, on loopback. */
    String serve() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("station").toFile();
        // The asset folder belongs to each screen, so every subclass serves its own screen's copy
        // of morning.wav.
        java.nio.file.Files.copy(new File("src/main/assets/" + assetFolder() + "/morning.wav").toPath(), new File(dir, "morning.wav").toPath());
        // A page that answers with content that is not audio, at a known name next to the WAV.
        java.nio.file.Files.write(new File(dir, "page.html").toPath(), "<html><body>Not audio</body></html>".getBytes("UTF-8"));
        server = new ShoutcastServer(dir);
        // Port 0 lets the server pick one; the returned port builds the base URL. Tests add
        // "morning.wav" to it for a file, or use it as it stands for the live stream.
        return "http://127.0.0.1:" + server.start(0) + "/";
    }

    // ============================================================================================
    // Helpers
    // ============================================================================================

    Activity open() throws Exception {
        screen = AppHost.open(screenClass);
        // Empties the queue of activities started for result, so later reads such as
        // answerPermission see only the requests the test itself caused.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // the home screen's start of this screen
        }
        return screen;
    }

    /** Leaves the screen and opens it again from the home screen. */
    Activity reopen() throws Exception {
        screen.finish();
        // Settling after finish lets the old screen's teardown run before the same screen class
        // opens again.
        AppHost.settle();
        return open();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    List<String> rowTitles() {
        RecyclerView list = list();
        // The list is measured and laid out by hand at 480 by 4000 pixels so its rows get child
        // views; a shorter height could leave later rows without views and out of the titles.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        // Children are read in view order, which for a list laid out from the top follows adapter
        // order, so titles come back in playlist order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    View row(int position) {
        // Lays the list out first, so findViewHolderForAdapterPosition has a bound holder to
        // return for the position.
        rowTitles();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        AppHost.settle();
    }

    /** Long-presses a row and picks the row menu's item with the given title. */
    void pickRowMenu(int position, int titleId) {
        // Builds the row's context menu as a long press would, then hands the item whose title
        // matches straight to the screen's selection handler.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem picked = find(menu, screen.getString(titleId));
        screen.onContextItemSelected(picked);
        AppHost.settle();
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        // An absent title fails the test with the title named, rather than passing null on to the
        // screen.
        throw new AssertionError("No menu item " + title);
    }

    Menu optionsMenu() {
        return shadowOf(screen).getOptionsMenu();
    }

    void clickMenu(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        AppHost.settle();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.settle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lets playing time pass. */
    static void play(long millis) {
        // Moves the main looper's clock forward by the given time, so posted position updates and
        // track ends run, and then settles any work this starts.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        AppHost.settle();
    }

    AudioService player() {
        return AppHost.service(AudioService.class);
    }

    File savedPlaylist() {
        // For example, Audio540967 reads and writes Audio540967_playlist.json in the app's files
        // directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name + "_playlist.json");
    }

    /** Writes the screen's saved playlist, as the screen saved it the given time ago. */
    void savePlaylist(long age, String... uriTitleAndType) throws Exception {
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < uriTitleAndType.length; i += 3) {
            tracks.put(new JSONObject().put("uri", uriTitleAndType[i]).put("title", uriTitleAndType[i + 1]).put("type", uriTitleAndType[i + 2])
                    .put("description", ""));
        }
        // The timestamp is now minus age, so an age of 0 writes a fresh playlist and two days
        // writes a stale one. Version 1 and the screen's id, name and asset folder are written
        // with it.
        JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis() - age).put("version", 1)
                .put("id", screenClass.getName()).put("name", name).put("assetFolder", assetFolder()).put("tracks", tracks);
        try (FileOutputStream out = new FileOutputStream(savedPlaylist())) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    String assetFolder() {
        // substring(5) drops "Audio", so Audio540967 gives
        // "Audio540967/playlist_982570_841869_540967".
        return name + "/playlist_982570_841869_" + name.substring(5);
    }

    // ============================================================================================
    // Open, refresh
    // ============================================================================================

    @Test
    public void firstOpenExpandsThePlaylistAndSavesIt() throws Exception {
        assertFalse(savedPlaylist().exists());
        open();
        // With no saved file, the screen expands its arrays into all six titles, the live station
        // last.
        assertEquals(java.util.Arrays.asList(EXPANDED_TITLES), rowTitles());
        assertTrue(savedPlaylist().exists());
        JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(savedPlaylist().toPath()), "UTF-8"));
        // The saved file holds the same six tracks that were just expanded.
        assertEquals(6, saved.getJSONArray("tracks").length());
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        // One hour old counts as fresh here, so only the saved single title is listed.
        savePlaylist(60 * 60 * 1000L, "noon.wav", "Saved Noon", "ASSET");
        open();
        assertEquals(java.util.Arrays.asList("Saved Noon"), rowTitles());

        // Two days old counts as stale, so reopening expands the full list again in place of the
        // saved title.
        savePlaylist(2 * 24 * 60 * 60 * 1000L, "noon.wav", "Saved Noon", "ASSET");
        reopen();
        assertEquals(java.util.Arrays.asList(EXPANDED_TITLES), rowTitles());
    }

    @Test
    public void refreshExpandsAgainWhileTheSpinnerShows() throws Exception {
        savePlaylist(60 * 60 * 1000L, "noon.wav", "Saved Noon", "ASSET");
        open();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The spinner is the refresh item's action view. It is expanded right after the pick,
        // before settle runs the expansion, and collapsed once that work is done.
        assertTrue(refresh.isActionViewExpanded());
        AppHost.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(java.util.Arrays.asList(EXPANDED_TITLES), rowTitles());
    }

    // ============================================================================================
    // Play
    // ============================================================================================

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndNotificationAndTheControlsWork() throws Exception {
        open();
        tapRow(0);
        android.app.Notification notification = shadowOf(player()).getLastForegroundNotification();
        assertEquals("Morning Tone", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(screenClass.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Morning Tone", text(R.id.track_title));
        // The morning asset's length shows as 0:03, and the position starts at 0:00 while pause
        // shows in place of play.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The row now playing is marked as activated in the list.
        assertTrue(row(0).isActivated());

        // One second of looper time moves the shown position from 0:00 to 0:01.
        play(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(player().isPlaying());

        // Next moves to row 1, Noon Tone, and prev goes back to row 0.
        click(R.id.next);
        assertEquals("Noon Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with 2000 ms and fromUser true, as a drag would.
        // The player then sits at second 2 and the time text follows.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.settle();
        assertEquals(2, player().getCurrentPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        // The stop item in the options menu stops the player, shows play again and resets the
        // position to 0:00.
        clickMenu(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTrackThatWillNotPlayIsTriedAgainThenReported() throws Exception {
        // A loopback URL on port 1, where a connection is expected to be refused, so the file
        // cannot be opened.
        savePlaylist(0, "http://127.0.0.1:1/gone.wav", "Gone Tone", "FILE");
        open();
        tapRow(0);
        // Four steps of 100 ms give the player room for its retries. After that it has stopped and
        // the title reports the failure by name.
        for (int tries = 0; tries < 4; tries++) {
            play(100);
        }
        assertTrue(player().isStopped());
        assertEquals("Unable to play Gone Tone", text(R.id.track_title));
    }

    // ============================================================================================
    // Repeat and shuffle
    // ============================================================================================

    /** The titles that play, from the first row until the player stops or a count is reached. */
    List<String> playThrough(int count) {
        List<String> played = new ArrayList<>();
        tapRow(0);
        // The count caps repeat modes that never end. Each 3100 ms step is just over the
        // three-second tracks, so one track ends per step.
        while (player().isPlaying() && played.size() < count) {
            played.add(player().getNowPlayingText());
            play(3100);
        }
        return played;
    }

    @Test
    public void anEndedTrackIsFollowedByTheRepeatMode() throws Exception {
        savePlaylist(0, "morning.wav", "Morning Tone", "ASSET", "noon.wav", "Noon Tone", "ASSET");
        open();
        // With repeat off, both tracks play once and the player stops, so a cap of five still
        // yields two titles.
        assertEquals(java.util.Arrays.asList("Morning Tone", "Noon Tone"), playThrough(5));

        // The first tap of the repeat indicator repeats the current song, so the three steps
        // replay Morning Tone.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Arrays.asList("Morning Tone", "Morning Tone", "Morning Tone"), playThrough(3));

        // A second tap moves on to repeating the whole list, which cycles Morning and Noon until
        // the cap of four.
        click(R.id.indicator_repeat);
        assertEquals(java.util.Arrays.asList("Morning Tone", "Noon Tone", "Morning Tone", "Noon Tone"), playThrough(4));

        // The options menu item turns repeat off again, giving the same two titles as at the
        // start.
        clickMenu(R.id.repeat_mode_off);
        assertEquals(java.util.Arrays.asList("Morning Tone", "Noon Tone"), playThrough(5));
    }

    @Test
    public void shufflePlaysEachTrackOnceInADealtOrder() throws Exception {
        savePlaylist(0, "morning.wav", "Morning Tone", "ASSET", "noon.wav", "Noon Tone", "ASSET", "evening.wav", "Evening Tone", "ASSET",
                "night.wav", "Night Tone", "ASSET");
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Twenty is well above four. With shuffle on, each track plays once and the player stops,
        // and the tapped first row starts the dealt order.
        List<String> played = playThrough(20);
        assertEquals(4, played.size());
        // Compares as sets, since shuffle fixes which titles play but not their order after the
        // first.
        assertEquals(new HashSet<>(java.util.Arrays.asList(EXPANDED_TITLES).subList(0, 4)), new HashSet<>(played));
        assertEquals("Morning Tone", played.get(0));

        clickMenu(R.id.shuffle_mode_off);
        // With shuffle off, the four tracks play in list order and then stop.
        assertEquals(java.util.Arrays.asList(EXPANDED_TITLES).subList(0, 4), playThrough(5));
    }

    @Test
    public void theModesAreKeptAcrossRestarts() throws Exception {
        open();
        clickMenu(R.id.shuffle_mode_on);
        clickMenu(R.id.repeat_mode_all);
        reopen();
        // onPrepareOptionsMenu is called by hand, so the items' checked states are read from the
        // modes kept across the reopen.
        screen.onPrepareOptionsMenu(optionsMenu());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // A row is tapped so the player picks up the kept modes along with the playlist.
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    // ============================================================================================
    // Share, go to current track
    // ============================================================================================

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        open();
        clickMenu(R.id.share);
        // With nothing played yet, the share text falls back to a fixed subject instead of a track
        // title.
        assertEquals("Listening to Adham Slimane", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(0);
        // Once a track plays, the share text names that track.
        clickMenu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Morning Tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 4 is Afternoon Tone, a remote item, so its row share text adds the track's URL after
        // the title.
        pickRowMenu(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Afternoon Tone http://www.example.com/audio/afternoon.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        clickMenu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // ============================================================================================
    // Track info
    // ============================================================================================

    /** The track info dialog's texts by their views, or null when it is not showing. */
    static String info(int id) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        // A hidden view also gives null, so tests use null for fields the dialog leaves out.
        return dialog.isShowing() && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        open();
        // The first dialog is a progress dialog. settle then lets the lookup finish, and the info
        // dialog shows the asset's tags.
        assertTrue(startTrackInfo(0) instanceof android.app.ProgressDialog);
        AppHost.settle();
        assertEquals("Morning Tone", info(R.id.title_text));
        assertEquals("Test Ensemble", info(R.id.artist_text));
        assertEquals("Daily Tones", info(R.id.album_text));
        assertEquals("2019", info(R.id.year_text));
        assertEquals("A tone to start the day.", info(R.id.description_text));
        // An asset has no station status, so the Shoutcast field stays hidden.
        assertEquals(null, info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsTheTagsReadFromItsUrl() throws Exception {
        String station = serve();
        // The served URL is registered with AppHost before the screen looks up its tags.
        AppHost.registerRemote(station + "morning.wav");
        savePlaylist(0, station + "morning.wav", "Remote Morning", "FILE");
        open();
        pickRowMenu(0, R.string.audio_context_menu_track_info);
        // The title shown is the playlist item's own, not one read from the file, while artist and
        // year come from the served file's tags.
        assertEquals("Remote Morning", info(R.id.title_text));
        assertEquals("Test Ensemble", info(R.id.artist_text));
        assertEquals("2019", info(R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        String station = serve();
        savePlaylist(0, station, "Test Radio", "STREAM");
        // Opening the stream and reading one byte keeps a client connected while the screen asks
        // the station, so the counts below read one listener.
        java.io.InputStream listener = new java.net.URL(station).openStream();
        listener.read();
        open();
        pickRowMenu(0, R.string.audio_context_menu_track_info);
        listener.close();
        // Expected texts join lines with the platform separator. The title block is the station
        // name, a blank line, then the song now on air.
        String newline = System.getProperty("line.separator");
        assertEquals("Test Radio" + newline + newline + "Morning Tone", info(R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + newline + "Listeners: 1 (1 unique)" + newline + "Peak listeners: 1"
                + newline + "Max listeners: 32" + newline + "Bitrate: 64 kbit/s", info(R.id.shoutcast_text));
    }

    @Test
    public void aStationWhosePageCouldNotBeReadIsNotAskedAgain() throws Exception {
        // Opening and closing a server socket gives a port with nothing behind it, so the
        // station's first lookup fails.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        savePlaylist(0, "http://127.0.0.1:" + port + "/", "Test Radio", "STREAM");
        open();
        pickRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Test Radio", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        File dir = java.nio.file.Files.createTempDirectory("station").toFile();
        server = new ShoutcastServer(dir);
        // A server now answers on that same port, yet the status stays hidden, so the screen did
        // not ask the station again.
        server.start(port);
        pickRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Test Radio", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoThatCannotBeReadShowsTheItemsOwnTitleAndDescription() throws Exception {
        // Two rows: an asset name not found in the folder, and a remote file on a port that
        // refuses connections.
        savePlaylist(0, "missing.wav", "Missing Tone", "ASSET", "http://127.0.0.1:1/gone.wav", "Gone Tone", "FILE");
        open();
        pickRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Missing Tone", info(R.id.title_text));
        assertEquals(null, info(R.id.artist_text));

        // The dialog is dismissed so that info for the second row reads from a fresh dialog.
        ShadowDialog.getLatestDialog().dismiss();
        pickRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Gone Tone", info(R.id.title_text));
        assertEquals(null, info(R.id.artist_text));
    }

    /** Picks the row's track info and leaves the fetch running. */
    android.app.Dialog startTrackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // Unlike pickRowMenu, this does not settle, so the returned dialog is the progress dialog
        // of a lookup still running.
        screen.onContextItemSelected(find(menu, screen.getString(R.string.audio_context_menu_track_info)));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws Exception {
        // The server socket is never read from or answered, so the lookup waits and the progress
        // is still up when the test cancels it.
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        savePlaylist(0, "http://127.0.0.1:" + silent.getLocalPort() + "/", "Silent Radio", "STREAM");
        open();
        android.app.Dialog progress = startTrackInfo(0);
        progress.cancel();
        ShadowLooper.idleMainLooper();
        // Closing the socket only after the cancel lets the waiting lookup end. The progress must
        // still be the latest dialog, so no info dialog opens for a cancelled task.
        silent.close();
        AppHost.settle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void trackInfoSurvivesARotation() throws Exception {
        String station = serve();
        AppHost.registerRemote(station + "morning.wav");
        savePlaylist(0, station + "morning.wav", "Remote Morning", "FILE");
        open();
        startTrackInfo(0);
        // Rotating recreates the screen while the lookup runs. The info dialog must show on the
        // new screen, and again after a second rotation.
        screen = AppHost.rotate(screen);
        assertEquals("Remote Morning", info(R.id.title_text));
        assertEquals("Test Ensemble", info(R.id.artist_text));

        screen = AppHost.rotate(screen);
        assertEquals("Remote Morning", info(R.id.title_text));
        assertEquals("Test Ensemble", info(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARotationBeforeThePlaylistIsBack() throws Exception {
        // Uses the default expanded playlist, so the rotation comes while the first asset's lookup
        // runs and before the playlist is loaded on the new screen.
        open();
        startTrackInfo(0);
        screen = AppHost.rotate(screen);
        assertEquals("Morning Tone", info(R.id.title_text));
        assertEquals("Test Ensemble", info(R.id.artist_text));
    }

    // ============================================================================================
    // Ringtone, notification sound, alarm
    // ============================================================================================

    static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * Sets the phone type the telephony shadow reports. GSM allows a ringtone, and PHONE_TYPE_NONE
     * leads the screen to refuse one.
     */
    static void phone(int type) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /** Answers the storage permission prompt as the user does. */
    void answerPermission(boolean granted) {
        // Takes the next request started for result, the permission prompt, and answers it for
        // write storage with granted (0) or denied (-1).
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { granted ? 0 : -1 });
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        AppHost.settle();
    }

    /** The file that the default sound of a type is, or null when none is set. */
    static File defaultSound(int type) {
        Context app = RuntimeEnvironment.getApplication();
        // Returns null when no default sound of this type has been set, as the refusal tests
        // expect.
        android.net.Uri uri = android.media.RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        // Resolves the content URI to a file through the media store's DATA column, taking the
        // first row.
        try (android.database.Cursor cursor = app.getContentResolver().query(uri, new String[] { android.provider.MediaStore.MediaColumns.DATA }, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    /**
     * Checks that the default sound lies in a folder with the given name and has the same bytes as
     * that asset in the screen's folder.
     */
    void assertSound(int type, String folder, String asset) throws Exception {
        File sound = defaultSound(type);
        assertEquals(folder, sound.getParentFile().getName());
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File("src/main/assets/" + assetFolder() + "/" + asset).toPath()),
                java.nio.file.Files.readAllBytes(sound.toPath())));
    }

    @Test
    public void aRowIsSetAsRingtoneNotificationSoundAndAlarm() throws Exception {
        String station = serve();
        // Row 2 is a served copy of morning.wav, so the alarm set from it must equal the morning
        // asset.
        savePlaylist(0, "morning.wav", "Morning Tone", "ASSET", "noon.wav", "Noon Tone", "ASSET", station + "morning.wav", "Remote Morning", "FILE");
        // Storage is granted ahead of time, so no prompt comes up and no answerPermission is
        // needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone(android.telephony.TelephonyManager.PHONE_TYPE_GSM);
        open();
        pickRowMenu(0, R.string.audio_context_menu_ringtone);
        assertSound(android.media.RingtoneManager.TYPE_RINGTONE, "Ringtones", "morning.wav");
        pickRowMenu(1, R.string.audio_context_menu_notification_sound);
        assertSound(android.media.RingtoneManager.TYPE_NOTIFICATION, "Notifications", "noon.wav");
        pickRowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertSound(android.media.RingtoneManager.TYPE_ALARM, "Alarms", "morning.wav");
    }

    @Test
    public void soundsThatCannotBeSetAreRefused() throws Exception {
        // Row 1 is a live stream on a port that refuses connections, which cannot become a sound
        // file.
        savePlaylist(0, "morning.wav", "Morning Tone", "ASSET", "http://127.0.0.1:1/", "Test Radio", "STREAM");
        phone(android.telephony.TelephonyManager.PHONE_TYPE_GSM);
        open();
        pickRowMenu(0, R.string.audio_context_menu_ringtone);
        answerPermission(true);
        assertSound(android.media.RingtoneManager.TYPE_RINGTONE, "Ringtones", "morning.wav");

        pickRowMenu(1, R.string.audio_context_menu_notification_sound);
        answerPermission(true);
        // A stream row is refused with a toast naming the kind of sound.
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        pickRowMenu(0, R.string.audio_context_menu_ringtone);
        // The phone type changes after the pick but before the answer, so the check runs when the
        // permission comes back.
        phone(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        answerPermission(true);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Builds the row menu again and expects no item with id 0 in group 1, so no ringtone
        // choice is offered any more.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        assertEquals(null, menu.findItem(0) != null && menu.findItem(0).getGroupId() == 1 ? "ringtone" : null);

        // With external storage removed, the alarm choice ends in a toast and leaves no default
        // alarm.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        pickRowMenu(0, R.string.audio_context_menu_alarm_sound);
        answerPermission(true);
        assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
        assertEquals(null, defaultSound(android.media.RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void thePermissionPromptsLeadToTheSoundOrToNothing() throws Exception {
        // Settings writes are refused, so picking the alarm first shows a prompt dialog.
        allowWriteSettings(false);
        open();
        pickRowMenu(0, R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Declining starts no activity and sets no alarm.
        prompt.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(null, defaultSound(android.media.RingtoneManager.TYPE_ALARM));

        pickRowMenu(0, R.string.audio_context_menu_alarm_sound);
        prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting opens the write settings page. Coming back with the op now allowed leads on to
        // the storage permission request.
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Denying storage after that still sets nothing.
        answerPermission(false);
        assertEquals(null, defaultSound(android.media.RingtoneManager.TYPE_ALARM));

        pickRowMenu(0, R.string.audio_context_menu_alarm_sound);
        // Settings writes are allowed by now, so only the storage prompt appears, and granting it
        // sets the alarm.
        answerPermission(true);
        assertSound(android.media.RingtoneManager.TYPE_ALARM, "Alarms", "morning.wav");
    }

    // ============================================================================================
    // Cache: the row actions 11 to 19, as the framework hands them to the screen
    // ============================================================================================

    void handRowAction(int action, int position) {
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(action, position, 0, "action"));
        AppHost.settle();
    }

    @Test
    public void theRowActionsDownloadDeleteAndDownloadThenPlay() throws Exception {
        String station = serve();
        String uri = station + "morning.wav";
        AppHost.registerRemote(uri);
        savePlaylist(0, "morning.wav", "Morning Tone", "ASSET", uri, "Remote Morning", "FILE");
        open();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Action 12 downloads row 1 into the cache and leaves the player stopped.
        handRowAction(12, 1);
        assertTrue(cache.isCached(uri));
        File cached = new File(cache.getPath(uri));
        assertTrue(cached.exists());
        assertTrue(player().isStopped());

        // Action 19 removes row 1 from the cache and deletes its file.
        handRowAction(19, 1);
        assertFalse(cache.isCached(uri));
        assertFalse(cached.exists());

        // Action 11 downloads row 1 again and then starts playing it.
        handRowAction(11, 1);
        assertTrue(cached.exists());
        assertTrue(player().isPlaying());
        assertEquals("Remote Morning", text(R.id.track_title));
    }

    @Test
    public void aDownloadThenPlayWhoseSavedPlaylistIsGonePlaysFromThePlaylistExpandedAgain() throws Exception {
        // Another screen plays a row first, so the player holds a different playlist when this
        // screen opens.
        screen = AppHost.open(screenClass == Audio540967.class ? Audio540968.class : Audio540967.class);
        tapRow(0);
        screen.finish();
        String station = serve();
        String uri = station + "morning.wav";
        AppHost.registerRemote(uri);
        savePlaylist(0, "morning.wav", "Morning Tone", "ASSET", uri, "Remote Morning", "FILE");
        open();
        // With the saved file gone, download-then-play must expand the playlist again. Row 1 then
        // plays as Noon Tone from that list, not as the saved Remote Morning.
        assertTrue(savedPlaylist().delete());
        handRowAction(11, 1);
        assertTrue(player().isPlaying());
        assertEquals(EXPANDED_TITLES[1], text(R.id.track_title));
    }

    @Test
    public void theRowActionsStartPauseResumeRestartAndStop() throws Exception {
        open();
        // Action 14 starts row 1. Then 16 pauses, 15 resumes at the kept second, 18 restarts from
        // zero, and 17 stops.
        handRowAction(14, 1);
        assertEquals("Noon Tone", text(R.id.track_title));
        assertTrue(player().isPlaying());
        // 1.5 seconds of play, so the resumed position reads as second 1 after integer division.
        play(1500);
        handRowAction(16, 1);
        assertTrue(player().isPaused());
        handRowAction(15, 1);
        assertTrue(player().isPlaying());
        assertEquals(1, player().getCurrentPosition() / 1000);
        handRowAction(18, 1);
        assertEquals(0, player().getCurrentPosition() / 1000);
        handRowAction(17, 1);
        assertTrue(player().isStopped());
    }
}
