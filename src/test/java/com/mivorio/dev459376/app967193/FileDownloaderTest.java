/*
 * Starts FileDownloader as a service with a source URL, a target path and text/html as a refused
 * type. It follows each download through the broadcasts a ServiceHost collects: DOWNLOADING, then
 * PROGRESS in steps, then DOWNLOADED, CANCELLED or ERROR. The test server serves the bodies.
 * tearDown closes the host and stops the server after each test.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** J15: FileDownloader as AudioCacheService starts it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private TestServer server;
    private ServiceHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The host listens for the five broadcast actions the tests wait on.
        host = new ServiceHost(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        dir = ServiceHost.app().getCacheDir();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /**
     * Each request refuses text/html, which the content-type case below depends on.
     */
    private Intent download(String url, String toPath) {
        Intent intent = new Intent(ServiceHost.app(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        ServiceHost.app().startService(intent);
        return intent;
    }

    @Test
    public void downloadsAUrlIntoAFolderWithProgress() throws Exception {
        // For /5000000.mp3 the total is 5000000 bytes, and progress arrives at 2097152 and
        // 4194304, that is 2 and 4 MiB, then at the full length.
        String url = server.url("/5000000.mp3");
        // The target is a folder, so the file takes the URL's last segment as its name, and the
        // DOWNLOADED broadcast reports that full path.
        download(url, dir.getPath());
        assertEquals(url, host.await(FileDownloader.BROADCAST_DOWNLOADING).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        Intent first = host.await(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(2097152, first.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(5000000, first.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(4194304, host.await(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(5000000, host.await(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        Intent done = host.await(FileDownloader.BROADCAST_DOWNLOADED);
        File file = new File(dir, "5000000.mp3");
        assertEquals(file.getPath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(TestServer.bytes(5000000), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String url = server.url("/slow.mp3");
        File file = new File(dir, "slow.mp3");
        download(url, file.getPath());
        // The cancel goes out only after a first progress, so it meets a download already running;
        // the server is released only after the cancel is delivered.
        host.await(FileDownloader.BROADCAST_PROGRESS);
        ServiceHost.app().startService(new Intent(FileDownloader.ACTION_CANCEL, null, ServiceHost.app(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url));
        host.deliver();
        server.release();
        assertEquals(url, host.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(file.exists());
        // Each broadcast the host still lists must be DOWNLOADING, so neither DOWNLOADED nor ERROR
        // may appear after a cancel.
        for (Intent other : host.broadcasts) {
            assertTrue(other.getAction(), other.getAction().equals(FileDownloader.BROADCAST_DOWNLOADING));
        }
    }

    @Test
    public void badParametersAnUnacceptableTypeARefusedConnectionAndACutOffBodyAreErrors() throws Exception {
        // A null target path fails before any connection is made.
        download(server.url("/1.mp3"), null);
        assertEquals("Invalid download parameters", host.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        download(server.url("/page.html"), new File(dir, "page.mp3").getPath());
        assertEquals("Unacceptable content-type.", host.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // Binding to port 0 picks a free port, and closing the socket at the end of the try leaves
        // no listener there, so the download's connect is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/a.mp3";
        download(refused, new File(dir, "a.mp3").getPath());
        Intent error = host.await(FileDownloader.BROADCAST_ERROR);
        assertEquals(refused, error.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("refused"));
        assertFalse(new File(dir, "a.mp3").exists());

        // The error reports 20000 of 50000 bytes arriving, and the partial file is removed.
        download(server.url("/cut.mp3"), new File(dir, "cut.mp3").getPath());
        assertEquals("20000 of 50000 bytes arrived", host.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(new File(dir, "cut.mp3").exists());
    }
}
