// Stand-in for a Nacos server: the few HTTP calls of nacos-client 1.4.6 (login, instance registration, beat) on 127.0.0.1.
package nacosserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Takes any credentials and answers login with a new random token, where a Nacos server with auth
 * on checks them; it keeps no instances, so a list query under the instance path gets "ok", not
 * the instance list.
 */
public class NacosServer implements AutoCloseable {
    private static final Log log = LogFactory.getLog(NacosServer.class);
    /** Each request as "METHOD uri body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public NacosServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/nacos/v1/auth/users/login",
                e -> answer(e, "{\"accessToken\":\"" + UUID.randomUUID() + "\",\"tokenTtl\":18000}"));
        server.createContext("/nacos/v1/ns/instance", e -> answer(e,
                e.getRequestURI().getPath().endsWith("/beat") ? "{\"clientBeatInterval\":5000,\"code\":10200}" : "ok"));
        server.start();
    }

    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                request.write(buffer, 0, n);
            }
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request.toString("UTF-8");
        requests.add(line);
        log.info("nacos request: " + line);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
