/*
 * Stand-in for the servers the app talks to and that can't be had here: the weather service, the
 * news feed, the update / holiday host and the APK host. One small HTTP server that serves the files
 * of its data folder: a request for http://HOST/PATH is answered with DATA/HOST/PATH (with a query
 * string Q, DATA/HOST/PATH/Q, URL-decoded); anything it lacks is 404. The app reaches it as an HTTP
 * proxy (the JVM's http.proxyHost / http.proxyPort), so the URLs in the code stay as they are.
 *
 * Start by hand: java -cp target/classes stubserver.StubServer [port] [data folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;

public class StubServer {

    private final HttpServer server;
    private volatile File dataDir;

    private StubServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final StubServer stub = new StubServer(http, dataDir);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves another data folder from now on. */
    public void setDataDir(File dataDir) {
        this.dataDir = dataDir;
    }

    private File resolve(URI uri, String hostHeader) throws IOException {
        String host = uri.getHost() != null ? uri.getHost() : hostHeader;
        if (host == null) {
            return null;
        }
        host = host.replaceFirst(":\\d+$", "");
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (uri.getRawQuery() != null) {
            path = path + "/" + URLDecoder.decode(uri.getRawQuery(), "UTF-8");
        }
        if (host.contains("..") || path.contains("..")) {
            return null;
        }
        return new File(new File(dataDir, host), path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            File file = resolve(exchange.getRequestURI(), exchange.getRequestHeaders().getFirst("Host"));
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String name = file.getName();
            String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : name.endsWith(".png") ? "image/png"
                    : "application/json; charset=utf-8";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer stub = start(port, data);
        System.out.println("stub server on 127.0.0.1:" + stub.getPort() + " serving " + data);
    }
}
