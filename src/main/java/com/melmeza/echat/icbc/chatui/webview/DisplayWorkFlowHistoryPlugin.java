/*
 * Opens the flow tracking activity, passing the caller's Bean under "parambean".
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melmeza.echat.icbc.chatui.user.FlowTrackingActivity;
import com.melmeza.echat.icbc.services.base.Bean;

import org.apache.cordova.CallbackContext;

public class DisplayWorkFlowHistoryPlugin extends BasePluginImpl{
    private static DisplayWorkFlowHistoryPlugin _instance  = new DisplayWorkFlowHistoryPlugin();
    public final static String strParam = "parambean";
    private CallbackContext back;
    public static DisplayWorkFlowHistoryPlugin instance(){
        return _instance;
    }

    /**
     * The context must be an Activity, or the cast throws. The callback is kept in back but is not
     * called here.
     */
    public void edit(final Context context, final Bean param,final CallbackContext callback) {
        back = callback;
        Intent intent = new Intent(context, FlowTrackingActivity.class);
        intent.putExtra(strParam, param);
        ((Activity) context).startActivity( intent);
    }


}
