/*
 * Tests the mail screens and MailFactory's mail manager under Robolectric against seeded
 * mailboxes. Server answers are applied on the main looper while other work runs on other threads.
 * run therefore advances the main looper in 50 ms steps with real sleeps in between, and most
 * steps are followed by a run. mail finds a stored mail by folder and subject and reloads it by
 * MAIL_ID. openFolder builds a folder screen and lets its sync run. Each test logs in first and
 * then drives folders, the detail view, compose, settings or push.
 */
package com.melmeza.echat.icbc.mail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.app.FunctionActivity;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailSettingMgr;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The mail jobs (G1-G5) through the mail screens against the stand-in server and its seeded mails:
 * zhangwei's inbox holds 项目周报 (from wangqiang, cc lina, with 周报.txt) and 会议通知 (from lina).
 */
public class MailJobsTest extends AppTestBase {

    /** Runs the main looper, its clock going along (delayed work comes due), while background work goes on. */
    private void run(long millis) throws InterruptedException {
        // Each round advances the looper clock by 50 ms, so delayed posts come due, then sleeps 50
        // ms so background threads make progress. run(1000) makes about twenty rounds, so the
        // looper clock moves roughly as far as real time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static Bean mail(String folder, String subject) {
        // Returns the first mail in the folder with the given subject, reloaded through getMail,
        // or null if none matches.
        for (Bean mail : MailFactory.getMaiMgr().getMailList(new SqlBean().and("FOLDER", folder))) {
            if (mail.getStr("SUBJECT").equals(subject)) {
                return MailFactory.getMaiMgr().getMail(mail.getStr("MAIL_ID"));
            }
        }
        return null;
    }

    private void openFolder(Class<? extends AbstractMailActivity> folder) throws InterruptedException {
        Robolectric.buildActivity(folder).setup();
        run(2000);
    }

    @Test
    public void foldersSyncMarkAndDelete() throws Exception {
        login("zhangwei", "Passw0rd");
        openFolder(InBoxMailActivity.class);
        assertEquals(2, MailFactory.getMaiMgr().getMailList(new SqlBean().and("FOLDER", "INBOX")).size());
        String id = mail("INBOX", "会议通知").getStr("MAIL_ID");
        MailFactory.getMaiMgr().markOpen(id, true);
        // Deleted without a callback. The trash's next sync is expected to bring the mail back,
        // still marked read.
        MailFactory.getMaiMgr().delete(null, id);
        run(1000);
        // the trash's first sync brings it, read, from the server
        openFolder(DeleteBoxMailActivity.class);
        assertEquals(1, mail("TRASH", "会议通知").getInt("OPEN_FLAG"));
        openFolder(InBoxMailActivity.class);
        assertEquals(null, mail("INBOX", "会议通知"));
    }

    /** The MAIL_IDs of a mail list's rows. */
    private static List<String> ids(ListAdapter rows) {
        List<String> ids = new ArrayList<>();
        // Items are read from the wrapped adapter, so positions here exclude list headers.
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(((Bean) rows.getItem(i)).getStr("MAIL_ID"));
        }
        return ids;
    }

    /**
     * The mails with the two subjects deleted from their rows, the upper one first (a trash row
     * asks first), the second before the first one's answer reached the list: the server's answers
     * wait on the main looper, which does not run until both are in. The other rows stay.
     */
    private void deleteTwoRows(Class<? extends AbstractMailActivity> folder, String name, String... subjects) throws Exception {
        // getRefreshableView gives the inner ListView. Its adapter is a HeaderViewListAdapter that
        // wraps the mail rows.
        ListView list = ((PullToRefreshListView) Robolectric.buildActivity(folder).setup().get()
                .findViewById(R.id.email_list)).getRefreshableView();
        // Waits for up to 600 rounds of run(50) until both mails are stored and at least two rows
        // are listed.
        for (int i = 0; i < 600 && (mail(name, subjects[0]) == null || mail(name, subjects[1]) == null || list.getAdapter() == null
                || ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() < 2); i++) {
            run(50);
        }
        run(1000);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> kept = ids(rows);
        List<Integer> positions = new ArrayList<>();
        // Each subject's id is removed from kept, so kept ends as the rows expected to remain, in
        // list order.
        for (String subject : subjects) {
            String id = mail(name, subject).getStr("MAIL_ID");
            positions.add(kept.indexOf(id));
            kept.remove(id);
        }
        java.util.Collections.sort(positions);
        // Both row views are built before any delete, so the second click acts on a view made from
        // the list as it was.
        View[] views = {rows.getView(positions.get(0), null, list), rows.getView(positions.get(1), null, list)};
        for (int deleted = 0; deleted < 2; deleted++) {
            views[deleted].findViewById(R.id.del).performClick();
            // Trash rows ask for confirmation before deleting.
            if (name.equals("TRASH")) {
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            }
            // Waits only until either mail leaves storage. Thread.sleep is used instead of run so
            // the main looper stays paused and the first answer is not yet applied to the list.
            for (int i = 0; i < 600 && mail(name, subjects[0]) != null && mail(name, subjects[1]) != null; i++) {
                Thread.sleep(50);
            }
        }
        // Then waits until both mails are gone from storage, still without running the looper.
        for (int i = 0; i < 600 && (mail(name, subjects[0]) != null || mail(name, subjects[1]) != null); i++) {
            Thread.sleep(50);
        }
        // run(500) lets both queued answers reach the list. The remaining rows must match kept in
        // order.
        run(500);
        assertEquals(kept, ids(rows));
    }

    @Test
    public void deleteTwoMailsFromTheirRows() throws Exception {
        login("zhangwei", "Passw0rd");
        deleteTwoRows(InBoxMailActivity.class, "INBOX", "项目周报", "会议通知");
        deleteTwoRows(DeleteBoxMailActivity.class, "TRASH", "项目周报", "会议通知");
    }

    @Test
    public void backBeforeTheListLoads() throws Exception {
        login("zhangwei", "Passw0rd");
        InBoxMailActivity inbox = Robolectric.buildActivity(InBoxMailActivity.class).create().get();
        // back is called after create only, before the list has loaded, and must still start
        // MainActivity.
        inbox.back(null);
        assertEquals(MainActivity.class.getName(), className(next()));
    }

    @Test
    public void readWithAttachmentNextAndRestore() throws Exception {
        login("zhangwei", "Passw0rd");
        openFolder(InBoxMailActivity.class);
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(mail("INBOX", "会议通知").getStr("MAIL_ID"),
                mail("INBOX", "项目周报").getStr("MAIL_ID")));
        // The detail screen gets both ids and index 1, the mail with the attachment.
        Intent intent = new Intent().putStringArrayListExtra(MailDetailActivity.ID_LIST_MAIL, ids)
                .putExtra(MailDetailActivity.ID_INDEX_MAIL, 1);
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, intent).setup().get();
        run(2000);
        Bean read = MailFactory.getMaiMgr().getMail(ids.get(1));
        assertEquals("周报.txt", ((Bean) read.getList("FILE_LIST").get(0)).getStr("FILE_NAME"));
        assertEquals(1, read.getInt("OPEN_FLAG"));
        // The up button moves to index 0, the other mail.
        detail.findViewById(R.id.icon_title_bar_up).performClick();
        assertEquals("会议通知", ((TextView) detail.findViewById(R.id.mail_title)).getText().toString());

        MailFactory.getMaiMgr().delete(null, ids.get(1));
        run(1000);
        // Reverting to INBOX restores the mail, and the later folder sync must list it under the
        // same MAIL_ID.
        MailFactory.getMaiMgr().revert(null, ids.get(1), "INBOX");
        run(1000);
        openFolder(InBoxMailActivity.class);
        assertEquals(ids.get(1), mail("INBOX", "项目周报").getStr("MAIL_ID"));
    }

    @Test
    public void composeWithAttachmentReachesRecipient() throws Exception {
        login("lina", "Passw0rd");
        SendReplyActivity compose = Robolectric.buildActivity(SendReplyActivity.class).setup().get();
        // Adds the display-name address to the req recipient field.
        compose.addChildView("张伟<zhangwei@example.com>", compose.req);
        File file = new File(compose.getCacheDir(), "纪要.txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("会议纪要");
        }
        compose.addAttach(file.getPath());
        ((EditText) compose.findViewById(R.id.theme_edittext)).setText("会议纪要");
        compose.findViewById(R.id.right_text).performClick();
        run(3000);
        // SEND_FLAG 1 in SENT marks a sent mail. The failing case below stays in OUTBOX with 2.
        assertEquals(1, mail("SENT", "会议纪要").getInt("SEND_FLAG"));

        EChatApp.getInstance().logout(null);
        login("zhangwei", "Passw0rd");
        openFolder(InBoxMailActivity.class);
        String id = mail("INBOX", "会议纪要").getStr("MAIL_ID");
        // Fetches the full mail from the server so that FILE_LIST is filled.
        MailFactory.getMaiMgr().getMailFromRemote(id, null);
        run(1000);
        assertEquals("纪要.txt", ((Bean) MailFactory.getMaiMgr().getMail(id).getList("FILE_LIST").get(0)).getStr("FILE_NAME"));
    }

    /** A mail to an address the server does not know fails and stays in the outbox with the reason. */
    @Test
    public void unknownRecipientStaysInOutbox() throws Exception {
        login("lina", "Passw0rd");
        SendReplyActivity compose = Robolectric.buildActivity(SendReplyActivity.class).setup().get();
        compose.addChildView("nobody@example.com", compose.req);
        ((EditText) compose.findViewById(R.id.theme_edittext)).setText("退信");
        compose.findViewById(R.id.right_text).performClick();
        run(2000);
        Bean mail = mail("OUTBOX", "退信");
        assertEquals(2, mail.getInt("SEND_FLAG"));
        // The failure reason is stored on the mail itself.
        assertTrue(mail.getStr("ERROR_DESC").length() > 0);
    }

    @Test
    public void settingsAndSignature() throws Exception {
        login("zhangwei", "Passw0rd");
        // the catalogue (应用), once synced, holds the mail app, whose setting the new-mail notice is
        Robolectric.buildActivity(FunctionActivity.class).setup();
        // The settings screen's notice switch works on the PRIVATE_MAIL app entry, so the
        // catalogue must hold it first.
        for (int i = 0; i < 100 && AppDefMgr.instance().getAppByCode("PRIVATE_MAIL") == null; i++) {
            run(50);
        }
        MailSettingActivity settings = Robolectric.buildActivity(MailSettingActivity.class).setup().get();
        settings.findViewById(R.id.iv_voice).performClick();
        assertEquals(MailSettingMgr.NO, MailSettingMgr.getMailSettingVoice());
        settings.findViewById(R.id.iv_notice).performClick();
        // NEW_MSG_NOTIFY becomes 2 once the server's answer is applied. This polls for up to 100
        // rounds of run(50).
        for (int i = 0; i < 100 && AppDefMgr.instance().getAppByCode("PRIVATE_MAIL").getInt("NEW_MSG_NOTIFY") != 2; i++) {
            run(50);
        }
        // the app keeps the switch once the server (CC_OPEN_APP_USER.appSetting) took it
        assertEquals(2, AppDefMgr.instance().getAppByCode("PRIVATE_MAIL").getInt("NEW_MSG_NOTIFY"));
        // the head picture switch leaves the notice as it is
        settings.findViewById(R.id.iv_photo_below).performClick();
        assertEquals(MailSettingMgr.NO, MailSettingMgr.getMailSettingHeadPicture());
        // After a second of looper time, the notice setting must still be 2, untouched by the
        // photo switch.
        run(1000);
        assertEquals(2, AppDefMgr.instance().getAppByCode("PRIVATE_MAIL").getInt("NEW_MSG_NOTIFY"));
        MailSignActivity sign = Robolectric.buildActivity(MailSignActivity.class).setup().get();
        ((EditText) sign.findViewById(R.id.sign_change)).setText("办公室 张伟");
        // Saving the signature makes new compose screens start with it in the body.
        sign.findViewById(R.id.right_text).performClick();
        SendReplyActivity compose = Robolectric.buildActivity(SendReplyActivity.class).setup().get();
        assertTrue(((EditText) compose.findViewById(R.id.content)).getText().toString().contains("办公室 张伟"));
    }

    /** lina sends (as another device would, straight to the server) while zhangwei's app runs. */
    @Test
    public void pushedMailArrives() throws Exception {
        // the main screen opens the long connection
        Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup();
        openFolder(InBoxMailActivity.class);
        // act sends as the other user directly to the server, and the mail arrives over the long
        // connection that MainActivity opened.
        act("lina", "CC_OPEN_MAIL.sendMail", "{\"MAIL_TO\":\"张伟<zhangwei@example.com>\",\"SUBJECT\":\"午餐\",\"SUMMARY\":\"一起吃饭\",\"CONTENT\":\"一起吃饭\"}");
        run(3000);
        // The pushed mail is stored unread, with OPEN_FLAG 2 rather than the 1 that a read mail
        // gets above.
        assertEquals(2, mail("INBOX", "午餐").getInt("OPEN_FLAG"));
    }
}
