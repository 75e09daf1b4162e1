/*
 * Builds a menu dialog from a list of strings supplied by JavaScript and replies with the string
 * the user clicks.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.services.base.Bean;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;

public class ListDialogPlugin extends BasePluginImpl{
    private static ListDialogPlugin _instance  = new ListDialogPlugin();
    public static ListDialogPlugin instance(){
        return _instance;
    }

    public void alertListDialog(final Context context, Bean param, final CallbackContext callback) {
        assertNotEmpty(param,"data");
        // data must be a list of strings. Each one becomes a menu item with the same string for
        // both arguments, so the code read back on click is that string.
        final List<String> listStr = (List<String>)param.getList("data");
        final List<CommonMenuItem> list = new ArrayList<>();
        for(String s:listStr){
            list.add(CommonMenuItem.create(s,s));//Item条目
        }
        final CommonMenuDialog commonMenuDialog = new CommonMenuDialog((Activity) context, list);
        // On click, the dialog is dismissed and the item is read from the view's tag. Its code is
        // matched against the list, and the first equal string is sent to the callback.
        commonMenuDialog.itemClick(new View.OnClickListener() {//条目点击
            @Override
            public void onClick(View v) {
                commonMenuDialog.dismiss();
                CommonMenuItem item = (CommonMenuItem) v.getTag();
                for(String s:listStr){
                    if(s.equals(item.getCode())){
                        callback.success(s);//回调条目
                        break;
                    }
                }
            }
        });
    }
}
