// Stand-in for the classroom server's answer-card part: it keeps each question the teacher starts
// and the answers students send, answers the teacher's count requests in the room and serves the
// answer details (/ClientAPI/simplifyAnswer).
package classroomserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ToolboxEndpoints {
    static final int PAGE_SIZE = 20;
    static final int QUESTION_NOT_FOUND = 4008;

    static final class Question {
        final String id;
        final int options;
        final JsonArray rightOptions;
        final long start;
        final Map<String, JsonObject> answers = new LinkedHashMap<>();

        Question(String id, int options, JsonArray rightOptions, long start) {
            this.id = id;
            this.options = options;
            this.rightOptions = rightOptions;
            this.start = start;
        }
    }

    private final Map<String, Question> questions = new HashMap<>();
    private final Map<String, Question> current = new HashMap<>();

    static void register(ClassroomServer server, RoomSignalServer signalling) {
        ToolboxEndpoints tools = new ToolboxEndpoints();
        RoomSignalServer.Signal relay = signalling.signal("pubmsg");
        signalling.addSignal("pubmsg", (from, m) -> {
            if (!tools.onPubMsg(from, m)) {
                relay.handle(from, m);
            }
        });
        server.addEndpoint("/ClientAPI/simplifyAnswer", tools::simplifyAnswer);
    }

    private static JsonObject data(JsonObject m) {
        JsonElement data = m.get("data");
        if (data == null || data.isJsonNull()) {
            return new JsonObject();
        }
        if (data.isJsonPrimitive()) {
            JsonElement parsed = JsonParser.parseString(data.getAsString());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }
        return data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static String serial(RoomSignalServer.Peer peer) {
        return peer.room.properties.get("serial").getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Takes the tool messages it answers itself; true when the message is not to be relayed. */
    private synchronized boolean onPubMsg(RoomSignalServer.Peer from, JsonObject m) {
        String name = m.has("name") ? m.get("name").getAsString() : "";
        JsonObject data = data(m);
        switch (name) {
            case "Question":
                if ("start".equals(data.has("action") ? data.get("action").getAsString() : "")) {
                    Question question = new Question(data.get("quesID").getAsString(),
                            data.getAsJsonArray("options").size(), data.getAsJsonArray("rightOptions"), now());
                    questions.put(question.id, question);
                    current.put(serial(from), question);
                }
                return false;
            case "AnswerCommit":
                Question asked = questions.get(data.has("quesID") ? data.get("quesID").getAsString() : "");
                if (asked != null) {
                    JsonObject answer = new JsonObject();
                    answer.add("options", data.getAsJsonArray("options"));
                    answer.addProperty("studentname", from.properties.has("nickname") ? from.properties.get("nickname").getAsString() : from.id);
                    answer.addProperty("time", now() - asked.start);
                    asked.answers.put(from.id, answer);
                }
                return false;
            case "GetQuestionCount":
                JsonObject msg = m.deepCopy();
                msg.remove("type");
                msg.addProperty("fromID", from.id);
                msg.addProperty("ts", now());
                msg.add("data", count(from));
                JsonObject out = new JsonObject();
                out.addProperty("type", "roompubmsg");
                out.add("msg", msg);
                from.conn.send(out.toString());
                return true;
            default:
                return false;
        }
    }

    /** How many students answered, chose each option and chose exactly the right options. */
    private JsonObject count(RoomSignalServer.Peer from) {
        Question question = current.get(serial(from));
        JsonObject count = new JsonObject();
        JsonObject values = new JsonObject();
        int students = 0;
        for (RoomSignalServer.Peer peer : from.room.peers.values()) {
            if (peer.role() == 2) {
                students++;
            }
        }
        int correct = 0;
        if (question != null) {
            int[] chosen = new int[question.options];
            for (JsonObject answer : question.answers.values()) {
                JsonArray options = answer.getAsJsonArray("options");
                for (JsonElement option : options) {
                    if (option.getAsInt() >= 0 && option.getAsInt() < chosen.length) {
                        chosen[option.getAsInt()]++;
                    }
                }
                if (sameOptions(options, question.rightOptions)) {
                    correct++;
                }
            }
            for (int i = 0; i < chosen.length; i++) {
                values.addProperty(String.valueOf(i), chosen[i]);
            }
        }
        count.addProperty("answerCount", question == null ? 0 : question.answers.size());
        count.addProperty("totalUsers", students);
        count.addProperty("correctAnswers", correct);
        count.add("values", values);
        return count;
    }

    private static boolean sameOptions(JsonArray a, JsonArray b) {
        List<Integer> left = new ArrayList<>();
        List<Integer> right = new ArrayList<>();
        a.forEach(e -> left.add(e.getAsInt()));
        b.forEach(e -> right.add(e.getAsInt()));
        left.sort(null);
        right.sort(null);
        return left.equals(right);
    }

    /** One page of a question's answers, in the order they came. */
    private synchronized JsonElement simplifyAnswer(ClassroomServer.Request request) {
        JsonObject reply = new JsonObject();
        Question question = questions.get(request.param("id", ""));
        if (question == null) {
            reply.addProperty("result", QUESTION_NOT_FOUND);
            return reply;
        }
        List<JsonObject> answers = new ArrayList<>(question.answers.values());
        int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < answers.size() && i < page * PAGE_SIZE; i++) {
            JsonObject row = answers.get(i).deepCopy();
            long time = row.get("time").getAsLong();
            row.addProperty("timestr", String.format("%02d:%02d", time / 60, time % 60));
            data.add(row);
        }
        JsonObject pageinfo = new JsonObject();
        pageinfo.addProperty("page", String.valueOf(page));
        pageinfo.addProperty("count", answers.size());
        reply.addProperty("result", 0);
        reply.add("data", data);
        reply.add("pageinfo", pageinfo);
        return reply;
    }
}
