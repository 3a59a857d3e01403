/*
 * Decides whether the internet is reachable in two stages. First it makes a TCP connect to port 53
 * on one of two DNS hosts, then an HTTPS GET to one of two URLs that must answer with a 2xx
 * status. Each host and URL can be overridden through a system property. Every exception counts as
 * a failure, so the public check only ever returns true or false.
 */
package Util;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class NetUtil {

    private NetUtil() {
    }

    /**
     * Each second target is tried only when the first fails. The worst case is two 2-second
     * connects plus two HTTPS attempts of up to 3 seconds to connect and 3 to read, about 16
     * seconds, and name resolution is not bounded by these timeouts.
     */
    public static boolean isInternetAvailable() {
        boolean tcpOk = tryTcp(System.getProperty("netutil.dns1", "1.1.1.1"), 53, 2000) || tryTcp(System.getProperty("netutil.dns2", "8.8.8.8"), 53, 2000);
        if (!tcpOk) {
            return false;
        }

        return tryHttps204(System.getProperty("netutil.url1", "https://www.google.com/generate_204"), 3000)
                || tryHttps204(System.getProperty("netutil.url2", "https://www.gstatic.com/generate_204"), 3000);
    }

    /**
     * Resolves the host and connects within the timeout; the socket is closed right away, and an
     * unresolvable or refusing host returns false.
     */
    private static boolean tryTcp(String host, int port, int timeoutMs) {
        try {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), timeoutMs);
                return true;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean tryHttps204(String urlStr, int timeoutMs) {
        HttpsURLConnection conexao = null;
        try {
            conexao = (HttpsURLConnection) new URL(urlStr).openConnection();
            // Redirects are not followed, so a 3xx answer counts as failure instead of reaching
            // some other page.
            conexao.setInstanceFollowRedirects(false);
            conexao.setConnectTimeout(timeoutMs);
            conexao.setReadTimeout(timeoutMs);
            conexao.setRequestMethod("GET");

            int code = conexao.getResponseCode();
            // Any status from 200 to 299 succeeds; the separate 204 test is already inside that
            // range.
            return code == 204 || (code >= 200 && code < 300);
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conexao != null) {
                try {
                    conexao.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Prints the result of one check to standard error for manual runs.
     */
    public static void main(String[] args) {
        if (isInternetAvailable()) {
            System.err.println("ok");
        } else {
            System.err.println("Sem internet .");
        }
    }

}
