// Stand-in for the classroom server's live-class /ClientAPI/ calls (questions and answers, sign-in,
// questionnaire forms, online number, chat image upload), answered from this server's in-memory state.
package classroomserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LiveEndpoints {
    static final String WEB_FORM_VERSION = "frame_form_1.0.0.11";
    static final int PAGE_SIZE = 20;
    static final int EMPTY_QUESTION = 4007;

    /** Questions per room, oldest first. */
    final Map<String, List<JsonObject>> questions = new HashMap<>();
    /** Sign-ins per room and sign-in id: the user ids that signed in. */
    final Map<String, Set<String>> signIns = new HashMap<>();
    /** Submitted forms per room/form/number/user: the answer fields. */
    final Map<String, Map<String, String>> forms = new HashMap<>();
    /** Uploaded chat images by path. */
    final Map<String, byte[]> images = new HashMap<>();
    private int nextQuestionId = 1;

    private LiveEndpoints() {
    }

    static void register(ClassroomServer server) {
        LiveEndpoints live = new LiveEndpoints();
        server.addEndpoint("/ClientAPI/qaList", live::qaList);
        server.addEndpoint("/ClientAPI/askQuestion", live::askQuestion);
        server.addEndpoint("/ClientAPI/signIn", live::signIn);
        server.addEndpoint("/ClientAPI/getWebFormVersion", request -> ok());
        server.addEndpoint("/ClientAPI/answerReview", live::answerReview);
        server.addEndpoint("/ClientAPI/submitForm", live::submitForm);
        server.addEndpoint("/ClientAPI/serialOnlineNumber", request -> {
            JsonObject reply = result(0);
            reply.addProperty("data", server.signalling.userCount(request.param("serial", "")));
            return reply;
        });
        server.addEndpoint("/ClientAPI/uploadChatImage", live::uploadChatImage);
        server.addEndpoint("/upload/chat/", live::chatImage);
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 0);
        reply.addProperty("data", WEB_FORM_VERSION);
        return reply;
    }

    private static JsonObject result(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", code);
        return reply;
    }

    /** One page, newest page first (pageNum 1), each page oldest first; filtered by asker or publish state. */
    private synchronized JsonObject qaList(ClassroomServer.Request request) {
        String userId = request.param("userId", null);
        boolean published = "1".equals(request.param("isPublish", "0"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject q : questions.getOrDefault(request.param("serial", ""), new ArrayList<>())) {
            if ((userId == null || userId.equals(q.get("userId").getAsString()))
                    && (!published || q.get("isPublish").getAsInt() == 1)) {
                matching.add(q);
            }
        }
        int page = Math.max(1, Integer.parseInt(request.param("pageNum", "1")));
        int end = Math.max(0, matching.size() - PAGE_SIZE * (page - 1));
        JsonArray data = new JsonArray();
        for (JsonObject q : matching.subList(Math.max(0, end - PAGE_SIZE), end)) {
            data.add(q);
        }
        JsonObject reply = result(0);
        reply.addProperty("count", matching.size());
        reply.add("data", data);
        return reply;
    }

    private synchronized JsonObject askQuestion(ClassroomServer.Request request) {
        String content = request.param("content", "").trim();
        if (content.isEmpty()) {
            return result(EMPTY_QUESTION);
        }
        JsonObject q = new JsonObject();
        q.addProperty("id", String.valueOf(nextQuestionId++));
        q.addProperty("userId", request.param("userId", ""));
        q.addProperty("userName", request.param("userName", ""));
        q.addProperty("userRoleId", Integer.parseInt(request.param("userRoleId", "2")));
        q.addProperty("content", content);
        q.addProperty("createTime", String.valueOf(System.currentTimeMillis() / 1000));
        q.addProperty("isPublish", 0);
        q.add("replyList", new JsonArray());
        questions.computeIfAbsent(request.param("serial", ""), k -> new ArrayList<>()).add(q);
        JsonObject reply = result(0);
        reply.add("data", q);
        return reply;
    }

    private synchronized JsonObject signIn(ClassroomServer.Request request) {
        String signinid = request.param("signinid", "");
        if (signinid.isEmpty()) {
            return result(1);
        }
        signIns.computeIfAbsent(request.param("serial", "") + "/" + signinid, k -> new LinkedHashSet<>())
                .add(request.param("userid", ""));
        return result(0);
    }

    private static String formKey(ClassroomServer.Request request) {
        return request.param("serial", "") + "/" + request.param("formid", "") + "/"
                + request.param("form_number", "") + "/" + request.param("userid", "");
    }

    private synchronized JsonObject answerReview(ClassroomServer.Request request) {
        JsonObject data = new JsonObject();
        data.addProperty("publish_status", "1");
        data.addProperty("has_answer", forms.containsKey(formKey(request)) ? "1" : "0");
        JsonObject reply = result(0);
        reply.add("data", data);
        return reply;
    }

    private synchronized JsonObject submitForm(ClassroomServer.Request request) {
        Map<String, String> answers = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : request.params.entrySet()) {
            if (field.getKey().startsWith("answer")) {
                answers.put(field.getKey(), field.getValue());
            }
        }
        forms.put(formKey(request), answers);
        return result(0);
    }

    /** A multipart upload: keeps the bytes of the part that carries a file name, answers its address. */
    private synchronized JsonObject uploadChatImage(ClassroomServer.Request request) {
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        String boundary = body.substring(0, Math.max(0, body.indexOf("\r\n")));
        int file = body.indexOf("filename=\"");
        if (boundary.isEmpty() || file < 0) {
            return result(4008);
        }
        int start = body.indexOf("\r\n\r\n", file) + 4;
        String path = "/upload/chat/" + (images.size() + 1);
        images.put(path, body.substring(start, body.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
        JsonObject reply = result(0);
        reply.addProperty("url", "http://localhost:" + ClassroomServer.HTTP_PORT + path);
        return reply;
    }

    /** What was uploaded at a chat image address: its size. */
    private synchronized JsonObject chatImage(ClassroomServer.Request request) {
        byte[] image = images.get(request.path);
        JsonObject reply = result(image == null ? 404 : 0);
        reply.addProperty("size", image == null ? 0 : image.length);
        return reply;
    }
}
