/*
 * Serves a minimal JSON-RPC endpoint on the loopback address, backed by an in-memory variable
 * table, so tests can check what a client stored and which cookie it sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the home-automation server (IP-Symcon), which is not here: a small JSON-RPC server
 * on 127.0.0.1 holding a table of variables. SetValue stores, GetValueString answers what is
 * stored, a plain GET answers {"IP-Symcon": version}. With a user and password set, requests
 * without the matching Basic auth are refused with 401 and store nothing.
 * By hand: java -cp target/test-classes:ANDROID_ALL_JAR standin.SymconServer PORT [/api/] [USER PASSWORD]
 */
public class SymconServer {
    public static final String VERSION = "5.0-standin";
    public final Map<Long, String> variables = new ConcurrentHashMap<>();
    /** The Cookie header of the last JSON-RPC request (null: none sent). */
    public volatile String cookie;
    private final HttpServer server;
    private String authorization;

    public SymconServer(int port, String api) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(api, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setCredentials(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("GET")) {
                answer.put("IP-Symcon", VERSION);
            } else if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                cookie = exchange.getRequestHeaders().getFirst("Cookie");
                JSONObject request = new JSONObject(body);
                JSONArray params = request.getJSONArray("params");
                answer.put("jsonrpc", "2.0").put("id", request.opt("id"));
                switch (request.getString("method")) {
                    case "SetValue":
                        variables.put(params.getLong(0), String.valueOf(params.get(1)));
                        answer.put("result", true);
                        break;
                    case "GetValueString":
                        answer.put("result", variables.getOrDefault(params.getLong(0), ""));
                        break;
                    default:
                        answer.put("error", new JSONObject().put("code", -32601).put("message", "Method not found"));
                }
            }
        } catch (Exception e) {
            // Malformed bodies get an empty 400 reply, where JSON-RPC 2.0 answers a parse error
            // with code -32700 in a response object.
            status = 400;
        }
        byte[] bytes = status == 200 ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        SymconServer server = new SymconServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "/api/");
        if (args.length > 3) {
            server.setCredentials(args[2], args[3]);
        }
        System.out.println("IP-Symcon stand-in on 127.0.0.1:" + server.getPort());
    }
}
