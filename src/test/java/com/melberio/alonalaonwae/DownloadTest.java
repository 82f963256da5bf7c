/*
 * Drives downloads from AudioCacheService's DOWNLOAD command or from downloadItem into a
 * FileDownloader intent service. It then checks the files, statuses, broadcasts and foreground
 * notification that follow. Each request starts the downloader with an intent, which runDownloader
 * takes from the shadow application and handles synchronously, one per call. The service stays in
 * the foreground until the queued downloads are done. Further tests cover HTTP failures, going
 * offline, a cancel during a slow transfer, and a download that finishes after another cache file
 * was selected.
 */
package com.melberio.alonalaonwae;

import static com.melberio.alonalaonwae.AudioCacheServiceTest.BROADCAST;
import static com.melberio.alonalaonwae.AudioCacheServiceTest.EXTRA;
import static com.melberio.alonalaonwae.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Downloads through AudioCacheService, FileDownloader and AudioCacheUpdater. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    private AudioCacheService service;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetEarlierReceivers();
        server = TestSupport.server();
        service = AudioCacheServiceTest.bind();
        // Besides the cache service's own actions, this also records FileDownloader's CANCELLED
        // broadcast.
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", "com.melberio.alonalaonwae.FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void runDownloader() throws Exception {
        // Only the next started intent is taken, so each call runs one queued download. The
        // assertion fails if anything other than FileDownloader was started.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        TestSupport.idle();
    }

    @Test
    public void downloadsArriveInTheCacheFolder() throws Exception {
        String one = TestSupport.url(server, "/audio/one.mp3");
        String two = TestSupport.url(server, "/audio/two.mp3");
        for (String key : new String[] {one, two}) {
            service.onStartCommand(new Intent("com.melberio.alonalaonwae.AudioCache.action.DOWNLOAD")
                    .putExtra(EXTRA + "FROM_URI", key), 0, 1);
        }
        // After the first of the two downloads, the progress notification is shown and the
        // foreground is not yet stopped; the second run stops it.
        runDownloader();
        Notification progress = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(50000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(shadowOf(service).isForegroundStopped());
        runDownloader();
        assertTrue(shadowOf(service).isForegroundStopped());

        for (String key : new String[] {one, two}) {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
            // Downloads are pinned and cached, named with the .mp3 extension inside the cache
            // directory, and hold exactly the bytes the server sent for their path.
            assertTrue(service.getItem(key).pinned && service.isCached(key));
            File file = new File(service.getFilePath(key));
            assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
            assertTrue(file.getName().endsWith(".mp3"));
            assertArrayEquals(TestSupport.body(new java.net.URL(key).getPath()), Files.readAllBytes(file.toPath()));
        }
        assertEquals(Arrays.asList("DOWNLOADED", "DOWNLOADED"), broadcasts.actions());
        assertEquals(two, broadcasts.received.get(1).getStringExtra(EXTRA + "FROM_URI"));

        // A second request for a cached URL is answered at once with ALREADY_IN_CACHE. It starts
        // no downloader and leaves the foreground stopped.
        assertTrue(service.downloadItem(one, false, false, null));
        TestSupport.idle();
        assertEquals(one, broadcasts.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        // The test server answers "/missing.mp3" with a 404 and "/page.mp3" with an HTML content
        // type, as the error messages checked below show. Neither leaves a final file or a ".part"
        // file.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String key = TestSupport.url(server, path);
            assertTrue(service.downloadItem(key, false, false, null));
            runDownloader();
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertFalse(new File(service.getFilePath(key)).exists());
            assertFalse(new File(service.getTempPath(key)).exists());
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions());
        assertTrue(broadcasts.received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(broadcasts.received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // The ERROR broadcast names the item under FILE, not FROM_URI.
        assertEquals(TestSupport.url(server, "/page.mp3"), broadcasts.received.get(1).getStringExtra(EXTRA + "FILE"));

        AudioCacheServiceTest.goOffline();
        // Offline, downloadItem refuses before starting anything.
        assertFalse(service.downloadItem(TestSupport.url(server, "/audio/offline.mp3"), false, false, null));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // This handler sends 1000 bytes, then blocks on the latch before writing the remaining 100
        // chunks. That holds the transfer open until the cancel has been sent. The write failure
        // when the client disconnects is swallowed.
        server.createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                cancelled.await();
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        String key = TestSupport.url(server, "/slow/song.mp3");
        assertTrue(service.downloadItem(key, false, false, null));
        // The downloader works on its own thread, as under Android, where the CANCEL queues behind it.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Calling onStartCommand rather than handleIntent lets the intent service run the download
        // on its worker thread, so the test thread can poll for DOWNLOADING.
        downloader.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        TestSupport.await(() -> service.getItem(key).status == CacheItem.Status.DOWNLOADING);

        // cancelDownload starts another intent, which is handed to the same downloader before the
        // latch is released. The cancel therefore reaches a transfer that is still in progress.
        service.cancelDownload(key);
        downloader.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        cancelled.countDown();
        TestSupport.await(() -> broadcasts.last("CANCELLED") != null);
        // The cancelled item gets status CANCELLED, and neither its file nor its temporary file
        // remains.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).status);
        assertEquals(key, broadcasts.last("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(service.getFilePath(key)).exists());
        assertFalse(new File(service.getTempPath(key)).exists());
    }

    @Test
    public void aDownloadForACacheFileThatIsNotSelectedIsRecordedInIt() throws Exception {
        service.selectFile("a");
        TestSupport.runStartedServices();
        String key = TestSupport.url(server, "/audio/elsewhere.mp3");
        // The download is requested while a is selected, but it runs only after b is selected.
        assertTrue(service.downloadItem(key, false, false, null));
        service.selectFile("b");
        TestSupport.runStartedServices();
        // The result is kept in a's map, not b's, although DOWNLOADED is still broadcast.
        assertFalse(service.isAvailable(key));
        assertEquals(key, broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // Clearing a's in-memory map makes the reselect read a's saved file, which must already
        // contain the downloaded item.
        AudioCacheService.putCacheMap("a", null);
        service.selectFile("a");
        TestSupport.runStartedServices();
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertTrue(new File(service.getFilePath(key)).exists());
    }
}
