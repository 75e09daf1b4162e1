/*
 * Exercises the app catalogue, the information tab, subscriptions and the Cordova web view under
 * Robolectric. main logs in and builds MainActivity. oaHistory goes from there to the OA detail
 * screen and opens its history page through webView, which waits until the loaded URL carries an
 * access_token. appView reaches CordovaActivity's appView field by reflection, and exec sends
 * MelmezaWebviewPlugin actions through its PluginManager the way a page's cordova.exec would, so
 * no JavaScript runs. texts flattens a view tree's shown text so tests can check it by substring.
 */
package com.melmeza.echat.icbc.chatui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.AppTestBase;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.chatui.activity.ShowFileDownloadActivity;
import com.melmeza.echat.icbc.chatui.tree.TreeAcitivity;
import com.melmeza.echat.icbc.chatui.user.AdviceActivity;
import com.melmeza.echat.icbc.chatui.user.FlowTrackingActivity;
import com.melmeza.echat.icbc.chatui.webview.MelmezaWebViewActivity;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The app jobs (J1-J5, A8) through the app's screens against the stand-in server.
 */
public class AppJobsTest extends AppTestBase {

    private MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("zhangwei", "Passw0rd")).setup().get();
        // Gives the post-login sync time to run before tests read managers or open screens.
        idle(1500);
        return main;
    }

    /**
     * Depth-first walk: each shown TextView adds its text and a '|' separator, then each child of
     * a ViewGroup is visited in order. isShown also checks ancestors, so text inside hidden
     * containers is left out. For example, a layout with a shown "A" and a hidden "B" yields "A|".
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) {
            sb.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The web view screen as the app opens it (intent), its page loaded. */
    private MelmezaWebViewActivity webView(Intent intent) throws Exception {
        // Fails at once if the intent targets another screen.
        assertEquals(MelmezaWebViewActivity.class.getName(), className(intent));
        MelmezaWebViewActivity web = Robolectric.buildActivity(MelmezaWebViewActivity.class, intent).setup().get();
        // Polls for up to 60 rounds of idle(100) until the URL contains access_token, the sign of
        // a completed sign-on. The activity is returned either way, and callers assert on the URL.
        for (int i = 0; i < 60 && !appView(web).getUrl().contains("access_token"); i++) {
            idle(100);
        }
        return web;
    }

    /** Logged in, the OA app's detail screen, its history messages opened in the web view. */
    private MelmezaWebViewActivity oaHistory() throws Exception {
        main();
        Activity detail = Robolectric.buildActivity(FunctionDetailActivity.class,
                new Intent().putExtra("_PK_", "a__APP^OA")).setup().get();
        // the history row shows once the app's definition has come from the server
        for (int i = 0; i < 600 && detail.findViewById(R.id.layout_history_msg).getVisibility() != View.VISIBLE; i++) {
            idle(50);
        }
        detail.findViewById(R.id.layout_history_msg).performClick();
        return webView(shadowOf(detail).getNextStartedActivity());
    }

    private static CordovaWebView appView(Activity web) throws Exception {
        // getDeclaredField does not see inherited fields, so it is called on CordovaActivity, the
        // class that declares appView, not on the subclass.
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(web);
    }

    /** What the page's cordova.exec hands the plugin, through the PluginManager. */
    private static void exec(Activity web, String action, String args) throws Exception {
        // "cb" stands as the callback id, and args is the JSON array string a page would pass.
        appView(web).getPluginManager().exec("MelmezaWebviewPlugin", action, "cb", args);
    }

    @Test
    public void catalogueEnableAndDisable() throws Exception {
        main();
        Activity catalogue = Robolectric.buildActivity(FunctionActivity.class).setup().get();
        idle(1500);
        // This container holds the apps not in use. Its first child is expected to be the HR app,
        // whose detail screen the click opens.
        LinearLayout off = (LinearLayout) catalogue.findViewById(R.id.rl_setting_plugin_uninstall_content);
        assertTrue(texts(off).contains("人事服务"));
        off.getChildAt(0).performClick();

        Activity detail = Robolectric.buildActivity(FunctionDetailActivity.class, shadowOf(catalogue).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.bt_click).performClick();
        // bt_click shows a confirm dialog, and confirming it sends the change to the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle(1500);
        // AU_FLAG 1 goes with the 已启用 label. After the second toggle below, it becomes 2.
        assertEquals(1, AppDefMgr.instance().getAppInCache("HR").getInt("AU_FLAG"));
        assertEquals("已启用", ((TextView) detail.findViewById(R.id.tv_au_flag)).getText().toString());

        // the server keeps the choice: a new catalogue sync from scratch has HR in use
        AppDefMgr.instance().delete("HR");
        // Deleting the cached entry and loading HR anew proves the flag came from the server, not
        // from the local cache.
        AppDefMgr.instance().loadFromRemote("HR", null);
        idle(1000);
        assertEquals(1, AppDefMgr.instance().getAppInCache("HR").getInt("AU_FLAG"));

        detail.findViewById(R.id.bt_click).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle(1500);
        assertEquals(2, AppDefMgr.instance().getAppInCache("HR").getInt("AU_FLAG"));
        // After disabling, the detail screen sets result code 299 for its caller.
        assertEquals(299, shadowOf(detail).getResultCode());
    }

    @Test
    public void informationTabAndSubscriptions() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.btn_container_information).performClick();
        idle(500);
        // The information tab is reached through its fragment tag after its button is tapped.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("information").getView().findViewById(R.id.list);
        String rows = texts(list);
        assertTrue(rows, rows.contains("订阅号") && rows.contains("集团新闻：集团召开年度工作会议") && rows.contains("流程审批"));

        Activity folder = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // The first replaceAll drops everything before the first 集团新闻, and the second drops HH:mm|
        // times. For example, "x|集团新闻|12:30|集团召开年度工作会议|" becomes "集团新闻|集团召开年度工作会议|".
        assertEquals("集团新闻|集团召开年度工作会议|", texts(folder.findViewById(R.id.list)).replaceAll("^.*?集团新闻", "集团新闻").replaceAll("\\d\\d:\\d\\d\\|", ""));

        Activity enabled = Robolectric.buildActivity(SubscriptionEnableActivity.class).setup().get();
        idle(1500);
        // The same subscription must be absent from the enabled list and present in the disabled
        // one.
        assertFalse(texts(enabled.findViewById(R.id.list)).contains("通知公告"));
        Activity disabled = Robolectric.buildActivity(SubscriptionDisableActivity.class).setup().get();
        assertTrue(texts(disabled.findViewById(R.id.list)).contains("通知公告"));
    }

    @Test
    public void appInWebViewSignsOn() throws Exception {
        MelmezaWebViewActivity web = oaHistory();
        String url = appView(web).getUrl();
        // The URL must point to the history page on the test server with appId=OA, followed by the
        // access_token, and end with client_id=OA.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/history/?appId=OA&access_token=") && url.endsWith("&client_id=OA"));
        assertEquals(View.VISIBLE, web.findViewById(R.id.right_image).getVisibility());

        // A naviTitle in setRightTopMenu replaces the title bar text.
        exec(web, "setRightTopMenu", "[{\"naviTitle\":\"待办\",\"menus\":[{\"eventName\":\"new\",\"title\":\"新建\"}]}]");
        idle(200);
        assertEquals("待办", ((TextView) web.findViewById(R.id.title)).getText().toString());
        exec(web, "closeWindow", "[{}]");
        assertTrue(web.isFinishing());
    }

    @Test
    public void helperScreensFromThePage() throws Exception {
        MelmezaWebViewActivity web = oaHistory();

        exec(web, "displayMindInputDialog", "[{\"placeholder\":\"请输入意见\",\"customMindList\":[{\"TITLE\":\"同意\"}]}]");
        // Each exec is followed by next(), which reads the started intent, so each action's screen
        // is checked before the next action runs.
        assertEquals(AdviceActivity.class.getName(), className(next()));
        exec(web, "displayWorkFlowHistory", "[{\"_DATA_\":[{\"NODE_NAME\":\"部门审批\"}]}]");
        assertEquals(FlowTrackingActivity.class.getName(), className(next()));
        // a file from the page: on a mobile network the download is asked first
        exec(web, "openFile", "[{\"url\":\"FILE_SEED_2.txt\",\"title\":\"会议纪要.txt\"}]");
        // Confirming the download prompt leads to ShowFileDownloadActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(ShowFileDownloadActivity.class.getName(), className(next()));
        exec(web, "getDictTree", "[{}]");
        Intent tree = next();
        assertEquals(TreeAcitivity.class.getName(), className(tree));
        Activity treeScreen = Robolectric.buildActivity(TreeAcitivity.class, tree).setup().get();
        idle(1000);
        // The whole window's text is searched for the tree's root node name after the tree has
        // loaded.
        assertTrue(texts(treeScreen.getWindow().getDecorView()).contains("示例集团"));
        // a ticked node joins the selection under the tree
        ((CheckBox) treeScreen.findViewById(R.id.tree_right_check)).setChecked(true);
        idle(300);
        assertNotNull(find(treeScreen.findViewById(R.id.add_view_container), "示例集团"));
    }

    @Test
    public void flowMessageOpensThroughSignOn() throws Exception {
        main();
        // The FLOW red flag exists after login. Opening the flow message must clear it, as the
        // last line checks.
        assertNotNull(RedFlagEventMgr.instance().find("FLOW"));
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", "a__APP^FLOW")
                .putExtra("name", "流程审批").putExtra("type", 3)).setup().get();
        idle(500);
        ListView list = (ListView) chat.findViewById(R.id.list);
        // The last visible row holds the message whose container tap opens the web view.
        View row = list.getChildAt(list.getChildCount() - 1);
        row.findViewById(R.id.ll_container).performClick();
        MelmezaWebViewActivity web = webView(shadowOf(chat).getNextStartedActivity());
        // The signed-on URL carries the flow's own page path and parameters.
        assertTrue(appView(web).getUrl(), appView(web).getUrl().contains("sy/mobile2/jsp/main.jsp?sId=SY_LEAVE&pId=LEAVE0001&title=leave&page=cardview&"));
        assertTrue(appView(web).getUrl().endsWith("&client_id=FLOW"));
        assertNull(RedFlagEventMgr.instance().find("FLOW"));
    }

    /** The detail screen tapped before the app's definition has come from the server: no crash. */
    @Test
    public void detailTappedBeforeDefinition() throws Exception {
        main();
        // Removing HR from the cache recreates the state before its definition arrives. Tapping
        // tv_goto must then start no activity.
        AppDefMgr.instance().delete("HR");
        Activity detail = Robolectric.buildActivity(FunctionDetailActivity.class,
                new Intent().putExtra("_PK_", "a__APP^HR")).setup().get();
        detail.findViewById(R.id.tv_goto).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
