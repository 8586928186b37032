/*
 * Base for the penlet tests. One update service is started in a thread on a free port, and each
 * test points the pen's system properties at it and at a temporary data folder, with standard
 * output captured into screen. start launches the penlet through PenRuntime and records it, so
 * tearDownPen can put a plain label on its display and deactivate it. waitFor and waitForDb poll
 * the screen text or the penlet database file.
 */
package com.belravan.updatemanager;

import static org.junit.jupiter.api.Assertions.fail;

import com.belravan.penlet.PenRuntime;
import com.belravan.penlet.Penlet;
import com.belravan.ui.ScrollLabel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.UpdateService;

/**
 * Runs the penlet as PenRuntime does, against the update service stand-in serving the sample
 * builds, with a fresh pen data folder for each test; what the pen shows is read back from
 * standard output.
 */
abstract class PenFixture {
    /**
     * Every property a test may set; tearDownPen clears them all so one test's pen settings do not
     * reach the next.
     */
    static final String[] SETTINGS = {"net.lsserver", "sys.fw.build", "pen.dataFolder", "pen.developerMode",
            "pen.batteryLevel", "pen.usbConnected", "pen.recording", "pen.type"};
    /**
     * Static and set only while zero, so every test class that shares this fixture uses the
     * service started first.
     */
    static int port;

    @TempDir
    Path data;
    final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private final List<Penlet> penlets = new ArrayList<>();
    private PrintStream stdout;

    @BeforeAll
    static void startService() throws Exception {
        if (port == 0) {
            port = serve("stubs/updates");
        }
    }

    /** Starts an update service stand-in serving folder, and returns its port. */
    static int serve(String folder) throws Exception {
        int servicePort;
        // Binding port 0 and closing the socket finds a free port for the service to take.
        try (ServerSocket free = new ServerSocket(0)) {
            servicePort = free.getLocalPort();
        }
        Thread service = new Thread(() -> {
            try {
                UpdateService.main(new String[] {String.valueOf(servicePort), folder});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        service.setDaemon(true);
        service.start();
        // Polls up to 100 times, 50 ms apart (about five seconds), until the service accepts a
        // connection.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", servicePort)) {
                return servicePort;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        // fail throws, so its return value is never used; it only satisfies the method's return
        // type.
        return fail("the update service did not start");
    }

    @BeforeEach
    void setUpPen() {
        System.setProperty("net.lsserver", "localhost:" + port);
        System.setProperty("sys.fw.build", "0.9");
        System.setProperty("pen.dataFolder", data.toString());
        stdout = System.out;
        // Autoflush lets screen() see the pen's output as soon as it is printed.
        System.setOut(new PrintStream(screen, true));
    }

    @AfterEach
    void tearDownPen() {
        for (Penlet p : penlets) {
            p.getContext().getDisplay().setCurrent(new ScrollLabel()); // stops the progress bar's repaints
            p.deactivateApp(0);
        }
        System.setOut(stdout);
        for (String name : SETTINGS) {
            System.clearProperty(name);
        }
    }

    UpdateManager start(int reason, Object... params) throws Exception {
        UpdateManager penlet = (UpdateManager) PenRuntime.start(UpdateManager.class.getName(), reason, params);
        penlets.add(penlet);
        return penlet;
    }

    String screen() {
        synchronized (screen) {
            return screen.toString();
        }
    }

    /** Waits for the pen to print text, at most 20 seconds. */
    void waitFor(String text) throws InterruptedException {
        // 400 tries, 50 ms apart, make the 20 seconds.
        for (int i = 0; i < 400 && !screen().contains(text); i++) {
            Thread.sleep(50);
        }
        if (!screen().contains(text)) {
            fail("the pen never showed \"" + text + "\"; it showed:\n" + screen());
        }
    }

    /** Waits until the penlet database holds text, at most 20 seconds, and returns it. */
    String waitForDb(String text) throws Exception {
        File db = data.resolve("penlets.txt").toFile();
        for (int i = 0; i < 400; i++) {
            // A database not yet written reads as empty, so the loop keeps waiting instead of
            // failing.
            String content = db.exists() ? Files.readString(db.toPath()) : "";
            if (content.contains(text)) {
                return content;
            }
            Thread.sleep(50);
        }
        return fail("the penlet database never held " + text);
    }
}
