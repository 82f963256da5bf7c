/*
 * Exercises AudioCacheService through the object its binder returns. The tests check that item
 * setters update its map and broadcast status changes, that a DELETE command removes a downloaded
 * file, and that the map evicts the least recently used unpinned entry once it is full. Each test
 * binds a fresh service and starts a local HTTP server from TestSupport, whose URLs serve as item
 * keys. download fetches one such URL by running the started downloader and returns its key.
 * Broadcasts records the actions named in setUp and reports them by their last segment, such as
 * "DELETED".
 */
package com.melberio.alonalaonwae;

import static com.melberio.alonalaonwae.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The bound API, DELETE and the capacity of AudioCacheService's map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = "com.melberio.alonalaonwae.AudioCache.broadcast.";
    static final String EXTRA = "com.melberio.alonalaonwae.extra.";

    private HttpServer server;
    private AudioCacheService service;
    private TestSupport.Broadcasts broadcasts;

    /** Creates the service as Android does and binds to it. */
    @SuppressWarnings("unchecked")
    static AudioCacheService bind() {
        // The cast is unchecked because onBind returns a plain IBinder. The service is created
        // before onBind is called, as a running service would be.
        return ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class).create().get()
                .onBind(new Intent(app(), AudioCacheService.class))).getService();
    }

    static void goOffline() {
        // Clearing the active network is how these tests make the service see no connection;
        // deleteItem and downloadItem then return false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetEarlierReceivers();
        server = TestSupport.server();
        service = bind();
        // Broadcasts listens for the full action names, but the assertions below refer to each
        // action by the part after BROADCAST.
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Returns the server URL used as the item key, but only after asserting that the request was
     * accepted and that the file ended up cached.
     */
    private String download(String path) throws Exception {
        String key = TestSupport.url(server, path);
        assertTrue(service.downloadItem(key, false, false, null));
        TestSupport.runStartedServices();
        assertTrue(service.isCached(key));
        return key;
    }

    @Test
    public void theBoundServiceAnswersFromItsMap() {
        // Of these four setters only setItemStatus and setItemSizeAndStatus broadcast, so exactly
        // two STATUS_CHANGE intents arrive. The size of 5 is overwritten by the later 9.
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        service.setItemPinned("k", true);
        service.setItemSize("k", 5);
        service.setItemSizeAndStatus("k", 9, CacheItem.Status.ERROR);
        TestSupport.idle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), broadcasts.actions());
        assertEquals("k", broadcasts.received.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        CacheItem item = service.getItem("k");
        assertEquals(9, item.size);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(item.pinned);
        // An entry that exists only in the map counts as available but not cached, and its file
        // and temp paths are empty strings.
        assertTrue(service.isAvailable("k"));
        assertFalse(service.isAvailable("other"));
        assertFalse(service.isCached("k"));
        assertEquals("", service.getFilePath("k"));
        assertEquals("", service.getTempPath("k"));
        // getItem on an unknown key still returns an item, with status READY.
        assertEquals(CacheItem.Status.READY, service.getItem("other").status);
        assertTrue(service.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void deleteRemovesACachedItemsFile() throws Exception {
        String key = download("/audio/delete.mp3");
        File file = new File(service.getFilePath(key));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        // The temporary file sits next to the final one, with ".part" appended to its name.
        assertEquals(file.getPath() + ".part", service.getTempPath(key));

        service.onStartCommand(new Intent("com.melberio.alonalaonwae.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", key), 0, 1);
        // The DELETED broadcast is awaited rather than idled for. Afterwards the item is unpinned
        // and back to READY.
        TestSupport.await(() -> broadcasts.last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(key, broadcasts.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.getItem(key).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertFalse(service.isCached(key));

        // deleteItem returns false for an item already deleted and for null. It also returns false
        // while offline, and the file then stays on disk.
        assertFalse(service.deleteItem(key));
        assertFalse(service.deleteItem(null));
        String other = download("/audio/offline.mp3");
        goOffline();
        assertFalse(service.deleteItem(other));
        assertTrue(new File(service.getFilePath(other)).exists());
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedUnpinnedFileIsDeleted() throws Exception {
        // Downloaded items come back pinned, so only key is unpinned here. The first download
        // stays protected even though it is the least recently used.
        String pinned = download("/audio/pinned.mp3");
        String key = download("/audio/capacity.mp3");
        File file = new File(service.getFilePath(key));
        service.setItemPinned(key, false);
        // Starting at 2 counts the two downloads, so the map sits exactly at capacity after the
        // loop. For example, with a capacity of 10, k2 to k9 add eight entries to the two
        // downloads; "last" then pushes it one over.
        for (int i = 2; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemStatus("k" + i, CacheItem.Status.QUEUED);
        }
        assertTrue(service.isAvailable(key));
        service.setItemStatus("last", CacheItem.Status.QUEUED);
        TestSupport.idle();
        // The eviction removes key from the map, deletes its file and broadcasts DELETED with its
        // URL. The pinned file keeps the server's bytes.
        assertFalse(service.isAvailable(key));
        assertFalse(file.exists());
        assertEquals(key, broadcasts.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.isCached(pinned));
        assertArrayEquals(TestSupport.body("/audio/pinned.mp3"), Files.readAllBytes(new File(service.getFilePath(pinned)).toPath()));
    }
}
