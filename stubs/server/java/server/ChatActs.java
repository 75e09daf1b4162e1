// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Chat: the relay of the messages users send on the long connection (getMsg finds a sent message
 * again by its clientId, setLastReadTime keeps how far a user has read), the file upload /file/ and
 * download /file/<id> (users', groups' and apps' icons without an upload: a default one). Uploaded
 * files are kept in Data.files, where every area finds them.
 */
class ChatActs {

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    /** The default avatar: a plain grey 90x90 PNG. */
    private static final byte[] DEFAULT_ICON = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAFoAAABaCAIAAAC3ytZVAAAAhklEQVR42u3QMQ0AAAgDsPlXw4kAhPFhgadJFTTVw4kCHTp06NChQ4cOHTp06NChQ4cOHTp0oEOHDh06dOjQoUOHDh06dOjQoUOHDh3o0KFDhw4dOnTo0KFDhw4dOnTo0KFDBzp06NChQ4cOHTp06NChQ4cOHTp06NCBDh06dOjQoUOHjk8L16e8LUa5hjUAAAAASUVORK5CYII=");

    private final Acts acts;
    private final Data data;
    private int nextId = 1;
    /** The ack of each message a user sent with a clientId ("user clientId"), for getMsg. */
    private final Map<String, JSONObject> acks = new java.util.HashMap<>();
    /** The time up to which each user has read, as setLastReadTime gives it. */
    private final Map<String, Long> lastRead = new java.util.HashMap<>();

    ChatActs(Acts acts, Data data) {
        this.acts = acts;
        this.data = data;
    }

    void register(Map<String, Acts.Act> map) {
        map.put("SY_COMM_FILE.delete", call -> data.files.remove(call.body.optString("_PK_")) == null
                ? Acts.error("文件不存在") : Acts.ok());
    }

    /** Relays the messages users send and serves /file/ on http; the long connection must be set. */
    ChatActs serve(HttpServer http) throws IOException {
        acts.sockets.onMessage = this::send;
        acts.sockets.on("getMsg", (user, args) -> {
            JSONObject ack = acks.get(user + " " + args.optString("clientId"));
            return ack == null ? new JSONObject() : ack;
        });
        acts.sockets.on("setLastReadTime", (user, args) -> {
            lastRead.put(user, args.optLong("timeMillis"));
            return new JSONObject().put("timeMillis", lastRead.get(user));
        });
        http.createContext("/file/", this::file);
        try {
            seed("http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort());
        } catch (JSONException e) {
            throw new IOException("bad seed chat", e);
        }
        return this;
    }

    private void seed(String server) throws JSONException {
        // seed.json "chat": files {FILE_ID: [name, base64]} and messages {from, to, body} already sent, @SERVER@ in a
        // body this server's address
        JSONObject seed = data.seed.optJSONObject("chat");
        JSONObject files = seed == null ? new JSONObject() : seed.getJSONObject("files");
        for (java.util.Iterator<String> ids = files.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONArray file = files.getJSONArray(id);
            data.files.put(id, new Object[] {file.getString(0), Base64.getDecoder().decode(file.getString(1))});
        }
        JSONArray messages = seed == null ? new JSONArray() : seed.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            send(m.getString("from"), new JSONObject().put("to", new JSONObject().put("fullId", m.getString("to")))
                    .put("body", m.getString("body").replace("@SERVER@", server)));
        }
    }

    // ---- the relay ----

    /**
     * {to:{fullId}, body, clientId} from user: to the peer (u__) or every member of the group
     * (g__), and without clientId to the sender's other devices; the ack {id, timeMillis, clientId}.
     */
    private JSONObject send(String userCode, JSONObject sent) throws JSONException {
        String to = sent.getJSONObject("to").getString("fullId");
        String body = sent.optString("body");
        JSONObject sender = data.users.get(userCode);
        String name = sender == null ? userCode : sender.optString("USER_NAME");
        long time = System.currentTimeMillis();
        String id = "m_" + time + "_" + nextId++;
        JSONObject message = new JSONObject()
                .put("id", id)
                .put("timeMillis", time)
                .put("body", body)
                .put("from", party("u__" + userCode, name))
                .put("to", party(to, null))
                .put("notification", new JSONObject().put("content", name + ": " + summary(body)));
        List<String> members = new ArrayList<>();
        if (to.startsWith("g__")) {
            JSONObject group = data.group(to.substring(3));
            if (group == null || !Data.contains(group.optString("USERS"), userCode)) {
                return Acts.error("不在群中");
            }
            members.addAll(Arrays.asList(group.optString("USERS").split(",")));
        } else if (to.startsWith("u__")) {
            members.add(to.substring(3));
            members.add(userCode);
        }
        for (String member : members) {
            String contact = to.startsWith("g__") || !member.equals(to.substring(3)) ? to : "u__" + userCode;
            acts.sockets.message(member, new JSONObject(message.toString()).put("contact", party(contact, null)));
        }
        System.out.println("[CHAT] " + userCode + " -> " + to + ": " + summary(body));
        JSONObject ack = new JSONObject().put("id", id).put("timeMillis", time).put("clientId", sent.optString("clientId"));
        if (!sent.optString("clientId").isEmpty()) {
            acks.put(userCode + " " + sent.optString("clientId"), ack);
        }
        return ack;
    }

    private static JSONObject party(String fullId, String nickName) throws JSONException {
        return new JSONObject().put("fullId", fullId).put("id", fullId.substring(fullId.indexOf("__") + 2))
                .put("nickName", nickName == null ? "" : nickName).put("type", fullId.startsWith("g__") ? "GROUP" : "USER");
    }

    /** The notification text of a body: text as it is, other kinds by name. */
    private static String summary(String body) {
        String[][] kinds = {{"img::", "[图片]"}, {"audio::", "[语音]"}, {"map::", "[位置]"}, {"file::", "[文件]"},
                {"card::", "[名片]"}, {"hybirdtext::", "[图文]"}, {"system::", body.substring(Math.min(8, body.length()))}};
        for (String[] kind : kinds) {
            if (body.startsWith(kind[0])) {
                return kind[1];
            }
        }
        return body.matches("^[a-z_]+::[\\s\\S]*") ? "[消息]" : body;
    }

    // ---- files ----

    /** POST /file/[?thum=true&size=200&return=base64]: the multipart upload; GET /file/<id>[?size=N]. */
    private void file(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/file/".length());
        String query = ex.getRequestURI().getQuery() == null ? "" : "&" + ex.getRequestURI().getQuery();
        Matcher size = Pattern.compile("&size=(\\d+)").matcher(query);
        int side = size.find() ? Integer.parseInt(size.group(1)) : 0;
        byte[] reply;
        int status = 200;
        String type = "application/json;charset=UTF-8";
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                reply = upload(ex, query.contains("&return=base64") ? (side > 0 ? side : 200) : 0).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                Object[] file;
                synchronized (data) {
                    file = data.files.get(id);
                }
                if (file == null && id.matches("usericon/\\d+/[^/]+_adjust\\.jpg|(GROUP|APP)_[^/]+\\.jpg")) {
                    // a user, group or app without an uploaded icon has the default one
                    file = new Object[] {"icon.png", DEFAULT_ICON};
                }
                if (file == null) {
                    status = 404;
                    reply = Acts.error("文件不存在").toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    reply = side > 0 ? scaled((byte[]) file[1], side, (byte[]) file[1]) : (byte[]) file[1];
                    type = URLConnection.guessContentTypeFromName((String) file[0]);
                    type = type == null ? "application/octet-stream" : type;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * One part: a Content-Disposition line with the file name, a blank line, the bytes up to the
     * closing boundary. With thumb > 0 the reply carries the picture scaled to it as base64.
     */
    private JSONObject upload(HttpExchange ex, int thumb) throws IOException, JSONException {
        String token = ex.getRequestHeaders().getFirst("X-XSRF-TOKEN");
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int end = text.lastIndexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9));
        Matcher name = FILE_NAME.matcher(text.substring(0, Math.max(start, 0)));
        synchronized (data) {
            if (token == null || data.tokens.get(token) == null) {
                return Acts.error("Unauthorized");
            }
            if (start < 0 || end < start || !name.find()) {
                return Acts.error("bad upload");
            }
            byte[] bytes = java.util.Arrays.copyOfRange(body, start + 4, end);
            String fileName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String id = "FILE" + System.currentTimeMillis() + "_" + nextId++ + fileName.replaceAll("^.*?(\\.\\w+)?$", "$1");
            data.files.put(id, new Object[] {fileName, bytes});
            JSONObject row = new JSONObject().put("FILE_ID", id).put("_PK_", id).put("FILE_NAME", fileName)
                    .put("FILE_SIZE", bytes.length);
            if (thumb > 0) {
                row.put("base64", Base64.getEncoder().encodeToString(scaled(bytes, thumb, new byte[0])));
            }
            return Acts.ok().put("_DATA_", new JSONArray().put(row));
        }
    }

    /** A picture scaled to fit side x side as JPEG; orElse when it is not a picture. */
    private static byte[] scaled(byte[] bytes, int side, byte[] orElse) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            return orElse;
        }
        double f = Math.min(1.0, (double) side / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * f));
        int h = Math.max(1, (int) (image.getHeight() * f));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
