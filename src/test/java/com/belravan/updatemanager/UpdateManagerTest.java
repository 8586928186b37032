/*
 * Runs the update penlet end to end against the fixture's service and checks what it shows, prints
 * and writes to penlets.txt, the penlet database whose tab-separated rows these tests seed and
 * match. The reason and parameters passed to start choose the path, such as an update URL or
 * autoUpdate. Commands delivered through PenRuntime stand for key presses, taps and requests.
 * trickler and trickle send the sample files slowly, to test a redirect that arrives after its
 * headers and a deactivation during a download.
 */
package com.belravan.updatemanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belravan.penlet.PenRuntime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class UpdateManagerTest extends PenFixture {
    /**
     * IDs of the two penlets in the sample builds; database rows are found by them.
     */
    static final String NOTEPAD = "0f3a6c1e-0000-4000-8000-00000000a001";
    static final String PLANNER = "0f3a6c1e-0000-4000-8000-00000000b001";

    /**
     * Clearing the screen first makes the returned text hold only what was printed while this
     * command ran.
     */
    String step(UpdateManager penlet, String command) {
        screen.reset();
        PenRuntime.deliver(penlet, command);
        return screen();
    }

    @Test
    void plainActivationInstallsTheNewestBuild() throws Exception {
        start(1);
        String db = waitForDb(PLANNER);
        // The row fields matched here are the ID, version, build, group name, group version and
        // folder, followed by two flags.
        assertTrue(db.contains(NOTEPAD + "\t1.2\t14\tBelravan Smartpen Update\t2.0\tSystem\ttrue\tfalse\t"), db);
        assertTrue(db.contains(PLANNER + "\t1.1\t7\tPaper Products\t2.0\tPaper\tfalse\ttrue\t"), db);
        assertTrue(Files.exists(data.resolve("firmware/firmware.dfu")));
        assertTrue(screen().contains("[screen] Locating update service..."), screen());
        waitFor("[pen] install finished");
    }

    @Test
    void upToDateWhenTheServiceHasNothingNewerOrThePenletsMatch() throws Exception {
        start(1);
        waitForDb(PLANNER);
        // With the pen's build at 2.0, the service is expected to offer nothing newer. The third
        // start names build 2.0 directly, and since its penlets match the database, nothing is
        // downloaded.
        System.setProperty("sys.fw.build", "2.0");
        screen.reset();
        start(1);
        waitFor("Everything is up to date");
        screen.reset();
        start(1, "http://localhost:" + port + "/4/2.0/");
        waitFor("Everything is up to date");
        assertFalse(screen().contains("Downloading"), screen());
    }

    @Test
    void autoUpdateAsksTheServiceLikeAPlainActivation() throws Exception {
        start(1, "autoUpdate");
        waitForDb(NOTEPAD + "\t1.2\t14");
        assertTrue(screen().contains("Locating update service"), screen());
    }

    @Test
    void developerMenuListsTheBuildsAndInstallsThePickedOne() throws Exception {
        Path builds = Files.createDirectories(data.resolve("service"));
        // Links folder 5 to the sample builds of folder 4, so a pen of type 5 reads the same
        // builds from a new service.
        Files.createSymbolicLink(builds.resolve("5"), Path.of("stubs/updates/4").toAbsolutePath());
        System.setProperty("net.lsserver", "localhost:" + serve(builds.toString())); // only pen type 5 has builds
        System.setProperty("pen.type", "5");
        System.setProperty("pen.developerMode", "1");
        UpdateManager penlet = start(1);
        assertTrue(screen().contains("[screen] Check for updates"), screen());
        // Developer mode opens a menu instead of updating; down and right open the list of builds,
        // which moves like any menu.
        assertTrue(step(penlet, "down").contains("[screen] Get specific update"));
        assertTrue(step(penlet, "right").contains("[screen] 1.0"));
        assertTrue(step(penlet, "down").contains("[screen] 2.0"));
        assertTrue(step(penlet, "up").contains("[screen] 1.0"));
        // Right on 1.0 installs that build, so the rows carry version 1.0 and build 10.
        step(penlet, "right");
        String db = waitForDb(PLANNER);
        assertTrue(db.contains(NOTEPAD + "\t1.0\t10\tBelravan Smartpen Update\t1.0"), db);
        waitFor("[pen] install finished");
        // Left at the top menu is expected to hand the pen back.
        assertTrue(step(penlet, "left").contains("hands the pen back"));
    }

    @Test
    void tapOnArea100PlaysTheSelectSound() throws Exception {
        System.setProperty("sys.fw.build", "2.0");
        UpdateManager penlet = start(0);
        // With the build at 2.0 there is nothing to install, so the check still ends up to date
        // after the tap.
        assertTrue(step(penlet, "tap 100").contains("[pen] played the sound (audio/x-wav"));
        waitFor("Everything is up to date");
    }

    @Test
    void requestMarkLastUpdateIsAnsweredUpdated() throws Exception {
        PenRuntime.deliver(start(0), "request markLastUpdate");
        waitFor("[pen] request markLastUpdate answered: updated");
    }

    @Test
    void backgroundRequestDownloadsSilentlyAndTheNextActivationInstallsIt() throws Exception {
        UpdateManager penlet = start(0);
        // A check request downloads in the background: it answers yes with nothing on screen and
        // nothing installed. The later activation finds the files already there and installs them
        // without downloading.
        PenRuntime.deliver(penlet, "request check");
        waitFor("answered: yes");
        assertFalse(screen().contains("[screen]"), screen());
        assertFalse(screen().contains("installed"), screen());
        screen.reset();
        penlet.activateApp(1, new Object[0]);
        waitForDb(PLANNER);
        assertFalse(screen().contains("Downloading"), screen());
    }

    @Test
    void lowBatteryOffUsbShowsTheBatteryErrorAndOnUsbUpdates() throws Exception {
        // With this battery setting, the penlet is expected to stop with the battery error before
        // contacting the service, and to go on once USB is connected.
        System.setProperty("pen.batteryLevel", "100");
        start(1);
        waitFor("[screen] [icon] Battery low");
        assertFalse(screen().contains("Locating"), screen());
        System.setProperty("pen.usbConnected", "true");
        start(1);
        waitForDb(PLANNER);
    }

    @Test
    void recordingShowsTheRecordingMessageAndHandsThePenBack() throws Exception {
        System.setProperty("pen.recording", "true");
        UpdateManager penlet = start(1);
        assertTrue(screen().contains("[screen] Recording in progress"), screen());
        // While recording, right hands the pen back and a tap plays no sound.
        assertTrue(step(penlet, "right").contains("hands the pen back"));
        assertFalse(step(penlet, "tap 100").contains("played"));
    }

    @Test
    void missingBundleShowsTheReadError() throws Exception {
        start(1, "http://localhost:" + port + "/4/9.9/");
        waitFor("[screen] [icon] Cannot read the update");
        // The error's icon must lead the text; a trailing icon would print update [icon].
        assertFalse(screen().contains("update [icon]"), screen());
    }

    @Test
    void samePenletVersionIsUpdatedWhenItsGroupIsNewerAndItsBuildHigher() throws Exception {
        // Seeds the database. The notepad row has the same version 1.2 but build 13, in group
        // version 1.0. The planner row already matches, and a third row belongs to the same group
        // but not to the bundle.
        Files.writeString(data.resolve("penlets.txt"), String.join("\n",
                NOTEPAD + "\t1.2\t13\tBelravan Smartpen Update\t1.0\tSystem\ttrue\tfalse\t7\tp/notepad.jar",
                PLANNER + "\t1.1\t7\tPaper Products\t2.0\tPaper\tfalse\ttrue\t7\tp/planner.jar",
                "other\t3.0\t1\tBelravan Smartpen Update\t1.0\tOld\tfalse\tfalse\t7\tp/other.jar"));
        start(1);
        String db = waitForDb(NOTEPAD + "\t1.2\t14");
        waitFor("[pen] install finished");
        // planner already matches, so it is not installed again.
        assertFalse(screen().contains("installed penlet " + PLANNER), screen());
        // The notepad row is rewritten with build 14 and group version 2.0, and its field after
        // the flags goes from 7 to 0. The unlisted other row keeps its version and file but takes
        // the new group version, folder and flags.
        assertTrue(db.contains(NOTEPAD + "\t1.2\t14\tBelravan Smartpen Update\t2.0\tSystem\ttrue\tfalse\t0\t"), db);
        assertTrue(db.contains("other\t3.0\t1\tBelravan Smartpen Update\t2.0\tSystem\ttrue\tfalse\t7\tp/other.jar"), db);
    }

    @Test
    void unreachableServiceShowsTheReadError() throws Exception {
        // Closing the socket at once leaves a port where nothing listens, so the penlet's
        // connection fails.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("net.lsserver", "localhost:" + free.getLocalPort());
        }
        start(1);
        waitFor("[screen] [icon] Cannot read the update");
    }

    @Test
    void aLocationThatArrivesAfterItsHeadersIsFollowed() throws Exception {
        try (ServerSocket trickling = trickler()) {
            System.setProperty("net.lsserver", "localhost:" + trickling.getLocalPort());
            start(1);
            // trickler answers the service lookup with build 2.0's location, sent only after a
            // pause following the headers; the penlet must still follow it.
            waitForDb(PLANNER);
        }
    }

    @Test
    void deactivationStopsARunningDownload() throws Exception {
        try (ServerSocket trickling = trickler()) {
            UpdateManager penlet = start(1, "http://localhost:" + trickling.getLocalPort() + "/4/2.0/");
            waitFor("Downloading Firmware");
            // Deactivating while the firmware trickles in must stop this download and every later
            // step.
            penlet.deactivateApp(0);
            Thread.sleep(5000); // the three files would take 3 seconds
            assertFalse(screen().contains("[pen]"), screen()); // no firmware, penlet or finished install
            Path db = data.resolve("penlets.txt");
            // An absent or blank database both count as no row.
            assertFalse(Files.exists(db) && !Files.readString(db).isBlank(), "a penlet database row");
        }
    }

    /** Starts a server that answers each request as trickle does. */
    static ServerSocket trickler() throws IOException {
        ServerSocket trickling = new ServerSocket(0);
        Thread server = new Thread(() -> {
            // Accepts until the test's try-with-resources closes the server socket, which ends
            // accept with an IOException.
            try {
                for (;;) {
                    Socket s = trickling.accept();
                    // One thread per connection, so several files can be sent at once.
                    new Thread(() -> trickle(s)).start();
                }
            } catch (IOException e) {
                // the test is over
            }
        });
        server.setDaemon(true);
        server.start();
        return trickling;
    }

    /**
     * Answers with a file of the sample builds, or to the update service with the location of build
     * 2.0 on the fixture's service; each body but update.xml's comes in ten pieces over a second,
     * the first after the headers.
     */
    static void trickle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // The request line's second word is the path; the rest of the headers are read up to
            // the blank line before any reply.
            String path = in.readLine().split(" ")[1];
            while (!in.readLine().isEmpty()) {
                // the request's headers
            }
            // A path under /services/ is the service lookup and gets build 2.0's location on the
            // fixture's own service; any other path is read from the sample folder.
            byte[] body = path.startsWith("/services/") ? ("http://localhost:" + port + "/4/2.0/").getBytes()
                    : Files.readAllBytes(Path.of("stubs/updates" + path));
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
            // update.xml comes in one piece and other bodies in ten; each piece waits 100 ms, so a
            // ten-piece body takes about a second.
            int pieces = path.endsWith(".xml") ? 1 : 10;
            for (int i = 0; i < pieces; i++) {
                Thread.sleep(100);
                // Integer division makes the pieces cover the body exactly: a 25-byte body in ten
                // pieces is cut at 0, 2, 5, 7, 10, 12, 15, 17, 20 and 22, with the last piece
                // ending at 25.
                int from = i * body.length / pieces;
                out.write(body, from, (i + 1) * body.length / pieces - from);
                out.flush();
            }
        } catch (Exception e) {
            // the penlet closed the connection
        }
    }
}
