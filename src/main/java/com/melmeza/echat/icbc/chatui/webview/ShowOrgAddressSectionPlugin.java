/*
 * Opens the user selector for the page and hands the chosen users back. SectionPlugin stores the
 * callback and starts UserSelectorActivity for a result with request code selectionPlugin.
 * setResult turns the returned ids, names and emails into a JSON array of contacts and completes
 * the stored callback. Only one callback is kept, so a second SectionPlugin call before a result
 * arrives replaces the first.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.content.Context;
import android.content.Intent;

import com.melmeza.echat.icbc.chatui.activity.GroupListActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.services.EMContact;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowOrgAddressSectionPlugin extends BasePluginImpl {
    private static ShowOrgAddressSectionPlugin _instance = new ShowOrgAddressSectionPlugin();

    public static ShowOrgAddressSectionPlugin instance() {
        return _instance;
    }
    public static final int selectionPlugin = 0x97;
    private CallbackContext callbackContext;

    /**
     * context must be a MelmezaWebViewActivity, because startActivityForResult is called on that
     * cast.
     */
    public void SectionPlugin(Context context , CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        Intent intent = new Intent(context,UserSelectorActivity.class);
        intent.putExtra("DISPLAY_TYPE", 2);
        intent.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME_YES);
        intent.putExtra("title", "请选择");
        intent.putExtra("isShowNewOrg", true);
        intent.putExtra("invite", 2);
        intent.putExtra("email", true);
        ((MelmezaWebViewActivity)context).startActivityForResult(intent, selectionPlugin);
    }

    /**
     * The three lists are paired by index. If their sizes differ, for example two ids and names
     * but one email, an empty array is still sent as success. Nothing happens when no callback is
     * stored or the intent is null.
     */
    public void setResult(Intent intent) {

        if (callbackContext != null && intent != null) {
            ArrayList<String> ids = intent.getStringArrayListExtra("ids");
            ArrayList<String> names = intent.getStringArrayListExtra("names");
            ArrayList<String> emails = intent.getStringArrayListExtra("USER_EMAIL");

            JSONArray array = new JSONArray();
            if (ids.size() == names.size() && ids.size() == emails.size()) {
                for (int i = 0, len = ids.size(); i < len; i++) {
                    EMContact contact = new EMContact();
                    contact.setCode(ids.get(i));
                    contact.setName(names.get(i));
                    contact.setEmail(emails.get(i));
                    // The JSON object is built from the contact's bean getters, so its keys follow
                    // EMContact's property names.
                    JSONObject json = new JSONObject(contact);
                    array.put(json);
                }
            }
            callbackContext.success(array);
        }
    }
}
