// Stand-in for the firmware update server (http://updates.example): serves the update info text
// /upd/aurabox/firmware_dev.txt and the firmware file it names, on 127.0.0.1. The app reaches it
// through the JVM's HTTP proxy setting (useAsProxy), with its own URLs unchanged.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateServer {
    public static final String INFO_PATH = "/upd/aurabox/firmware_dev.txt";

    private final HttpServer server;
    private final String sha1;
    private String oldHost, oldPort;

    /** Starts serving firmware as version on an ephemeral port. */
    public UpdateServer(byte[] firmware, int version) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(firmware))
                sb.append(String.format("%02x", b & 0xFF));
            sha1 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String filePath = "/upd/aurabox/firmware_" + version + ".bin";
        // The text ends with its closing brace, no newline after it.
        byte[] info = ("{\"version\":" + version + ",\"firmwareURL\":\"http://updates.example" + filePath
                + "\",\"sha1\":\"" + sha1 + "\"}").getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(INFO_PATH, info);
        serve(filePath, firmware);
        server.start();
    }

    private void serve(final String path, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getSha1() {
        return sha1;
    }

    /** Sends the JVM's http:// requests (the app's fixed URLs) to this server. */
    public void useAsProxy() {
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** Puts the proxy setting back as it was before useAsProxy. */
    public void restoreProxy() {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
    }

    private static void restore(String key, String value) {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    /** Restores the proxy setting and stops the server. */
    public void stop() {
        restoreProxy();
        server.stop(0);
    }
}
