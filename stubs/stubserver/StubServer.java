/*
 * Stand-in for the servers the app talks to and that can't be had here: the weather service, the
 * news feed, the update / holiday host and the APK host. One small HTTP server that serves the files
 * of its data folder: a request for http://HOST/PATH is answered with DATA/HOST/PATH (with a query
 * string Q, DATA/HOST/PATH/Q, URL-decoded); anything it lacks is 404. The app reaches it as an HTTP
 * proxy (the JVM's http.proxyHost / http.proxyPort), so the URLs in the code stay as they are.
 * https://HOST/PATH is served the same way: a second port answers CONNECT (the JVM's
 * https.proxyHost / https.proxyPort) with a tunnel to an HTTPS copy of the server, whose self-signed
 * certificate names each HOST folder of the data folder; keytool makes it at start. Clients trust it
 * through trustingSocketFactory().
 *
 * Start by hand: java -cp target/classes stubserver.StubServer [port] [data folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    private static final char[] STORE_PASSWORD = "stubserver".toCharArray();

    private final HttpServer server;
    private volatile File dataDir;
    private HttpsServer https;
    private ServerSocket tunnels;
    private KeyStore keyStore;

    private StubServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final StubServer stub = new StubServer(http, dataDir);
        http.createContext("/", stub::handle);
        http.start();
        try {
            stub.startHttps();
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The port that answers CONNECT, for https.proxyPort. */
    public int getTunnelPort() {
        return tunnels.getLocalPort();
    }

    /** Trusts this server's certificate alone, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private void startHttps() throws IOException, GeneralSecurityException, InterruptedException {
        File store = File.createTempFile("stubserver", ".p12");
        store.delete();
        store.deleteOnExit();
        List<String> names = new ArrayList<>();
        String[] hosts = dataDir.list();
        for (String host : hosts == null ? new String[0] : hosts) {
            names.add("dns:" + host);
        }
        String password = new String(STORE_PASSWORD);
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stubserver", "-ext", "SAN=" + String.join(",", names), "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::handle);
        https.start();
        tunnels = new ServerSocket(0, 0, https.getAddress().getAddress());
        startDaemon(() -> {
            while (!tunnels.isClosed()) {
                try {
                    Socket client = tunnels.accept();
                    startDaemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void startDaemon(Runnable task) {
        Thread thread = new Thread(task, "stubserver");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads a CONNECT request head up to its empty line, answers 200 and then relays the bytes. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket("127.0.0.1", https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            int last = 0;
            while (last != 0x0d0a0d0a) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last = (last << 8) | b;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            startDaemon(() -> relay(in, target));
            relay(target.getInputStream(), c);
        } catch (IOException e) {
            // the client or the HTTPS server went away
        }
    }

    private static void relay(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed the tunnel
        }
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
        System.out.println("stub server on 127.0.0.1:" + stub.getPort() + " (https tunnels on "
                + stub.getTunnelPort() + ") serving " + data);
    }
}
