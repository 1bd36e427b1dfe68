// Stand-in for the classroom server's course file, cloud disk, work order and red packet calls
// (see ClassroomServer). State starts from dialogs.json and stays as the calls change it.
package classroomserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DialogsEndpoints {
    static final String DATA_FILE = "stubs/classroomserver/dialogs.json";

    private final ClassroomServer server;
    private final JsonObject roomFiles;
    private final JsonObject cloud;
    private final JsonArray questions;
    private final JsonObject redPackets;
    final JsonArray workOrders = new JsonArray();

    private DialogsEndpoints(ClassroomServer server, JsonObject data) {
        this.server = server;
        roomFiles = data.getAsJsonObject("roomfiles");
        cloud = data.getAsJsonObject("cloud");
        questions = data.getAsJsonArray("questions");
        redPackets = data.getAsJsonObject("redpackets");
    }

    static void register(ClassroomServer server) throws IOException {
        String text = new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8);
        DialogsEndpoints state = new DialogsEndpoints(server, JsonParser.parseString(text).getAsJsonObject());
        server.addEndpoint("/ClientAPI/getroomfile", state::getRoomFile);
        server.addEndpoint("/ClientAPI/delroomfile", r -> state.removeRoomFile(r, "result"));
        server.addEndpoint("/ClientAPI/delBandDucument", r -> state.removeRoomFile(r, "status"));
        server.addEndpoint("/ClientAPI/getpptremark", state::getRemark);
        server.addEndpoint("/ClientAPI/getCatalog", state::getCatalog);
        server.addEndpoint("/ClientAPI/bandDucument", state::bindFiles);
        server.addEndpoint("/ClientAPI/setFileName", state::rename);
        server.addEndpoint("/ClientAPI/workOrderQuestion", state::workOrderQuestions);
        server.addEndpoint("/ClientAPI/subWorkOrder", state::submitWorkOrder);
        server.addEndpoint("/ClientAPI/grabRedPacket", r -> state.redPacket(r, true));
        server.addEndpoint("/ClientAPI/getPacketStatus", r -> state.redPacket(r, false));
    }

    private static JsonObject reply(String field, int value) {
        JsonObject reply = new JsonObject();
        reply.addProperty(field, value);
        return reply;
    }

    /** Values of name[0], name[1], ... (loopj's form for arrays and lists). */
    private static List<String> list(ClassroomServer.Request request, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; request.params.containsKey(name + "[" + i + "]"); i++) {
            values.add(request.params.get(name + "[" + i + "]"));
        }
        return values;
    }

    private synchronized JsonArray files(String serial) {
        if (!server.rooms.containsKey(serial)) {
            return null;
        }
        if (!roomFiles.has(serial)) {
            roomFiles.add(serial, new JsonArray());
        }
        return roomFiles.getAsJsonArray(serial);
    }

    private static JsonObject find(JsonArray list, String key, String id) {
        for (JsonElement item : list) {
            if (item.getAsJsonObject().get(key).getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonElement getRoomFile(ClassroomServer.Request request) {
        JsonArray files = files(request.param("serial", ""));
        if (files == null) {
            return reply("result", ClassroomServer.ROOM_NOT_FOUND);
        }
        JsonObject reply = reply("result", 0);
        synchronized (this) {
            reply.add("roomfile", files.deepCopy());
        }
        return reply;
    }

    private JsonElement removeRoomFile(ClassroomServer.Request request, String field) {
        JsonArray files = files(request.param("serial", ""));
        if (files == null) {
            return reply(field, ClassroomServer.ROOM_NOT_FOUND);
        }
        synchronized (this) {
            JsonObject file = find(files, "fileid", request.param("fileid", ""));
            return reply(field, file != null && files.remove(file) ? 0 : -1);
        }
    }

    private synchronized JsonElement getRemark(ClassroomServer.Request request) {
        JsonArray files = files(request.param("serial", ""));
        JsonObject file = files == null ? null : find(files, "fileid", request.param("fileid", ""));
        if (file == null) {
            return reply("result", -1);
        }
        JsonObject remarks = file.has("remarks") ? file.getAsJsonObject("remarks") : new JsonObject();
        JsonObject reply = reply("result", 0);
        String page = request.param("page", "1");
        reply.addProperty("remark", remarks.has(page) ? remarks.get(page).getAsString() : "");
        return reply;
    }

    private JsonArray disk(String companyid) {
        return cloud.has(companyid) ? cloud.getAsJsonArray(companyid) : new JsonArray();
    }

    private static String name(JsonObject entry) {
        return entry.has("name") ? entry.get("name").getAsString() : entry.get("title").getAsString();
    }

    /** One page of a folder (root when pid is ""), or of the matches under it for a keyword. */
    private synchronized JsonElement getCatalog(ClassroomServer.Request request) {
        JsonArray disk = disk(request.param("companyid", ""));
        String pid = request.param("pid", "");
        String keyword = request.param("keyword", "").toLowerCase(Locale.ROOT);
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement item : disk) {
            JsonObject entry = item.getAsJsonObject();
            boolean inFolder = entry.get("pid").getAsString().equals(pid.isEmpty() ? "0" : pid);
            boolean found = !keyword.isEmpty() && name(entry).toLowerCase(Locale.ROOT).contains(keyword)
                    && (pid.isEmpty() || inFolder);
            if (keyword.isEmpty() ? inFolder : found) {
                matches.add(entry);
            }
        }
        int start = 0;
        String index = request.param("index", "");
        for (int i = 0; i < matches.size(); i++) {
            if (index.equals(matches.get(i).get("type").getAsString() + "_" + matches.get(i).get("id").getAsString())) {
                start = i + 1;
            }
        }
        int size = Integer.parseInt(request.param("pagesize", "10"));
        JsonArray data = new JsonArray();
        for (JsonObject entry : matches.subList(Math.min(start, matches.size()), Math.min(start + size, matches.size()))) {
            JsonObject row = entry.deepCopy();
            if (!"fileinfo".equals(entry.get("type").getAsString())) {
                int count = 0;
                for (JsonElement child : disk) {
                    count += child.getAsJsonObject().get("pid").getAsString().equals(entry.get("id").getAsString()) ? 1 : 0;
                }
                row.addProperty("fileCount", String.valueOf(count));
            }
            data.add(row);
        }
        JsonObject reply = reply("code", 0);
        reply.add("data", data);
        reply.addProperty("fileCount", matches.size());
        return reply;
    }

    /** Adds the chosen files, and the files of the chosen folders, to the room (category 1). */
    private JsonElement bindFiles(ClassroomServer.Request request) {
        JsonArray files = files(request.param("serial", ""));
        if (files == null) {
            return reply("code", ClassroomServer.ROOM_NOT_FOUND);
        }
        JsonArray disk = disk(request.param("companyid", ""));
        List<String> fileids = list(request, "fileids");
        List<String> catalogs = list(request, "catalogs");
        synchronized (this) {
            for (JsonElement item : disk) {
                JsonObject entry = item.getAsJsonObject();
                String id = entry.get("id").getAsString();
                boolean chosen = fileids.contains(id) || catalogs.contains(entry.get("pid").getAsString());
                if (!"fileinfo".equals(entry.get("type").getAsString()) || !chosen || find(files, "fileid", id) != null) {
                    continue;
                }
                JsonObject file = new JsonObject();
                file.addProperty("fileid", Long.parseLong(id));
                file.addProperty("filename", name(entry));
                file.addProperty("filetype", entry.get("filetype").getAsString());
                file.addProperty("swfpath", "/cloud/" + id + "/" + name(entry));
                file.addProperty("downloadpath", "/cloud/" + id + "/" + name(entry));
                file.addProperty("pagenum", entry.has("pagenum") ? entry.get("pagenum").getAsInt() : 1);
                file.addProperty("filecategory", 1);
                file.addProperty("uploadthirduserid", "");
                files.add(file);
            }
        }
        return reply("code", 0);
    }

    /** A file's new name, on the cloud disk and in every room that holds it. */
    private synchronized JsonElement rename(ClassroomServer.Request request) {
        String fileid = request.param("fileid", "");
        String filename = request.param("filename", "");
        if (filename.isEmpty()) {
            return reply("code", -1);
        }
        boolean renamed = false;
        for (Map.Entry<String, JsonElement> room : roomFiles.entrySet()) {
            JsonObject file = find(room.getValue().getAsJsonArray(), "fileid", fileid);
            if (file != null) {
                file.addProperty("filename", filename);
                renamed = true;
            }
        }
        JsonObject entry = find(disk(request.param("companyid", "")), "id", fileid);
        if (entry != null && entry.has("name")) {
            entry.addProperty("name", filename);
            renamed = true;
        }
        return reply("code", renamed ? 0 : -1);
    }

    private JsonElement workOrderQuestions(ClassroomServer.Request request) {
        JsonObject reply = reply("result", 0);
        reply.add("data", questions.deepCopy());
        return reply;
    }

    private synchronized JsonElement submitWorkOrder(ClassroomServer.Request request) {
        if (!server.rooms.containsKey(request.param("serial", ""))) {
            return reply("result", ClassroomServer.ROOM_NOT_FOUND);
        }
        JsonObject order = new JsonObject();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            if (!param.getKey().startsWith("questionid[")) {
                order.addProperty(param.getKey(), param.getValue());
            }
        }
        JsonArray ids = new JsonArray();
        for (String id : list(request, "questionid")) {
            ids.add(id);
        }
        order.add("questionid", ids);
        workOrders.add(order);
        return reply("result", 0);
    }

    /**
     * A packet's records and this user's pieces; a grab takes the packet's pieces while any of its
     * count is left. Status: 1 received, 2 all taken, 3 past its end time.
     */
    private synchronized JsonElement redPacket(ClassroomServer.Request request, boolean grab) {
        String serial = request.param("serial", "");
        JsonObject packet = redPackets.has(serial)
                ? find(redPackets.getAsJsonArray(serial), "packetId", request.param("packetId", "")) : null;
        if (packet == null) {
            return reply("result", -1);
        }
        if (!packet.has("records")) {
            packet.add("records", new JsonArray());
        }
        JsonArray records = packet.getAsJsonArray("records");
        String userId = request.param("userId", "");
        JsonObject mine = find(records, "userId", userId);
        long now = System.currentTimeMillis() / 1000;
        boolean expired = packet.get("endtime").getAsLong() < now;
        if (grab && mine == null && !expired && records.size() < packet.get("count").getAsInt()) {
            mine = new JsonObject();
            mine.addProperty("creatTime", String.valueOf(now));
            mine.addProperty("userName", request.param("userName", ""));
            mine.addProperty("packetNum", packet.get("pieces").getAsString());
            mine.addProperty("userId", userId);
            records.add(mine);
        }
        JsonObject reply = reply("result", 0);
        reply.add("data", records.deepCopy());
        reply.addProperty("receivedNum", mine == null ? 0 : mine.get("packetNum").getAsInt());
        reply.addProperty("status", mine != null ? 1 : expired ? 3 : records.size() >= packet.get("count").getAsInt() ? 2 : 1);
        return reply;
    }
}
