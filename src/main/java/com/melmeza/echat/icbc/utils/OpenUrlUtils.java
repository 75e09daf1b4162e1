/*
 * Sends a WebviewParam's url to a screen chosen by its prefix. http, https and openserv URLs open
 * in the in-app web view, with openserv rewritten against the app server; mailto passes the
 * address to the mail helper, and file only shows a message. location URLs and any other text are
 * looked up as routes: the query string is split off and decoded into Intent extras, and the rest
 * is matched exactly against a static table of activities. Unmatched paths containing apps/ fall
 * back to the web view. Before a page loads, an @LOGIN_NAME@ placeholder is replaced by the
 * signed-in user's login name.
 */
package com.melmeza.echat.icbc.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melmeza.echat.icbc.chatui.EBDPQrCode.ScanQRCodeActivity;
import com.melmeza.echat.icbc.chatui.activity.AddressActivity;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.jobTask.TaskActivity;
import com.melmeza.echat.icbc.chatui.jobTask.TaskMomentsActivity;
import com.melmeza.echat.icbc.chatui.login.QRCodeAuthActivity;
import com.melmeza.echat.icbc.chatui.user.OrgAddressActivity;
import com.melmeza.echat.icbc.chatui.webview.MelmezaWebViewActivity;
import com.melmeza.echat.icbc.mail.activity.DeleteBoxMailActivity;
import com.melmeza.echat.icbc.mail.activity.DraftBoxMailActivity;
import com.melmeza.echat.icbc.mail.activity.InBoxMailActivity;
import com.melmeza.echat.icbc.mail.activity.MailDetailActivity;
import com.melmeza.echat.icbc.mail.activity.MailSettingActivity;
import com.melmeza.echat.icbc.mail.activity.OutBoxMailActivity;
import com.melmeza.echat.icbc.mail.activity.SendReplyActivity;
import com.melmeza.echat.icbc.mail.activity.SentBoxMailActivity;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.UserLoginInfo;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.webview.WebviewParam;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OpenUrlUtils {

    private static final String TAG = "OpenUrlUtils";

    /**
     * Prefixes tested by isSupport and open; startsWith makes the match case-sensitive.
     */
    public static final String OPENSERV = "openserv://";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String FILE = "file://";
    public static final String LOCATIOIN = "location://";
    public static final String MAIL = "mailto:";

    private static final String LOGIN_NAME = "@LOGIN_NAME@";

    /**
     * Route table for openLocationUrl. The key is the path without its query string, compared
     * exactly. Several mail paths share an activity: INBOX, /mail/menu/inbox and /app/mail all
     * open InBoxMailActivity. The static block fills it once and it is only read afterwards.
     */
    private static final Map<String, Class<? extends Activity>> urlActivitys = new HashMap<>();

    static {
        urlActivitys.put("/org/orgAddress/query_all", OrgAddressActivity.class);
        urlActivitys.put("/task/list", TaskActivity.class);
        urlActivitys.put("user_detail", ContactDetailActivity.class);
        urlActivitys.put("QRCodeAuth", QRCodeAuthActivity.class);
        urlActivitys.put("/task/card", TaskMomentsActivity.class);

        urlActivitys.put("/mail/detail", MailSettingActivity.class);
        urlActivitys.put("/mail/viewMail", MailDetailActivity.class);
        urlActivitys.put("INBOX", InBoxMailActivity.class);
        urlActivitys.put("SENT", SentBoxMailActivity.class);
        urlActivitys.put("TRASH", DeleteBoxMailActivity.class);
        urlActivitys.put("DRAFT", DraftBoxMailActivity.class);
        urlActivitys.put("OUTBOX", OutBoxMailActivity.class);
        urlActivitys.put("/mail/menu/inbox", InBoxMailActivity.class);
        urlActivitys.put("/mail/menu/sent", SentBoxMailActivity.class);
        urlActivitys.put("/mail/menu/deleted", DeleteBoxMailActivity.class);
        urlActivitys.put("/mail/menu/draft", DraftBoxMailActivity.class);
        urlActivitys.put("/mail/menu/outBox", OutBoxMailActivity.class);
        urlActivitys.put("/mail/menu/writeMail", SendReplyActivity.class);
        urlActivitys.put("/app/mail",  InBoxMailActivity.class);
        urlActivitys.put("/app/address",  AddressActivity.class);
        urlActivitys.put("/app/scan",  ScanQRCodeActivity.class);
    }

    /**
     * True only for a non-null url starting with one of the six prefixes; open also accepts other
     * text and treats it as a route.
     */
    public static boolean isSupport(String url) {
        return url != null && (url.startsWith(HTTPS) || url.startsWith(HTTP)
                || url.startsWith(FILE) || url.startsWith(LOCATIOIN)
                || url.startsWith(MAIL) || url.startsWith(OPENSERV));
    }

    /**
     * Checks the prefixes in order and stops at the first match, so each url takes exactly one
     * path. A null activity or param is only logged, and an empty url shows a toast.
     */
    public static final void open(Activity activity, WebviewParam param) {
        if (param == null || activity == null) {
            Log.i(TAG, "Arguments can not be null.");
            return;
        }

        String url = param.url;
        if (StringUtils.isEmpty(url)) {
            ToastUtils.shortMsg("url can not be null.");
            return;
        }

        /** 若url中包含http://ip:port/xx **/
        if (url.startsWith(HTTP)) {
            openBrowser(activity, param);
            return;
        }

        /** 若url中包含https://ip:port/xx **/
        if (url.startsWith(HTTPS)) {
            openBrowser(activity, param);
            return;
        }

        /** 若url中包含file://xx **/
        if (url.startsWith(FILE)) {
            ToastUtils.shortMsg("building!");
            return;
        }

        /** 若url中包含openserv://apps/{code}/xxx **/
        if (url.startsWith(OPENSERV)) {
            String newUrl = url.substring(OPENSERV.length());
            if (newUrl.startsWith("/")) {
                newUrl = newUrl.substring(1);
            }
            newUrl = ServiceContext.getHttpServer() + newUrl;
            param.url = newUrl;
            openBrowser(activity, param);
            return;
        }

        /**
         * 若url中包含location://path-->android class path
         **/
        if (url.startsWith(LOCATIOIN)) {
            String newUrl = url.substring(LOCATIOIN.length());
            openLocationUrl(activity, newUrl, param);
            return;
        }

        if (url.startsWith(MAIL)) {
            String mail = url.substring(MAIL.length());
            String name = param.title;
            FileUtils.openMail(activity, mail, name, null);
            return;
        }

        // Text with no known prefix, such as INBOX or /app/scan, is matched against the route
        // table directly.
        openLocationUrl(activity, url, param);
    }

    /**
     * If the app is in the cache and its code is not PRIVATE_MAIL, its discovery red flag is
     * cleared on a background thread, and the url opens without waiting for that. param must not
     * be null, because appId is read before open's own null check.
     */
    public static final void openInSso(final Activity activity, final WebviewParam param) {
        final EMAppDef appDef = AppDefMgr.instance().getAppInCache(param.appId);
        if(appDef != null && !appDef.getCode().equals("PRIVATE_MAIL")) {
            new Thread() {
                @Override
                public void run() {
                    RedFlagEventMgr.instance().delete("discovery", appDef.getCode());
                }
            }.start();
        }
        open(activity, param);
    }

    /**
     * Title, appId and appName are added only when non-empty, so the web view sees them as missing
     * rather than empty. The header flag is the inverse of hideHeader.
     */
    private static void openBrowser(Activity activity, WebviewParam param) {
        String url = replaceVars(param.url);
        Intent intent = new Intent(activity,
                MelmezaWebViewActivity.class);
        intent.putExtra(MelmezaWebViewActivity.PARAM_URL, url);
        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_HEADER, !param.hideHeader);
        if (StringUtils.isNotEmpty(param.title))
            intent.putExtra(MelmezaWebViewActivity.PARAM_HEADER_TITLE, param.title);
        if (StringUtils.isNotEmpty(param.appId))
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_ID, param.appId);
        if (StringUtils.isNotEmpty(param.appName))
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_NAME, param.appName);
        if (StringUtils.isNotEmpty(param.appId))
            intent.putExtra(MelmezaWebViewActivity.PARAM_APP_ID, param.appId);
        intent.putExtra(MelmezaWebViewActivity.PARAM_MARKER_TEXT, param.waterMarker);
        intent.putExtra(MelmezaWebViewActivity.PARAM_MARKER_NUM, param.markerNum);
        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_LOADING, param.showCircleLoading);
        intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_SHARE_MENU, param.displayShareMenu);

        activity.startActivity(intent);
    }

    /**
     * A null or empty url becomes an empty string; when no user is logged in, the placeholder
     * stays as it is.
     */
    private static String replaceVars(String url) {
        if (StringUtils.isEmpty(url)) {
            url = "";
        } else {
            UserLoginInfo currentUser = EMSessionManager.getLoginInfo();
            if (currentUser != null) {
                url = url.replace(LOGIN_NAME, currentUser.getLoginName());
            }
        }

        return url;
    }

    /**
     * On a table match, the activity starts with each query parameter as a String extra, e.g.
     * user_detail?code=a%20b starts ContactDetailActivity with extra code set to "a b". With no
     * match, a path containing apps/ is loaded in the web view, and anything else shows a toast.
     */
    private static void openLocationUrl(Activity activity, String url, WebviewParam param) {
        Map<String, String> params = new HashMap<>();
        String clearUrl = parseUrlParams(url, params);

        Class<? extends Activity> activityClass = urlActivitys.get(clearUrl);
        if (activityClass != null) {
            Intent intent = new Intent(activity, activityClass);
            if (params.size() > 0) {
                for (Iterator<String> keys = params.keySet().iterator(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, params.get(key));
                }
            }
            activity.startActivity(intent);
        } else if (clearUrl.contains("apps/")) {
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            // Uses url, not clearUrl, so the query string stays on the address sent to the web
            // view; only one leading slash is removed.
            param.url = url;
            openBrowser(activity, param);
        } else {
            ToastUtils.shortMsg("invlid url:" + url);
        }
    }

    /**
     * Splits the text after the first ? on &, splits each pair at its first =, decodes both sides
     * as UTF-8 into params, and returns the part before ?. A ? at position 0 is not treated as a
     * query. If a pair has no =, substring throws and the error is logged; pairs already read stay
     * in params, and the full url is returned.
     */
    private static String parseUrlParams(String url, Map<String, String> params) {
        try {
            int pos = url.indexOf("?");
            if (pos > 0) {
                String[] args = url.substring(pos + 1).split("&");
                for (String arg : args) {
                    int tmpPos = arg.indexOf("=");
                    params.put(
                            URLDecoder.decode(arg.substring(0, tmpPos),
                                    "UTF-8"),
                            URLDecoder.decode(arg.substring(tmpPos + 1),
                                    "UTF-8"));
                }

                // Reached only when every pair parsed, so the query is cut off only on success.
                url = url.substring(0, pos);
            }
        } catch (Exception e) {
            EMLog.d(TAG, e.getMessage(), e);
        }
        return url;
    }
}
