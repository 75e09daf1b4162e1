/*
 * Drives the moments screens under Robolectric and checks the outcome on the server as other users
 * see it, through act calls made with their own login. timeline, moments, result and picture
 * prepare data and screens. result calls the protected onActivityResult by reflection, so a screen
 * gets the result another screen would return without that screen being run. In these tests lina
 * is U0002, wangqiang U0003 and zhangwei U0001.
 */
package com.melmeza.echat.icbc.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.moments.ChangeCoverActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsMeActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsMessageActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsShareActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsShareGroupEditActivity;
import com.melmeza.echat.icbc.dao.FavoritesDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.moments.MomentsNetServices;
import com.melmeza.echat.icbc.services.moments.MomentsServices;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.soundcloud.android.crop.Crop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The moments jobs (E1-E7) through the app's screens against the stand-in server; what other users
 * see is asked of the server as they would (their own login and token).
 */
public class MomentsJobsTest extends AppTestBase {

    /**
     * Ignores both outcomes; it serves calls whose effect a test then checks on the server.
     */
    private static final ShortConnHandler NONE = new ShortConnHandler() {
        public void onSuccess(OutBean out) {
        }

        public void onError(OutBean out) {
        }
    };

    /** The texts of the feeds user sees, newest first. */
    private String timeline(String login) throws Exception {
        // Asks for the first 20 feeds from the start. Each text is followed by '|', so one feed
        // "a" gives "a|" and none gives "".
        JSONArray feeds = act(login, "CC_COMM_FEEDS.getFeeds", "{\"INDEX\":\"\",\"COUNT\":20}").getJSONArray("_DATA_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < feeds.length(); i++) {
            sb.append(feeds.getJSONObject(i).optString("TEXT")).append('|');
        }
        return sb.toString();
    }

    private MomentsActivity moments(String login) throws Exception {
        login(login, "Passw0rd");
        MomentsActivity moments = Robolectric.buildActivity(MomentsActivity.class).setup().get();
        ListView list = (ListView) moments.findViewById(R.id.moments_feeds);
        // Waits up to 100 × 50 ms until the adapter holds more than its header rows, that is,
        // until the first feeds arrive.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == list.getHeaderViewsCount(); i++) {
            idle(50);
        }
        idle(100);
        return moments;
    }

    private static void result(Activity activity, int request, int result, Intent data) throws Exception {
        // onActivityResult is protected on Activity, so it is looked up there and made accessible
        // before it is invoked.
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(activity, request, result, data);
    }

    private File picture() throws Exception {
        File file = File.createTempFile("moment", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small 40 × 30 PNG written to a temp file gives the share and cover screens a real
            // image path.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void timelineShowsTwoUsersPosts() throws Exception {
        // Posted just before the timeline loads, this eight-line text becomes the newest feed,
        // hence U0002 first in the owners below.
        act("lina", "CC_COMM_FEEDS.save", new JSONObject().put("TEXT", "周报要点：\n一\n二\n三\n四\n五\n六\n七"));
        MomentsActivity moments = moments("zhangwei");
        ListView list = (ListView) moments.findViewById(R.id.moments_feeds);
        String owners = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            owners += item instanceof Bean ? ((Bean) item).getStr("OWNER") + "," : "";
        }
        assertEquals("U0002,U0003,U0002,U0002,", owners);
        // text longer than the row shows gets its 全文 button
        View longText = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, longText.findViewById(R.id.more).getVisibility());
    }

    @Test
    public void postTextPhotoAndPlaceToAGroup() throws Exception {
        MomentsActivity moments = moments("zhangwei");
        // a new group comes back to the group list with the id the server gave it
        MomentsShareGroupEditActivity edit = Robolectric.buildActivity(MomentsShareGroupEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.groupName)).setText("项目组");
        // Hands the group editor the members a picker would return, here 李娜 alone.
        result(edit, MomentsShareGroupEditActivity.RESULT_CODE_GROUP_ADDUSER, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList("U0002")))
                .putStringArrayListExtra("names", new ArrayList<>(Arrays.asList("李娜"))));
        edit.findViewById(R.id.right_text).performClick();
        // Saving waits for the server; the loop stops once the editor sets its result, within 100
        // × 50 ms.
        for (int i = 0; i < 100 && shadowOf(edit).getResultIntent() == null; i++) {
            idle(50);
        }
        // zhangwei's first group on the server must be the one returned to the caller.
        String group = act("zhangwei", "CC_COMM_FEEDS.getMyGroups", "{}").getJSONArray("_DATA_").getJSONObject(0).getString("GROUP_ID");
        assertEquals(group, ((Bean) shadowOf(edit).getResultIntent().getSerializableExtra("data")).getStr("GROUP_ID"));

        MomentsShareActivity share = Robolectric.buildActivity(MomentsShareActivity.class, new Intent()
                .putExtra("TYPE", MomentsUtils.ShareType.photo).putExtra("PATH", picture().getPath())).setup().get();
        ((EditText) share.findViewById(R.id.share_msg)).setText("项目评审会改到周五");
        result(share, MomentsShareActivity.REQUEST_CODE_MAP, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", 39.9).putExtra("longitude", 116.3).putExtra("address", "北京市西城区"));
        // Result code 120 with VISIBLE_RANGE 3 limits the post to the new group.
        result(share, MomentsShareActivity.REQUEST_CODE_VISITOR, 120, new Intent().putExtra("VISIBLE_RANGE", 3)
                .putExtra("VISITOR_GROUPS", group).putExtra("SHOW_STR", "项目组").putExtra("select", new String[] {group}));
        share.findViewById(R.id.right_text).performClick();
        // The share screen's result goes to the moments screen under 91, which shows the 分享成功
        // toast.
        result(moments, 91, 91, org.robolectric.Shadows.shadowOf(share).getResultIntent());
        assertEquals("分享成功", toast());

        // lina is in the group, so her newest feed is the post with its image and place. wangqiang
        // is not in it and never sees the text.
        JSONObject feed = act("lina", "CC_COMM_FEEDS.getFeeds", "{\"INDEX\":\"\",\"COUNT\":1}").getJSONArray("_DATA_").getJSONObject(0);
        assertEquals("项目评审会改到周五", feed.getString("TEXT"));
        assertFalse(feed.getString("IMAGES").isEmpty());
        assertEquals("北京市西城区", feed.getJSONObject("POSITION").getString("address"));
        assertFalse(timeline("wangqiang").contains("项目评审会改到周五"));
    }

    @Test
    public void likeCommentAndDeleteTheComment() throws Exception {
        MomentsActivity moments = moments("lina");
        moments.findViewById(R.id.showMyCommentLayout).performClick();
        // The like button sits in the popup that showMyCommentLayout opens on lina's view.
        moments.findViewById(R.id.likeBtn).performClick();
        // the popup is closed before the server answers: the like still lands on its feed
        moments.findViewById(R.id.inputLevel).performClick();
        idle(800);
        moments.findViewById(R.id.showMyCommentLayout).performClick();
        moments.findViewById(R.id.doComment).performClick();
        ((EditText) moments.findViewById(R.id.et_feedComment)).setText("拍得真好");
        moments.findViewById(R.id.btn_send).performClick();
        idle(800);
        // Read as wangqiang, the newest feed carries lina's (U0002) like and her comment.
        JSONObject feed = act("wangqiang", "CC_COMM_FEEDS.getFeeds", "{\"INDEX\":\"\",\"COUNT\":1}").getJSONArray("_DATA_").getJSONObject(0);
        assertEquals("U0002", feed.getJSONArray("LIKE_USERS").getJSONObject(0).getString("USER_CODE"));
        assertEquals("拍得真好", feed.getJSONArray("COMMENTS").getJSONObject(0).getString("TEXT"));

        moments.findViewById(R.id.feedComments_comment).performClick();
        // Deleting a comment asks first; after the confirm, the feed read by its ID has no
        // comments left.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle(800);
        feed = act("wangqiang", "CC_COMM_FEEDS.getFeed", "{\"ID\":\"" + feed.getString("ID") + "\"}").getJSONObject("_DATA_");
        assertEquals(0, feed.getJSONArray("COMMENTS").length());
    }

    @Test
    public void onePersonsMomentsAndCover() throws Exception {
        MomentsActivity moments = moments("zhangwei");
        MomentsMeActivity me = Robolectric.buildActivity(MomentsMeActivity.class, new Intent()
                .putExtra("USER_CODE", "U0002").putExtra("USER_NAME", "李娜")).setup().get();
        idle(1000);
        ListView list = (ListView) me.findViewById(R.id.momentsMe_feeds);
        // One row more than lina's two feeds.
        assertEquals(1 + 2, list.getAdapter().getCount());

        ChangeCoverActivity cover = Robolectric.buildActivity(ChangeCoverActivity.class).setup().get();
        // A crop result with an output Uri makes the cover screen upload that image, and lina can
        // then read it as U0001's cover.
        result(cover, Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture())));
        idle(1500);
        String image = act("lina", "CC_COMM_FEEDS.getUserFeedsIndex", "{\"USER_CODE\":\"U0001\"}").getJSONObject("_DATA_").getString("IMAGE");
        assertFalse(image.isEmpty());
        // The cover result goes to the moments screen under 94, after which hint_work is hidden.
        result(moments, 94, 94, org.robolectric.Shadows.shadowOf(cover).getResultIntent());
        assertEquals(View.GONE, moments.findViewById(R.id.hint_work).getVisibility());
    }

    @Test
    public void noticesOfLikesAndComments() throws Exception {
        // lina likes and comments on wangqiang's newest feed before he logs in, so two notices
        // wait for him.
        String id = act("wangqiang", "CC_COMM_FEEDS.getFeeds", "{\"INDEX\":\"\",\"COUNT\":1}").getJSONArray("_DATA_").getJSONObject(0).getString("ID");
        act("lina", "CC_COMM_FEEDS.like", "{\"ID\":\"" + id + "\"}");
        act("lina", "CC_COMM_FEEDS.addComment", "{\"FEED_ID\":\"" + id + "\",\"TEXT\":\"真漂亮\"}");

        Robolectric.buildActivity(MainActivity.class, login("wangqiang", "Passw0rd")).setup();
        // Waits up to 100 × 50 ms for MainActivity's connection to raise the moments red flag.
        for (int i = 0; i < 100 && RedFlagEventMgr.instance().find(RedFlagEventMgr.MOMENTS_CODE) == null; i++) {
            idle(50);
        }
        idle(300);
        MomentsActivity moments = Robolectric.buildActivity(MomentsActivity.class).setup().get();
        // One like plus one comment give the count of two.
        assertEquals("2条未读消息", ((TextView) moments.findViewById(R.id.msgText)).getText().toString());
        MomentsMessageActivity notices = Robolectric.buildActivity(MomentsMessageActivity.class).setup().get();
        idle(500);
        ListView list = (ListView) notices.findViewById(R.id.feedMessage);
        // The two notices plus any footer rows.
        assertEquals(2 + list.getFooterViewsCount(), list.getAdapter().getCount());
        // a notice opens the moment's detail with its comment
        list.getAdapter().getView(0, null, list).performClick();
        Activity detail = Robolectric.buildActivity(com.melmeza.echat.icbc.chatui.moments.MomentsDetailActivity.class, next()).setup().get();
        // Waits up to 200 × 50 ms for the detail screen to load and show the comment.
        for (int i = 0; i < 200 && find(detail.findViewById(R.id.feedComments), "真漂亮") == null; i++) {
            idle(50);
        }
        assertTrue(find(detail.findViewById(R.id.feedComments), "真漂亮") != null);
    }

    @Test
    public void hideMyMomentsFromSomeone() throws Exception {
        login("lina", "Passw0rd");
        // Hides lina's moments from U0003; NONE ignores the answer because the server setting is
        // checked directly.
        MomentsNetServices.saveBlackList("U0003", NONE);
        idle(500);
        assertEquals("U0003", act("lina", "CC_USER_FRIENDS.findUserCodes", "{\"SETTING_ITEM\":\"HIDE_MY_MSG\"}").getString("userCodes"));
        // wangqiang now sees only one feed, with no post of lina's, while zhangwei still sees the
        // 新版客户手册 text.
        assertEquals("周末团建去了香山，秋天的红叶真美。|", timeline("wangqiang"));
        assertTrue(timeline("zhangwei").contains("新版客户手册"));
    }

    @Test
    public void shareAWebPageAndFavouriteAMoment() throws Exception {
        MomentsActivity moments = moments("zhangwei");
        // The link points at the test server's own port, and the feed it creates is owned by U0001
        // with that link in its richtext.
        new MomentsServices(moments).share("http://127.0.0.1:" + server.getPort() + "/none", moments);
        assertEquals("分享成功", toast());
        JSONObject feed = act("lina", "CC_COMM_FEEDS.getFeeds", "{\"INDEX\":\"\",\"COUNT\":1}").getJSONArray("_DATA_").getJSONObject(0);
        assertEquals("U0001", feed.getString("OWNER"));
        assertTrue(feed.getJSONObject("richtext").getString("link").endsWith("/none"));

        Bean text = new Bean().set("author", "U0003").set("text", "周末团建去了香山，秋天的红叶真美。");
        // Opens the menu for a text moment; pressing its text entry stores one favourite in
        // FavoritesDao.
        moments.openMenuDialog(MomentsBaseActivity.COLLECT, null, text);
        ShadowDialog.getLatestDialog().findViewById(R.id.text).performClick();
        idle(800);
        assertEquals(1, new FavoritesDao().finds(null).size());
    }
}
