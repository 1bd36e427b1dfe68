// Part of the classroom server stand-in: lesson playback records, animation props, on-demand
// video progress and crash-log uploads, with the help/class-over/warm-up addresses of the rooms.
package classroomserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class PlaybackEndpoints {
    public static final String DATA_FILE = "stubs/classroomserver/playback.json";
    private static final Map<ClassroomServer, PlaybackEndpoints> ALL = Collections.synchronizedMap(new WeakHashMap<ClassroomServer, PlaybackEndpoints>());

    /** Crash logs put on the server: "enterprise/file name" to the log text. */
    public final Map<String, String> crashLogs = Collections.synchronizedMap(new HashMap<String, String>());
    /** Last progress reported per lesson: {duration, curTime}. */
    public final Map<String, int[]> progress = Collections.synchronizedMap(new HashMap<String, int[]>());
    private final ClassroomServer server;
    private final JsonObject data;

    private PlaybackEndpoints(ClassroomServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    static void register(ClassroomServer server) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> extra : data.getAsJsonObject("rooms").entrySet()) {
            JsonObject room = server.rooms.get(extra.getKey());
            if (room != null) {
                for (Map.Entry<String, JsonElement> field : extra.getValue().getAsJsonObject().entrySet()) {
                    room.add(field.getKey(), field.getValue());
                }
            }
        }
        PlaybackEndpoints endpoints = new PlaybackEndpoints(server, data);
        server.addEndpoint("/ClientAPI/getmp4recordlist", endpoints::recordList);
        server.addEndpoint("/ClientAPI/getAnimationProps", endpoints::animationProps);
        server.addEndpoint("/ClientAPI/playProgress", endpoints::playProgress);
        server.addEndpoint("/carsh/", endpoints::crashUpload);
        ALL.put(server, endpoints);
    }

    public static PlaybackEndpoints of(ClassroomServer server) {
        return ALL.get(server);
    }

    private JsonElement recordList(ClassroomServer.Request request) {
        JsonObject reply = new JsonObject();
        String serial = request.param("serial", "");
        if (!server.rooms.containsKey(serial)) {
            reply.addProperty("result", ClassroomServer.ROOM_NOT_FOUND);
            return reply;
        }
        JsonArray list = new JsonArray();
        JsonArray records = data.getAsJsonObject("records").getAsJsonArray(serial);
        if (records != null) {
            for (JsonElement element : records) {
                JsonObject record = element.getAsJsonObject();
                int seconds = record.get("seconds").getAsInt();
                JsonObject row = new JsonObject();
                row.addProperty("record_title", record.get("title").getAsString());
                row.addProperty("duration_text", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
                row.addProperty("https_playpath_mp4", "http://127.0.0.1:" + ClassroomServer.HTTP_PORT + "/record/" + serial + "/" + record.get("file").getAsString());
                list.add(row);
            }
        }
        reply.addProperty("result", 0);
        reply.add("recordlist", list);
        return reply;
    }

    private JsonElement animationProps(ClassroomServer.Request request) {
        JsonArray props = data.getAsJsonArray("animationProps");
        int pageNum = Math.max(1, Integer.parseInt(request.param("pagenum", "1")));
        int pageSize = Math.max(1, Integer.parseInt(request.param("pagesize", "10")));
        JsonArray page = new JsonArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(props.size(), pageNum * pageSize); i++) {
            JsonObject prop = props.get(i).getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("imgUrl", "http://127.0.0.1:" + ClassroomServer.HTTP_PORT + "/props/" + prop.get("img").getAsString());
            row.addProperty("zipUrl", "http://127.0.0.1:" + ClassroomServer.HTTP_PORT + "/props/" + prop.get("zip").getAsString());
            page.add(row);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("pagenum", pageNum);
        pageInfo.addProperty("pagesize", pageSize);
        pageInfo.addProperty("pagetotal", props.size());
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.add("data", page);
        reply.add("pageinfo", pageInfo);
        return reply;
    }

    private JsonElement playProgress(ClassroomServer.Request request) {
        progress.put(request.param("lesson", ""), new int[]{
                Integer.parseInt(request.param("duration", "0")), Integer.parseInt(request.param("curTime", "0"))});
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 0);
        return reply;
    }

    /** A multipart PUT of field "carsh-files" to /carsh/<enterprise>/<file name>. */
    private JsonElement crashUpload(ClassroomServer.Request request) {
        JsonObject reply = new JsonObject();
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        int field = body.indexOf("name=\"carsh-files\"");
        int start = field < 0 ? -1 : body.indexOf("\r\n\r\n", field);
        String name = request.path.substring("/carsh/".length());
        if (!"PUT".equals(request.method) || start < 0 || name.indexOf('/') <= 0) {
            reply.addProperty("code", 1);
            return reply;
        }
        int end = body.indexOf("\r\n--", start + 4);
        String text = body.substring(start + 4, end < 0 ? body.length() : end);
        crashLogs.put(name, new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        reply.addProperty("code", 0);
        return reply;
    }
}
