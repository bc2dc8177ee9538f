/*
 * Stand-in for the promo config host that PromoBanner fetches from (raw.githubusercontent.com),
 * which can't be reached from here: a small HTTPS static file server on port 443 of this machine.
 * It serves the files below a folder by their URL path, query ignored, and answers 404 for a file
 * it lacks. Settings alone point the app here: -Djdk.net.hosts.file=stubs/hosts maps the host name
 * to 127.0.0.1, and -Djavax.net.ssl.trustStore=stubs/host.p12 trusts the self-signed certificate,
 * which this server also presents.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PromoConfigHost {
    private final HttpsServer server;

    private PromoConfigHost(HttpsServer server) {
        this.server = server;
    }

    /** Serves the files below root until stop. */
    public static PromoConfigHost start(Path root) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path base = root.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                // No Content-Type header is sent; raw.githubusercontent.com sends one with each
                // file.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return new PromoConfigHost(server);
    }

    public void stop() {
        server.stop(0);
    }
}
