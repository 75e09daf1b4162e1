package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.login.DeviceRegisterActivity;
import com.melmeza.echat.icbc.chatui.login.LoginActivity;
import com.melmeza.echat.icbc.chatui.setting.DiagnoseActivity;
import com.melmeza.echat.icbc.mail.activity.SendReplyActivity;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.utils.DeviceUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The settings tab's device jobs (L4 login history, L5 bound devices, L6 log upload, L7 about and
 * feedback, L9 data transfer) and the device-binding audit at login (A4), against the stand-in server.
 */
public class DeviceJobsTest extends AppTestBase {

    /** name logs in; the settings tab's entry for screen opened. */
    private Activity settings(String name, Class<?> screen) throws Exception {
        // Logs in and builds the main screen, then opens the settings entry for the screen.
        return settings(Robolectric.buildActivity(MainActivity.class, login(name, "Passw0rd")).setup().get(), screen);
    }

    /**
     * Clicks every entry whose target is the screen; next() takes the first intent started. Every
     * row must be an Entry, or the cast throws.
     */
    private Activity settings(MainActivity main, Class<?> screen) throws Exception {
        main.findViewById(R.id.btn_container_settings).performClick();
        idle(300);
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag(MainActivity.CATEGORY_SETTINGS)
                .getView().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MainActivity.Entry) list.getItemAtPosition(i)).target == screen) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = next();
        assertEquals(screen.getName(), className(intent));
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Rows come from the server. Waits up to 100 × 50 ms for the count, then asserts it.
     */
    private ListView list(Activity screen, int id, int count) throws InterruptedException {
        ListView list = (ListView) screen.findViewById(id);
        for (int i = 0; i < 100 && list.getCount() != count; i++) {
            idle(50);
        }
        assertEquals(count, list.getCount());
        return list;
    }

    private static String text(ListView list, int row, int id) {
        // A fresh row view shows what the adapter would draw now, not a stale view.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Clicks OK in the next dialog to show. */
    private void confirm() throws InterruptedException {
        // The dialog already showing is remembered so that only a newer one is clicked. Waits up
        // to 200 × 50 ms.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == before; i++) {
            idle(50);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    /** L4: a refused and a good login, newest first, with this device. */
    @Test
    public void loginHistory() throws Exception {
        // A refused login first gives the history its second, older entry.
        fill("zhangwei", "wrong").findViewById(R.id.btn_login).performClick();
        assertTrue(toast().contains("用户名或密码错误"));
        ListView list = list(settings("zhangwei", LoginLogActivity.class), R.id.login_log_list, 2);
        assertEquals("登录成功", text(list, 0, R.id.phone_action));
        assertEquals(DeviceUtils.getDeviceName(), text(list, 0, R.id.phone_model));
        assertEquals("登录失败", text(list, 1, R.id.phone_action));

        // a token the server no longer knows: the login screen, and no empty toast
        EChatApp.getHxSDKHelper().setToken("forgotten");
        // Counted before opening, so only toasts from this screen count.
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildActivity(LoginLogActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), className(next()));
        idle(500);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** L5: the device logged in with, unbound in edit mode. */
    @Test
    public void unbindDevice() throws Exception {
        Activity screen = settings("zhangwei", CommonDeviceActivity.class);
        ListView list = list(screen, R.id.common_device_list, 1);
        assertEquals(DeviceUtils.getDeviceName(), text(list, 0, R.id.phone_model));
        // The delete control stays hidden until the right button turns on edit mode.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.device_delete).getVisibility());
        screen.findViewById(R.id.right_text).performClick();
        idle(500);
        // Fetched again, since the view taken before edit mode is stale.
        View delete = list.getAdapter().getView(0, null, list).findViewById(R.id.device_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        confirm();
        list(screen, R.id.common_device_list, 0);
    }

    /** L6: a crash log of EChatApp's handler is uploaded and then deleted. */
    @Test
    public void uploadCrashLog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup().get();
        // writeErrorLog is private. Calling it writes a crash log as the handler would, without
        // crashing the test.
        Method write = EChatApp.class.getDeclaredMethod("writeErrorLog", Throwable.class);
        write.setAccessible(true);
        write.invoke(EChatApp.getInstance(), new IllegalStateException("测试崩溃"));
        DiagnoseActivity screen = (DiagnoseActivity) settings(main, DiagnoseActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.log_file_list);
        File crash = null;
        for (int i = 0; i < list.getCount(); i++) {
            String name = ((Bean) list.getItemAtPosition(i)).getStr("NAME");
            // Other logs carry this prefix. Every remaining row is a crash log and gets ticked.
            // With none, crash stays null and the isFile check throws.
            if (!name.startsWith(EChatApp.LOG_OTHER_NAME_PREFIX)) {
                crash = new File(StorageHelper.getInstance().getLogPath(), name);
                list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox).performClick();
                // a row drawn again shows the tick it was given
                assertTrue(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox)).isChecked());
            }
        }
        assertTrue(crash.isFile());
        screen.findViewById(R.id.button_uploadlog).performClick();
        assertEquals("日志上传成功", toast());
        // After upload the log file is deleted, and the server's output holds its line.
        assertFalse(crash.exists());
        assertTrue(serverOut.toString("UTF-8").contains("[LOG] U0001 android"));
    }

    /** L7: the version, the feature intro, and a feedback mail the server delivers. */
    @Test
    public void aboutAndFeedback() throws Exception {
        Activity about = settings("zhangwei", AboutSettingActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().endsWith(EChatApp.getInstance().getVersion()));
        about.findViewById(R.id.fuction_introduce).performClick();
        Intent intro = next();
        assertEquals(AndyViewPagerActivity.class.getName(), className(intro));
        assertTrue(intro.getBooleanExtra("about", false));
        about.findViewById(R.id.yijianfankui).performClick();
        Intent mail = next();
        assertEquals("信息技术部<wangqiang@example.com>", mail.getStringExtra(SendReplyActivity.RECEIVER));
        SendReplyActivity compose = Robolectric.buildActivity(SendReplyActivity.class, mail).setup().get();
        assertEquals("问题反馈", ((EditText) compose.findViewById(R.id.theme_edittext)).getText().toString());
        compose.findViewById(R.id.right_text).performClick();
        Bean sent = null;
        // Sending runs off the main thread, so each round idles the main looper and sleeps in real
        // time, for up to 60 rounds. The last mail in the SENT folder is kept.
        for (int i = 0; i < 60 && (sent == null || sent.getInt("SEND_FLAG") != 1); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            for (Bean m : MailFactory.getMaiMgr().getMailList(new SqlBean().and("FOLDER", "SENT"))) {
                sent = m;
            }
        }
        assertEquals(1, sent.getInt("SEND_FLAG"));
    }

    /** L9: both buttons only toast. */
    @Test
    public void dataTransferOnlyToasts() throws Exception {
        Activity screen = settings("zhangwei", DataTransformActivity.class);
        screen.findViewById(R.id.upload_ly).performClick();
        assertEquals("上传成功!", toast());
        screen.findViewById(R.id.download_ly).performClick();
        assertEquals("下载成功!", toast());
    }

    /** A4: zhoujie, with no mobile number, asks for his new device's binding audit; then it is pending. */
    @Test
    public void deviceBindingAudit() throws Exception {
        // This account shows a dialog first. Confirming it leads to the device registration
        // screen.
        fill("zhoujie", "Passw0rd").findViewById(R.id.btn_login).performClick();
        confirm();
        Intent intent = next();
        assertEquals(DeviceRegisterActivity.class.getName(), className(intent));
        Activity register = Robolectric.buildActivity(DeviceRegisterActivity.class, intent).setup().get();
        // Before the request there is no auditing message.
        assertEquals(View.GONE, register.findViewById(R.id.device_auditing_msg).getVisibility());
        register.findViewById(R.id.btn_device_register).performClick();
        // After the request the screen finishes itself. Waits up to 100 × 50 ms.
        for (int i = 0; i < 100 && !register.isFinishing(); i++) {
            idle(50);
        }
        assertEquals(DeviceRegisterActivity.RESULT_ADD_DEVICE_OK, shadowOf(register).getResultCode());

        // Logging in again the same way now finds the audit pending, so the message shows.
        fill("zhoujie", "Passw0rd").findViewById(R.id.btn_login).performClick();
        confirm();
        register = Robolectric.buildActivity(DeviceRegisterActivity.class, next()).setup().get();
        assertEquals(View.VISIBLE, register.findViewById(R.id.device_auditing_msg).getVisibility());
    }
}
