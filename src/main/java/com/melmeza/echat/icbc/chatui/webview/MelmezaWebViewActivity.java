/*
 * Hosts a Cordova web page, loaded either from the local webapp directory or from an http(s) URL,
 * inside a layout that also holds an optional title bar, a left drawer menu, a top-right share
 * menu, a loading spinner, a progress bar and a rotated text watermark. onCreate reads the intent
 * extras, loads the page (which brings in createViews to place the web view), then wires both
 * menus, registers a broadcast receiver and starts the spinner. Page events arrive through
 * onMessage, which drives the progress bar, hides the spinner and sets the header title. Share
 * actions read appView's current URL, and results from picker screens and plugins come back
 * through onActivityResult or the receiver.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.ThemeManager;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.CommonTopRightMenuDialog;
import com.melmeza.echat.icbc.chatui.jobTask.TaskPickActivity;
import com.melmeza.echat.icbc.chatui.user.MessageForwardManager;
import com.melmeza.echat.icbc.chatui.user.WorkManager;
import com.melmeza.echat.icbc.chatui.zxing.ZxingPlugin;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.HttpPostProgressHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.moments.MomentsServices;
import com.melmeza.echat.icbc.utils.DeviceUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.wxapi.WeiXinManger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.grantland.widget.AutofitTextView;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ICordovaCookieManager;
import org.crosswalk.engine.XWalkCordovaView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CordovaActivity, so appView, preferences, TAG and loadUrl come from the Cordova base
 * class; createViews is overridden to put the web view into this activity's own container.
 */
public class MelmezaWebViewActivity extends CordovaActivity {

    /**
     * Request code that onActivityResult hands to ContentModifyPlugin; it is public so other code
     * can start a screen with it.
     */
    public static final int REQUEST_CODE_CONTENT_MODIFY = 90;

    private ImageView right_image;

    private CommonTopRightMenuDialog pop;

    /**
     * Request code for the colleague picker started by send_to_colleague; a result with this code
     * and a non-zero result code forwards the page link.
     */
    private static final int SEND = 6;

    /**
     * Set in createViews only when the engine's view is an XWalkCordovaView, and stays null
     * otherwise, which onPageFinished checks.
     */
    private XWalkCordovaView xWalkCordovaView;

    /**
     * Boolean extra: true shows the title bar and hides the left drawer list; false, the default,
     * hides the title bar.
     */
    public static String PARAM_DISPLAY_HEADER = "display_header";

    /**
     * Extra with a fixed title; when non-empty it takes precedence over the page title in
     * showHeaderTitle.
     */
    public static String PARAM_HEADER_TITLE = "header_title";
    public static String PARAM_URL = "url";
    /**
     * Extra read by getEmAppDef to look up the app definition in AppDefMgr's cache.
     */
    public static String PARAM_APP_ID = "app_id";

    public static String PARAM_APP_NAME = "app_name";

    /**
     * 屏幕上水印文字
     */
    public static String PARAM_MARKER_TEXT = "waterMarker";
    /**
     * 显示的水印数量
     */
    public static String PARAM_MARKER_NUM = "markerNum";

    private ProgressBar pb;

    private LinearLayout loading_layout;

    private ImageView circle;

    private View web_view_header;
    private ListView web_veiw_left_menu_list;

    private LinearLayout ll_water_mark;

    private String waterMarker;

    /**
     * Number of watermark rows to inflate; the default 0 turns the watermark off even when text is
     * given.
     */
    private int markerNum = 0;

    /**
     * Boolean extra, default true, deciding whether the spinning circle shows until the first page
     * reaches 80 percent progress.
     */
    public static String PARAM_DISPLAY_LOADING = "showCircleLoading";
    public static String PARAM_DISPLAY_SHARE_MENU = "display_share_menu";

    private boolean showCircleLoading = true;
    private boolean showHeader = false;

    private String url;

    /**
     * True from the start of a page load until progress reaches 80; while it is false,
     * onProgressChanged events are ignored.
     */
    private boolean loading = false;

    /**
     * Static, so every instance shares one drawer menu list, filled once when the class loads.
     */
    private static final ArrayList<CommonMenuItem> menus = new ArrayList<>();

    static {
        menus.add(CommonMenuItem.create("refresh", "刷新", android.R.drawable.ic_menu_rotate));
        menus.add(CommonMenuItem.create("clearCache", "清除缓存", android.R.drawable.ic_menu_delete));
        menus.add(CommonMenuItem.create("close", "关闭", android.R.drawable.ic_menu_close_clear_cancel));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeManager.instance().getTheme());
        // The layout must be in place before super.loadUrl below, because loading sets up the
        // Cordova view and createViews then looks up web_view_container in this layout.
        setContentView(R.layout.activity_xwalk_cordova_web_view);

        web_view_header = findViewById(R.id.web_view_header);
        web_veiw_left_menu_list = (ListView) findViewById(R.id.web_veiw_left_menu_list);

        ll_water_mark = (LinearLayout) findViewById(R.id.ll_water_mark);

        // The close button only finishes the activity; it does not step back through web history.
        setBarCloseBtn("关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        waterMarker = getIntent().getStringExtra(PARAM_MARKER_TEXT);
        markerNum = getIntent().getIntExtra(PARAM_MARKER_NUM, 0);
        showCircleLoading = getIntent().getBooleanExtra(PARAM_DISPLAY_LOADING, true);
        showHeader = getIntent().getBooleanExtra(PARAM_DISPLAY_HEADER, false);

        // With the header on, the title starts from the PARAM_HEADER_TITLE extra, since newTitle
        // is null.
        if (showHeader) {
            showHeaderTitle(null);
            web_veiw_left_menu_list.setVisibility(View.GONE);
        } else {
            web_view_header.setVisibility(View.GONE);
        }

        pb = (ProgressBar) findViewById(R.id.web_view_progress);
        String url = getIntent().getStringExtra(PARAM_URL);
        // A null or empty URL falls back to index.html, which is then treated as a local page.
        if (url == null || url.length() == 0) {
            url = "index.html";
        }

        // The bar is shown and loading is set before the first load so the earliest
        // onProgressChanged events are counted.
        pb.setVisibility(View.VISIBLE);
        loading = true;
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            String fileUrl = "file://" + StorageHelper.getInstance().getCurrentWebappPath().getAbsolutePath() + "/" + url;
            this.url = fileUrl;
            super.loadUrl(fileUrl);
        } else {
            this.url = url;
            super.loadUrl(url);
        }

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.web_view_drawer_layout);
        ListView listView = (ListView) findViewById(R.id.web_veiw_left_menu_list);
        final WebViewLeftMenuAdapter adapter = new WebViewLeftMenuAdapter(this, R.layout.layout_web_veiw_left_menu_item, menus);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonMenuItem item = adapter.getItem(position);
                String code = item.getCode();
                if (code.equals("close")) {
                    finish();
                } else if (code.equals("refresh")) {
                    // Drawer refresh reloads appView's current URL, which can differ from this.url
                    // after navigation; clearCache keeps the page as it is and toasts the item
                    // name.
                    MelmezaWebViewActivity.this.appView.loadUrl(MelmezaWebViewActivity.this.appView.getUrl());
                    View container = findViewById(R.id.web_veiw_left_menu_container);
                    drawerLayout.closeDrawer(container);
                } else if (code.equals("clearCache")) {
                    MelmezaWebViewActivity.this.appView.clearCache();
                    View container = findViewById(R.id.web_veiw_left_menu_container);
                    drawerLayout.closeDrawer(container);
                    ToastUtils.shortMsg(item.getName());
                }
            }
        });

        right_image = (ImageView) findViewById(R.id.right_image);

        // Top-right share menu; each code here is matched by the switch below, and the dialog is
        // anchored to right_image.
        List<CommonMenuItem> menuList = new ArrayList<>();

        menuList.add(CommonMenuItem.create("send_to_colleague", "发送给朋友", R.drawable.web_menu_share));

        menuList.add(CommonMenuItem.create("send_to_moments", "分享到同事圈", R.drawable.web_menu_friend));
        menuList.add(CommonMenuItem.create("send_to_work", "分享到工作圈", R.drawable.web_menu_task));

        menuList.add(CommonMenuItem.create("send_to_weixin", getString(R.string.weixin), R.drawable.web_menu_weixin));
        menuList.add(CommonMenuItem.create("send_to_weixin_Moments", getString(R.string.weixin_friend), R.drawable.web_menu_weixin_friend));
        menuList.add(CommonMenuItem.create("copy", "复制链接", R.drawable.web_menu_copy));
        menuList.add(CommonMenuItem.create("open_by_browser", "在浏览器中打开", R.drawable.web_menu_browser));
        menuList.add(CommonMenuItem.create("send_by_mail", "邮件", R.drawable.web_menu_mail));
        menuList.add(CommonMenuItem.create("send_by_message", "信息", R.drawable.web_menu_xinxi));

        menuList.add(CommonMenuItem.create("refresh", "刷新", R.drawable.web_menu_refresh));

        pop = new CommonTopRightMenuDialog(this, right_image, right_image, menuList);
        pop.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before acting, and the chosen item is read back from the
                // clicked view's tag.
                pop.dismiss();
                final CommonMenuItem item = (CommonMenuItem) v.getTag();
                switch (item.getCode()) {
                    case "send_to_colleague":
                        send_to_colleague();
                        break;
                    case "send_to_moments":
                        send_to_moments();
                        break;
                    case "send_to_work":
                        send_to_work();
                        break;
                    case "send_by_mail":
                        send_by_mail();
                        break;
                    case "send_by_message":
                        send_by_message();
                        break;
                    case "copy":
                        copy(appView.getUrl(), MelmezaWebViewActivity.this);
                        break;
                    case "open_by_browser":
                        open_by_browser();
                        break;
                    // Unlike the drawer's refresh, this one clears the cache before it reloads the
                    // current URL.
                    case "refresh":
                        MelmezaWebViewActivity.this.appView.clearCache();
                        MelmezaWebViewActivity.this.appView.loadUrl(MelmezaWebViewActivity.this.appView.getUrl());
                        View container = findViewById(R.id.web_veiw_left_menu_container);
                        drawerLayout.closeDrawer(container);
                        ToastUtils.shortMsg(item.getName());
                        break;
                    case "send_to_weixin":
                        // Flag 0 is used for the weixin item and 1 for the weixin_friend item; it
                        // is passed unchanged to WeiXinManger.wechatShare.
                        send_to_weixin(0);
                        break;
                    case "send_to_weixin_Moments":
                        send_to_weixin(1);
                        break;
                    case "sava_to_local":
                        break;
                }
            }
        });

        // the share menu shows when the opener asks for it (display_share_menu: the app's DISPLAY_SHARE)
        boolean shareMenu = getIntent().getBooleanExtra(PARAM_DISPLAY_SHARE_MENU, false);
        // INVISIBLE keeps the button's space in the header, and setClickable(false) stops taps
        // while it is hidden.
        right_image.setVisibility(shareMenu ? View.VISIBLE : View.INVISIBLE);
        right_image.setClickable(shareMenu);

        // Listens for ACTION_FORWARD_USER_OR_GROUP_OR_TASK only from senders holding
        // EChatApp.BROADCAST_PERMISSION; finish unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FORWARD_USER_OR_GROUP_OR_TASK");
        filter.setPriority(10);
        registerReceiver(ssreceiver, filter, EChatApp.BROADCAST_PERMISSION, null);
        showFrame();
        renderWaterMarker();
    }

    /**
     * Draws the watermark only when there is text and markerNum is positive: it inflates markerNum
     * rows into ll_water_mark, then sizes and turns the whole block.
     */
    private void renderWaterMarker() {
        if (StringUtils.isNotEmpty(waterMarker)
                && markerNum > 0) {
            for (int i = 0; i < markerNum; i++) {
                View.inflate(this, R.layout.row_warter_mark, ll_water_mark);
            }
            // Only direct children that are AutofitTextView get the text; other views inflated
            // from the row layout are left as they are.
            for (int i = 0; i < ll_water_mark.getChildCount(); i++) {
                View view = ll_water_mark.getChildAt(i);
                if (view instanceof AutofitTextView) {
                    AutofitTextView autofitTextView = (AutofitTextView) view;
                    autofitTextView.setText(waterMarker);
                }
            }

            // The height excludes 140dp of screen chrome. Example: a window of 1080 by 1920 where
            // 140dp is 420px gives screenHeight 1500 and screenWidth 1080.
            float screenHeight = EChatApp.getInstance().getWindowHeight() - ImageUtils.dip2px(140);
            float screenWidth = EChatApp.getInstance().getWindowWidth();

            ViewGroup.LayoutParams params = ll_water_mark.getLayoutParams();
            // The block is made as wide as the longer side so the rows still span the screen after
            // rotation; for the example, the width is 1500.
            params.width = (int) Math.max(screenWidth, screenHeight);
            ll_water_mark.setLayoutParams(params);

            // rotate the watermark along the screen diagonal
            double atan = Math.atan(screenHeight / screenWidth);
            // For the example, atan(1500/1080) is about 54.25 degrees, which rounds to 54.
            int degree = Math.round((float) (atan / Math.PI * 180));

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the wider block is shifted left by half the overhang so it stays
                // centred; for the example, that is -(1500-1080)/2 = -210px.
                ll_water_mark.setTranslationX(-(screenHeight - screenWidth) / 2);
            }
            // A negative angle turns the block counterclockwise, so the rows run from the lower
            // left towards the upper right.
            ll_water_mark.setRotation(-degree);
        }
    }

    /**
     * Shares the current URL, using the title bar text as the title and falling back to the URL
     * when that text is empty.
     */
    private void send_to_weixin(int flag) {
        /// 微信分享逻辑
        Bean param = new Bean();
        param.put("url", appView.getUrl());
        TextView title = (TextView) findViewById(R.id.title);
        if (StringUtils.isNotEmpty(title.getText().toString())) {
            param.put("title", title.getText().toString());
        } else {
            param.put("title", appView.getUrl());
        }
        WeiXinManger.instance().wechatShare(flag, param, this);
    }

    /**
     * Hands the current URL to MomentsServices, passing this activity as the context for the
     * share.
     */
    private void send_to_moments() {
        new MomentsServices(this).share(appView.getUrl(), this);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    /**
     * Does nothing when appView has not been created yet.
     */
    public void clearCache() {
        if (this.appView != null) {
            this.appView.clearCache();
        }
    }

    /**
     * Opens the user picker with DISPLAY_TYPE 1; the chosen ids come back through onActivityResult
     * under SEND.
     */
    private void send_to_colleague() {
        Intent intent = new Intent(this, UserSelectorActivity.class);
        intent.putExtra("DISPLAY_TYPE", 1);
        startActivityForResult(intent, SEND);
    }

    /**
     * Opens the task picker with isSend "1" under request code 1. onActivityResult has no branch
     * of its own for that code; a TASK_ID that arrives by broadcast is handled in ssreceiver.
     */
    private void send_to_work() {
        Intent intent = new Intent(this, TaskPickActivity.class);
        intent.putExtra("isSend", "1");
        startActivityForResult(intent, 1);
    }

    /**
     * The mailto URI has a blank address, so the user fills in the recipient, and the page URL
     * goes in as the body text.
     */
    private void send_by_mail() {
        Uri uri = Uri.parse("mailto: ");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra(Intent.EXTRA_TEXT, appView.getUrl());
        startActivity(it);
    }

    /**
     * Opens the SMS composer through the vnd.android-dir/mms-sms type, prefilled with the URL
     * through the sms_body extra.
     */
    private void send_by_message() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.putExtra("sms_body", appView.getUrl());
        it.setType("vnd.android-dir/mms-sms");
        startActivity(it);
    }

    private void open_by_browser() {
        String url = appView.getUrl();
        // 创建浏览网页的intent
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Puts the trimmed text on the clipboard through the older text-only ClipboardManager API.
     */
    private void copy(String content, Context context) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
    }

    /**
     * A non-empty intent title always wins over newTitle; when both are empty the title bar is
     * left unchanged.
     */
    private void showHeaderTitle(String newTitle) {
        String title = getIntent().getStringExtra(PARAM_HEADER_TITLE);
        if (StringUtils.isNotEmpty(title)) {
            setBarTitle(title);
        } else if (StringUtils.isNotEmpty(newTitle)) {
            setBarTitle(newTitle);
        }
    }

    /**
     * Cookies of the Crosswalk view are cleared after the base teardown, and any exception is
     * logged rather than thrown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            xWalkCordovaView.getCordovaWebView().getCookieManager().clearCookies();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Replaces the base layout setup: the Cordova view fills web_view_container instead of
     * becoming the whole content view.
     */
    @Override
    protected void createViews() {
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout view = (LinearLayout) findViewById(R.id.web_view_container);
        View webView = appView.getView();
        view.addView(webView);

        // Only the Crosswalk engine gets the custom user agent from createUserAgentString.
        if (webView instanceof XWalkCordovaView) {
            xWalkCordovaView = (XWalkCordovaView) webView;
            xWalkCordovaView.setUserAgentString(createUserAgentString());
        }

        // The BackgroundColor preference is applied only when it is set, so otherwise the view
        // keeps its own background.
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(backgroundColor);
        }

        // Asks for focus so the page can take touch and key input right away.
        appView.getView().requestFocusFromTouch();
    }

    /**
     * Sends a back key event by running the input shell command in a separate process; a failure
     * to start it is only logged.
     */
    public void back(View view) {
        // keyevent 键码 常量值 描述
        // 4 KEYCODE_BACK 返回键 
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec("input keyevent 4");
        } catch (IOException e) {
            EMLog.d(TAG, e.toString());
        }
    }

    /**
     * Every activity started from here, share intents included, gets the slide-left transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
    }

    /**
     * unregisterReceiver throws when the receiver is no longer registered, for example when finish
     * runs a second time; that exception is ignored.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            unregisterReceiver(ssreceiver);
        } catch (Exception e) {
        }

        overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
    }

    /**
     * When a broadcast carries a non-empty TASK_ID, shares the current URL to that task through
     * WorkManager.
     */
    private BroadcastReceiver ssreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String taskName = intent.getStringExtra("TASK_ID");
            if (StringUtils.isNotEmpty(taskName)) {
                WorkManager.back_send_to_work(intent.getStringExtra("TASK_ID"), appView.getUrl(), MelmezaWebViewActivity.this);
            }
        }
    };

    /**
     * Results with no data skip every branch and go straight to the base class. Codes 151,
     * GetLocationPlugin.location and REQUEST_CODE_CONTENT_MODIFY go to their plugins, but only the
     * first two return, so the content-modify result also falls through to the checks below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            if (requestCode == 151) {
                ShowOrgAddressSectionPlugin.instance().setResult(intent);
                return;
            } else if (requestCode == GetLocationPlugin.location) {
                GetLocationPlugin.instance().setLocation(intent);
                return;
            } else if (requestCode == REQUEST_CODE_CONTENT_MODIFY) {
                ContentModifyPlugin.instance().setContent(intent);
            }

            // A non-zero result code counts as a pick, since RESULT_CANCELED is 0. The link is
            // sent as a Bean of the form {link: url} to the picked ids.
            if (requestCode == SEND && resultCode != 0) {
                Bean link = new Bean();
                link.set("link", appView.getUrl());
                ArrayList<String> ids = intent.getStringArrayListExtra("ids");
                MessageForwardManager.send(ids, link.toString());
                return;
            }

            // Any remaining result with RESULT_OK hands its "result" extra to ZxingPlugin.
            if (resultCode == Activity.RESULT_OK) {
                String result = intent.getStringExtra("result");
                ZxingPlugin.instance().setCallBackStr(result);
            }
        }
        // Reached only when no branch returned, so the Cordova base still sees those results.
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Receives Cordova engine and plugin messages by id. It only reacts and logs, always returning
     * null.
     */
    @Override
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id)) {
            JSONObject d = (JSONObject) data;
            try {
                // Error messages carry a JSONObject with errorCode, description and url; a missing
                // key is printed and the error is dropped.
                onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(id)) {
            finish();
        } else {
            if ("onPageFinished".equals(id)) {
                // Only the first-loaded page sets the title, and only when the header shows and
                // the Crosswalk view exists.
                if (url.equals(data) && showHeader && xWalkCordovaView != null) {
                    showHeaderTitle(xWalkCordovaView.getTitle());
                }
            } else if ("onPageStarted".equals(id)) {
                // View changes are posted to the UI thread; a new page resets the bar to 0 and
                // turns loading back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = true;
                        pb.setProgress(0);
                        pb.setVisibility(View.VISIBLE);
                    }
                });
            } else if ("onProgressChanged".equals(id)) {
                // Progress is taken only while loading and only when data is an Integer.
                if (loading && data instanceof Integer) {
                    final int value = (int) data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb.setProgress(value);
                            // The bar and spinner go away at 80 percent, not 100. Example: 75
                            // updates the bar, 80 hides it and clears loading, so later values are
                            // ignored until the next onPageStarted.
                            if (value >= 80) {
                                pb.setVisibility(View.GONE);
                                loading = false;
                                hideFrame();
                            }
                        }
                    });
                }
            }

        }
        // Every message is logged as id;data, including ones that were not handled.
        EMLog.d(TAG, id + ";" + data);
        return null;
    }

    /**
     * Returns the cached definition for the PARAM_APP_ID extra, or null when that extra is empty
     * or missing.
     */
    public EMAppDef getEmAppDef() {
        String appId = getIntent().getStringExtra(MelmezaWebViewActivity.PARAM_APP_ID);
        if (StringUtils.isNotEmpty(appId)) {
            return AppDefMgr.instance().getAppInCache(appId);
        }
        return null;
    }


    public void upgradeWebapp() {
        String url = "http://webapp.example/app/webapp/www.zip";
        final String zipName = StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/www.zip";
        ShortConnection.download(url, new File(zipName), new HttpPostProgressHandler() {
            @Override
            public void onProgress(long progress) {

            }

            @Override
            public void onSuccess(OutBean result) {
                ZipInputStream zin = null;
                BufferedInputStream bin = null;
                try {
                    // After changeWebappPath(false), getCurrentWebappPath returns the directory
                    // that is filled here, which onCreate later uses for local pages.
                    StorageHelper.getInstance().changeWebappPath(false);
                    String destDir = StorageHelper.getInstance().getCurrentWebappPath().getAbsolutePath();
                    // The trailing separator makes the prefix check exact, so a sibling such as
                    // "www2" does not match the prefix "www/".
                    String destPath = new File(destDir).getCanonicalPath() + File.separator;
                    FileInputStream fis = new FileInputStream(zipName);
                    zin = new ZipInputStream(fis);
                    bin = new BufferedInputStream(zin);
                    ZipEntry entry;
                    // Directory entries are skipped; their paths are created through the parents
                    // of the files inside them.
                    while ((entry = zin.getNextEntry()) != null) {
                        if (entry.isDirectory()) {
                            continue;
                        }
                        File file = new File(destDir, entry.getName());
                        // skip entries that would be written outside the webapp directory
                        if (!file.getCanonicalPath().startsWith(destPath)) {
                            continue;
                        }
                        // Parent directories are created only for new files; an existing file is
                        // overwritten.
                        if (!file.exists()) {
                            new File(file.getParent()).mkdirs();
                        }
                        FileOutputStream out = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(out);
                        int b;
                        // Copies one byte at a time until -1, which ZipInputStream returns at the
                        // end of the current entry, not of the archive.
                        while ((b = bin.read()) != -1) {
                            bos.write(b);
                        }
                        bos.close();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The entry streams are closed inside the loop, and the zip streams here even
                    // after an IOException.
                    IOUtils.closeQuietly(bin);
                    IOUtils.closeQuietly(zin);
                }
            }

            @Override
            public void onError(OutBean result) {

            }
        });
    }

    /**
     * Builds a Chrome-like mobile user agent with the device's release and name filled in, ending
     * in "cochat:android".
     */
    private String createUserAgentString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Mozilla/5.0");
        builder.append(" (Linux; ");
        builder.append(DeviceUtils.getReleaseVersion());
        builder.append("; ");
        builder.append(DeviceUtils.getDeviceName());
        builder.append(") ");
        builder.append("AppleWebKit/537.36 (KHTML, like Gecko) Chrome/");
        builder.append("42.0.2311.135");
        builder.append(" Mobile Safari/537.36 cochat:android");
        return builder.toString();
    }

    /**
     * Returns the cookies for the current URL, or null when the view or its cookie manager is
     * missing.
     */
    public String getCookies() {
        String ret = null;
        if (appView != null) {
            ICordovaCookieManager cookieManager = appView.getCookieManager();
            if (cookieManager != null) {
                ret = cookieManager.getCookie(appView.getUrl());
            }
        }
        return ret;
    }

    /**
     * Both overloads quietly do nothing when the layout has no title view.
     */
    public void setBarTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setBarTitle(int title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The text is set only when the button exists, and the listener only when it is non-null.
     */
    public void setBarCloseBtn(String text, View.OnClickListener onClickListener) {
        TextView exitView = (TextView) findViewById(R.id.exit_btn);
        if (exitView != null) {
            exitView.setText(text);
        }
        if (onClickListener != null) {
            exitView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Looks up the spinner views only when showCircleLoading is on; hideFrame checks the same
     * flag, so it never touches the unset fields.
     */
    private void showFrame() {
        if (showCircleLoading) {
            loading_layout = (LinearLayout) findViewById(R.id.loading_layout);
            circle = (ImageView) findViewById(R.id.circle);
            loading_layout.setVisibility(View.VISIBLE);
            // Rotates the circle around its own centre at a steady speed.
            RotateAnimation animation = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            animation.setRepeatCount(-1);//无限循环
            animation.setDuration(700);//设置动画持续周期
            circle.startAnimation(animation);
        }
    }

    /**
     * Hides the spinner but keeps its space, and stops the endless rotation.
     */
    private void hideFrame() {
        if (showCircleLoading) {
            loading_layout.setVisibility(View.INVISIBLE);
            circle.clearAnimation();
        }
    }

}
