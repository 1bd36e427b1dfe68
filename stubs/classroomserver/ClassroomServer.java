// Stand-in for the classroom server (its web /ClientAPI/ calls and its room signalling): one small
// in-memory program on loopback. Rooms come from a data file; HTTP is plain on the app's own ports.
package classroomserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ClassroomServer {
    public static final int HTTP_PORT = 443;
    public static final int LOG_PORT = 80;
    public static final int SIGNAL_PORT = 8889;
    public static final int LIVE_PORT = 1935;
    public static final String ROOMS_FILE = "stubs/classroomserver/rooms.json";
    public static final int ROOM_NOT_FOUND = 4004;

    public interface Endpoint {
        JsonElement handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public final byte[] body;

        Request(String method, byte[] body) {
            this.method = method;
            this.body = body;
        }

        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }
    }

    private static ClassroomServer shared;

    final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final List<HttpServer> httpServers = new ArrayList<>();
    private final int[] httpPorts;
    private final int signalPort;
    volatile RoomSignalServer signalling;
    private LiveStreamServer live;

    public ClassroomServer(File roomsFile, int signalPort, int... httpPorts) throws IOException {
        JsonArray list = JsonParser.parseString(new String(Files.readAllBytes(roomsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement room : list) {
            rooms.put(room.getAsJsonObject().get("serial").getAsString(), room.getAsJsonObject());
        }
        this.httpPorts = httpPorts;
        this.signalPort = signalPort;
        endpoints.put("/ClientAPI/checkroom", this::checkRoom);
        endpoints.put("/ClientAPI/androidlog", this::androidLog);
        endpoints.put("/ClientAPI/systemtime", request -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("result", 0);
            reply.addProperty("time", System.currentTimeMillis() / 1000);
            return reply;
        });
        DialogsEndpoints.register(this);
        PlaybackEndpoints.register(this);
        LiveEndpoints.register(this);
        StartEndpoints.register(this);
    }

    public void addEndpoint(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Starts the server once per JVM with the app's ports (tests call this). */
    public static synchronized ClassroomServer startShared() throws Exception {
        if (shared == null && System.getProperty("classroomserver.running") == null) {
            shared = new ClassroomServer(new File(ROOMS_FILE), SIGNAL_PORT, HTTP_PORT, LOG_PORT);
            for (int attempt = 1; ; attempt++) {
                try {
                    shared.start();
                    break;
                } catch (BindException e) {
                    // another test run on this machine may still hold the ports
                    if (attempt == 120) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
            System.setProperty("classroomserver.running", "true");
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        ClassroomServer server = new ClassroomServer(new File(args.length > 0 ? args[0] : ROOMS_FILE), SIGNAL_PORT, HTTP_PORT, LOG_PORT);
        server.start();
        System.out.println("classroom server on loopback: http " + HTTP_PORT + "/" + LOG_PORT + ", signalling " + SIGNAL_PORT + ", live streams " + LIVE_PORT);
    }

    public void start() throws Exception {
        try {
            for (int port : httpPorts) {
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                http.createContext("/", this::serve);
                http.start();
                httpServers.add(http);
            }
            signalling = new RoomSignalServer(this, new InetSocketAddress(InetAddress.getLoopbackAddress(), signalPort));
            ToolboxEndpoints.register(this, signalling);
            signalling.startAndWait();
            live = new LiveStreamServer(this, signalPort == 0 ? 0 : LIVE_PORT);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public RoomSignalServer signalling() {
        return signalling;
    }

    /** The signalling port bound (useful when the server was made with port 0). */
    public int signalPort() {
        return signalling.getPort();
    }

    public void stop() throws InterruptedException {
        for (HttpServer http : httpServers) {
            http.stop(0);
        }
        httpServers.clear();
        if (live != null) {
            try {
                live.stop();
            } catch (IOException e) {
                // already closed
            }
            live = null;
        }
        if (signalling != null) {
            signalling.stop(1000);
            signalling = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            Endpoint endpoint = endpoints.get(path);
            // a path ending in '/' serves everything under it
            for (int i = path.lastIndexOf('/'); endpoint == null && i > 0; i = path.lastIndexOf('/', i - 1)) {
                endpoint = endpoints.get(path.substring(0, i + 1));
            }
            if (endpoint == null) {
                status = 404;
                reply = "{\"code\":404}".getBytes(StandardCharsets.UTF_8);
            } else {
                Request request = new Request(exchange.getRequestMethod(), readAll(exchange.getRequestBody()));
                request.path = path;
                parseForm(exchange.getRequestURI().getRawQuery(), request.params);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
                }
                reply = endpoint.handle(request).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = ("{\"code\":500,\"msg\":" + new com.google.gson.JsonPrimitive(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The room check before a join: the room's record and the role it gives the asked identity (roomroles), or ROOM_NOT_FOUND. */
    private JsonElement checkRoom(Request request) {
        JsonObject reply = new JsonObject();
        JsonObject record = rooms.get(request.param("serial", ""));
        if (record == null) {
            reply.addProperty("result", ROOM_NOT_FOUND);
            return reply;
        }
        JsonObject room = record.deepCopy();
        room.remove("share");
        room.remove("synceditingversion");
        reply.addProperty("result", 0);
        reply.add("room", room);
        JsonObject roles = record.has("roomroles") ? record.getAsJsonObject("roomroles") : new JsonObject();
        String asked = request.param("userrole", "2");
        reply.addProperty("roomrole", roles.has(asked) ? roles.get(asked).getAsInt() : Integer.parseInt(asked));
        reply.addProperty("nickname", request.param("nickname", ""));
        reply.addProperty("thirdid", request.param("userid", ""));
        if (record.has("share")) {
            reply.add("share", record.get("share"));
        }
        if (record.has("synceditingversion")) {
            reply.add("synceditingversion", record.get("synceditingversion"));
        }
        return reply;
    }

    /** RemotePrinter's upload: a gzip of newline-joined JSON log entries. */
    private JsonElement androidLog(Request request) {
        JsonObject reply = new JsonObject();
        try {
            String text = new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(request.body))), StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) {
                    logs.add(line);
                }
            }
            reply.addProperty("code", 0);
        } catch (IOException e) {
            reply.addProperty("code", 1);
        }
        return reply;
    }
}
