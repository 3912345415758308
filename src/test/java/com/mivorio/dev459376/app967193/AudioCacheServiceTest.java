/*
 * Robolectric tests for the audio cache service and its map. They bind the service directly and
 * record its local broadcasts through a ServiceHost listening for eight actions. Downloads come
 * from a local TestServer, and the tests check statuses, files, progress, cache saving, loading
 * and merging, and eviction. setUp binds a fresh service before each test. tearDown destroys it,
 * closes the host, stops the server and registers null for first.cache.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J14: AudioCacheService bound as the podcast screens bind it, with the host starting its services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action the host listens for begins with this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev459376.app967193.AudioCache.broadcast.";

    private TestServer server;
    private ServiceHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        host = new ServiceHost(PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "DELETED",
                PREFIX + "STATUS_CHANGE", PREFIX + "ALREADY_IN_CACHE", PREFIX + "SAVED", PREFIX + "LOADED");
        bind();
    }

    private void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, and the service is read straight out of its weak
        // reference rather than through a ServiceConnection.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.close();
        server.stop();
        AudioCacheService.registerCache("first.cache", null);
    }

    /**
     * Collects the status names announced for one uri, in broadcast order, skipping other actions
     * and other uris. The first test compares this list with QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statusChanges(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(PREFIX + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsIntoTheCacheThenFindsDeletesAndReportsEachUri() throws Exception {
        String a = server.url("/1000.mp3");
        String b = server.url("/2000.mp3");
        assertTrue(service.startDownload(a, false));
        assertTrue(service.startDownload(b, false));
        // Right after both starts, before any DOWNLOADED is awaited, the test expects b to be
        // QUEUED.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(b));
        // Awaited twice, once for each of the two downloads.
        host.await(PREFIX + "DOWNLOADED");
        host.await(PREFIX + "DOWNLOADED");
        for (String uri : new String[] {a, b}) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));
            assertTrue(service.hasLocalFile(uri));
            File file = new File(service.getLocalPath(uri));
            // Each downloaded file must sit directly in the service's cache folder.
            assertEquals(service.getCachePath(), file.getParent());
            assertTrue(file.exists());
        }
        // The copy of /2000.mp3 is expected to be 2000 bytes long.
        assertEquals(2000, new File(service.getLocalPath(b)).length());

        service.setProgress(a, 1234);
        assertEquals(1234, service.getProgress(a));
        // Progress is kept per uri: setting a's progress leaves b at 0.
        assertEquals(0, service.getProgress(b));

        // Starting an already cached uri still returns true. It answers ALREADY_IN_CACHE with the
        // local path, the status stays READY, and the service must not be left in the foreground.
        assertTrue(service.startDownload(a, false));
        assertEquals(service.getLocalPath(a), host.await(PREFIX + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(a));
        assertTrue("no download runs, so the service is not left in the foreground", shadowOf(service).isForegroundStopped());

        // The path is taken before deleting, because afterwards the service no longer has a local
        // file for a.
        File fileA = new File(service.getLocalPath(a));
        assertTrue(service.deleteCache(a));
        assertEquals(a, host.await(PREFIX + "DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(fileA.exists());
        assertFalse(service.hasLocalFile(a));
        // A second delete of the same uri returns false.
        assertFalse(service.deleteCache(a));
    }

    @Test
    public void cancelAndErrorsEndTheDownload() throws Exception {
        String slow = server.url("/slow.mp3");
        service.startDownload(slow, false);
        host.await(PREFIX + "DOWNLOADING");
        // The cancel is sent while the slow download is running, and the host delivers it before
        // the server is released.
        service.cancelDownload(slow);
        host.deliver();
        server.release();
        // The status changes asynchronously, so the main looper is idled for up to ten seconds
        // until it reads CANCELLED.
        long end = System.currentTimeMillis() + 10000;
        while (service.getStatus(slow) != CacheItem.CacheStatus.CANCELLED && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(slow));

        String page = server.url("/page.html");
        service.startDownload(page, false);
        // The .html resource is expected to be refused with exactly this message, leaving that uri
        // in ERROR.
        assertEquals("Unacceptable content-type.", host.await(PREFIX + "ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(page));
    }

    @Test
    public void theCurrentCacheIsSavedReloadedAndMergedWithAnother() throws Exception {
        service.setCurrentCache("first.cache");
        host.await(PREFIX + "ERROR");   // no file yet
        service.setStatusAndProgress("http://example.org/1.mp3", 5000, CacheItem.CacheStatus.STOPPED);
        // The save goes through startService so the intent is built the way clients send it.
        // Robolectric only records started services, so the test takes the intent back and passes
        // it to onStartCommand by hand.
        ServiceHost.app().startService(new Intent("com.mivorio.dev459376.app967193.AudioCache.action.SAVE_CACHE", null,
                ServiceHost.app(), AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, "first.cache"));
        Intent save = org.robolectric.Shadows.shadowOf(ServiceHost.app()).getNextStartedService();
        service.onStartCommand(save, 0, 1);
        assertEquals("first.cache", host.await(PREFIX + "SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(ServiceHost.app().getFileStreamPath("first.cache").exists());

        // The service is destroyed and first.cache is registered as null before rebinding. The
        // test then awaits LOADED, so the progress and status checked next are expected to come
        // from the saved file.
        controller.destroy();
        AudioCacheService.registerCache("first.cache", null);
        bind();
        service.setCurrentCache("first.cache");
        host.await(PREFIX + "LOADED");
        assertEquals(5000, service.getProgress("http://example.org/1.mp3"));
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus("http://example.org/1.mp3"));

        // A second map, of capacity 10 with no delete listener, is written to its own file and
        // merged. Entries from both files must then be present.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgress("http://example.org/2.mp3", 700);
        File second = ServiceHost.app().getFileStreamPath("second.cache");
        other.write(second);
        service.mergeCache("second.cache");
        assertEquals("second.cache", host.await(PREFIX + "LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(700, service.getProgress("http://example.org/2.mp3"));
        assertEquals(5000, service.getProgress("http://example.org/1.mp3"));
        // The merged file is expected to disappear asynchronously, so the main looper is idled for
        // up to ten seconds until it is gone.
        long end = System.currentTimeMillis() + 10000;
        while (second.exists() && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertFalse(second.exists());
    }

    @Test
    public void theMapDropsItsOldestEntryAndItsFileForRoom() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A map of capacity 2 is given three paths. Setting the third evicts uri0: the listener
        // reports it as deleted successfully and its temp file is gone, while uri1 and uri2
        // remain.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String uri, String path, boolean success) {
                deleted.add(uri + " " + success);
            }
        });
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("episode", ".mp3");
            map.setLocalPath("uri" + i, files[i].getPath());
        }
        assertEquals(Arrays.asList("uri0 true"), deleted);
        assertFalse(files[0].exists());
        assertFalse(map.contains("uri0"));
        assertTrue(files[1].exists() && files[2].exists() && map.contains("uri2"));
    }
}
