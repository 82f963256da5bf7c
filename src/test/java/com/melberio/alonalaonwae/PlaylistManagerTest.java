/*
 * Runs one set of tests against each of four playlist manager intent services. They share the
 * extras under EXTRA, but each has its own action prefix, static current playlist and stored
 * status. A test sets the current playlist through its setter, then builds a LOAD, EXPAND, SAVE or
 * CANCEL intent with intent or expandIntent. run handles that intent synchronously and idles
 * before the broadcasts, the current playlist and readStatus are checked. Files are written under
 * the FILENAME given, in the app's files directory, and loads read them back from there. setUp
 * clears the current playlist, so every test starts without one.
 */
package com.melberio.alonalaonwae;

import static com.melberio.alonalaonwae.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The LOAD, EXPAND, SAVE and CANCEL jobs of each of the four playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.melberio.alonalaonwae.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                manager(Audioplayer_1595996452_1c2ea25d7c_PlaylistManager.class,
                        Audioplayer_1595996452_1c2ea25d7c_PlaylistManager.getActionPrefix(),
                        Audioplayer_1595996452_1c2ea25d7c_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1595996452_1c2ea25d7c_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1595996452_1c2ea25d7c_PlaylistManager::readStatus,
                        Audioplayer_1595996452_1c2ea25d7c_PlaylistManager::isLoading,
                        Audioplayer_1595996452_1c2ea25d7c_PlaylistManager::isSaving,
                        Audioplayer_1595996452_1c2ea25d7c_PlaylistManager::isExpanding),
                manager(Audioplayer_1595998173_8e0519f135_PlaylistManager.class,
                        Audioplayer_1595998173_8e0519f135_PlaylistManager.getActionPrefix(),
                        Audioplayer_1595998173_8e0519f135_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1595998173_8e0519f135_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1595998173_8e0519f135_PlaylistManager::readStatus,
                        Audioplayer_1595998173_8e0519f135_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1595998173_8e0519f135_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1595998173_8e0519f135_PlaylistManager::isExpanding),
                manager(Audioplayer_1595998842_ef7f490c33_PlaylistManager.class,
                        Audioplayer_1595998842_ef7f490c33_PlaylistManager.getActionPrefix(),
                        Audioplayer_1595998842_ef7f490c33_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1595998842_ef7f490c33_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1595998842_ef7f490c33_PlaylistManager::readStatus,
                        Audioplayer_1595998842_ef7f490c33_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1595998842_ef7f490c33_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1595998842_ef7f490c33_PlaylistManager::isExpanding),
                manager(Audioplayer_1595999127_f3f3604983_PlaylistManager.class,
                        Audioplayer_1595999127_f3f3604983_PlaylistManager.getActionPrefix(),
                        Audioplayer_1595999127_f3f3604983_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1595999127_f3f3604983_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1595999127_f3f3604983_PlaylistManager::readStatus,
                        Audioplayer_1595999127_f3f3604983_PlaylistManager::isLoading,
                        Audioplayer_1595999127_f3f3604983_PlaylistManager::isSaving,
                        Audioplayer_1595999127_f3f3604983_PlaylistManager::isExpanding));
    }

    private static Object[] manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
        // The simple class name comes first so that the "{0}" pattern labels each run with it. The
        // constructor receives it but stores only the other values.
        return new Object[] {type.getSimpleName(), type, prefix, current, setCurrent, status, loading, saving, expanding};
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Predicate<ContextWrapper> loading;
    private final Predicate<ContextWrapper> saving;
    private final Predicate<ContextWrapper> expanding;
    private TestSupport.Broadcasts broadcasts;

    public PlaylistManagerTest(String name, Class<? extends IntentService> type, String prefix,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
        this.type = type;
        this.prefix = prefix;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
        this.loading = loading;
        this.saving = saving;
        this.expanding = expanding;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetEarlierReceivers();
        setCurrent.accept(null);
        // Broadcasts gets this manager's full action names; actions() and last() refer to each
        // action by the part after "broadcast.".
        broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action, String filename) {
        // Builds an explicit intent that names the manager class, with the action made from the
        // prefix.
        return new Intent(prefix + "action." + action, null, app(), type).putExtra(EXTRA + "FILENAME", filename);
    }

    private IntentServiceController<? extends IntentService> run(Intent intent) {
        // handleIntent processes the intent on the test thread instead of the service's worker, so
        // the results are ready when run returns.
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(type, intent).create().handleIntent();
        TestSupport.idle();
        return controller;
    }

    private Intent expandIntent(String filename) {
        // The four resource arrays hold the files, titles, descriptions and track types that
        // become tracks. SAVE_AFTER_EXPANDING makes the expand also write the playlist to
        // filename.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.files_1595998173)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_1595998173)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_1595998173)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_1595998173)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = "Name " + id;
        playlist.title = "Title " + id;
        playlist.author = "Author";
        playlist.description = "Description";
        playlist.language = "en";
        return playlist;
    }

    private PlaylistStatus status() {
        return status.apply(app());
    }

    @Test
    public void expandMakesTheTracksAndSavesThemSoThatTheyLoadAgain() throws Exception {
        setCurrent.accept(playlist("p1"));
        // Expanding p1 yields three tracks, broadcasts EXPANDED and then SAVED, and leaves the
        // status at SAVED.
        run(expandIntent("list.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals("p1", broadcasts.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current.get();
        assertEquals(3, expanded.tracks.size());
        assertEquals("https://audio.example.org/morning/coffee.mp3", expanded.tracks.get(1).location);
        assertEquals("Coffee", expanded.tracks.get(1).title);
        assertEquals("Something warm", expanded.tracks.get(1).description);
        assertEquals("audio/mpeg", expanded.tracks.get(1).trackType);
        // AudioService holds a static field named playlist, read here by reflection with
        // setAccessible. The expanded playlist must be the one stored there.
        java.lang.reflect.Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertEquals(expanded, played.get(null));
        assertEquals(PlaylistStatus.SAVED, status());

        setCurrent.accept(null);
        // The saved file loads back into a cleared current playlist. This produces the third
        // broadcast, PLAYLIST_LOADED, with status FRESH.
        run(intent("LOAD", "list.json"));
        assertEquals("PLAYLIST_LOADED", broadcasts.actions().get(2));
        assertEquals("p1", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current.get();
        assertEquals(3, loaded.tracks.size());
        assertEquals("Sunrise", loaded.tracks.get(0).title);
        assertEquals("https://audio.example.org/morning/commute.mp3", loaded.tracks.get(2).location);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndItLoadsBackEqual() {
        Playlist playlist = playlist("p2");
        playlist.tracks.add(new AudioItem("/music/a.mp3", "A", "First", "audio/mpeg"));
        setCurrent.accept(playlist);
        run(intent("SAVE", "saved.json"));
        assertEquals("saved.json", broadcasts.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        setCurrent.accept(null);
        run(intent("LOAD", "saved.json"));
        Playlist loaded = current.get();
        // Fields are compared by name through Playlist's public fields, so a mismatch fails with
        // the field's name as the message.
        for (String field : new String[] {"id", "name", "title", "author", "description", "language"}) {
            try {
                assertEquals(field, Playlist.class.getField(field).get(playlist), Playlist.class.getField(field).get(loaded));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        AudioItem item = loaded.tracks.get(0);
        assertEquals(Arrays.asList("/music/a.mp3", "A", "First", "audio/mpeg"),
                Arrays.asList(item.location, item.title, item.description, item.trackType));
    }

    @Test
    public void failuresAreBroadcastWithTheirStatus() {
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty filename gives a
        // general ERROR with ERROR_LOADING.
        run(intent("LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.actions().get(0));
        assertEquals("NOT_FOUND", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        run(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        // No current playlist is set here, so expanding fails with ERROR_EXPANDING and saving with
        // ERROR_SAVING. Neither writes list.json.
        run(expandIntent("list.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        run(intent("SAVE", "list.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR", "ERROR", "ERROR"), broadcasts.actions());
        assertFalse(new File(app().getFilesDir(), "list.json").exists());
    }

    @Test
    public void aBrokenFileIsAnErrorAndAnOldOneStaleUnderAMaxAge() throws Exception {
        try (java.io.OutputStream out = app().openFileOutput("broken.json", 0)) {
            // A JSON array left open makes the load fail with ERROR_LOADING, reported as
            // PLAYLIST_NOT_LOADED rather than ERROR.
            out.write("{\"tracks\": [".getBytes());
        }
        run(intent("LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        setCurrent.accept(playlist("p3"));
        run(intent("SAVE", "old.json"));
        // The 5 ms sleep makes the saved file older than a MAX_AGE_MILLISECS of 1, so that load
        // reports STALE. A limit of 60000 ms accepts the same file as FRESH.
        Thread.sleep(5);
        run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void aCancelDuringALoadOrAnExpandIsReported() {
        setCurrent.accept(playlist("p4"));
        run(intent("SAVE", "list.json"));
        setCurrent.accept(null);
        // Each job is created, then sent CANCEL through onStartCommand before handleIntent runs
        // it. The cancel is therefore in place when the work starts.
        for (Intent work : new Intent[] {intent("LOAD", "list.json"), expandIntent("other.json")}) {
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, work).create();
            controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
            // Setting a playlist before the expand runs keeps it from failing for lack of one, so
            // the cancel is what stops it.
            setCurrent.accept(playlist("p4"));
            controller.handleIntent();
            TestSupport.idle();
        }
        // Only the setup save succeeds. The LOAD reports CANCELLED_LOADING, the EXPAND reports
        // CANCELLED_EXPANDING, and other.json is never written.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcasts.actions());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_LOADING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(2).getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app().getFilesDir(), "other.json").exists());
    }

    @Test
    public void theBusyChecksReadTheStoredStatus() {
        // The preferences file is named after the class, with "_PlaylistManager" turned into
        // ".PlaylistManager". Its STATUS key holds the status that the busy checks read.
        app().getSharedPreferences(type.getName().replace("_PlaylistManager", ".PlaylistManager"), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING makes all three checks true for every manager, including those whose
        // loading and saving checks are plain isLoading and isSaving.
        assertTrue(loading.test(app()) && saving.test(app()) && expanding.test(app()));
        setCurrent.accept(playlist("p5"));
        // A successful save replaces the stored status, so none of the checks report busy
        // afterwards.
        run(intent("SAVE", "list.json"));
        assertFalse(loading.test(app()) || saving.test(app()) || expanding.test(app()));
        assertNull(broadcasts.last("ERROR"));
    }
}
