/*
 * Drives the contacts screens end to end under Robolectric against the server the base class
 * provides. Each test logs in as one user, builds the activities the app itself starts, clicks
 * views, and waits with idle. It then checks both what the lists show and what the DAOs and
 * managers stored. The names and click helpers read and press rows of plain and pull-to-refresh
 * lists. The @After hook runs after every test, even a failed one, because JUnit calls @After
 * methods either way.
 */
package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.PhoneBook;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.user.UserChatDetilActivity;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.connection.LongConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.msg.CardMsgBody;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.EMMessageUtils;
import com.melmeza.echat.icbc.services.user.NewFriendsMgr;
import com.melmeza.echat.icbc.chatui.user.CompanyFavoritesActivity;
import com.melmeza.echat.icbc.chatui.user.OrgAddressActivity;
import com.melmeza.echat.icbc.chatui.user.SearchActivity;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.dao.OrgAddressAttentionOrgDao;
import com.melmeza.echat.icbc.services.base.Bean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The contacts jobs (B1-B11) through the app's screens against the stand-in server.
 */
public class ContactsJobsTest extends AppTestBase {

    /** The long connection outlives the test's server: close it for the next test. */
    @After
    public void closeConnection() {
        LongConnection.getInstance().disconnect();
    }

    /**
     * The main screen after login: the long connection is up and the offline messages are in. The
     * app's state of an earlier user in this process goes first, as at logout.
     */
    private Activity main(String name) throws Exception {
        EMChatManager.getInstance().logout(null);
        // setup() takes the activity through create, start and resume, so the login Intent reaches
        // MainActivity as it would on a device.
        Activity main = Robolectric.buildActivity(MainActivity.class, login(name, "Passw0rd")).setup().get();
        idle(2000);
        return main;
    }

    /**
     * The class comes from the Intent's target name, so a test follows whatever screen the app
     * chose. An unknown name throws ClassNotFoundException, and a class that is not an Activity
     * fails in asSubclass with ClassCastException.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(className(intent)).asSubclass(Activity.class), intent).setup().get();
    }

    /** The names on the rows of a list (a pull-to-refresh list's own list too), without header and footer. */
    private static String names(View v) {
        // A PullToRefreshListView wraps the real ListView, which getRefreshableView returns; any
        // other view must be a ListView or the cast fails.
        ListView list = v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only Bean items count, so header and footer entries of a wrapping adapter add
            // nothing. Each name ends with a comma: two rows give "王强,李娜," and an empty list gives
            // "".
            if (item instanceof Bean) {
                sb.append(((Bean) item).getStr("NAME")).append(',');
            }
        }
        return sb.toString();
    }

    private static void click(View v, int position) {
        // Works only on a PullToRefreshListView. Its header takes position 0, so position 1 is the
        // first named row; in the picker test, click(org, 1) on "王强,李娜," picks 王强.
        ListView list = ((PullToRefreshListView) v).getRefreshableView();
        // The row view is built fresh from the adapter and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void homeBrowseViewAndAddCommonContact() throws Exception {
        Intent main = login("zhangwei", "Passw0rd");
        Activity home = Robolectric.buildActivity(AddressActivity.class, main).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // The first row of the contacts home opens the organisation tree; next() yields the Intent
        // that click started.
        list.performItemClick(null, 0, 0);
        Intent org = next();
        assertEquals(OrgAddressActivity.class.getName(), className(org));

        Activity tree = Robolectric.buildActivity(OrgAddressActivity.class, org).setup().get();
        idle(1500);
        View orgList = tree.findViewById(R.id.orglistview);
        assertTrue(names(orgList).startsWith("示例集团,"));
        // Walks the tree: position 1 opens 示例集团, position 2 then opens 信息技术部, and position 2 there
        // opens 李娜's card.
        click(orgList, 1);
        idle(1500);
        assertEquals("办公室,信息技术部,示例集团上海分公司,", names(orgList));
        click(orgList, 2);
        idle(1500);
        assertEquals("王强,李娜,", names(orgList));
        click(orgList, 2);
        Intent detail = next();
        assertEquals(ContactDetailActivity.class.getName(), className(detail));

        Activity card = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
        idle(1000);
        assertEquals("13800000002", ((TextView) card.findViewById(R.id.text_detail_phone)).getText().toString());
        TextView upgrade = (TextView) card.findViewById(R.id.Upgrade);
        assertEquals("添加", upgrade.getText().toString());
        // right_img toggles the common contact: the button reads 添加 before and 删除 after, and the
        // local DAO gains U0002.
        card.findViewById(R.id.right_img).performClick();
        idle(1000);
        assertEquals("删除", upgrade.getText().toString());
        assertTrue(new OrgAddrDao().hasContact("U0002"));

        // kept on the server only, as after a fresh install: the home fetches it and shows it
        new OrgAddrDao().del("U0002");
        // Built without an Intent, as a fresh start would be. The loop waits up to 100 × 100 ms
        // for the server's copy of 李娜 to reach the list.
        home = Robolectric.buildActivity(AddressActivity.class).setup().get();
        for (int i = 0; i < 100 && !names(home.findViewById(R.id.list)).contains("李娜"); i++) {
            idle(100);
        }
        assertTrue(names(home.findViewById(R.id.list)).contains("李娜"));
        // A second press on the same card removes the contact again, both on the button and in the
        // DAO.
        card.findViewById(R.id.right_img).performClick();
        idle(1000);
        assertEquals("添加", upgrade.getText().toString());
        assertTrue(!new OrgAddrDao().hasContact("U0002"));
    }

    @Test
    public void searchPeopleOnServer() throws Exception {
        login("zhangwei", "Passw0rd");
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText query = (EditText) search.findViewById(R.id.query);
        View list = search.findViewById(R.id.list);
        query.setText("wang");
        idle(500);
        // After the click at position 1, the list holds only what the server matched for the
        // query; "xyz" matches nobody, so the list is empty and no_result_bg shows.
        click(list, 1);
        idle(1000);
        assertEquals("王强,", names(list));

        query.setText("xyz");
        idle(500);
        click(list, 1);
        idle(1000);
        assertEquals("", names(list));
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_result_bg).getVisibility());
    }

    @Test
    public void followAndUnfollowOrganisation() throws Exception {
        login("zhangwei", "Passw0rd");
        // The favourites screen takes the followed codes as a string-list extra; D0101 lists as
        // 示例集团上海分公司.
        Intent intent = new Intent().putStringArrayListExtra(CompanyFavoritesActivity.ConcernList, new ArrayList<>(Arrays.asList("D0101")));
        Activity favorites = Robolectric.buildActivity(CompanyFavoritesActivity.class, intent).setup().get();
        idle(1000);
        assertEquals("示例集团上海分公司,", names(favorites.findViewById(R.id.orglistview)));
        // Each press of right_check toggles following; the DAO holds ORG0002 after the first press
        // and loses it after the second.
        favorites.findViewById(R.id.right_check).performClick();
        idle(1000);
        assertTrue(new OrgAddressAttentionOrgDao().find("ORG0002") != null);
        favorites.findViewById(R.id.right_check).performClick();
        idle(1000);
        assertTrue(new OrgAddressAttentionOrgDao().find("ORG0002") == null);
    }

    @Test
    public void acceptFriendRequest() throws Exception {
        // the contacts home, open before the main screen's long connection brings the request, shows it when it comes
        EMChatManager.getInstance().logout(null);
        Intent main = login("lina", "Passw0rd");
        ListView list = (ListView) Robolectric.buildActivity(AddressActivity.class).setup().get().findViewById(R.id.list);
        // Before any request arrives, row 2 of the contacts home is the plain new-friends entry.
        assertEquals("item_new_friends", ((Bean) list.getAdapter().getItem(2)).getStr("ID"));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Waits up to 50 × 100 ms for the long connection that MainActivity opened to deliver the
        // request, then a little longer for the home list to redraw.
        for (int i = 0; i < 50 && NewFriendsMgr.getNotify() == null; i++) {
            idle(100);
        }
        idle(500);
        Bean row = (Bean) list.getAdapter().getItem(2);
        // The same row now carries the notify id, the requester's nickname and an unread count of
        // 1.
        assertEquals("item_new_friends_notify", row.getStr("ID"));
        assertEquals("刘洋", row.getStr("NICK_NAME"));
        assertEquals(1, row.getInt("UNREAD"));
        list.performItemClick(null, 2, 2);
        Activity requests = start(next());
        ListView applies = (ListView) requests.findViewById(R.id.new_friends_list);
        assertEquals(1, applies.getAdapter().getCount());
        // Pressing the state view on the only request accepts it. That opens a chat with u__U0004,
        // empties the request list and stores U0004 with flag 1.
        applies.getAdapter().getView(0, null, applies).findViewById(R.id.user_state_v).performClick();
        Intent chat = next();
        assertEquals("u__U0004", chat.getStringExtra("id"));
        assertEquals(0, applies.getAdapter().getCount());
        assertEquals(1, EMContactManager.getContact("U0004").getUfFlag());
        // read once, the request no longer shows on the contacts home
        list = (ListView) Robolectric.buildActivity(AddressActivity.class).setup().get().findViewById(R.id.list);
        assertEquals("item_new_friends", ((Bean) list.getAdapter().getItem(2)).getStr("ID"));
        // a fresh login (from the first event on) gets no answered request again
        LongConnection.getInstance().disconnect();
        // With LAST_LOGIN_TIME at 0, the next login fetches events from the first one, so the
        // request already answered comes again and must leave the flag at 1.
        KeyValueMgr.saveValue(KeyValueMgr.LAST_LOGIN_TIME, 0);
        main("lina");
        assertEquals(1, EMContactManager.getContact("U0004").getUfFlag());
    }

    @Test
    public void chatSettingsOfAContact() throws Exception {
        main("zhangwei");
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", "u__U0002")).setup().get();
        // The chat's right_image opens this contact's settings screen.
        chat.findViewById(R.id.right_image).performClick();
        Activity settings = start(next());
        // Turns the notification setting off, which the later isNewMsgNotify check confirms, and
        // saving shows the 设置保存成功 toast.
        settings.findViewById(R.id.new_message_notification).performClick();
        assertEquals("设置保存成功", toast());
        settings.findViewById(R.id.to_up).performClick();
        idle(500);
        // Cleaning the cache makes the checks below read what was stored, not the objects the
        // settings screen changed.
        EMContactManager.cleanCache();
        assertFalse(EMContactManager.getContact("U0002").isNewMsgNotify());
        assertTrue(EMContactManager.getContact("U0002").isTopChat());

        assertTrue(EMChatManager.getInstance().getConversation("u__U0002").getMsgCount() > 0);
        settings.findViewById(R.id.clear_log).performClick();
        // Clearing the log asks first; only the confirm button empties the conversation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, EMChatManager.getInstance().getConversation("u__U0002").getMsgCount());
    }

    @Test
    public void pickerReturnsTheChosenToItsCaller() throws Exception {
        main("zhangwei");
        Activity settings = Robolectric.buildActivity(UserChatDetilActivity.class, new Intent().putExtra("userId", "U0002")).setup().get();
        settings.findViewById(R.id.add_g).performClick();
        Intent pick = next();
        Activity picker = start(pick);
        ListView contacts = (ListView) picker.findViewById(R.id.list);
        // The first contacts row in the picker opens the organisation list, where position 2 shows
        // the department with 王强 and 李娜.
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        idle(1500);
        View org = picker.findViewById(R.id.orglistview);
        assertEquals("办公室,信息技术部,", names(org));
        click(org, 2);
        idle(1500);
        assertEquals("王强,李娜,", names(org));
        click(org, 1);
        picker.findViewById(R.id.selector_ok).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // The contact the settings screen was opened for comes first (U0002, 李娜), then the one
        // picked (U0003, 王强).
        assertEquals(Arrays.asList("U0002", "U0003"), result.getStringArrayListExtra("ids"));
        assertEquals(Arrays.asList("李娜", "王强"), result.getStringArrayListExtra("names"));

        // Robolectric does not deliver results by itself, so the picker's result is handed to the
        // settings screen, which then starts a group chat (id prefix g__).
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, result);
        Intent chat = next();
        assertTrue(chat.getStringExtra("id").startsWith("g__"));
    }

    @Test
    public void sendPhoneContactCard() throws Exception {
        // Installs a phone book with three contacts before the card picker reads it.
        PhoneBook.install();
        main("zhangwei");
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", "u__U0002")).setup().get();
        chat.findViewById(R.id.btn_card).performClick();
        Intent pick = next();
        Activity cards = start(pick);
        ListView list = (ListView) cards.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // filtered, a row still finds its contact by the index it carries
        ((EditText) cards.findViewById(R.id.query)).setText("钱");
        idle(300);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent show = next();
        // Both numbers arrive joined by a comma, and they become the card's two mobiles checked
        // below.
        assertEquals("13900000002,010-88000002", show.getStringExtra("number"));
        Activity detail = start(show);
        detail.findViewById(R.id.send).performClick();
        // Results travel back by hand, one level at a time: from detail to the card list, then
        // from the card list to the chat.
        shadowOf(cards).receiveResult(show, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        shadowOf(chat).receiveResult(pick, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        EMMessage sent = EMChatManager.getInstance().getConversation("u__U0002").getLastMessage();
        assertEquals(EMMessage.Type.CARD, sent.getType());
        assertEquals("钱进", ((CardMsgBody) sent.getBody()).getName());
        assertEquals(2, ((CardMsgBody) sent.getBody()).getMobileList().size());
    }

    @Test
    public void unknownUserLoadedFromServer() throws Exception {
        main("wangqiang");
        // 陈静 wrote to him: the conversation looks her up on the server and keeps her, not as a friend
        for (int i = 0; i < 50 && !"陈静".equals(EMMessageUtils.getNickname("u__U0005")); i++) {
            idle(100);
        }
        assertEquals("陈静", EMMessageUtils.getNickname("u__U0005"));
        // Flag 2 marks a user kept for display, and such a user is left out of the contact list.
        assertEquals(2, EMContactManager.getContact("U0005").getUfFlag());
        assertFalse(EMContactManager.getContactList().containsKey("U0005"));
        // a code the server doesn't know: nothing is kept
        EMMessageUtils.getNickname("u__U0099");
        // Asking for U0099 also goes to the server, but nothing comes back and nothing is stored.
        idle(1000);
        assertNull(EMContactManager.getContact("U0099"));
    }
}
