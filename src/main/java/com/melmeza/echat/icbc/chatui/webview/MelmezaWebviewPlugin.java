/*
 * Exposes native features to pages in a Cordova web view. execute routes each action string from
 * JavaScript to a helper plugin, first converting the JSON argument array into Bean objects, and
 * the helper reports results through the Cordova callback. Local-storage actions are matched by
 * suffix, and all other actions by exact name. The remaining overrides decide navigation and
 * bridge access, granting the bridge to pages on the same host as ServiceContext.getHttpServer().
 * A page load whose URL contains the SSO listener path is intercepted: its client_id and
 * redirect_uri start a token request, and once the redirect target passes a host check, the
 * token-bearing URL is loaded back into the activity.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.activity.PreviewImagePlugin;
import com.melmeza.echat.icbc.chatui.zxing.ZxingPlugin;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.chat.ChatPlugin;
import com.melmeza.echat.icbc.services.dis.RedFlagPlugin;
import com.melmeza.echat.icbc.services.sso.TokenCreator;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.net.URLDecoder;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelmezaWebviewPlugin extends CordovaPlugin {
    private static final String TAG = "MelmezaWebviewPlugin";

    /**
     * Returns false only when an exception escapes a branch; that exception's message is logged
     * and sent to the callback. An unknown action still returns true after "Invalid Action:" is
     * reported through error.
     */
    @Override
    public boolean execute(final String action, JSONArray data,
            CallbackContext callbackContext) {
        boolean success = true;
        // Null when the hosting activity is not a MelmezaWebViewActivity (see getActivity); only
        // closeWindow uses this local.
        Activity activity = getActivity();
        try {
            // Suffix match, so a prefixed name such as "storage.saveDataArray" also lands here.
            // "saveDataArray" does not end with "saveData", and "getDataCount" does not end with
            // "getData", so these branches never overlap whatever their order.
            if (action.endsWith("saveDataArray")) {
                if (data.length() < 2) {
                    callbackContext.error(" invalid parameters ");
                }
                // The first argument is cast straight to String; a number or object here throws
                // ClassCastException, which is caught below and makes execute return false.
                String table = (String) data.get(0);
                // The second argument must be a JSONArray of objects; anything else throws "Error
                // Parameter Type.".
                List<Bean> param = valueOfList(data.get(1));
                WebLocalStoragePlugin.getInstance().saveDataArray(getActivity(), table, param,
                        callbackContext);
            } else if (action.endsWith("saveData")) {
                if (data.length() < 2) {
                    callbackContext.error(" invalid parameters ");
                }
                String table = (String) data.get(0);
                // The single-record storage actions all take a table name plus one JSONObject as
                // the filter or record.
                Bean param = valueOfBean(data.get(1));
                WebLocalStoragePlugin.getInstance().saveData(getActivity(), table, param,
                        callbackContext);
            } else if (action.endsWith("getData")) {
                if (data.length() < 2) {
                    callbackContext.error(" invalid parameters ");
                }
                String table = (String) data.get(0);
                Bean param = valueOfBean(data.get(1));
                WebLocalStoragePlugin.getInstance().getData(getActivity(), table, param,
                        callbackContext);
            } else if (action.endsWith("getDataCount")) {
                if (data.length() < 2) {
                    callbackContext.error(" invalid parameters ");
                }
                String table = (String) data.get(0);
                Bean param = valueOfBean(data.get(1));
                WebLocalStoragePlugin.getInstance().getDataCount(getActivity(), table, param,
                        callbackContext);
            } else if (action.endsWith("removeData")) {
                if (data.length() < 2) {
                    callbackContext.error(" invalid parameters ");
                }
                String table = (String) data.get(0);
                Bean param = valueOfBean(data.get(1));
                WebLocalStoragePlugin.getInstance().removeData(getActivity(), table, param,
                        callbackContext);
            } else if (action.equals("playVoice")) {
                // convertToBean reads only the first argument, so extra elements in data are
                // ignored by every branch that uses it.
                Bean param = convertToBean(data);
                VoicePlugin.getInstance().playVoice(param, callbackContext);
            } else if (action.equals("pauseVoice")) {
                Bean param = convertToBean(data);
                VoicePlugin.getInstance().pauseVoice(param, callbackContext);
            } else if (action.equals("stopVoice")) {
                Bean param = convertToBean(data);
                VoicePlugin.getInstance().stopVoice(param, callbackContext);
            } else if (action.equals("clearRedFlag")) {
                Bean param = convertToBean(data);
                RedFlagPlugin.instance().clearRedFlag(param, callbackContext);
            } else if (action.equals("addRedFlag")) {
                Bean param = convertToBean(data);
                RedFlagPlugin.instance().addRedFlag(param, callbackContext);
            } else if (action.equals("datepicker")) {
                Bean param = convertToBean(data);
                DateTimeDialogPlugin.instance().showTimeDialog(getActivity(), param, callbackContext);
            } else if (action.equals("setRightTopMenu")) {
                Bean param = convertToBean(data);
                // The menu actions do not pass the callback, so the page gets no success or error
                // from them unless an exception occurs.
                MenuPlugin.instance().renderMenu(getActivity(), param,
                        MenuPlugin.Type.TOP);
            } else if (action.equals("setBottomMenu")) {
                Bean param = convertToBean(data);
                MenuPlugin.instance().renderMenu(getActivity(), param,
                        MenuPlugin.Type.BOTTOM);
            } else if (action.equals("startUserChat")) {
                Bean param = convertToBean(data);
                ChatPlugin.instance().startUserChat(getActivity(), param,
                        callbackContext);
            } else if (action.equals("startGroupChat")) {
                Bean param = convertToBean(data);
                ChatPlugin.instance().startGroupChat(getActivity(), param,
                        callbackContext);
            } else if (action.equals("closeWindow")) {
                // closeWindow sends no callback result and does nothing when the host is another
                // activity type.
                if (activity != null) {
                    activity.finish();
                }
            } else if (action.equals("scanQRCode")) {
                Bean param = convertToBean(data);
                ZxingPlugin.instance().scanQRCode(getActivity(), param,
                        callbackContext);
            } else if (action.equals("previewImage")) {
                Bean param = convertToBean(data);
                PreviewImagePlugin.instance().PreviewImage(getActivity(), param,
                        callbackContext);
            } else if (action.equals("saveServDef")) {
                Bean param = convertToBean(data);
                ServDefPlugin.instance().saveServDef(param,
                        callbackContext);
            } else if (action.equals("getServDefValue")) {
                Bean param = convertToBean(data);
                ServDefPlugin.instance().getServDefValue(param,
                        callbackContext);
            } else if (action.equals("getServDefDigest")) {
                Bean param = convertToBean(data);
                ServDefPlugin.instance().getServDefDigest(param,
                        callbackContext);
            } else if (action.equals("getLocation")) {
                Bean param = convertToBean(data);
                GetLocationPlugin.instance().GetLocation(getActivity() , param ,
                        callbackContext);
            } else if (action.equals("openLocation")) {
                Bean param = convertToBean(data);
                OpenLocationPlugin.instance().openLocation(getActivity() , param ,
                        callbackContext);
            } else if (action.equals("getDictTree")) {
                Bean param = convertToBean(data);
                DicTreePlugin.instance().getDicTree(getActivity() , param ,
                        callbackContext);
            } else if (action.equals("group_create")) {//创建群组
                Bean param = convertToBean(data);
                GroupPlugin.instance().group_create(getActivity() , param ,
                        callbackContext);
            } else if (action.equals("group_addUsers")) {//添加用户
                Bean param = convertToBean(data);
                GroupPlugin.instance().group_addUsers(getActivity() , param ,
                        callbackContext);
            } else if (action.equals("group_removeUsers")) {
                Bean param = convertToBean(data);
                GroupPlugin.instance().group_removeUsers(getActivity() , param ,
                        callbackContext);
            } else if (action.equals("group_setAdmins")) {
                Bean param = convertToBean(data);
                GroupPlugin.instance().saveAdminsToRemote(getActivity() , param ,
                        callbackContext);
            } else if (action.equals("group_del")) {
                Bean param = convertToBean(data);
                GroupPlugin.instance().group_del(getActivity() , param ,
                        callbackContext);
            } else if (action.equals("listdialog")) {
                Bean param = convertToBean(data);
                ListDialogPlugin.instance().alertListDialog(getActivity() , param,
                        callbackContext);
            }
            else if (action.equals("showOrgAddressSection")) {
                // The data array is not read here; the selection result reaches JavaScript later
                // through ShowOrgAddressSectionPlugin.setResult.
                ShowOrgAddressSectionPlugin.instance().SectionPlugin(getActivity(), callbackContext);
            } else if ( action.equals("displayMindInputDialog")) {
                Bean param = convertToBean(data);
                DisplayMindInputDialogPlugin.instance().edit(getActivity() , param ,
                        callbackContext);
            } else if ( action.equals("displayWorkFlowHistory")) {
                Bean param = convertToBean(data);
                DisplayWorkFlowHistoryPlugin.instance().edit(getActivity() , param ,
                        callbackContext);
            } else if ( action.equals("displayLoading")) {//弹出遮罩层
                Bean param = convertToBean(data);
                LoadingPlugin.instance().startLoading(getActivity() , param ,
                        callbackContext);
            } else if ( action.equals("hideLoading")) {//关闭遮罩层
                Bean param = convertToBean(data);
                LoadingPlugin.instance().cancelLoading(getActivity() , param ,
                        callbackContext);
            } else if ( action.equals("openFile")) {
                Bean param = convertToBean(data);
                OpenFilePlugin.instance().OpenFile(getActivity() , param ,
                        callbackContext);
            } else if ( action.equals("displayToast")) {
                final Bean param = convertToBean(data);
                // The toast is posted to the UI thread with the "text" field of the first
                // argument.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                getActivity()
                                , param.getStr("text")
                                , Toast.LENGTH_SHORT)
                        .show();
                    }
                });
            } else if ( action.equals("getServer")) {//获取服务器地址
                // These branches answer synchronously with plain strings; getUserInfo sends the
                // login info's toString form.
                callbackContext.success(ServiceContext.getHttpServer());
            }else if(action.equals("getUuid")){//获取设备唯一标识码
                callbackContext.success(ServiceContext.getUUID());
            }else if(action.equals("getToken")){
                callbackContext.success(DemoHXSDKHelper.getInstance().getToken());
            } else if(action.equals("getUserInfo")){//获取用户信息
                callbackContext.success(EMSessionManager.getLoginInfo().toString());
            }
            else {
                // Reached for any action name not listed above, including empty names.
                callbackContext.error("Invalid Action:" + action);
            }
        } catch (Exception e) {
            EMLog.e(TAG, e.getMessage(), e);
            // Errors thrown from inside helpers, for example RuntimeException from convertToBean,
            // end up here and are reported to the page.
            callbackContext.error(e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * 将json转为bean
     *
     * @param array 参数
     * @return bean
     */
    public Bean convertToBean(JSONArray array) {
        if (array.length() == 0) {
            throw new RuntimeException("Invalid Parameter.");
        }
        Object param = null;
        try {
            param = array.get(0);
        } catch (JSONException e) {
            // The JSONException is wrapped so that callers only need to deal with unchecked
            // exceptions.
            throw new RuntimeException(e);
        }
        if (!(param instanceof JSONObject)) {
            throw new RuntimeException("Error Parameter Type.");
        } else {
            JSONObject json = (JSONObject) param;
            return JsonUtils.toBean(json);
        }
    }


    /**
     * Converts one argument that must already be a JSONObject, as used for the storage actions'
     * second element.
     */
    public Bean valueOfBean(Object obj) {
        if (!(obj instanceof JSONObject)) {
            throw new RuntimeException("Error Parameter Type.");
        }
        JSONObject json = (JSONObject) obj;
        return JsonUtils.toBean(json);
    }

    /**
     * Converts an argument that must be a JSONArray into a list of Beans, one per element as built
     * by JsonUtils.toBeanList.
     */
    public List<Bean> valueOfList(Object obj) {
        if (!(obj instanceof JSONArray)) {
            throw new RuntimeException("Error Parameter Type.");
        }
        JSONArray array = (JSONArray) obj;
        return JsonUtils.toBeanList(array);
    }

    /**
     * Every URL may be navigated to in the web view.
     */
    @Override
    public Boolean shouldAllowNavigation(String url) {
        return true;
    }

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        // Returns null rather than FALSE for other hosts, which leaves the decision to other
        // plugins or Cordova's defaults instead of denying access outright.
        return isServerHost(url) ? Boolean.TRUE : null;
    }

    /**
     * A null URL gives null, and Uri.getHost also yields null for URLs without an authority, such
     * as a relative "page.html".
     */
    private static String hostOf(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }

    /**
     * Hosts are compared ignoring case, so "Chat.Host" matches "chat.host"; a URL without a host
     * never matches, even if the server address also lacks one.
     */
    private boolean isServerHost(String url) {
        String host = hostOf(url);
        return host != null && host.equalsIgnoreCase(hostOf(ServiceContext.getHttpServer()));
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        return true;
    }

    @Override
    public Boolean shouldOpenExternalUrl(String url) {
        return true;
    }

    /**
     * Returns true, meaning the load is handled here, for every URL containing the listener path,
     * even when no suitable activity exists. indexOf > 0 requires the path to appear after the
     * first character, so a URL that begins with the path itself is not intercepted.
     */
    @Override
    public boolean onOverrideUrlLoading(String url) {
        boolean success = false;
        if (url.indexOf(SSO_URL) > 0) {
            MelmezaWebViewActivity activity = getActivity();
            if (activity != null) {
                redirectToSsoUrl(activity, url);
            }
            success = true;
        }
        return success;
    }

    /**
     * Null when Cordova's activity is of another type; every caller checks for null before use.
     */
    private MelmezaWebViewActivity getActivity() {
        return cordova.getActivity() instanceof MelmezaWebViewActivity ?
                (MelmezaWebViewActivity) cordova.getActivity() : null;
    }

    /**
     * Posts the message to the UI thread and silently does nothing when no MelmezaWebViewActivity
     * hosts the plugin.
     */
    public void showLongMsg(final String msg) {
        final MelmezaWebViewActivity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.shortMsg(msg);
                }
            });
        }
    }

    /**
     * SSO_URL includes the "?", so only listener URLs that carry a query string are intercepted.
     */
    private static final String SSO_URL = "/melmeza_sso_listener.html?";
    private static final String REDIRECT_URL = "redirect_uri";
    private static final String VAR_CURRENT_HOST = "#CURRENT_HOST#";

    /**
     * Each validation failure stops the SSO flow: a missing activity or app definition returns
     * silently, and a missing client_id or redirect_uri shows a message instead.
     */
    private void redirectToSsoUrl(final MelmezaWebViewActivity activity, String url) {
        if (activity == null) {
            return;
        }
        final EMAppDef appDef = activity.getEmAppDef();
        if (appDef == null) {
            return;
        }
        final Uri urlQuery = Uri.parse(url);
        // client_id is read from the intercepted URL's query string.
        String userId = urlQuery.getQueryParameter("client_id");
        if (StringUtils.isEmpty(userId)) {
            this.showLongMsg("client_id can not be empty.");
            return;
        }
        final String redUrl = urlQuery.getQueryParameter(REDIRECT_URL);
        if (StringUtils.isEmpty(redUrl)) {
            this.showLongMsg("redirect_uri can not be empty.");
            return;
        }
        // Read here, on the UI thread: the token arrives on a background thread.
        final String pageHost = hostOf(webView.getUrl());
        // The token request is made only when CheckNumberLogin.check accepts the client_id;
        // otherwise nothing further happens and the page stays where it was.
        boolean isEmail = CheckNumberLogin.check(userId);
        if (isEmail) {
            TokenCreator creator = new TokenCreator(ServiceContext.getHttpServer());
            // The callbacks run after auth completes; on success the access_token from the
            // response and the app definition's id are combined with the redirect target.
            creator.auth(userId, new CmdCallback() {
                @Override
                public void onSuccess(OutBean outBean) {
                    String token = outBean.getStr("access_token");
                    final String redirectUrl = createRedirectUrl(
                            redUrl, token, appDef.getId(), pageHost);
                    // A null result means decoding failed or the redirect host was rejected, and
                    // in that case no page is loaded.
                    if (redirectUrl != null) {
                        // Loading a URL must happen on the UI thread, so the load is posted there
                        // from the callback thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null) {
                                    Log.i(TAG, "====>" + redUrl);
                                    activity.loadUrl(redirectUrl);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(OutBean outBean) {

                }
            });
        }
    }

    /**
     * Builds the final redirect. For example, a redirect_uri of
     * "%23CURRENT_HOST%23%2Fapp%2Fi.html" decodes to "#CURRENT_HOST#/app/i.html" and becomes S +
     * "/app/i.html" with S being the server address. With no "?" present, the result is
     * S/app/i.html?access_token=T&client_id=A. Any failure returns null.
     */
    private String createRedirectUrl(String url, String token, String appId, String pageHost) {
        StringBuilder builder = new StringBuilder();
        try {
            String tempUrl = URLDecoder.decode(url, "UTF-8");
            // The placeholder is replaced before the host check, so a placeholder-based target is
            // checked against the server's own host.
            if (tempUrl.indexOf(VAR_CURRENT_HOST) >= 0) {
                tempUrl = tempUrl.replace(VAR_CURRENT_HOST, ServiceContext.getHttpServer());
            }
            String redirectHost = hostOf(tempUrl);
            // A target is accepted if its host matches the server's host or the host of the page
            // that was showing; a target without a host is rejected.
            if (!isServerHost(tempUrl) && (redirectHost == null || !redirectHost.equalsIgnoreCase(pageHost))) {
                return null;
            }
            builder.append(tempUrl);
            // An existing query string is extended with "&"; otherwise a new query is started with
            // "?".
            if (builder.indexOf("?") > 0) {
                builder.append("&");
            } else {
                builder.append("?");
            }
            builder.append(ACCESS_TOKEN).append("=").append(token);
            builder.append("&").append("client_id").append("=").append(appId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        return builder.toString();
    }

    private static final String ACCESS_TOKEN = "access_token";
}
