// Stand-in for the app's server (stubs/server): its start, and the HTTP acts it dispatches.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's server, with the acts, events and pages the app's code calls and reads.
 * HTTP on host:port: POST /SERV.act.do with a JSON body (sent as text/plain), the token in
 * X-XSRF-TOKEN, the device in X-DEVICE-NAME; JSON replies. The long connection (Sockets) on
 * socketPort. Data in memory, seeded from stubs/server/seed.json; SMS codes are printed on stdout.
 *
 * Start: mvn -q test-compile exec:java (reads stubs/server/server.properties). Tests:
 * StandInServer.start(0) on a free loopback port, getPort(), stop().
 */
public class StandInServer {

    static final File DIR = new File("stubs/server");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Data data;
    private final Acts acts;
    private final Sockets sockets;

    private StandInServer(String host, int port, int socketPort, File dir) throws IOException {
        try {
            data = new Data(new File(dir, "seed.json"), new File(dir, "rsa-private.pem"));
        } catch (JSONException e) {
            throw new IOException("bad seed " + new File(dir, "seed.json"), e);
        }
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        sockets = new Sockets(data, host, socketPort);
        acts = new Acts(data, "http://" + host + ":" + socketPort);
        acts.sockets = sockets;
        new ChatActs(acts, data).serve(http);
        new AppActs(acts, data).serve(http);
        new SystemActs(acts, data).serve(http);
        http.createContext("/", this::handle);
        http.createContext("/docview/", ex -> CalendarActs.docview(data, ex));
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(DIR, "server.properties"))) {
            props.load(in);
        }
        String host = props.getProperty("host", "127.0.0.1");
        // a port given on the command line (-Dexec.args=PORT) wins over the settings, its socket on the next one
        int port = Integer.parseInt(args.length > 0 ? args[0] : props.getProperty("port", "8090"));
        int socketPort = args.length > 0 ? port + 1 : Integer.parseInt(props.getProperty("socketPort", String.valueOf(port + 1)));
        try {
            new StandInServer(host, port, socketPort, DIR);
        } catch (Exception e) {
            System.err.println("Stand-in server: can't serve on " + host + ":" + port + " and " + socketPort + ": " + e);
            System.exit(1);
        }
        System.out.println("Stand-in server on http://" + host + ":" + port + "/ (socket " + socketPort + ")");
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one, and its socket on another) with the seed data. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer("127.0.0.1", port, port == 0 ? freePort("127.0.0.1") : port + 1, DIR);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private static int freePort(String host) throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            return socket.getLocalPort();
        }
    }

    public void stop() {
        sockets.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        long start = System.nanoTime();
        int status = 200;
        JSONObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/") && path.endsWith(".do") ? path.substring(1, path.length() - 3) : "";
            if (name.indexOf('.') <= 0) {
                status = 404;
                reply = Acts.error("not found: " + path);
            } else {
                Acts.Call call = new Acts.Call();
                call.query = query(ex.getRequestURI().getRawQuery());
                call.device = ex.getRequestHeaders().getFirst("X-DEVICE-NAME");
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                call.body = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String token = ex.getRequestHeaders().getFirst("X-XSRF-TOKEN");
                synchronized (data) {
                    call.userCode = token == null ? null : data.tokens.get(token);
                    if (call.userCode == null && !Acts.OPEN.contains(name)) {
                        status = 401;
                        reply = Acts.error("Unauthorized");
                    } else {
                        reply = acts.call(name, call);
                    }
                }
            }
        } catch (JSONException e) {
            reply = error("bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = error(e.toString());
        }
        try {
            reply.put("_TIME_", String.format("%.3f", (System.nanoTime() - start) / 1e9));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status
                + " " + reply.optString("_MSG_"));
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String msg) {
        try {
            return Acts.error(msg);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }
}
