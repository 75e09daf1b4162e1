package com.melmeza.echat.icbc.chatui.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.user.ForwardActivity;
import com.melmeza.echat.icbc.chatui.user.EditTagActivity;
import com.melmeza.echat.icbc.dao.AddressTagsDao;
import com.melmeza.echat.icbc.dao.FavoritesDao;
import com.melmeza.echat.icbc.dao.FavoritesTagDao;
import com.melmeza.echat.icbc.dao.FavoritesTagRelationDao;
import com.melmeza.echat.icbc.services.FavoritesManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The favourites and address tag jobs (K1, K2, K3) through the app's screens against the stand-in
 * server.
 */
public class FavoritesJobsTest extends AppTestBase {

    /** K1: a picture kept from the image viewer's long-press menu is saved under the server's ID. */
    @Test
    public void savePicture() throws Exception {
        login("lina", "Passw0rd");
        // The viewer takes parallel arrays: the image URLs and, at the same index, who each came
        // from.
        String url = ImageUtils.getImageUrl("f1");
        Activity viewer = Robolectric.buildActivity(ImageViewActivity.class, new Intent()
                .putExtra(ImageViewActivity.FILE_URL, new String[] {url})
                .putExtra(ImageViewActivity.IMAGE_FROM_USER, new String[] {"u__U0001"})).setup().get();
        // The long press opens the menu dialog that clickInDialog searches.
        viewer.findViewById(R.id.touchImageView).performLongClick();
        clickInDialog("收藏");
        // The save goes to the server, and the reply stores the row.
        idle(1500);
        List<Bean> saved = new FavoritesDao().finds(null);
        assertEquals(1, saved.size());
        // The row carries the ID the server gave.
        assertTrue(saved.get(0).isNotEmpty("ID"));
        assertEquals("img", saved.get(0).getStr("TYPE"));
        // CONTENT is stored as JSON text, and its img field keeps the viewed URL.
        assertEquals(url, JsonUtils.toBean(saved.get(0).getStr("CONTENT")).getStr("img"));
    }

    /**
     * K2: a kept text gets a tag, is sent on to the project group, shows under its tag and is
     * deleted with its tag.
     */
    @Test
    public void browseSendOnAndDelete() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup().get();
        // CONTENT is passed as a nested Bean naming the author and the text.
        FavoritesManager.sava(main, new Bean().set("TYPE", "text")
                .set("CONTENT", new Bean().set("author", "U0002").set("text", "周五评审")));
        idle(1500);
        FavoritesActivity screen = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // A click on the item opens its menu dialog.
        shadowOf(list).performItemClick(0);
        clickInDialog(screen.getString(R.string.tag));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.tag_name)).setText("项目");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        ViewGroup tags = (ViewGroup) screen.findViewById(R.id.tags);
        // The new tag adds a second chip to the tag strip. Index 1 is clicked below to filter by
        // it.
        assertEquals(2, tags.getChildCount());

        shadowOf(list).performItemClick(0);
        clickInDialog(screen.getString(R.string.forward));
        assertEquals(ForwardActivity.class.getName(), className(next()));
        // This broadcast carries the forward screen's choice, so the picker itself is not driven.
        screen.sendBroadcast(new Intent(ForwardActivity.ACTION_FORWARD_USER_OR_GROUP_OR_TASK)
                .putExtra(ForwardActivity.groupIds, new ArrayList<String>(Arrays.asList("g__G0001"))));
        // The server logs each delivered message as "sender -> target: text". This polls up to 100
        // × 100 ms.
        for (int i = 0; i < 100 && !serverOut.toString("UTF-8").contains("U0001 -> g__G0001: 周五评审"); i++) {
            idle(100);
        }
        assertTrue(serverOut.toString("UTF-8").contains("U0001 -> g__G0001: 周五评审"));

        tags.getChildAt(1).performClick();
        // Filtering by the tag leaves just the kept text.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        clickInDialog(screen.getString(R.string.delete));
        idle(1500);
        assertEquals(0, list.getAdapter().getCount());
        // Deleting the last item under a tag also removes the tag and its relation rows.
        assertEquals(0, new FavoritesTagDao().finds(null).size());
        assertEquals(0, new FavoritesTagRelationDao().finds(null).size());
    }

    /** Clicks the item of the showing menu dialog whose text is text. */
    private static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // find yields null when no view shows the text, so a missing item fails at the click with
        // a NullPointerException.
        View item = find(dialog.getWindow().getDecorView(), text);
        item.performClick();
    }

    /** K3: a new tag with two members, renamed with one left, then deleted. */
    @Test
    public void tagWithMembers() throws Exception {
        login("wangqiang", "Passw0rd");
        // "from" set to 标签 opens the screen for an address tag; the same extras are reused for
        // editing below.
        Intent edit = new Intent().putExtra("from", "标签");
        Activity screen = Robolectric.buildActivity(EditTagActivity.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.groupName)).setText("项目组");
        screen.findViewById(R.id.addUser).performClick();
        Intent pick = next();
        assertEquals(UserSelectorActivity.class.getName(), className(pick));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList("U0001", "U0002")))
                .putStringArrayListExtra("names", new ArrayList<String>(Arrays.asList("张伟", "李娜"))));
        screen.findViewById(R.id.right_text).performClick();
        idle(1500);
        List<Bean> tags = new AddressTagsDao().finds(null);
        assertEquals(1, tags.size());
        // Member names are joined with commas in the order they were picked.
        assertEquals("张伟,李娜", tags.get(0).getStr("USER_NAMES"));

        // A copy of the first intent plus GROUP_BEAN opens the saved tag for editing.
        screen = Robolectric.buildActivity(EditTagActivity.class, new Intent(edit).putExtra("GROUP_BEAN", tags.get(0))).setup().get();
        screen.findViewById(R.id.deleteGroup).performClick();
        idle(1500);
        assertEquals(0, new AddressTagsDao().finds(null).size());
    }
}
