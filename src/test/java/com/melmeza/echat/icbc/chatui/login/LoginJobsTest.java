package com.melmeza.echat.icbc.chatui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.activity.UpdateDetailedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The login jobs (A1, A2, A3, A5, A7) through the app's screens against the stand-in server.
 */
public class LoginJobsTest extends AppTestBase {

    @Test
    public void logIn() throws Exception {
        // An empty user name is refused with a toast before any login request.
        fill("", "x").findViewById(R.id.btn_login).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.User_name_cannot_be_empty), toast());

        fill("zhangwei", "wrong").findViewById(R.id.btn_login).performClick();
        // A wrong password gives a toast starting with Login_failed; the rest of its text is not
        // checked.
        assertTrue(toast().startsWith(RuntimeEnvironment.getApplication().getString(R.string.Login_failed)));

        Intent main = login("zhangwei", "Passw0rd");
        assertEquals(MainActivity.class.getName(), className(main));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertNotNull(activity.findViewById(R.id.btn_container_conversation));
        assertNotNull(activity.findViewById(R.id.btn_container_information));
    }

    @Test
    public void resumeSavedSession() throws Exception {
        login("lina", "Passw0rd");
        // With a saved session, the login screen goes straight on to the main screen and finishes.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), className(next()));
        assertTrue(again.isFinishing());
    }

    @Test
    public void bindNewDeviceBySmsCode() throws Exception {
        Intent verify = login("liuyang", "Passw0rd");
        assertEquals(VerifyAccountActivity.class.getName(), className(verify));
        // The server log prints the SMS check code, so the test reads it from there.
        Matcher sms = Pattern.compile("check code (\\d+)").matcher(serverOut.toString("UTF-8"));
        assertTrue(sms.find());

        Activity screen = Robolectric.buildActivity(VerifyAccountActivity.class, verify).setup().get();
        ((EditText) screen.findViewById(R.id.verify_code)).setText("000000".equals(sms.group(1)) ? "111111" : "000000");
        screen.findViewById(R.id.verify_ok).performClick();
        // A wrong code only shows a toast, and the screen stays for another try.
        assertNotNull(toast());

        ((EditText) screen.findViewById(R.id.verify_code)).setText(sms.group(1));
        screen.findViewById(R.id.verify_ok).performClick();
        Intent tip = next();
        assertEquals(LoginSuccessTipActivity.class.getName(), className(tip));
        // BIND_COUNT is a string extra, "1" after this device's binding.
        assertEquals("1", tip.getStringExtra("BIND_COUNT"));
        ((LoginSuccessTipActivity) Robolectric.buildActivity(LoginSuccessTipActivity.class, tip).setup().get()).toMainPage(null);
        assertEquals(MainActivity.class.getName(), className(next()));
    }

    @Test
    public void weakPasswordOpensChangePassword() throws Exception {
        // A weak password still logs in but leads to the password change screen for that user.
        Intent update = login("chenjing", "123456");
        assertEquals(UpdateDetailedActivity.class.getName(), className(update));
        assertEquals("chenjing", update.getStringExtra("name"));
    }
}
