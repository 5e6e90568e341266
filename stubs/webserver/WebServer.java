/*
 * Stand-in for the project's web server, which can't be had here: a small local HTTP server
 * (JDK's com.sun.net.httpserver) that does the real work on the files it is given and on what it
 * receives. Point Settings2.serverUrl at url() to use it.
 *
 *   GET  /files/<path>           the file under <root>/files/<path>; a path ending in "/" lists the
 *                                folder's file names, one a line
 *   POST /fly/mail-igc           multipart (mailto, message, igc file): stored under
 *                                <root>/received/mail-igc/, answered "ok ..." or "error ..."
 *   POST /fly/upload-igc         multipart (account fields, igc file): stored under
 *                                <root>/received/upload-igc/, answered the same way
 *   POST /flyme/post-error-log   the raw body: stored under <root>/received/post-error-log/
 *   POST /flyme/livetrack        "user;password;lat;lon;alt;time" keeps the user's latest position
 *                                ("user;password" only asks); answered "id;user;lat;lon;alt;time",
 *                                a line for every other pilot, id numbering users as first seen
 *
 * Start it by hand with: java -cp target/classes webserver.WebServer <root> [port]
 */
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebServer {
    private final HttpServer server;
    private final File root;
    private final Map<String, String> pilots = new LinkedHashMap<>();

    public WebServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", this::files);
        server.createContext("/fly/mail-igc", ex -> multipart(ex, "mail-igc", "mailto"));
        server.createContext("/fly/upload-igc", ex -> multipart(ex, "upload-igc", "user"));
        server.createContext("/flyme/post-error-log", this::errorLog);
        server.createContext("/flyme/livetrack", this::livetrack);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Where POSTed data of one endpoint is kept. */
    public File received(String endpoint) {
        return new File(root, "received/" + endpoint);
    }

    public void stop() {
        server.stop(0);
    }

    private void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/files/".length());
        File f = new File(root, "files/" + path);
        if (path.contains("..") || !f.exists()) {
            answer(ex, 404, "not found: " + path);
        } else if (f.isDirectory()) {
            StringBuilder sb = new StringBuilder();
            String[] names = f.list();
            java.util.Arrays.sort(names);
            for (String n : names)
                if (new File(f, n).isFile()) sb.append(n).append('\n');
            answer(ex, 200, sb.toString());
        } else {
            answer(ex, 200, Files.readAllBytes(f.toPath()));
        }
    }

    private void multipart(HttpExchange ex, String endpoint, String requiredField) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || !type.contains("boundary=")) {
            answer(ex, 400, "error: not multipart");
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = between(headers, "name=\"", "\"");
            String fname = between(headers, "filename=\"", "\"");
            if (fname != null) {
                fileName = fname;
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name != null) {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String required = fields.get(requiredField);
        if (required == null || required.isEmpty()) {
            answer(ex, 200, "error: " + requiredField + " missing");
            return;
        }
        if (file == null) {
            answer(ex, 200, "error: no file");
            return;
        }
        File dir = new File(received(endpoint), String.valueOf(System.nanoTime()));
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), file);
        StringBuilder fieldText = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet())
            fieldText.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        Files.write(new File(dir, "fields.txt").toPath(), fieldText.toString().getBytes(StandardCharsets.UTF_8));
        answer(ex, 200, "ok " + fileName + " " + file.length + " bytes for " + required);
    }

    private void errorLog(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        File dir = received("post-error-log");
        dir.mkdirs();
        File f = new File(dir, System.nanoTime() + ".log");
        Files.write(f.toPath(), body);
        answer(ex, 200, "ok " + body.length + " bytes stored as " + f.getName());
    }

    private void livetrack(HttpExchange ex) throws IOException {
        // "user;password;lat;lon;alt;time" stores the user's position, "user;password" only asks
        String[] f = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim().split(";");
        StringBuilder others = new StringBuilder();
        synchronized (pilots) {
            if (f.length >= 6)
                pilots.put(f[0], f[2] + ";" + f[3] + ";" + f[4] + ";" + f[5]);
            int id = 0;
            for (Map.Entry<String, String> e : pilots.entrySet()) {
                id++;
                if (!e.getKey().equals(f[0]))
                    others.append(id).append(';').append(e.getKey()).append(';').append(e.getValue()).append('\n');
            }
        }
        answer(ex, 200, others.toString());
    }

    private static String between(String s, String start, String end) {
        int i = s.indexOf(start);
        if (i < 0) return null;
        int j = s.indexOf(end, i + start.length());
        return j < 0 ? null : s.substring(i + start.length(), j);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        answer(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        WebServer s = new WebServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + args[0] + " at " + s.url());
    }
}
