// Stand-in for the classroom server's big-class grouping call: moves the students of classes
// between a class and its parent class by a room message ("BigClassroom") to the rooms concerned.
package classroomserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StartEndpoints {
    private StartEndpoints() {
    }

    static void register(final ClassroomServer server) {
        server.addEndpoint("/ClientAPI/sendBigClassroomMsg", request -> sendBigClassroomMsg(server, request));
    }

    /**
     * msgType 1 with isAppoint=1: the classes in appointSerial[] (other than the parent) go to the
     * parent class, the last one named; msgType 1 with serial: every child class of that parent goes
     * to it; msgType 0 with serial: the parent class's visitors go back to their own classes.
     */
    private static JsonObject sendBigClassroomMsg(ClassroomServer server, ClassroomServer.Request request) {
        int msgType = Integer.parseInt(request.param("msgType", "-1"));
        List<String> targets = new ArrayList<>();
        String parent;
        if ("1".equals(request.param("isAppoint", "0"))) {
            List<String> appointed = new ArrayList<>();
            for (Map.Entry<String, String> e : request.params.entrySet()) {
                if (e.getKey().startsWith("appointSerial")) {
                    appointed.add(e.getValue());
                }
            }
            parent = null;
            for (String serial : appointed) {
                JsonObject room = server.rooms.get(serial);
                if (room != null && room.has("parentSerial") && !serial.equals(room.get("parentSerial").getAsString())) {
                    parent = room.get("parentSerial").getAsString();
                    targets.add(serial);
                }
            }
        } else {
            parent = request.param("serial", "");
            if (msgType == 0) {
                targets.add(parent);
            } else {
                for (Map.Entry<String, JsonObject> e : server.rooms.entrySet()) {
                    JsonObject room = e.getValue();
                    if (!e.getKey().equals(parent) && room.has("parentSerial") && parent.equals(room.get("parentSerial").getAsString())) {
                        targets.add(e.getKey());
                    }
                }
            }
        }
        JsonObject reply = new JsonObject();
        if ((msgType != 0 && msgType != 1) || parent == null || !server.rooms.containsKey(parent)) {
            reply.addProperty("result", -1);
            return reply;
        }
        int reached = 0;
        for (String serial : targets) {
            JsonObject data = new JsonObject();
            data.addProperty("type", msgType);
            data.addProperty("serial", parent);
            if (server.signalling().serverPubMsg(serial, "BigClassroom", data)) {
                reached++;
            }
        }
        reply.addProperty("result", 0);
        reply.addProperty("rooms", reached);
        return reply;
    }
}
