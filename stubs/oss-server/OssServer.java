// Stand-in for Alibaba Cloud OSS, its STS token server and the app server's upload-callback endpoint (README.md).
// Run: java stubs/oss-server/OssServer.java PORT
package ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class OssServer {
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    public final List<String> callbackBodies = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        System.out.println("OSS stand-in on http://127.0.0.1:" + new OssServer(Integer.parseInt(args[0])).port());
    }

    public OssServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // an upload's callback may come back to this server
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, UTF_8);
        if (name.equals("sts")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, "{\"StatusCode\":200,\"AccessKeyId\":\"" + UUID.randomUUID() + "\",\"AccessKeySecret\":\""
                    + UUID.randomUUID() + "\",\"SecurityToken\":\"" + token + "\",\"Expiration\":\""
                    + Instant.ofEpochSecond(Instant.now().getEpochSecond() + 3600) + "\"}");
        } else if (name.equals("callback")) {
            System.out.println("callback: " + text);
            callbackBodies.add(text);
            reply(exchange, 200, "{\"Status\":\"OK\",\"filename\":\"" + text.substring(text.indexOf('=') + 1) + "\"}");
        } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("x-oss-security-token")))) {
            // Reached when the security token was not issued by /sts. No request signature is
            // checked, unlike OSS, which rejects a request whose signature does not match.
            reply(exchange, 403, "<Error><Code>AccessDenied</Code></Error>");
        } else if (exchange.getRequestMethod().equals("PUT")) {
            objects.put(name, body);
            String callback = exchange.getRequestHeaders().getFirst("x-oss-callback");
            if (callback == null) {
                reply(exchange, 200, "");
                return;
            }
            String json = new String(Base64.getDecoder().decode(callback), UTF_8);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(field(json, "callbackUrl")).openConnection();
                connection.setDoOutput(true);
                connection.getOutputStream().write(field(json, "callbackBody")
                        .replace("${object}", name.substring(name.indexOf('/') + 1)).getBytes(UTF_8));
                if (connection.getResponseCode() == 200) {
                    reply(exchange, 200, new String(connection.getInputStream().readAllBytes(), UTF_8));
                    return;
                }
            } catch (IOException e) {
                System.out.println("callback failed: " + e);
            }
            reply(exchange, 203, "<Error><Code>CallbackFailed</Code></Error>");
        } else if (objects.containsKey(name)) {
            // Any method other than PUT on a stored key returns its bytes, unlike OSS, where
            // DELETE removes the object.
            exchange.sendResponseHeaders(200, objects.get(name).length);
            exchange.getResponseBody().write(objects.get(name));
            exchange.close();
        } else {
            reply(exchange, 404, "<Error><Code>NoSuchKey</Code></Error>");
        }
    }

    private static String field(String json, String name) {
        return json.replaceFirst(".*\"" + name + "\":\"(.*?)\".*", "$1").replace("\\/", "/");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
