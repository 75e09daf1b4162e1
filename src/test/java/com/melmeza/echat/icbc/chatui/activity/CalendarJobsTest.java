package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.calendar.CalendarActivity;
import com.melmeza.echat.icbc.chatui.calendar.CalendarDetailsActivity;
import com.melmeza.echat.icbc.chatui.user.RemindChooseActivity;
import com.melmeza.echat.icbc.dao.CalendarDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The calendar jobs (H1, H2) against the stand-in server, with its seeded events: 张伟's 部门周例会
 * tomorrow and 李娜's 季度业务培训 the day after, which she shares with him.
 */
public class CalendarJobsTest extends AppTestBase {

    /** The agenda opened afresh: the local rows and the cursor dropped, so all comes from the server. */
    private CalendarActivity agenda() throws Exception {
        // The local rows are cleared and the cursor reset before the activity is built, so its
        // first load sees neither.
        new CalendarDao().clear();
        KeyValueMgr.saveValue(KeyValueMgr.CALENDAR_LASTTIME, "");
        CalendarActivity agenda = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // The wait is at most 3 s and does not assert: callers check the rows themselves.
        until(() -> !rows(agenda).isEmpty());
        return agenda;
    }

    /** Runs the main looper until the condition holds (3 s at most). */
    private void until(Callable<Boolean> condition) throws Exception {
        // 60 rounds of idle(50) is about 3 s. It gives up silently when time runs out.
        for (int i = 0; i < 60 && !condition.call(); i++) {
            idle(50);
        }
    }

    /** The agenda's rows, after the load-more bar. */
    private static List<Bean> rows(Activity agenda) {
        ListView list = (ListView) agenda.findViewById(R.id.calendar_list);
        List<Bean> rows = new ArrayList<>();
        // Starting past the header views makes index 0 the first event.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            rows.add((Bean) list.getItemAtPosition(i));
        }
        return rows;
    }

    private static List<String> titles(Activity agenda) {
        List<String> titles = new ArrayList<>();
        for (Bean row : rows(agenda)) {
            titles.add(row.getStr("CAL_TITLE"));
        }
        return titles;
    }

    private static View row(Activity agenda, int i) {
        ListView list = (ListView) agenda.findViewById(R.id.calendar_list);
        // A null convertView makes the adapter build a fresh row. R.id.item is the view inside it
        // that takes the clicks.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list).findViewById(R.id.item);
    }

    @Test
    public void agendaSyncAndDelete() throws Exception {
        login("zhangwei", "Passw0rd");
        CalendarActivity agenda = agenda();
        // Tomorrow's meeting comes before the training the day after.
        assertEquals(Arrays.asList("部门周例会", "季度业务培训"), titles(agenda));

        row(agenda, 0).performLongClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        until(() -> rows(agenda).size() == 1);
        assertEquals(Arrays.asList("季度业务培训"), titles(agenda));
        // Reloading from the server shows the delete reached it, not just the local rows.
        assertEquals(Arrays.asList("季度业务培训"), titles(agenda()));
    }

    @Test
    public void createAndEditEvent() throws Exception {
        login("zhangwei", "Passw0rd");
        CalendarActivity agenda = agenda();
        agenda.findViewById(R.id.right_image).performClick();
        final CalendarDetailsActivity details = Robolectric.buildActivity(CalendarDetailsActivity.class, next()).setup().get();
        details.findViewById(R.id.calendar_content).performClick();
        // next() here is the intent of the text editor the content field opened.
        shadowOf(details).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("text", "项目评审会"));
        details.findViewById(R.id.remind_layout).performClick();
        Intent choose = next();
        RemindChooseActivity remind = Robolectric.buildActivity(RemindChooseActivity.class, choose).setup().get();
        // open_three is the 10-minute reminder, as the checks on CAL_REMIND "10" and "提前10分钟"
        // below show.
        remind.findViewById(R.id.open_three).performClick();
        remind.back(null);
        // Robolectric passes no results between activities, so the chooser's result is handed over
        // by hand.
        shadowOf(details).receiveResult(choose, Activity.RESULT_OK, shadowOf(remind).getResultIntent());
        details.findViewById(R.id.Relevant_personnel).performClick();
        shadowOf(details).receiveResult(next(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList("U0002")))
                .putStringArrayListExtra("names", new ArrayList<>(Arrays.asList("李娜"))));
        // priorityfour is saved as CAL_EMERGENCY "12".
        details.findViewById(R.id.priorityfour).performClick();
        details.findViewById(R.id.right_text).performClick();
        // Saving finishes the screen; that is the sign the server answered.
        until(details::isFinishing);
        assertTrue(details.isFinishing());

        agenda = agenda();
        // The new event sorts first, ahead of the two seeded ones.
        Bean saved = rows(agenda).get(0);
        assertEquals("项目评审会", saved.getStr("CAL_TITLE"));
        assertEquals("10", saved.getStr("CAL_REMIND"));
        assertEquals("U0002", saved.getStr("DONE_USERS"));
        assertEquals("12", saved.getStr("CAL_EMERGENCY"));
        // S_USER is the logged-in zhangwei, U0001.
        assertEquals("U0001", saved.getStr("S_USER"));

        // edit: the row opens the event filled in; a new text is saved on the same event
        row(agenda, 0).performClick();
        final CalendarDetailsActivity edit = Robolectric.buildActivity(CalendarDetailsActivity.class, next()).setup().get();
        assertEquals("提前10分钟", ((TextView) edit.findViewById(R.id.remind_text)).getText().toString());
        assertEquals("李娜", ((TextView) edit.findViewById(R.id.persons_text)).getText().toString());
        edit.findViewById(R.id.calendar_content).performClick();
        shadowOf(edit).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("text", "项目评审会（改期）"));
        edit.findViewById(R.id.right_text).performClick();
        until(edit::isFinishing);
        List<String> titles = titles(agenda());
        // Three rows means the edit changed the same event: the two seeded ones plus this one,
        // with no copy added.
        assertEquals(3, titles.size());
        assertEquals("项目评审会（改期）", titles.get(0));
    }
}
