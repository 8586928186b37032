/*
 * Tests the download manager's retries and connection handling, and the timeout stream, each
 * against a local server. The first test asks the fixture's service for a missing file. The others
 * start a one-connection server thread on a free port that sends a fixed HTTP reply and then
 * watches what the client does.
 */
package com.belravan.updatemanager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belravan.updatemanager.io.TimeoutConnector;
import com.belravan.updatemanager.io.TimeoutInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class DownloadManagerTest extends PenFixture {
    @Test
    void aFailingDownloadIsRetriedThreeTimesThenGivenUpLeavingNoFile() throws Exception {
        UpdateManager penlet = start(0);
        DownloadManager downloads = new DownloadManager(penlet);
        Vector failures = new Vector();
        downloads.setDownloadListener(new DownloadListener() {
            public void downloadStart() {
            }

            public void progress(int numOfBytes) {
            }

            public void completed(int numOfBytes) {
            }

            public void downloadFailed(int retryAttemptNo, int maxRetry) {
                failures.addElement(retryAttemptNo + "/" + maxRetry);
            }
        });
        // The listener is told of each failed attempt as attempt/max, and three failures are
        // expected before the IOException reaches the caller.
        assertThrows(IOException.class,
                () -> downloads.downloadWithRetries("http://localhost:" + port + "/4/2.0/missing.jar", "missing.jar"));
        assertEquals(List.of("1/3", "2/3", "3/3"), failures);
        // A failed download must leave no partial file in the penlet's storage.
        assertFalse(penlet.getContext().getInternalPenletStorage().exists("missing.jar"));
    }

    @Test
    void aFailedAttemptClosesItsConnection() throws Exception {
        try (ServerSocket missing = new ServerSocket(0)) {
            CountDownLatch closed = new CountDownLatch(1);
            Thread server = new Thread(() -> {
                try (Socket s = missing.accept()) {
                    // The reply goes out before the request is read, so the client gets its 404 at
                    // once. The server then reads until end of stream, which comes only when the
                    // client closes its side, and the latch counts that close.
                    s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found".getBytes());
                    // The read timeout bounds the wait, so a client that never closes ends in the
                    // catch with the latch still up, and the await below fails.
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    while (in.read() != -1) {
                        // the request
                    }
                    closed.countDown();
                } catch (IOException e) {
                    // the connection stayed open
                }
            });
            server.setDaemon(true);
            server.start();
            DownloadManager downloads = new DownloadManager(start(0));
            assertThrows(IOException.class,
                    () -> downloads.download("http://localhost:" + missing.getLocalPort() + "/f.jar", "f.jar"));
            assertTrue(closed.await(5, SECONDS), "the connection stayed open");
        }
    }

    @Test
    void noDataWithinTheTimeoutTellsTheListener() throws Exception {
        try (ServerSocket stalling = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket s = stalling.accept()) {
                    // The headers promise 100 bytes but none follow while the thread sleeps, so
                    // the stream gets no body data and must call the timedOut listener within five
                    // seconds.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes());
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // the test is over
                }
            });
            server.setDaemon(true);
            server.start();
            CountDownLatch timedOut = new CountDownLatch(1);
            TimeoutInputStream in = TimeoutConnector.openInputStream(null,
                    "http://localhost:" + stalling.getLocalPort() + "/", 200, timedOut::countDown);
            assertTrue(timedOut.await(5, SECONDS));
            in.close();
        }
    }
}
