package com.melmeza.echat.icbc.chatui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.ThemeManager;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.lock.CreateGestureActivity;
import com.melmeza.echat.icbc.chatui.lock.LockPatternView;
import com.melmeza.echat.icbc.chatui.lock.UnlockGestureActivity;
import com.melmeza.echat.icbc.chatui.login.LoginActivity;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The settings jobs (L1, L2, L3, L10) from the main screen's settings tab against the stand-in
 * server.
 */
public class SettingsJobsTest extends AppTestBase {

    /**
     * Dots are numbered 1-9 row by row, so 1, 2, 3, 6 is the top row and then down the right
     * column.
     */
    private static final int[] GESTURE = { 1, 2, 3, 6 };

    /**
     * L1: friend validation turned off is kept on the server for the user; a gesture is set, and
     * turning it off asks for it.
     */
    @Test
    public void privacy() throws Exception {
        MainActivity main = main();
        Activity privacy = open(main, R.string.intimity);
        idle(1000);
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.need_invity_openicon).getVisibility());
        // The click turns validation off, and the server's answer is confirmed by the toast.
        privacy.findViewById(R.id.need_invity).performClick();
        assertEquals("保存成功", toast());
        // Blanks the local value so the new screen has to take it from the server.
        KeyValueMgr.saveValue(KeyValueMgr.FRIEND_NOT_VALIDATE, "");
        Activity again = Robolectric.buildActivity(IntimitySettingActivity.class).setup().get();
        idle(1000);
        assertEquals(View.VISIBLE, again.findViewById(R.id.need_invity_closeicon).getVisibility());

        setGesture(again);
        assertEquals(IntimitySettingActivity.switch_on, KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima));
        // Turning the gesture off asks for it first. Drawing it right finishes the unlock screen
        // and the switch goes off.
        again.findViewById(R.id.Gestures_password).performClick();
        Activity unlock = start(next());
        draw(unlock, R.id.gesturepwd_unlock_lockview, GESTURE);
        assertTrue(unlock.isFinishing());
        assertEquals(IntimitySettingActivity.switch_no, KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima));
    }

    /**
     * L2: with the gesture on, the app icon after the screen went off asks for it; five wrong ones
     * lock it for 30 s, then the right one opens the main screen.
     */
    @Test
    public void unlockAtLaunch() throws Exception {
        setGesture(open(main(), R.string.intimity));
        // Runs pending main-looper work before the screen-off broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        Activity some = Robolectric.buildActivity(IntimitySettingActivity.class).setup().get();
        // The screen-off broadcast arms the lock, and any activity's context can send it.
        some.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Launching through LoginActivity must lead to the unlock screen, with to_main as where
        // unlocking goes.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent lock = next();
        assertEquals(UnlockGestureActivity.to_main, lock.getStringExtra(UnlockGestureActivity.ACTION_go));
        Activity unlock = start(lock);
        for (int i = 0; i < 5; i++) {
            // 1, 5, 9, 8 differs from GESTURE, and five wrong tries lock the view.
            draw(unlock, R.id.gesturepwd_unlock_lockview, 1, 5, 9, 8);
        }
        // After 3 s the view is still within the 30 s lock, so it is disabled and the right
        // gesture is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(unlock.findViewById(R.id.gesturepwd_unlock_lockview).isEnabled());
        draw(unlock, R.id.gesturepwd_unlock_lockview, GESTURE);
        assertFalse(unlock.isFinishing());
        // 31 s moves the looper's clock past the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        draw(unlock, R.id.gesturepwd_unlock_lockview, GESTURE);
        assertEquals(MainActivity.class.getName(), className(next()));
    }

    /**
     * L2: back to a screen after the screen went off asks for the gesture over it; "forgot" logs
     * out, and after the next login the gesture is set anew.
     */
    @Test
    public void forgotGestureLogsOut() throws Exception {
        setGesture(open(main(), R.string.intimity));
        ActivityController<IntimitySettingActivity> screen = Robolectric.buildActivity(IntimitySettingActivity.class).setup();
        screen.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back through the full lifecycle shows the lock with close, so unlocking returns
        // to this screen.
        screen.pause().stop().restart().start().resume();
        Intent lock = next();
        assertEquals(UnlockGestureActivity.close, lock.getStringExtra(UnlockGestureActivity.ACTION_go));
        start(lock).findViewById(R.id.gesturepwd_unlock_forget).performClick();
        idle(500);
        // "Forgot" clears the stored gesture and logs out.
        assertEquals("", KeyValueMgr.getValue(KeyValueMgr.shoushi_mima));
        assertFalse(com.melmeza.echat.icbc.chatui.DemoHXSDKHelper.getInstance().isLogined());

        // After logging in again with no gesture stored, the entry opens the create screen.
        open(main(), R.string.intimity).findViewById(R.id.Gestures_password).performClick();
        assertEquals(CreateGestureActivity.class.getName(), className(next()));
    }

    /** L3: new-message alerts off and night-only quiet mode are the user's own on the server. */
    @Test
    public void notifications() throws Exception {
        Activity remind = open(main(), R.string.new_messages_remind);
        remind.findViewById(R.id.message_disturb).performClick();
        start(next()).findViewById(R.id.open_two).performClick();
        // open_two is the choice the server stores as MSG_NOT_ALERT=2.
        waitServer("MSG_NOT_ALERT=2");
        remind.findViewById(R.id.new_message_closeicon).performClick();
        waitServer("NEW_MSG=2");
        // With new-message alerts off, the bottom options are hidden.
        assertEquals(View.GONE, remind.findViewById(R.id.rl_bottom).getVisibility());

        // Blanking both local values makes getSetting fetch them again from the server.
        KeyValueMgr.saveValue(SettingMgr.NEW_MSG, "");
        KeyValueMgr.saveValue(SettingMgr.MSG_NOT_ALERT, "");
        SettingMgr.getSetting(null);
        idle(1000);
        assertEquals(2, SettingMgr.getNewMsg());
        assertEquals(2, SettingMgr.getMsgNotAlert());
    }

    /** L10: the theme colour picked in the settings tab is kept and the screen is made anew in it: blue title bars. */
    @Test
    public void themeColour() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                login("zhangwei", "Passw0rd")).setup();
        item(main.get(), R.string.theme_color);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the theme list is the blue theme.
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ThemeManager.THEME_COLOR_BLUE, ThemeManager.instance().getThemeColor());
        assertEquals(R.style.AppTheme_Blue_Middle, main.get().getThemeResId());
        assertEquals(ThemeManager.instance().getColor(),
                ((ColorDrawable) main.get().findViewById(R.id.rl_top_bar).getBackground()).getColor());
        // The settings tab is still the shown one, so the conversation fragment stays hidden.
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("conversation").isHidden());
    }

    private MainActivity main() throws Exception {
        return Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup().get();
    }

    /** Clicks the settings tab's entry with this label. */
    private static void item(MainActivity main, int label) {
        main.findViewById(R.id.btn_container_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is found by its tag, and its view is only there after the tab
        // click and idle.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag(MainActivity.CATEGORY_SETTINGS)
                .getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so entries off screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (main.getString(label).equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        // No entry has this label.
        throw new AssertionError("no entry " + main.getString(label));
    }

    /** The screen the settings tab's entry opens. */
    private Activity open(MainActivity main, int label) throws Exception {
        item(main, label);
        return start(next());
    }

    private static Activity start(Intent intent) throws Exception {
        // Builds whatever activity the intent names, so callers need not know its class.
        Activity screen = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Turns the gesture on from the privacy screen: drawn twice on the create screen. */
    private void setGesture(Activity privacy) throws Exception {
        privacy.findViewById(R.id.Gestures_password).performClick();
        Intent create = next();
        assertEquals(CreateGestureActivity.class.getName(), className(create));
        Activity screen = start(create);
        // Drawn twice, once to set and once to confirm, after which the create screen finishes.
        draw(screen, R.id.gesturepwd_create_lockview, GESTURE);
        draw(screen, R.id.gesturepwd_create_lockview, GESTURE);
        assertTrue(screen.isFinishing());
    }

    /** A finger through the dots (1-9, row by row) of the pattern view. */
    private static void draw(Activity screen, int id, int... dots) {
        LockPatternView v = (LockPatternView) screen.findViewById(id);
        // Cell size: the view's inner width and height split into a 3 × 3 grid.
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        // Runs dots.length + 1 rounds: DOWN on the first dot, MOVE through the rest, and a last UP
        // on the last dot again, via Math.min. For {1, 2, 3, 6}: DOWN at 1, MOVE at 2, 3 and 6,
        // then UP at 6.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)] - 1;
            // Centre of the dot's cell. Dot 6 is index 5, so column 5 % 3 = 2 and row 5 / 3 = 1:
            // the right cell of the middle row.
            float x = v.getPaddingLeft() + (dot % 3 + 0.5f) * w;
            float y = v.getPaddingTop() + (dot / 3 + 0.5f) * h;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the same time t, and the final 0 is the meta state.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }

    /** Waits until the server has stored this setting. */
    private void waitServer(String setting) throws Exception {
        // Polls up to 100 × 100 ms for the setting to show in the server log.
        for (int i = 0; i < 100 && !serverOut.toString("UTF-8").contains(setting); i++) {
            idle(100);
        }
        // A settings line for U0001 and the setting are checked apart, not as one line.
        assertTrue(serverOut.toString("UTF-8").contains("[SETTING] U0001 ") && serverOut.toString("UTF-8").contains(setting));
    }
}
