package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.webview.GroupPlugin;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The group jobs (D1, D2, D3) against the stand-in server, with its seeded group G0001
 * (张伟 its admin, 李娜, 王强, 刘洋).
 */
public class GroupJobsTest extends AppTestBase {

    /**
     * Arguments alternate id, then name, so an odd count throws ArrayIndexOutOfBoundsException.
     * For example, picked("U0002", "李娜") gives ids [U0002] and names [李娜].
     */
    private static Intent picked(String... idsAndNames) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            ids.add(idsAndNames[i]);
            names.add(idsAndNames[i + 1]);
        }
        return new Intent().putStringArrayListExtra("ids", ids).putStringArrayListExtra("names", names);
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    private void until(Callable<Boolean> condition) throws Exception {
        // 100 × 50 ms = 5 s. On timeout it returns without failing, so callers follow it with
        // their own assert.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle(50);
        }
    }

    /** The group as the server has it now, fetched as the app does. */
    private EMGroup fromServer(String code) throws Exception {
        // A one-element array, because a local that the anonymous callback sets must be
        // effectively final.
        final boolean[] done = {false};
        EMGroupManager.reloadGroupFromServer(code, null, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                done[0] = true;
            }

            @Override
            public void onError(OutBean outBean) {
                // An error also ends the wait. The group returned is then whatever the local store
                // still holds, possibly null.
                done[0] = true;
            }
        });
        until(() -> done[0]);
        return EMGroupManager.getGroup(code);
    }

    @Test
    public void groupListAndNewGroupChat() throws Exception {
        login("zhangwei", "Passw0rd");
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        ListView groups = (ListView) list.findViewById(R.id.list);
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("项目协调群", ((EMGroup) groups.getAdapter().getItem(0)).getName());

        list.onPublicGroups();
        Intent select = next();
        assertEquals(UserSelectorActivity.class.getName(), className(select));
        shadowOf(list).receiveResult(select, Activity.RESULT_OK, picked("U0002", "李娜", "U0003", "王强"));
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), className(chat));
        // The chat id carries a three-character prefix before the group code (as in g__G0001), and
        // substring(3) strips it.
        String code = chat.getStringExtra("id").substring(3);
        assertEquals("张伟、李娜、王强", chat.getStringExtra("name"));
        // The creator plus the two picked users makes three members.
        assertEquals(3, EMGroupManager.getGroup(code).getAffiliationsCount());
        assertEquals(2, EMGroupManager.getAllValidGroups().size());
    }

    @Test
    public void groupDetails() throws Exception {
        login("zhangwei", "Passw0rd");
        Intent open = new Intent().putExtra("groupId", "G0001");
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class, open).setup().get();
        View loading = details.findViewById(R.id.progressBar);
        until(() -> loading.getVisibility() != View.VISIBLE);
        TextView title = (TextView) details.findViewById(R.id.group_name);
        assertTrue(title.getText().toString().startsWith("项目协调群(4"));

        // add 陈静 by the add cell, then take 刘洋 out: the delete cell turns on delete mode
        GridView grid = (GridView) details.findViewById(R.id.gridview);
        // Four members plus the add cell at position 4 and the delete cell after it. After the
        // add, the delete cell moves to position 6.
        assertEquals(6, grid.getAdapter().getCount());
        grid.getAdapter().getView(4, null, grid).findViewById(R.id.button_avatar).performClick();
        shadowOf(details).receiveResult(next(), Activity.RESULT_OK, picked("U0005", "陈静"));
        until(() -> grid.getAdapter().getCount() == 7);
        assertEquals(7, grid.getAdapter().getCount());
        grid.getAdapter().getView(6, null, grid).findViewById(R.id.button_avatar).performClick();
        // With delete mode on, clicking the fourth member's cell removes 刘洋.
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.button_avatar).performClick();
        until(() -> grid.getAdapter().getCount() == 6);
        assertEquals("项目协调群(4人)", title.getText().toString());

        // rename, make 李娜 an admin too, mute
        details.findViewById(R.id.rl_change_group_name).performClick();
        shadowOf(details).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("data", "周报群"));
        details.findViewById(R.id.rl_owner).performClick();
        shadowOf(details).receiveResult(next(), Activity.RESULT_OK, picked("U0001", "张伟", "U0002", "李娜"));
        details.findViewById(R.id.rl_switch_block_groupmsg).performClick();
        // each change is saved locally when the server has taken it
        EMGroup local = EMGroupManager.getGroup("G0001");
        // Waits for all three fields together, since each one is written locally only once the
        // server has accepted it. Checking only one would race the other two.
        until(() -> local.getInt("GU_ALERT") == 2 && local.getAdmins().equals("U0001,U0002") && local.getName().equals("周报群"));
        EMGroup group = fromServer("G0001");
        // 刘洋 is gone and U0005 is appended after the remaining members.
        assertEquals("U0001,U0002,U0003,U0005", group.getStr("USERS"));
        assertEquals("周报群", group.getName());
        assertEquals("张伟,李娜", group.getAdminNames());
        assertFalse(group.isMsgAlert());

        // quit: the group leaves the local list
        details.exitGroup(null);
        // The confirmation screen answers RESULT_OK with no data, and that answer is what makes
        // the activity leave the group.
        shadowOf(details).receiveResult(next(), Activity.RESULT_OK, null);
        until(details::isFinishing);
        assertTrue(details.isFinishing());
        assertNull(EMGroupManager.getGroup("G0001"));
        // The local copy is already gone, so this membership check reads the group as reloaded
        // from the server.
        assertFalse(fromServer("G0001").containsMember("U0001"));
    }

    /** What a page's cordova.exec(..., "group_*", [param]) hands GroupPlugin; the plugin's answers go to results. */
    private static CallbackContext page(final List<String> results) {
        // Only sendPluginResult is overridden, so every answer, success or error, lands in results
        // as its string message.
        return new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result.getStrMessage());
            }
        };
    }

    @Test
    public void groupActsFromWebPages() throws Exception {
        login("lina", "Passw0rd");
        List<String> results = new ArrayList<>();
        GroupPlugin plugin = GroupPlugin.instance();
        plugin.group_create(null, new Bean().set("userCodes", "U0002,U0003").set("groupName", "读书会").set("desc", "每周一本"), page(results));
        // Nothing signals the refusal, so a fixed 300 ms idle is given. Two user codes are too
        // few, because a group needs at least three.
        idle(300);
        assertEquals("用户不能少于三人", results.get(0));
        results.clear();
        plugin.group_create(null, new Bean().set("userCodes", "U0002,U0003,U0005").set("groupName", "读书会").set("desc", "每周一本"), page(results));
        until(() -> results.size() == 1);
        // On success the plugin answers with the new group's code, which the later calls use as
        // groupId.
        String code = results.get(0);
        assertEquals("读书会", EMGroupManager.getGroup(code).getName());

        plugin.group_addUsers(null, new Bean().set("groupId", code).set("userCodes", "U0001"), page(results));
        until(() -> results.size() == 2);
        plugin.group_removeUsers(null, new Bean().set("groupId", code).set("userCodes", "U0005"), page(results));
        until(() -> results.size() == 3);
        plugin.saveAdminsToRemote(null, new Bean().set("groupId", code).set("userCodes", "U0003"), page(results));
        // The expected list below has no entry for saveAdminsToRemote, so its end is awaited
        // through the local admins instead of the result count.
        until(() -> EMGroupManager.getGroup(code).getAdmins().equals("U0003"));
        // lina is no admin any more: she can't take anyone out
        plugin.group_removeUsers(null, new Bean().set("groupId", code).set("userCodes", "U0001"), page(results));
        until(() -> results.size() == 4);
        // In order: create, add, remove, and the refused remove once lina has lost admin rights.
        assertEquals(Arrays.asList(code, "true", "true", "false"), results);
        EMGroup group = fromServer(code);
        // U0005 is removed and U0001 is appended last. The refused removal left U0001 in place.
        assertEquals("U0002,U0003,U0001", group.getStr("USERS"));
        assertEquals("王强", group.getAdminNames());

        plugin.group_del(null, new Bean().set("groupId", code), page(results));
        until(() -> results.size() == 5);
        assertEquals("删除成功", results.get(4));
        assertNull(EMGroupManager.getGroup(code));
    }

    @Test
    public void membersHearOfChanges() throws Exception {
        // the main screen opens the long connection
        Robolectric.buildActivity(MainActivity.class, login("lina", "Passw0rd")).setup();
        // lina belongs to only one group, G0001.
        assertEquals(1, EMGroupManager.getAllValidGroups().size());
        // her own messages to zhangwei (the seeded ones) come back at login, but not as unread
        until(() -> EMConversationManager.getInstance().getConversation("u__U0001").getMsgCount() == 4);
        assertEquals(0, EMConversationManager.getInstance().getConversation("u__U0001").getUnreadMsgCount());

        // zhangwei, the admin, renames the group: lina's copy follows, with a system message
        assertTrue(act("zhangwei", "CC_ORG_GROUP.save", new JSONObject().put("_PK_", "G0001").put("GROUP_NAME", "周报群")).getString("_MSG_").startsWith("OK"));
        // The rename reaches lina over the long connection, so her local copy is polled rather
        // than read at once.
        until(() -> EMGroupManager.getGroup("G0001").getName().equals("周报群"));
        assertEquals("周报群", EMGroupManager.getGroup("G0001").getName());
        assertEquals("张伟修改群名为“周报群”", EMConversationManager.getInstance().getConversation("g__G0001").getLastMessage().getBody().getDigest());

        // zhangwei takes her out: the group leaves her list
        act("zhangwei", "CC_ORG_GROUP.removeGroupUser", new JSONObject().put("_PK_", "G0001").put("userCodes", "U0002"));
        // The removal also arrives over the long connection. The group leaves the valid list only
        // once it has been handled.
        until(() -> EMGroupManager.getAllValidGroups().isEmpty());
        assertTrue(EMGroupManager.getAllValidGroups().isEmpty());
    }
}
