// Stand-in for the classroom server's room signalling (see ClassroomServer): relays JSON messages
// between the clients of a room over a WebSocket and keeps users, properties and saved messages.
package classroomserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RoomSignalServer extends WebSocketServer {
    public static final int ROLE_AUDITOR = 4;

    public interface Signal {
        void handle(Peer from, JsonObject m);
    }

    static class Room {
        final JsonObject properties;
        final Map<String, Peer> peers = new LinkedHashMap<>();
        final List<JsonObject> saved = new ArrayList<>();
        final Map<String, JsonObject> streams = new LinkedHashMap<>();

        Room(JsonObject properties) {
            this.properties = properties;
        }
    }

    public static class Peer {
        final WebSocket conn;
        String id;
        JsonObject properties = new JsonObject();
        Room room;

        Peer(WebSocket conn) {
            this.conn = conn;
        }

        int role() {
            JsonElement role = properties.get("role");
            return role == null ? 2 : role.getAsInt();
        }

        JsonObject wire() {
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.add("properties", properties);
            return user;
        }
    }

    private final ClassroomServer server;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Signal> signals = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private final ScheduledExecutorService delays = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signal-delay");
        t.setDaemon(true);
        return t;
    });

    RoomSignalServer(ClassroomServer server, InetSocketAddress address) {
        super(address);
        this.server = server;
        setReuseAddr(true);
        signals.put("join", this::join);
        signals.put("leave", (p, m) -> {
            removePeer(p);
            send(p, type("left"));
        });
        signals.put("pubmsg", this::pubMsg);
        signals.put("delmsg", this::delMsg);
        signals.put("setprop", this::setProperty);
        signals.put("removeprop", this::setProperty);
        signals.put("evict", this::evict);
        signals.put("sendmsg", (p, m) -> {
            JsonObject out = type("message");
            out.addProperty("fromID", p.id);
            out.addProperty("ts", now());
            out.add("msg", m.get("msg"));
            deliver(p.room, p.id, str(m, "toID"), out);
        });
        signals.put("usernum", (p, m) -> {
            JsonObject out = reply("usernum", m);
            out.addProperty("num", usersByRole(p.room, m.get("roles")).size());
            send(p, out);
        });
        signals.put("userlist", this::userList);
        signals.put("streamstatus", this::streamStatus);
        signals.put("publish", this::publish);
        signals.put("unpublish", (p, m) -> {
            JsonObject stream = p.room.streams.get(str(m, "id"));
            if (stream != null && p.id.equals(str(stream, "from"))) {
                removeStream(p.room, stream);
            }
        });
        signals.put("subscribe", this::subscribe);
        // a subscriber's answer: the server's candidate follows; the clients' candidates need no routing here
        signals.put("answer", (p, m) -> sendCandidate(p, str(m, "id")));
        signals.put("ice", (p, m) -> { });
        signals.put("record", (p, m) -> {
            JsonObject out = type("recordstate");
            out.addProperty("state", m.get("start").getAsBoolean() ? "STARTED" : "STOPPED");
            out.addProperty("id", p.id);
            out.add("attrs", m.has("config") ? m.get("config") : new JsonObject());
            deliver(p.room, p.id, "__all", out);
        });
        signals.put("history", (p, m) -> {
            JsonObject out = type("history");
            out.add("msgs", savedFor(p));
            send(p, out);
        });
    }

    /** How many users are in the room now (the online number). */
    synchronized int userCount(String serial) {
        Room room = rooms.get(serial);
        return room == null ? 0 : room.peers.size();
    }

    /** Whether the room's class is on: its ClassBegin message is saved. */
    synchronized boolean classBegun(String serial) {
        Room room = rooms.get(serial);
        return room != null && room.saved.stream().anyMatch(msg -> "ClassBegin".equals(str(msg, "name")));
    }

    public void addSignal(String type, Signal signal) {
        signals.put(type, signal);
    }

    /** The handler in place for a type, so an added one can pass on what it does not take. */
    Signal signal(String type) {
        return signals.get(type);
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(5, TimeUnit.SECONDS)) {
            throw new IOException("signalling did not start");
        }
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Peer(conn));
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = conn.getAttachment();
        if (peer != null) {
            removePeer(peer);
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        Peer peer = conn.getAttachment();
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        String type = str(m, "type");
        Signal signal = signals.get(type);
        if (signal != null && (peer.room != null || "join".equals(type))) {
            signal.handle(peer, m);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        } else {
            System.err.println("signalling: " + ex);
        }
    }

    // ---- join / leave

    private void join(Peer peer, JsonObject m) {
        JsonObject record = server.rooms.get(str(m, "serial"));
        if (record == null) {
            JsonObject error = type("error");
            error.addProperty("code", ClassroomServer.ROOM_NOT_FOUND);
            error.addProperty("msg", "room does not exist");
            send(peer, error);
            return;
        }
        Room room = rooms.computeIfAbsent(str(m, "serial"), serial -> new Room(record));
        JsonObject user = m.getAsJsonObject("user");
        peer.id = str(user, "id");
        peer.properties = user.getAsJsonObject("properties");
        Peer old = room.peers.get(peer.id);
        if (old != null) {
            removePeer(old);
            old.conn.close();
        }
        JsonObject joined = type("joined");
        joined.add("room", room.properties);
        joined.add("myself", peer.wire());
        JsonArray others = new JsonArray();
        for (Peer other : room.peers.values()) {
            others.add(other.wire());
        }
        joined.add("users", others);
        peer.room = room;
        room.peers.put(peer.id, peer);
        joined.add("msgs", savedFor(peer));
        JsonArray streams = new JsonArray();
        for (JsonObject stream : room.streams.values()) {
            if (reaches(str(stream, "toID"), str(stream, "from"), peer)) {
                streams.add(stream);
            }
        }
        joined.add("streams", streams);
        send(peer, joined);
        JsonObject arrived = type("userjoined");
        arrived.add("user", peer.wire());
        deliver(room, peer.id, "__allExceptSender", arrived);
    }

    private void removePeer(Peer peer) {
        Room room = peer.room;
        if (room == null || room.peers.get(peer.id) != peer) {
            return;
        }
        room.peers.remove(peer.id);
        peer.room = null;
        room.saved.removeIf(msg -> room.peers.isEmpty() || peer.id.equals(str(msg, "associatedUserID")));
        for (JsonObject stream : new ArrayList<>(room.streams.values())) {
            if (peer.id.equals(str(stream, "from"))) {
                removeStream(room, stream);
            }
        }
        JsonObject left = type("userleft");
        left.addProperty("id", peer.id);
        deliver(room, peer.id, "__all", left);
    }

    private void evict(Peer from, JsonObject m) {
        Peer target = from.room.peers.get(str(m, "id"));
        if (target == null) {
            return;
        }
        JsonObject kicked = type("kicked");
        kicked.add("reason", m.get("reason"));
        kicked.addProperty("fromID", from.id);
        send(target, kicked);
        removePeer(target);
    }

    // ---- messages

    private void pubMsg(Peer from, JsonObject m) {
        long delay = m.has("delay") ? m.get("delay").getAsLong() : 0;
        if (delay > 0) {
            m.remove("delay");
            delays.schedule(() -> {
                synchronized (this) {
                    if (from.room != null) {
                        pubMsg(from, m);
                    }
                }
            }, delay, TimeUnit.SECONDS);
            return;
        }
        JsonObject msg = stamp(from, m);
        boolean save = m.has("save") && m.get("save").getAsBoolean();
        if (save) {
            from.room.saved.removeIf(old -> Objects.equals(str(old, "id"), str(msg, "id")));
            from.room.saved.add(msg);
        }
        JsonObject out = type("roompubmsg");
        out.add("msg", msg);
        deliver(from.room, from.id, str(msg, "toID"), out);
    }

    private void delMsg(Peer from, JsonObject m) {
        JsonObject msg = stamp(from, m);
        removeSaved(from.room, str(msg, "id"));
        JsonObject out = type("roomdelmsg");
        out.add("msg", msg);
        deliver(from.room, from.id, str(msg, "toID"), out);
    }

    /** Drops a saved message and, in turn, the saved messages associated with it. */
    private void removeSaved(Room room, String id) {
        List<String> gone = new ArrayList<>();
        for (Iterator<JsonObject> it = room.saved.iterator(); it.hasNext(); ) {
            JsonObject msg = it.next();
            if (Objects.equals(id, str(msg, "id")) || id != null && id.equals(str(msg, "associatedMsgID"))) {
                it.remove();
                if (!Objects.equals(id, str(msg, "id"))) {
                    gone.add(str(msg, "id"));
                }
            }
        }
        for (String associated : gone) {
            removeSaved(room, associated);
        }
    }

    private static JsonObject stamp(Peer from, JsonObject m) {
        JsonObject msg = m.deepCopy();
        msg.remove("type");
        msg.addProperty("fromID", from.id);
        msg.addProperty("ts", now());
        return msg;
    }

    private JsonArray savedFor(Peer peer) {
        JsonArray list = new JsonArray();
        long now = now();
        peer.room.saved.removeIf(msg -> msg.has("expires") && msg.get("ts").getAsLong() + msg.get("expires").getAsLong() <= now);
        for (JsonObject msg : peer.room.saved) {
            if (reaches(str(msg, "toID"), str(msg, "fromID"), peer)) {
                list.add(msg);
            }
        }
        return list;
    }

    // ---- user properties

    private void setProperty(Peer from, JsonObject m) {
        List<Peer> targets = new ArrayList<>();
        if (m.has("roles")) {
            targets.addAll(usersByRole(from.room, m.get("roles")));
        } else {
            for (JsonElement id : m.getAsJsonArray("ids")) {
                Peer peer = from.room.peers.get(id.getAsString());
                if (peer != null) {
                    targets.add(peer);
                }
            }
        }
        JsonObject expect = m.has("expect") ? m.getAsJsonObject("expect") : null;
        for (Peer peer : targets) {
            if (expect != null && !matches(peer.properties, expect)) {
                continue;
            }
            JsonObject changed = type("propchanged");
            changed.addProperty("id", peer.id);
            changed.addProperty("fromID", from.id);
            if (m.has("keys")) {
                for (JsonElement key : m.getAsJsonArray("keys")) {
                    peer.properties.remove(key.getAsString());
                }
                changed.add("removed", m.get("keys"));
            } else {
                for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("props").entrySet()) {
                    peer.properties.add(e.getKey(), e.getValue());
                }
                changed.add("props", m.get("props"));
            }
            deliver(from.room, from.id, str(m, "toID"), changed);
            if (!reaches(str(m, "toID"), from.id, peer)) {
                send(peer, changed); // the user changed always hears of it
            }
        }
    }

    private static boolean matches(JsonObject properties, JsonObject expect) {
        for (Map.Entry<String, JsonElement> e : expect.entrySet()) {
            JsonElement value = properties.get(e.getKey());
            if (value == null ? !e.getValue().isJsonNull() : !sameValue(value, e.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(JsonElement a, JsonElement b) {
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return a.getAsDouble() == b.getAsDouble();
        }
        return a.equals(b);
    }

    // ---- media: the media server's part. Each stream is "<peerId>" (camera and mic), "<peerId>:tksmall",
    // "<peerId>:screen", "<peerId>:<camera id>", or "<peerId>:media" / ":file" (a file the server plays).

    /** A new stream or a change to one: an offer is answered; the stream is announced to its audience. */
    private void publish(Peer from, JsonObject m) {
        String id = str(m, "id");
        if (id == null || !(id.equals(from.id) || id.startsWith(from.id + ":"))) {
            return;
        }
        JsonObject stream = from.room.streams.get(id);
        if (stream == null) {
            stream = new JsonObject();
            stream.addProperty("id", id);
            stream.addProperty("from", from.id);
            stream.add("attrs", new JsonObject());
            from.room.streams.put(id, stream);
        }
        for (String key : new String[]{"video", "audio", "toID"}) {
            if (m.has(key)) {
                stream.add(key, m.get(key));
            }
        }
        if (m.has("attrs")) {
            for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("attrs").entrySet()) {
                stream.getAsJsonObject("attrs").add(e.getKey(), e.getValue());
            }
        }
        if (m.has("sdp")) {
            JsonObject answer = type("answer");
            answer.addProperty("id", id);
            answer.addProperty("sdp", answerFor(str(m, "sdp")));
            send(from, answer);
            sendCandidate(from, id);
        }
        JsonObject out = type("stream");
        out.add("stream", stream);
        deliver(from.room, from.id, str(stream, "toID"), out);
    }

    private void removeStream(Room room, JsonObject stream) {
        room.streams.remove(str(stream, "id"));
        JsonObject out = type("streamremoved");
        out.add("stream", stream);
        deliver(room, str(stream, "from"), str(stream, "toID"), out);
    }

    /** A client wants to receive a stream: the server offers it. */
    private void subscribe(Peer from, JsonObject m) {
        JsonObject stream = from.room.streams.get(str(m, "id"));
        if (stream == null) {
            return;
        }
        String id = str(stream, "id");
        boolean file = id.endsWith(":media") || id.endsWith(":file");
        boolean video = !file || stream.has("video") && stream.get("video").getAsBoolean();
        JsonObject offer = type("offer");
        offer.addProperty("id", id);
        offer.addProperty("sdp", offerFor(id, video));
        send(from, offer);
    }

    /** The publisher's offer with every section received by the server and no tracks sent back. */
    private static String answerFor(String offer) {
        // A WebRTC answer carries the answerer's own ICE credentials and DTLS fingerprint; this
        // one echoes the publisher's lines back, so no DTLS session or media can follow.
        StringBuilder sdp = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=msid:")) {
                continue;
            }
            if (line.equals("a=sendrecv") || line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.startsWith("a=setup:")) {
                line = "a=setup:passive";
            }
            sdp.append(line).append("\r\n");
        }
        return sdp.toString();
    }

    /** What the server sends of a stream: always its audio (a file's sound, or silence), and video if it has any. */
    private static String offerFor(String id, boolean video) {
        // Unlike a WebRTC offer, this has no ice-ufrag, ice-pwd or fingerprint lines, and nothing
        // here ever sends the RTP the offer announces.
        String label = id.replace(':', '_');
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(Math.abs(id.hashCode()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String[][] sections = {{"audio", "111", "opus/48000/2"}, {"video", "96", "VP8/90000"}};
        for (int i = 0; i < (video ? 2 : 1); i++) {
            String[] s = sections[i];
            sdp.append("m=").append(s[0]).append(" 9 UDP/TLS/RTP/SAVPF ").append(s[1]).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=setup:actpass\r\na=mid:").append(s[0]).append("\r\n")
                    .append("a=sendonly\r\na=rtcp-mux\r\na=rtpmap:").append(s[1]).append(' ').append(s[2]).append("\r\n")
                    .append("a=msid:").append(label).append(' ').append(label).append(s[0].charAt(0)).append("\r\n");
        }
        return sdp.toString();
    }

    /** The server's own ICE candidate for a connection, on the signalling port. */
    private void sendCandidate(Peer peer, String id) {
        JsonObject candidate = new JsonObject();
        // A UDP candidate on the port of this TCP WebSocket server: unlike a media server's
        // candidate, nothing listens there for UDP media.
        candidate.addProperty("sdp", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host generation 0");
        candidate.addProperty("sdpMid", "audio");
        candidate.addProperty("sdpMLineIndex", 0);
        JsonObject out = type("ice");
        out.addProperty("id", id);
        out.add("candidate", candidate);
        send(peer, out);
    }

    // ---- queries

    private void userList(Peer from, JsonObject m) {
        JsonObject search = m.has("search") ? m.getAsJsonObject("search") : null;
        List<Peer> found = new ArrayList<>();
        for (Peer peer : usersByRole(from.room, m.get("roles"))) {
            if (search == null || contains(peer.properties, search)) {
                found.add(peer);
            }
        }
        int start = m.has("start") ? m.get("start").getAsInt() : 0;
        int size = m.has("size") ? m.get("size").getAsInt() : 0;
        JsonArray users = new JsonArray();
        for (int i = Math.max(start, 0); i < found.size() && (size <= 0 || users.size() < size); i++) {
            users.add(found.get(i).wire());
        }
        JsonObject out = reply("userlist", m);
        out.add("users", users);
        send(from, out);
    }

    private static boolean contains(JsonObject properties, JsonObject search) {
        for (Map.Entry<String, JsonElement> e : search.entrySet()) {
            JsonElement value = properties.get(e.getKey());
            if (value == null || !value.isJsonPrimitive() || !e.getValue().isJsonPrimitive()
                    || !value.getAsString().contains(e.getValue().getAsString())) {
                return false;
            }
        }
        return true;
    }

    private void streamStatus(Peer from, JsonObject m) {
        List<String> ids = new ArrayList<>();
        if (m.has("ids")) {
            for (JsonElement id : m.getAsJsonArray("ids")) {
                ids.add(id.getAsString());
            }
        } else {
            ids.addAll(from.room.peers.keySet());
        }
        JsonObject content = new JsonObject();
        for (String id : ids) {
            Peer peer = from.room.peers.get(id.split(":")[0]);
            if (peer != null) {
                JsonObject status = new JsonObject();
                status.add("publishstate", peer.properties.has("publishstate") ? peer.properties.get("publishstate") : new JsonPrimitive(0));
                content.add(id, status);
            }
        }
        JsonObject out = reply("streamstatus", m);
        out.add("content", content);
        send(from, out);
    }

    private static List<Peer> usersByRole(Room room, JsonElement roles) {
        List<Peer> found = new ArrayList<>();
        for (Peer peer : room.peers.values()) {
            if (roles == null || roles.isJsonNull() || roles.getAsJsonArray().contains(new JsonPrimitive(peer.role()))) {
                found.add(peer);
            }
        }
        return found;
    }

    /** A message from the server itself to everyone in a room (not saved); false when nobody is in it. */
    public synchronized boolean serverPubMsg(String serial, String name, JsonObject data) {
        Room room = rooms.get(serial);
        if (room == null || room.peers.isEmpty()) {
            return false;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("name", name);
        msg.addProperty("id", name);
        msg.addProperty("toID", "__all");
        msg.add("data", data);
        msg.addProperty("fromID", "");
        msg.addProperty("ts", now());
        JsonObject out = type("roompubmsg");
        out.add("msg", msg);
        deliver(room, "", "__all", out);
        return true;
    }

    // ---- delivery

    /** Whether a message from fromID sent to toID reaches the peer. */
    static boolean reaches(String toID, String fromID, Peer peer) {
        if (toID == null || "__all".equals(toID)) {
            return true;
        }
        boolean sender = peer.id.equals(fromID);
        boolean auditor = peer.role() == ROLE_AUDITOR;
        switch (toID) {
            case "__allExceptSender":
                return !sender;
            case "__allExceptAuditor":
                return !auditor;
            case "__allExceptAuditorAndSender":
                return !auditor && !sender;
            case "__allSuperUsers":
                return peer.role() == 0 || peer.role() == 1 || auditor;
            default:
                return peer.id.equals(toID);
        }
    }

    private void deliver(Room room, String fromID, String toID, JsonObject out) {
        String text = out.toString();
        for (Peer peer : room.peers.values()) {
            if (reaches(toID, fromID, peer)) {
                send(peer.conn, text);
            }
        }
    }

    private void send(Peer peer, JsonObject out) {
        send(peer.conn, out.toString());
    }

    /**
     * Java-WebSocket's selector thread, after writing a connection's queue empty, sets the key back to
     * read-only; a send from another thread between those two steps has its write demand overwritten
     * and its message waits until the next send. So demand again while anything is still queued.
     */
    private void send(WebSocket conn, String text) {
        if (conn.isOpen()) {
            conn.send(text);
            delays.schedule(() -> flush(conn), 50, TimeUnit.MILLISECONDS);
        }
    }

    private void flush(WebSocket conn) {
        if (conn.isOpen() && conn.hasBufferedData()) {
            onWriteDemand(conn);
            delays.schedule(() -> flush(conn), 50, TimeUnit.MILLISECONDS);
        }
    }

    private static JsonObject type(String type) {
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        return out;
    }

    private static JsonObject reply(String type, JsonObject request) {
        JsonObject out = type(type);
        out.add("reqId", request.get("reqId"));
        return out;
    }

    private static String str(JsonObject m, String key) {
        JsonElement value = m.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
