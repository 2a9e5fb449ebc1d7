// Stand-in for the crash agent's server (com.testin.agent, NetUtils.buildUrl("/cpi/crash")).
// Answers /cpi/crash posts on 127.0.0.1 and keeps every post it received. useAsProxy() points the
// JVM's http proxy at it, so the agent's fixed http:// URL reaches it unchanged.
package stubs;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashServer {
    /** One post: its Upload-Json mode ("register", "submore", "sdkcatch") and its body. */
    public static class Post {
        public final String mode;
        public final String body;

        Post(String mode, String body) {
            this.mode = mode;
            this.body = body;
        }
    }

    public final List<Post> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private String oldHost, oldPort;

    public CrashServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cpi/crash", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        String header = ex.getRequestHeaders().getFirst("Upload-Json");
        String mode = header == null ? null : JSON.parseObject(header).getString("mode");
        posts.add(new Post(mode, buf.toString()));
        // register gets the settings AgentInitializer saves ("to" in seconds); reports only read "en"
        String reply = "register".equals(mode)
                ? "{\"en\":0,\"to\":30,\"po\":0,\"rc\":0,\"mc\":0,\"ep\":0,\"lv\":\"1\",\"tag\":\"stand-in\"}"
                : "{\"en\":0}";
        byte[] out = reply.getBytes("UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Sends the JVM's http:// traffic to this server. */
    public void useAsProxy() {
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Restores the proxy settings and stops the server. */
    public void stop() {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        server.stop(0);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }
}
