package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.user.ForwardActivity;
import com.melmeza.echat.icbc.chatui.user.ReplyChatActivity;
import com.melmeza.echat.icbc.chatui.user.SendToGrouopActivity;
import com.melmeza.echat.icbc.chatui.webview.MelmezaWebViewActivity;
import com.melmeza.echat.icbc.docview.activity.DocWebViewActivity;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.msg.EMMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The message actions of a chat (C4 menu, C5 forward, C7 mixed text, C8 @-mention, C9 open a file
 * and a link) between seeded users through the stand-in server.
 */
public class ChatActionsJobsTest extends AppTestBase {

    /** zhangwei logged in with lina's four offline messages in; the chat with id opened. */
    private ChatActivity chat(String id) throws Exception {
        // The intent login returns starts MainActivity; building it brings in the offline
        // messages.
        Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup();
        // The wait is up to 10 s for lina's four offline messages, then another 500 ms for the
        // rest of the sync to settle.
        for (int i = 0; i < 100 && conversation("u__U0002").getMsgCount() < 4; i++) {
            idle(100);
        }
        idle(500);
        // The chat is opened only after the messages are in, so its list holds them.
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", id)).setup().get();
    }

    private static EMConversation conversation(String id) {
        return EMChatManager.getInstance().getConversation(id);
    }

    /** The bubble of the message at position (the view its body listens on). */
    private static View bubble(ChatActivity chat, int position, int id) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        // Callers pass a conversation index as the adapter position; the two line up here.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /** The position of the latest message of that type with lina (this test's server's: a link holds its port). */
    private static int position(EMMessage.Type type) {
        // This search has no lower bound, so a message of that type must be in the conversation.
        for (int i = conversation("u__U0002").getMsgCount() - 1; ; i--) {
            if (conversation("u__U0002").getMessage(i).getType() == type) {
                return i;
            }
        }
    }

    /** Clicks the entry of the latest dialog (the message menu, a confirmation). */
    private static void choose(String entry) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The entry's text must match exactly.
        find(dialog.getWindow().getDecorView(), entry).performClick();
    }

    @Test
    public void menuCopiesDeletesAndDeletesSelected() throws Exception {
        ChatActivity chat = chat("u__U0002");
        // Message 0 is lina's first offline text.
        bubble(chat, 0, R.id.tv_chatcontent).performLongClick();
        choose("复制");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("张主任，项目资料发您了", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String first = conversation("u__U0002").getMessage(0).getMsgId();
        bubble(chat, 0, R.id.tv_chatcontent).performLongClick();
        choose("删除");
        assertFalse(conversation("u__U0002").getAllMessages().toString().contains(first));

        int count = conversation("u__U0002").getMsgCount();
        // "更多" opens multi-select with the pressed message chosen; deleting leaves one fewer and
        // hides the bottom bar.
        bubble(chat, count - 1, R.id.tv_chatcontent).performLongClick();
        choose("更多");
        chat.findViewById(R.id.btn_more_del).performClick();
        choose("确定");
        assertEquals(count - 1, conversation("u__U0002").getMsgCount());
        assertEquals(View.GONE, chat.bottom_more.getVisibility());
    }

    @Test
    public void forwardToAGroupReachesTheServer() throws Exception {
        ChatActivity chat = chat("u__U0002");
        bubble(chat, 0, R.id.tv_chatcontent).performLongClick();
        choose("转发");
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, next()).setup().get();
        ListView targets = (ListView) forward.findViewById(R.id.fordword_list_selector);
        // Target 0 leads on to the group picker.
        targets.performItemClick(null, 0, 0);
        Intent groups = next();
        SendToGrouopActivity pick = Robolectric.buildActivity(SendToGrouopActivity.class, groups).setup().get();
        ListView list = (ListView) pick.findViewById(R.id.sendlist);
        // Position 1 picks group G0001, as the server line awaited below shows.
        list.performItemClick(null, 1, 1);
        // Results do not pass between activities here, so the picker's result is handed to the
        // forward screen by hand.
        shadowOf(forward).receiveResult(groups, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        choose("确定");
        // The server prints each relayed message as "from -> to: text".
        waitForServer("U0001 -> g__G0001: 张主任，项目资料发您了");
    }

    @Test
    public void mixedTextIsSentAndShown() throws Exception {
        ChatActivity chat = chat("u__U0002");
        chat.findViewById(R.id.btn_hybirdtext).performClick();
        Intent compose = next();
        HybirdtextSendActivity send = Robolectric.buildActivity(HybirdtextSendActivity.class, compose).setup().get();
        ((EditText) send.findViewById(R.id.rich_title)).setText("项目简报");
        ((EditText) send.findViewById(R.id.content)).setText("本周进展见图");
        File picture = File.createTempFile("brief", ".png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // This writes a real 40×30 PNG, so the picked picture can be decoded and uploaded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send.findViewById(R.id.btn_add).performClick();
        shadowOf(send).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture is uploaded as soon as it is picked. Sending waits for that upload, and
        // idle(300) lets the app handle the reply.
        waitForServer("POST /file/ -> 200");
        idle(300);
        send.findViewById(R.id.right_text).performClick();
        // Sending closes the compose screen at once, before the chat has its result.
        assertTrue(send.isFinishing());
        shadowOf(chat).receiveResult(compose, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        // A mixed-text message is relayed with the digest "[图文]".
        waitForServer("U0001 -> u__U0002: [图文]");

        EMMessage sent = conversation("u__U0002").getLastMessage();
        bubble(chat, conversation("u__U0002").getMsgCount() - 1, R.id.tv_chatcontent).performClick();
        HybirdtextShowActivity show = Robolectric.buildActivity(HybirdtextShowActivity.class, next()).setup().get();
        assertEquals(sent.getMsgId(), show.getIntent().getStringExtra(HybirdtextShowActivity.INTENT_MESSAGE_ID));
        assertEquals("项目简报", ((TextView) show.findViewById(R.id.title)).getText().toString());
        assertEquals("本周进展见图", ((TextView) show.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void atInAGroupChatMentionsAMember() throws Exception {
        ChatActivity chat = chat("g__G0001");
        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        // Typing "@" with the cursor after it opens the member picker for this group.
        input.setText("@");
        input.setSelection(1);
        Intent members = next();
        assertEquals("G0001", members.getStringExtra("groupId"));
        ReplyChatActivity reply = Robolectric.buildActivity(ReplyChatActivity.class, members).setup().get();
        ListView list = (ListView) reply.findViewById(R.id.repleylist);
        // The clicked view is the row showing 李娜, at position 1.
        list.performItemClick(find(list, "李娜"), 1, 1);
        assertEquals(ReplyChatActivity.res_code, shadowOf(reply).getResultCode());
        shadowOf(chat).receiveResult(members, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        // The chosen name is inserted followed by one space.
        assertEquals("@李娜 ", input.getText().toString());
        input.append("请准备评审材料");
        chat.findViewById(R.id.btn_send).performClick();
        waitForServer("U0001 -> g__G0001: @李娜 请准备评审材料");
    }

    @Test
    public void fileIsDownloadedAndOpenedAndLinkOpensInTheWebView() throws Exception {
        ChatActivity chat = chat("u__U0002");
        bubble(chat, position(EMMessage.Type.FILE), R.id.ll_file_container).performClick();
        // The download must be confirmed first; the resulting intent carries where the file will
        // be saved.
        choose("确认");
        Intent download = next();
        String path = download.getStringExtra("FILE_LOCAL_PATH");
        Robolectric.buildActivity(ShowFileDownloadActivity.class, download).setup();
        Intent viewer = next();
        assertEquals(DocWebViewActivity.class.getName(), className(viewer));
        assertEquals("会议纪要：周五下午三点项目评审。", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        bubble(chat, position(EMMessage.Type.RICHTEXT), R.id.tv_chatcontent).performClick();
        Intent web = next();
        assertEquals(MelmezaWebViewActivity.class.getName(), className(web));
        // The link holds this run's port, which is why position() finds it by type rather than by
        // index.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/file/FILE_SEED_2.txt", web.getStringExtra(MelmezaWebViewActivity.PARAM_URL));

        // a typed address, tapped, opens in the web view too
        EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);
        input.setText("http://127.0.0.1/notes.html");
        chat.findViewById(R.id.btn_send).performClick();
        View typed = bubble(chat, conversation("u__U0002").getMsgCount() - 1, R.id.tv_chatcontent);
        // The row is measured at most 600 px wide and laid out, so its text has positions. A touch
        // 2 px inside the padding lands on the first characters, the address.
        typed.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        typed.layout(0, 0, typed.getMeasuredWidth(), typed.getMeasuredHeight());
        long t = SystemClock.uptimeMillis();
        float x = typed.getPaddingLeft() + 2, y = typed.getPaddingTop() + 2;
        // A down and an up 50 ms apart at one point make a tap, which the link in the text
        // answers.
        typed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        typed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        web = next();
        assertEquals(MelmezaWebViewActivity.class.getName(), className(web));
        assertEquals("http://127.0.0.1/notes.html", web.getStringExtra(MelmezaWebViewActivity.PARAM_URL));
    }
}
