/*
 * Keeps one stub server for the whole test JVM. The first start() call launches it and installs
 * its trusting socket factory as the HTTPS default. Every call then resets its data directory to
 * the shipped stubs and routes the JVM's proxy properties to it, so a test that redirected the
 * server starts clean.
 */
package com.lorvidor.calendar;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/**
 * Starts the stub server (stubs/stubserver) once per test JVM and points the JVM's HTTP and HTTPS
 * proxies at it, trusting its certificate, so the hosts the app names are answered from stubs/data.
 */
public final class TestServer {

    public static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");
    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0, DATA);
                HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reset on every call, so a caller that wants other data must call setDataDir after
        // start(), as UpdateTest does; HTTPS goes through the tunnel port and plain HTTP through
        // the main port.
        server.setDataDir(DATA);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
        return server;
    }
}
