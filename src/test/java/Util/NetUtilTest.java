/*
 * Checks NetUtil.isInternetAvailable by pointing its two DNS hosts and two check URLs, through
 * system properties, at 127.0.0.1. The result must be true only while a socket listens on port 53
 * and url2 answers 204. A 302 from url1 alone is not enough.
 */
package Util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class NetUtilTest {

    @Test
    void internetSoComPorta53EResposta2xx() throws Exception {
        // The test keystore serves as both the server key and the client trust, and it becomes the
        // default HttpsURLConnection factory so HTTPS calls to the local server succeed.
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = NetUtilTest.class.getResourceAsStream("/local.p12")) {
            chaves.load(in, "segredo".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, "segredo".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(chaves);
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());

        // Port 0 picks a free port; paths ending in 204 get 204, all others 302, with -1 meaning
        // no body.
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(contexto));
        servidor.createContext("/", troca -> {
            troca.sendResponseHeaders(troca.getRequestURI().getPath().endsWith("204") ? 204 : 302, -1);
            troca.close();
        });
        servidor.start();
        String base = "https://127.0.0.1:" + servidor.getAddress().getPort();
        System.setProperty("netutil.dns1", "127.0.0.1");
        System.setProperty("netutil.dns2", "127.0.0.1");
        System.setProperty("netutil.url1", base + "/302");
        System.setProperty("netutil.url2", base + "/204");
        try {
            // Nothing listens on port 53 yet, so the answer is false even though url2 returns 204.
            assertFalse(NetUtil.isInternetAvailable());
            try (ServerSocket dns = new ServerSocket(53, 10, InetAddress.getByName("127.0.0.1"))) {
                assertTrue(NetUtil.isInternetAvailable());
                // With the port open, switching url2 to 302 leaves no 2xx answer, so it must turn
                // false again.
                System.setProperty("netutil.url2", base + "/302");
                assertFalse(NetUtil.isInternetAvailable());
            }
        } finally {
            servidor.stop(0);
        }
    }
}
