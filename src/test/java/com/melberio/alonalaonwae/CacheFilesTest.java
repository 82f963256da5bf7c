/*
 * Checks how AudioCacheService keeps one map per cache file name. selectFile starts an
 * AudioCacheSaver for the file being left and an AudioCacheLoader for the new one, and SAVE_CACHE,
 * LOAD_CACHE and mergeAndDelete drive the same workers by intent. Maps stay in a static table
 * after a switch. Tests therefore clear an entry with putCacheMap(name, null) whenever the next
 * select or load must read the file from disk. Started services run only when
 * TestSupport.runStartedServices is called, and it hands back their intents in the order they were
 * started.
 */
package com.melberio.alonalaonwae;

import static com.melberio.alonalaonwae.AudioCacheServiceTest.BROADCAST;
import static com.melberio.alonalaonwae.AudioCacheServiceTest.EXTRA;
import static com.melberio.alonalaonwae.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** AudioCacheService's cache files, through AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private AudioCacheService service;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetEarlierReceivers();
        // The static table outlives each test, so every file name used here is cleared first.
        for (String file : new String[] {"a", "b", "old", "current"}) {
            AudioCacheService.putCacheMap(file, null);
        }
        service = AudioCacheServiceTest.bind();
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    }

    /**
     * Renders a started intent as its short class name plus its FILENAME extra, for example
     * ".AudioCacheLoader a".
     */
    private static String classOf(List<Intent> started, int index) {
        return started.get(index).getComponent().getShortClassName() + " "
                + started.get(index).getStringExtra(EXTRA + "FILENAME");
    }

    @Test
    public void selectingAnotherFileSavesTheOneLeftAndLoadsTheNewOne() throws Exception {
        service.selectFile("a");
        assertEquals(".AudioCacheLoader a", classOf(TestSupport.runStartedServices(), 0));
        // File a has never been saved, so its loader can only broadcast ERROR.
        assertEquals(Collections.singletonList("ERROR"), broadcasts.actions());
        service.setItemSizeAndStatus("k", 7, CacheItem.Status.QUEUED);

        service.selectFile("b");
        List<Intent> started = TestSupport.runStartedServices();
        assertEquals(".AudioCacheSaver a", classOf(started, 0));
        assertEquals(".AudioCacheLoader b", classOf(started, 1));
        assertEquals("a", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // k was set in a's map, so it is missing from b's.
        assertFalse(service.isAvailable("k"));

        // Reselecting a reuses its map from memory, so the size of 7 is visible before any service
        // runs.
        service.selectFile("a");
        assertEquals(7, service.getItem("k").size);

        service.selectFile("b");
        TestSupport.runStartedServices();
        // With a's map cleared, the loader must read the file the saver wrote. Getting both the
        // size and the status back proves that both were stored.
        AudioCacheService.putCacheMap("a", null);
        service.selectFile("a");
        TestSupport.runStartedServices();
        assertEquals("a", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, service.getItem("k").size);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("k").status);
    }

    @Test
    public void saveCacheAndLoadCacheWorkByIntent() throws Exception {
        service.selectFile("a");
        TestSupport.runStartedServices();
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent("com.melberio.alonalaonwae.AudioCache.action.SAVE_CACHE"), 0, 1);
        // The sleep separates the save request in time from the ERROR change that follows it.
        Thread.sleep(2);
        service.setItemStatus("k", CacheItem.Status.ERROR);
        TestSupport.runStartedServices();
        assertEquals("a", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The change made while the save ran is still unsaved.
        service.onStartCommand(new Intent("com.melberio.alonalaonwae.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // ONLY_IF_CHANGED still starts a saver here, because of that later change.
        assertEquals(".AudioCacheSaver a", classOf(TestSupport.runStartedServices(), 0));

        AudioCacheService.putCacheMap("a", null);
        service.onStartCommand(new Intent("com.melberio.alonalaonwae.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "a"), 0, 2);
        TestSupport.runStartedServices();
        assertEquals("a", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Reloading from disk gives ERROR, which shows that the second save wrote the change.
        assertEquals(CacheItem.Status.ERROR, service.getItem("k").status);

        try (OutputStream out = app().openFileOutput("b", 0)) {
            // The third of the five tab-separated fields is not a number, so loading b ends in
            // ERROR.
            out.write("k\tname.mp3\tseven\tREADY\tfalse\n".getBytes());
        }
        service.selectFile("b");
        TestSupport.runStartedServices();
        // In order, these come from a's missing file, SAVE_CACHE, the ONLY_IF_CHANGED save,
        // LOAD_CACHE, the save of a when b is selected, and b's unreadable line.
        assertEquals(Arrays.asList("ERROR", "SAVED", "SAVED", "LOADED", "SAVED", "ERROR"), broadcasts.actions());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentMap() throws Exception {
        service.selectFile("old");
        service.setItemSize("from-old", 3);
        service.selectFile("current");
        service.setItemSize("from-current", 4);
        TestSupport.runStartedServices();
        // Clearing old's map leaves only its file, which the merge must read.
        AudioCacheService.putCacheMap("old", null);
        assertTrue(app().getFileStreamPath("old").exists());

        // The merge loads old's entries into the current map, deletes the file and drops old from
        // the table. A second merge finds nothing and starts no service.
        service.mergeAndDelete("old");
        TestSupport.runStartedServices();
        TestSupport.await(() -> !app().getFileStreamPath("old").exists());
        assertEquals("old", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, service.getItem("from-old").size);
        assertEquals(4, service.getItem("from-current").size);
        assertNull(AudioCacheService.getCacheMap("old"));

        service.mergeAndDelete("old");
        assertTrue(TestSupport.runStartedServices().isEmpty());
    }
}
