/*
 * Stand-in for the web addresses the app reaches (the Altmetric API, the demo library, the update
 * JSON and the update log): a small HTTP proxy on this machine that serves files from one folder,
 * <folder>/<host>/<path>; a query string is left out of the file name. The app reaches it through
 * Java's standard http.proxyHost and http.proxyPort settings, so no address in the code changes.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class WebHost {
    private final HttpServer server;

    private WebHost(HttpServer server) {
        this.server = server;
    }

    /** Serves the folder on a free loopback port and points Java's HTTP proxy settings at it. */
    public static WebHost start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        File root = folder.getCanonicalFile();
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            File file = new File(root, host + uri.getPath()).getCanonicalFile();
            boolean found = file.getPath().startsWith(root.getPath()) && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : ("Not found: " + uri).getBytes();
            if (found && file.getName().endsWith(".json"))
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return new WebHost(server);
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
