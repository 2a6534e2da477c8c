/*
 * Serves HTTPS on the loopback address at port 443, using the key and certificate loaded from
 * target/site-tls/site.p12. One handler appends a record of each exchange to requests and only
 * then answers it. Tests read requests and set status from their own thread while the server's
 * thread writes. The constructor starts the server and close stops it, which suits
 * try-with-resources.
 */
package app.shell;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test helper: the game site, which can't be had here, as a local HTTPS server on port 443 under the
 * site's names (surefire maps them to this machine). It records each request (method, path, cookie,
 * body), answers a POST with the status a test picks and a GET with a picture.
 */
final class SiteServer implements AutoCloseable {
    /**
     * Each entry is {method, request URI as sent, first Cookie header or null, body decoded as
     * UTF-8}; the copy-on-write list lets a test iterate while the handler appends.
     */
    final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Applies only to non-GET requests; volatile, so a value the test sets is seen by the server
     * thread.
     */
    volatile int status = 200;
    private final HttpsServer server;

    SiteServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/site-tls/site.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean get = exchange.getRequestMethod().equals("GET");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("Cookie"), body});
            byte[] answer = get ? Files.readAllBytes(Paths.get("src/main/res/drawable/garretec_splash_illustration.png")) : "{}".getBytes();
            // A GET always gets 200 whatever status holds, and every other method gets status with
            // a "{}" body.
            exchange.sendResponseHeaders(get ? 200 : status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    List<String[]> posts() {
        return requests.stream().filter(r -> r[0].equals("POST")).collect(java.util.stream.Collectors.toList());
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
