package com.melmeza.echat.icbc.chatui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.login.LoginActivity;
import com.melmeza.echat.icbc.chatui.login.QRCodeAuthActivity;
import com.melmeza.echat.icbc.dao.MessageDao;
import com.melmeza.echat.icbc.services.connection.socketio.SocketIO;
import com.melmeza.echat.icbc.services.dis.EMRedFlagEvent;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/**
 * The system jobs: the version check and download (L8), approving a QR login (A6), the log-out of
 * a device when its user logs in on another (A7) and the remote wipe (REMOTE_DESTORY).
 */
public class SystemJobsTest extends AppTestBase {

    /** L8: the login brings the newer version (settings red flag); its page downloads it for install. */
    @Test
    public void checkAndDownloadNewVersion() throws Exception {
        // The version flag arrives in the background after login, so poll up to 100 idle rounds
        // and stop as soon as it exists.
        Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup();
        for (int i = 0; i < 100 && RedFlagEventMgr.instance().find(RedFlagEventMgr.VERSION_CODE) == null; i++) {
            idle(100);
        }
        EMRedFlagEvent flag = RedFlagEventMgr.instance().find(RedFlagEventMgr.VERSION_CODE);
        assertNotNull(flag);
        assertEquals("1.2.0", flag.getContent());

        // The page fills in after it loads, so wait until the upgrade button shows before reading
        // the version and history texts.
        Activity page = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
        View upgrade = page.findViewById(R.id.Upgrade);
        for (int i = 0; i < 100 && upgrade.getVisibility() != View.VISIBLE; i++) {
            idle(100);
        }
        assertTrue(((TextView) page.findViewById(R.id.bumen_me_first)).getText().toString().contains("1.2.0"));
        assertEquals("1.1.0", ((TextView) page.findViewById(R.id.history_one)).getText().toString());
        assertEquals("1.0", ((TextView) page.findViewById(R.id.history_two)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.his_two).getVisibility());
        assertEquals(page.getString(R.string.install), ((TextView) upgrade).getText().toString());

        // The intent alone is not enough. The downloaded file is opened as a zip, and its manifest
        // must name 1.2.0, which shows that the file on disk is the new build.
        upgrade.performClick();
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI must be a local file path for ZipFile to open it; try-with-resources closes
        // the archive.
        try (ZipFile apk = new ZipFile(install.getData().getPath())) {
            assertTrue(new String(apk.getInputStream(apk.getEntry("META-INF/MANIFEST.MF")).readAllBytes(),
                    StandardCharsets.UTF_8).contains("Implementation-Version: 1.2.0"));
        }
    }

    /** A6: a scanned QRCodeAuth link opens the approval; OK approves r once, a second time is refused. */
    @Test
    public void approveQrLogin() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, login("lina", "Passw0rd")).setup().get();
        String code = "location://QRCodeAuth?r=R20261212&client_id=cochat_pc";
        // The link goes through OpenUrlUtils, the same route a scanned code takes; r and client_id
        // come from the query string.
        OpenUrlUtils.open(main, WebviewParam.toParam(code, "", code, CommTypeUtils.NULL));
        Intent intent = next();
        assertEquals(QRCodeAuthActivity.class.getName(), className(intent));

        Activity auth = Robolectric.buildActivity(QRCodeAuthActivity.class, intent).setup().get();
        auth.findViewById(R.id.qrcode_auth_ok_btn).performClick();
        // The approval finishes the screen only after the server answers, so poll until it is
        // finishing.
        for (int i = 0; i < 100 && !auth.isFinishing(); i++) {
            idle(100);
        }
        assertTrue(auth.isFinishing());
        // serverOut holds the server's log; the line proves the approval reached the server with r
        // and client_id.
        assertTrue(serverOut.toString("UTF-8").contains("[QR] U0002 approved the login r=R20261212 of cochat_pc"));

        // The same intent replays the same r, so the server refuses it: a toast shows and the
        // screen stays open.
        Activity again = Robolectric.buildActivity(QRCodeAuthActivity.class, intent).setup().get();
        again.findViewById(R.id.qrcode_auth_ok_btn).performClick();
        assertTrue(toast().contains("二维码已使用"));
        assertFalse(again.isFinishing());
    }

    /** A7: logging in on another device logs this one out, back to the login screen with the reason. */
    @Test
    public void secondDeviceLogsThisOneOut() throws Exception {
        Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup();
        // otherDevice first waits for this device's socket; without that, the second login could
        // come before this session is connected.
        SocketIO pad = otherDevice("zhangwei");
        Intent back = next();
        // The other device is disconnected before the asserts, so a failing assert does not leave
        // its socket open.
        pad.disconnect();
        assertEquals(LoginActivity.class.getName(), className(back));
        // The logout sends showMsg=1 and a message naming the other device's kind, the one passed
        // in otherDevice.
        assertEquals(1, back.getIntExtra("showMsg", 0));
        assertTrue(back.getStringExtra("message").contains("平板"));
        assertFalse(EChatApp.getHxSDKHelper().isLogined());
    }

    /** REMOTE_DESTORY: wangqiang's account is to be wiped from his other devices: the local data goes. */
    @Test
    public void remoteDestroyWipesLocalData() throws Exception {
        Robolectric.buildActivity(MainActivity.class, login("wangqiang", "Passw0rd")).setup();
        MessageDao messages = new MessageDao(RuntimeEnvironment.getApplication());
        // Wait until the conversation with U0005 has synced locally; otherwise the empty check
        // after the wipe would prove nothing.
        for (int i = 0; i < 100 && messages.getMessageList("u__U0005").isEmpty(); i++) {
            idle(100);
        }
        assertFalse(messages.getMessageList("u__U0005").isEmpty());
        SocketIO pad = otherDevice("wangqiang");
        Intent back = next();
        pad.disconnect();
        assertEquals(LoginActivity.class.getName(), className(back));
        assertTrue(messages.getMessageList("u__U0005").isEmpty());
        assertFalse(EChatApp.getHxSDKHelper().isLogined());
    }

    /** Once this device is online, the user logs in over HTTP and the long connection from a tablet. */
    private SocketIO otherDevice(String loginName) throws Exception {
        // The prefix matches any U000x socket line in the server log. Up to 100 idle rounds are
        // tried before the second login goes ahead regardless.
        for (int i = 0; i < 100 && !serverOut.toString("UTF-8").contains("[SOCKET] U000"); i++) {
            idle(100);
        }
        // The device id and kind end up in the logout message; the socket callback does nothing.
        return otherDevice(loginName, "PAD-0002", "平板", socket -> { });
    }
}
