package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.connection.socketio.IOAcknowledge;
import com.melmeza.echat.icbc.services.connection.socketio.IOCallback;
import com.melmeza.echat.icbc.services.connection.socketio.SocketIO;
import com.melmeza.echat.icbc.services.connection.socketio.SocketIOException;
import com.melmeza.echat.icbc.services.msg.EMMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The chat jobs (C1, C3, C10) between two seeded users through the stand-in server's relay.
 */
public class ChatJobsTest extends AppTestBase {

    private MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup().get();
        for (int i = 0; i < 100 && unread("u__U0002") < 4; i++) {
            idle(100);
        }
        idle(500);
        return main;
    }

    private static int unread(String id) {
        EMConversation conversation = EMConversationManager.getInstance().getConversationsForChat().get(id);
        return conversation == null ? 0 : conversation.getUnreadMsgCount();
    }

    private static EMConversation conversation(String id) {
        return EMChatManager.getInstance().getConversation(id);
    }

    @Test
    public void conversationListShowsOfflineAndLiveMessages() throws Exception {
        MainActivity main = main();
        assertEquals(4, conversation("u__U0002").getUnreadMsgCount());
        assertTrue(unread("g__G0001") >= 1);
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // lina, on her own connection, sends while zhangwei is online: it arrives and is notified
        sendAs("lina", "u__U0001", "在吗");
        for (int i = 0; i < 100 && unread("u__U0002") < 5; i++) {
            idle(100);
        }
        assertEquals(5, conversation("u__U0002").getUnreadMsgCount());
        assertEquals("在吗", conversation("u__U0002").getLastMessage().getBody().getDigest());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            idle(100);
        }
        assertEquals("李娜: 在吗", ShadowNotification.class.cast(shadowOf(shadowOf(nm).getAllNotifications().get(0)))
                .getContentTitle().toString());
    }

    @Test
    public void sendTextAndFile() throws Exception {
        main();
        Intent intent = new Intent().putExtra("id", "u__U0002").putExtra("name", "李娜");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertEquals(0, conversation("u__U0002").getUnreadMsgCount());
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("收到");
        chat.findViewById(R.id.btn_send).performClick();

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "纪要.txt");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("周五评审".getBytes(StandardCharsets.UTF_8));
        }
        chat.findViewById(R.id.btn_file).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        EMMessage sent = conversation("u__U0002").getLastMessage();
        for (int i = 0; i < 100 && sent.status != EMMessage.Status.SUCCESS; i++) {
            idle(100);
        }
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        String log = serverOut.toString("UTF-8");
        assertTrue(log.contains("U0001 -> u__U0002: 收到"));
        assertTrue(log.contains("U0001 -> u__U0002: [文件]"));
    }

    /** Logs in over HTTP and sends one message on a socket of its own, as another device would. */
    private void sendAs(String loginName, String to, String text) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/SY_ORG_LOGIN.login.do").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(new JSONObject().put("loginName", loginName).put("password", "Passw0rd").toString().getBytes(StandardCharsets.UTF_8));
        JSONObject reply;
        try (InputStream in = http.getInputStream()) {
            reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        final JSONObject login = new JSONObject().put("userName", reply.getString("USER_CODE")).put("token", reply.getString("USER_TOKEN"));
        final JSONObject message = new JSONObject().put("to", new JSONObject().put("fullId", to)).put("body", text).put("clientId", "-1");
        final SocketIO socket = new SocketIO();
        final Object[] acked = new Object[1];
        socket.connect(reply.getJSONObject("CONF_VARS").getString("@C_SY_COMM_SOCKET_SERV@"), new IOCallback() {
            public void onConnect() {
                socket.emit("login", args -> socket.emit("message", args2 -> acked[0] = args2[0], message), login);
            }
            public void onDisconnect() {
            }
            public void onMessage(String data, IOAcknowledge ack) {
            }
            public void onMessage(JSONObject json, IOAcknowledge ack) {
            }
            public void on(String event, IOAcknowledge ack, Object... args) {
            }
            public void onError(SocketIOException e) {
            }
            public void onData(String data) {
            }
        });
        for (int i = 0; i < 100 && acked[0] == null; i++) {
            Thread.sleep(50);
        }
        socket.disconnect();
        assertNotNull(acked[0]);
    }
}
