// Part of the stand-in for the app's server (stubs/server, started by StandInServer).
package server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The long connection: socket.io 0.9 over WebSocket, served by netty-socketio on its own port
 * (by default the one after the HTTP one). A client sends "login" with its token and gets,
 * in the ack, what it missed since its sync point; then "message" events, which the chat acts
 * relay. The acts hand messages and events to users with message() and event(): a user online
 * gets them at once, and every user gets them again at the next login after an older sync point.
 */
class Sockets {

    /** Relays a message a user sent ({to, body, clientId}); returns the ack ({id, timeMillis, clientId}). */
    interface OnMessage {
        JSONObject send(String userCode, JSONObject message) throws JSONException;
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Data data;
    private final SocketIOServer io;
    private final Map<String, Set<SocketIOClient>> online = new HashMap<>();
    private final Map<UUID, String> userOf = new HashMap<>();
    /** Everything handed to each user: {timeMillis, kind "message"/"event", conversation or category, json}. */
    private final Map<String, List<Object[]>> history = new HashMap<>();
    OnMessage onMessage;
    /** The socket whose message is being relayed: the sender's other devices get it, not this one. */
    private SocketIOClient sending;

    Sockets(Data data, String host, int port) {
        this.data = data;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        // a server started again at once binds the port its last run's connections still hold (TIME-WAIT)
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addEventListener("login", Map.class, (client, args, ack) -> login(client, new JSONObject(args), ack));
        io.addEventListener("message", Map.class, (client, args, ack) -> message(client, new JSONObject(args), ack));
        io.addDisconnectListener(client -> {
            synchronized (data) {
                String user = userOf.remove(client.getSessionId());
                if (user != null) {
                    online.get(user).remove(client);
                }
            }
        });
        io.start();
    }

    void stop() {
        io.stop();
    }

    /** Another event a logged-in client sends (getMsg, setLastReadTime): its ack is what handler returns. */
    void on(String name, OnMessage handler) {
        io.addEventListener(name, Map.class, (client, args, ack) -> {
            synchronized (data) {
                String user = userOf.get(client.getSessionId());
                if (user != null) {
                    ack.sendAckData(toMap(handler.send(user, new JSONObject(args))));
                }
            }
        });
    }

    /** A message to user, filed under the conversation contact.fullId names. */
    void message(String userCode, JSONObject message) throws JSONException {
        hand(userCode, "message", message.getJSONObject("contact").getString("fullId"), message);
    }

    /** An event ({category, timeMillis, datas, ...}) to user. */
    void event(String userCode, JSONObject event) throws JSONException {
        hand(userCode, "event", event.getString("category"), event);
    }

    /** The user's events of category about dataId (datas.DATA_ID) are answered: no later login gets them again. */
    void drop(String userCode, String category, String dataId) {
        synchronized (data) {
            history.getOrDefault(userCode, new ArrayList<>()).removeIf(item -> item[2].equals(category)
                    && ((JSONObject) item[3]).optJSONObject("datas").optString("DATA_ID").equals(dataId));
        }
    }

    private void hand(String userCode, String kind, String key, JSONObject json) throws JSONException {
        synchronized (data) {
            history.computeIfAbsent(userCode, k -> new ArrayList<>()).add(new Object[] {json.getLong("timeMillis"), kind, key, json});
            for (SocketIOClient client : online.getOrDefault(userCode, new HashSet<>())) {
                if (client != sending) {
                    client.sendEvent(kind, toMap(json));
                }
            }
        }
    }

    private void login(SocketIOClient client, JSONObject args, AckRequest ack) throws JSONException, IOException {
        synchronized (data) {
            String user = data.tokens.get(args.optString("token"));
            if (user == null || !user.equals(args.optString("userName"))) {
                System.out.println("[SOCKET] refused a login of " + args.optString("userName"));
                client.disconnect();
                return;
            }
            userOf.put(client.getSessionId(), user);
            // his sockets on other devices are logged out (or wiped): live only, not replayed later
            String device = args.optString("uuid");
            client.set("device", device);
            for (SocketIOClient other : online.getOrDefault(user, new HashSet<>())) {
                if (!device.equals(other.get("device"))) {
                    other.sendEvent("event", toMap(SystemActs.leave(data, user, device, args.optString("deviceName"))));
                }
            }
            online.computeIfAbsent(user, k -> new HashSet<>()).add(client);
            long since = args.optLong("startTimeMillis");
            Map<String, JSONArray> messages = new LinkedHashMap<>();
            Map<String, JSONArray> events = new LinkedHashMap<>();
            for (Object[] item : history.getOrDefault(user, new ArrayList<>())) {
                if ((Long) item[0] > since) {
                    (item[1].equals("message") ? messages : events).computeIfAbsent((String) item[2], k -> new JSONArray()).put(item[3]);
                }
            }
            JSONArray msgData = new JSONArray();
            for (Map.Entry<String, JSONArray> e : messages.entrySet()) {
                msgData.put(new JSONObject().put("fullId", e.getKey()).put("msgList", e.getValue()));
            }
            JSONArray eventData = new JSONArray();
            for (Map.Entry<String, JSONArray> e : events.entrySet()) {
                eventData.put(new JSONObject().put("category", e.getKey()).put("eventList", e.getValue()));
            }
            System.out.println("[SOCKET] " + user + " online");
            ack.sendAckData(toMap(new JSONObject().put("responseTimeMillis", System.currentTimeMillis())
                    .put("msgData", msgData).put("eventData", eventData)));
        }
    }

    private void message(SocketIOClient client, JSONObject args, AckRequest ack) throws JSONException, IOException {
        synchronized (data) {
            String user = userOf.get(client.getSessionId());
            if (user == null || onMessage == null) {
                System.out.println("[SOCKET] message dropped: " + (user == null ? "not logged in" : "no relay"));
                return;
            }
            sending = client;
            try {
                ack.sendAckData(toMap(onMessage.send(user, args)));
            } finally {
                sending = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JSONObject json) {
        try {
            return JSON.readValue(json.toString(), Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
