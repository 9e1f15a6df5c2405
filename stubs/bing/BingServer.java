package bing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for Bing's server, which can't be reached here. It serves, on 127.0.0.1, the picture
 * list {@code GET /HPImageArchive.aspx?format=js&idx=I&n=N} built from the picture files of a
 * folder (sorted by name, idx and n applied), and each picture as {@code GET /az/hprichbg/rb/NAME}
 * (404 when there is none). A folder that can't be listed answers 500.
 */
public class BingServer {
    private static final String PICTURES = "/az/hprichbg/rb/";

    /** The folder of pictures; it may be changed while the server runs. */
    public volatile File folder;
    private final HttpServer server;

    public BingServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the app's "bing.host" setting. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            send(exchange, 500, "text/plain", "no picture folder".getBytes("UTF-8"));
        } else if (path.equals("/HPImageArchive.aspx")) {
            Arrays.sort(files);
            String query = exchange.getRequestURI().getQuery();
            int idx = Math.min(param(query, "idx", 0), files.length);
            int n = Math.min(param(query, "n", 1), files.length - idx);
            StringBuilder json = new StringBuilder("{\"images\":[");
            for (int i = idx; i < idx + n; i++) {
                json.append(i > idx ? "," : "").append("{\"url\":\"").append(PICTURES).append(files[i].getName()).append("\"}");
            }
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes("UTF-8"));
        } else {
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith(PICTURES) && file.isFile()) {
                send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        }
    }

    private static int param(String query, String name, int fallback) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return Math.max(0, Integer.parseInt(pair.substring(name.length() + 1)));
            }
        }
        return fallback;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
