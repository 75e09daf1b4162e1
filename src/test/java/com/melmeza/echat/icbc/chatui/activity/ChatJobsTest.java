package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.Album;
import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.VoicePlayClickListener;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.connection.LongConnection;
import com.melmeza.echat.icbc.services.connection.socketio.SocketIO;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.TextMessageBody;
import com.melmeza.echat.icbc.services.msg.VoiceMessageBody;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.VoiceRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat jobs (C1, C3, C10) between two seeded users through the stand-in server's relay.
 */
public class ChatJobsTest extends AppTestBase {

    private MainActivity main() throws Exception {
        // The intent login returns starts MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup().get();
        // The wait is up to 10 s for lina's four offline messages to count as unread.
        for (int i = 0; i < 100 && unread("u__U0002") < 4; i++) {
            idle(100);
        }
        idle(500);
        return main;
    }

    private static int unread(String id) {
        // A conversation not yet created counts as 0 unread.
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
        // Two conversations are listed: the one with lina and the group.
        assertEquals(2, list.getAdapter().getCount());

        // lina, on her own connection, sends while zhangwei is online: it arrives and is notified
        sendAs("lina", "u__U0001", "在吗");
        // The live message raises lina's unread count from 4 to 5.
        for (int i = 0; i < 100 && unread("u__U0002") < 5; i++) {
            idle(100);
        }
        assertEquals(5, conversation("u__U0002").getUnreadMsgCount());
        assertEquals("在吗", conversation("u__U0002").getLastMessage().getBody().getDigest());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            idle(100);
        }
        // The notification title is "sender: text".
        assertEquals("李娜: 在吗", ShadowNotification.class.cast(shadowOf(shadowOf(nm).getAllNotifications().get(0)))
                .getContentTitle().toString());
    }

    @Test
    public void sendTextAndFile() throws Exception {
        main();
        Intent intent = new Intent().putExtra("id", "u__U0002").putExtra("name", "李娜");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Opening the chat marks its messages read.
        assertEquals(0, conversation("u__U0002").getUnreadMsgCount());
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("收到");
        chat.findViewById(R.id.btn_send).performClick();

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "纪要.txt");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("周五评审".getBytes(StandardCharsets.UTF_8));
        }
        chat.findViewById(R.id.btn_file).performClick();
        // The next started activity is the file picker; its result is the file's Uri.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        EMMessage sent = conversation("u__U0002").getLastMessage();
        // The last message is the file. Its status is polled for up to 10 s; the text sent before
        // it is checked in the log.
        for (int i = 0; i < 100 && sent.status != EMMessage.Status.SUCCESS; i++) {
            idle(100);
        }
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
        String log = serverOut.toString("UTF-8");
        assertTrue(log.contains("U0001 -> u__U0002: 收到"));
        assertTrue(log.contains("U0001 -> u__U0002: [文件]"));
    }

    /**
     * C3 media: zhangwei sends lina a picture from the album, a voice clip (the recorder's file is
     * written here, as the microphone would), the place the map returns and a card; lina sends the
     * same bodies back and his list shows them: the picture, the address, the card, and the clip plays.
     */
    @Test
    public void sendAndReceiveImageVoiceLocationCard() throws Exception {
        main();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", "u__U0002")).setup().get();
        chat.findViewById(R.id.btn_picture).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(Album.picture("周五评审"))));
        // each message goes out as its row shows: it is awaited while it is the last one
        waitForServer("U0001 -> u__U0002: [图片]");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View speak = chat.findViewById(R.id.btn_press_to_speak);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // voiceRecorder is private, so it is reached by reflection. Its file gets four bytes, as a
        // recording would.
        Field recorder = ChatActivity.class.getDeclaredField("voiceRecorder");
        recorder.setAccessible(true);
        Files.write(new File(((VoiceRecorder) recorder.get(chat)).getVoiceFilePath()).toPath(), new byte[] {1, 2, 3, 4});
        // The press is held a little over one second before it is let go.
        Thread.sleep(1100);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        waitForServer("U0001 -> u__U0002: [语音]");
        chat.findViewById(R.id.btn_location).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("latitude", 39.9151).putExtra("longitude", 116.4039).putExtra("address", "北京市东城区王府井大街"));
        waitForServer("U0001 -> u__U0002: [位置]");
        chat.findViewById(R.id.btn_card).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("message", "{\"USER_NAME\":\"钱进\",\"USER_MOBILE\":[{\"VALUE\":\"13900000002\"}]}"));
        waitForServer("U0001 -> u__U0002: [名片]");
        List<EMMessage> all = conversation("u__U0002").getAllMessages();
        // The last four messages are the picture, voice, place and card. They are copied because
        // the list grows as lina's replies come in.
        List<EMMessage> sent = new ArrayList<>(all.subList(all.size() - 4, all.size()));

        int count = all.size();
        for (EMMessage m : sent) {
            // toSerialized(true) gives the body's text, which lina sends back as a message of her
            // own.
            sendAs("lina", "u__U0001", m.getBody().toSerialized(true));
            // Each reply is awaited before the next is sent, so the four arrive in the same order.
            for (int i = 0; i < 100 && conversation("u__U0002").getMsgCount() == count; i++) {
                idle(100);
            }
            count++;
        }
        ListView list = (ListView) chat.findViewById(R.id.list);
        // Rows n-4 to n-1 are lina's picture, voice, place and card, in that order.
        int n = list.getAdapter().getCount();
        assertNotNull(((ImageView) list.getAdapter().getView(n - 4, null, list).findViewById(R.id.iv_sendPicture)).getDrawable());
        View voice = list.getAdapter().getView(n - 3, null, list);
        EMMessage clip = conversation("u__U0002").getMessage(n - 3);
        // The clip's local file is given a 4000 ms length with no preparing delay, so the player
        // can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((VoiceMessageBody) clip.getBody()).getLocalUrl()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        voice.findViewById(R.id.iv_voice_parent).performClick();
        assertTrue(VoicePlayClickListener.isPlaying);
        // Playing a clip marks it listened.
        assertTrue(clip.isListened());
        assertEquals("北京市东城区王府井大街", ((TextView) list.getAdapter().getView(n - 2, null, list).findViewById(R.id.tv_location)).getText().toString());
        assertEquals("钱进", ((TextView) list.getAdapter().getView(n - 1, null, list).findViewById(R.id.title)).getText().toString());
        // lina's avatar on the rows comes from the server's user icon path
        waitForServer("/0/U0002_adjust.jpg -> 200");
    }

    /** C6: lina's picture opens full screen from its bubble and is saved to the camera folder. */
    @Test
    public void viewAndSaveAnImage() throws Exception {
        main();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", "u__U0002")).setup().get();
        ListView list = (ListView) chat.findViewById(R.id.list);
        int picture = 0;
        // The loop has no bound, so a seeded picture must be in the conversation.
        while (conversation("u__U0002").getMessage(picture).getType() != EMMessage.Type.IMAGE) {
            picture++;
        }
        list.getAdapter().getView(picture, null, list).findViewById(R.id.iv_sendPicture).performClick();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, next()).setup().get();
        viewer.findViewById(R.id.touchImageView).performLongClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存到手机").performClick();
        File camera = StorageHelper.getInstance().getRealCameraPath();
        // The wait is up to 10 s for a file to appear in the camera folder, then 300 ms more for
        // it to be fully written.
        for (int i = 0; i < 100 && camera.list().length == 0; i++) {
            idle(100);
        }
        idle(300);
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/file/FILE_SEED_1.png").openStream()) {
            // The saved file must be byte for byte the server's picture.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(camera.listFiles()[0].toPath()));
        }
        // loaded: the progress over the picture is gone, its text with it
        assertFalse(viewer.findViewById(R.id.loadingView_msg).isShown());
    }

    /** getMsg on the long connection: a resent message the server has is answered from its record, one it lacks goes out. */
    @Test
    public void resendAsksTheServerFirst() throws Exception {
        main();
        // This is an array so the anonymous callback can change the count.
        final int[] done = new int[1];
        EMCallBack counted = new EMCallBack() {
            public void onSuccess() {
                done[0]++;
            }
            public void onError(int code, String message) {
            }
            public void onProgress(int progress, String status) {
            }
        };
        EMMessage had = EMMessage.createSendMessage();
        had.addBody(new TextMessageBody("周五见"));
        had.setTo("u__U0002");
        LongConnection.getInstance().sendMessage(had, counted);
        // The first send must be done before the resend, so the server already has the message.
        for (int i = 0; i < 50 && done[0] < 1; i++) {
            idle(100);
        }
        // The resent "had" message is answered from the server's record. "lost" was never sent, so
        // it goes out.
        LongConnection.getInstance().resendMessage(had, counted);
        EMMessage lost = EMMessage.createSendMessage();
        lost.addBody(new TextMessageBody("周六见"));
        lost.setTo("u__U0002");
        LongConnection.getInstance().resendMessage(lost, counted);
        for (int i = 0; i < 50 && done[0] < 3; i++) {
            idle(100);
        }
        // Three successes: the first send and both resends.
        assertEquals(3, done[0]);
        String log = serverOut.toString("UTF-8");
        // The first and last index being equal means "周五见" was relayed exactly once.
        assertEquals(log.indexOf("U0001 -> u__U0002: 周五见"), log.lastIndexOf("U0001 -> u__U0002: 周五见"));
        assertTrue(log.contains("U0001 -> u__U0002: 周六见"));
    }

    /** Logs in over HTTP and sends one message on a socket of its own, as another device would. */
    private void sendAs(String loginName, String to, String text) throws Exception {
        final JSONObject message = new JSONObject().put("to", new JSONObject().put("fullId", to)).put("body", text).put("clientId", "-1");
        final Object[] acked = new Object[1];
        // The message is emitted once login is acknowledged; its ack's first argument is kept.
        SocketIO socket = otherDevice(loginName, null, null, s -> s.emit("message", args -> acked[0] = args[0], message));
        // The wait is up to 30 s for the ack.
        for (int i = 0; i < 600 && acked[0] == null; i++) {
            Thread.sleep(50);
        }
        // The socket is closed even without an ack, before the assert.
        socket.disconnect();
        assertNotNull(acked[0]);
    }
}
