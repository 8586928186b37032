// Stand-in for the pen maker's update service: a small HTTP server on localhost that answers from
// a folder of builds, FOLDER/T/B/ for each device type T and build B, holding B's update.xml and
// its files under their group folders.
//   GET /services/lsupdateservice/getDeviceUpdates?serialNumber=S&deviceType=T&version=V
//       http://HOST/T/B/ for the newest build B of T when it is newer than V, else an empty body
//   GET /services/lsupdateservice/getInternalBuilds?deviceType=T
//       <updates><update version="B"/>...</updates>, oldest build first
//   GET /services/lsupdateservice/getSpecificBuild?deviceType=T&build=B
//       http://HOST/T/B/ when that build exists, else 404
//   GET /T/B/...  the file
// Each answer goes out in one write, so its body is there as soon as its headers are.
// java -cp target/classes stubs.UpdateService PORT FOLDER
package stubs;

import com.belravan.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateService {
    private static final String SERVICE = "/services/lsupdateservice/";

    private final File folder;

    public UpdateService(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: UpdateService PORT FOLDER");
            System.exit(2);
        }
        UpdateService service = new UpdateService(new File(args[1]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("update service on " + server.getLocalSocketAddress() + ", serving " + args[1]);
            for (;;) {
                Socket socket = server.accept();
                new Thread(() -> service.handle(socket)).start();
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String host = "localhost";
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = line.substring(5).trim();
                }
            }
            if (request == null) {
                return;
            }
            String target = request.split(" ")[1];
            Answer answer = answer(target, host);
            System.out.println(request + " -> " + answer.status);
            byte[] head = ("HTTP/1.1 " + answer.status + "\r\nContent-Length: " + answer.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
            byte[] all = new byte[head.length + answer.body.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(answer.body, 0, all, head.length, answer.body.length);
            OutputStream out = s.getOutputStream();
            out.write(all);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("request failed: " + e);
        }
    }

    private static final class Answer {
        final String status;
        final byte[] body;

        Answer(String status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        Answer(String text) {
            this("200 OK", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Answer NOT_FOUND = new Answer("404 Not Found", "not found".getBytes(StandardCharsets.UTF_8));

    Answer answer(String target, String host) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
        if (path.startsWith(SERVICE)) {
            String type = query.getOrDefault("deviceType", "");
            List<Version> builds = builds(type);
            switch (path.substring(SERVICE.length())) {
                case "getDeviceUpdates":
                    Version current = new Version(query.getOrDefault("version", ""));
                    if (builds.isEmpty() || builds.get(builds.size() - 1).compareTo(current) <= 0) {
                        return new Answer("");
                    }
                    return new Answer(location(host, type, builds.get(builds.size() - 1).toString()));
                case "getInternalBuilds":
                    StringBuilder xml = new StringBuilder("<updates>");
                    for (Version b : builds) {
                        xml.append("<update version=\"").append(b).append("\"/>");
                    }
                    return new Answer(xml.append("</updates>").toString());
                case "getSpecificBuild":
                    String build = query.getOrDefault("build", "");
                    if (!build.isEmpty() && new File(folder, type + "/" + build + "/update.xml").isFile()) {
                        return new Answer(location(host, type, build));
                    }
                    return NOT_FOUND;
                default:
                    return NOT_FOUND;
            }
        }
        File file = new File(folder, URLDecoder.decode(path, StandardCharsets.UTF_8));
        return file.isFile() ? new Answer("200 OK", Files.readAllBytes(file.toPath())) : NOT_FOUND;
    }

    private static String location(String host, String type, String build) {
        return "http://" + host + "/" + type + "/" + build + "/";
    }

    /** The builds of a device type, oldest first: its folders that hold an update.xml. */
    private List<Version> builds(String type) {
        List<Version> builds = new ArrayList<>();
        File[] dirs = new File(folder, type).listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (new File(dir, "update.xml").isFile()) {
                try {
                    builds.add(new Version(dir.getName()));
                } catch (IllegalArgumentException e) {
                    // not a build folder
                }
            }
        }
        builds.sort((a, b) -> a.compareTo(b));
        return builds;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
