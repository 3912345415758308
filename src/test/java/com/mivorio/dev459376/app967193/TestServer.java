/*
 * Serves test downloads from one handler bound to an ephemeral port, with `url()` giving the full
 * address. Every path goes to that handler, which derives the announced length and the bytes it
 * writes from the path. `held` is the latch that pauses `/slow.mp3`, and `release()` and `stop()`
 * both count it down.
 */
package com.mivorio.dev459376.app967193;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1 for the tests: /&lt;n&gt;.mp3 answers n bytes of audio/mpeg,
 * /page.html text/html, /slow.mp3 sends 3 MB but holds back the last MB until release(), and
 * /cut.mp3 announces 50000 bytes and closes after 20000.
 */
final class TestServer {
    private final HttpServer server;
    private final CountDownLatch held = new CountDownLatch(1);

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            boolean cut = path.equals("/cut.mp3");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For example, `/123.mp3` announces 123 bytes, `/slow.mp3` 3<<20 = 3145728, and any
            // other path such as `/page.html` 10. An `.mp3` name that is not a number makes
            // `parseInt` throw inside the handler.
            int length = slow ? 3 << 20 : cut ? 50000 : path.endsWith(".mp3") ? Integer.parseInt(path.substring(1, path.length() - 4)) : 10;
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                // `/slow.mp3` first writes 2<<20 = 2097152 bytes, which leaves its last MB for
                // after the latch opens.
                out.write(bytes(slow ? 2 << 20 : cut ? 20000 : length));
                if (cut) {
                    // The server closes the connection on a handler's exception.
                    out.flush();
                    throw new IllegalStateException("cut off");
                }
                if (slow) {
                    out.flush();
                    // With no executor set, the server runs handlers on its own dispatch thread,
                    // so while this waits, other requests wait too.
                    held.await();
                    out.write(bytes(1 << 20));
                }
            } catch (InterruptedException | IOException e) {
                // An interrupt or a failed write, such as from a client that went away, closes the
                // exchange.
                exchange.close();
            }
        });
        server.start();
    }

    static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The bytes repeat 0 to 255, so byte 256 is 0 again and a reader can check any
            // position from its index.
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        held.countDown();
    }

    void stop() {
        // Opening the latch first lets a held `/slow.mp3` handler finish before `stop(0)` shuts
        // down without waiting.
        release();
        server.stop(0);
    }
}
