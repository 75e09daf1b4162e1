/*
 * Opens the advice activity with a Bean and later replies to JavaScript with a result bean. edit
 * stores the callback and launches the activity. setResult converts a bean to a JSONObject and
 * sends it to that stored callback.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.content.Intent;

import com.melmeza.echat.icbc.chatui.user.AdviceActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class DisplayMindInputDialogPlugin extends BasePluginImpl {
    /**
     * Created eagerly, so instance() never returns null.
     */
    private static DisplayMindInputDialogPlugin _instance = new DisplayMindInputDialogPlugin();
    public final static String strParam = "parambean";
    private CallbackContext back;

    public static DisplayMindInputDialogPlugin instance() {
        return _instance;
    }

    public void edit(final MelmezaWebViewActivity context, final Bean param, final CallbackContext callback) {
        back = callback;
        // The launch is posted to the UI thread. The bean goes under "parambean", alongside the
        // activity's cookies.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, AdviceActivity.class);
                intent.putExtra(strParam, param);
                intent.putExtra("Cookies", context.getCookies());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Replies to the callback stored by the most recent edit call. If none was stored, or the JSON
     * cannot be parsed, the exception is caught and only logged.
     */
    public void setResult(Bean bean) {
        String json = JsonUtils.toJson(bean);
        JSONObject object;
        try {
            object = new JSONObject(json);
            back.success(object);//回调dialog执行结果给js
        } catch (Exception e) {
            EMLog.e("json","数据格式化错误",e);
        }
    }
}
