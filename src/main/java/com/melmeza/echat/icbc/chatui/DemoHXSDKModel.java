/*
 * Fixes the chat SDK model's settings: roster use and debug mode are always on, and the process
 * name is the application's package name.
 */
package com.melmeza.echat.icbc.chatui;

import android.content.Context;

import com.melmeza.echat.icbc.applib.model.DefaultHXSDKModel;

public class DemoHXSDKModel extends DefaultHXSDKModel {

    public DemoHXSDKModel(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean getUseHXRoster() {
        return true;
    }

    @Override
    public boolean isDebugMode(){
        return true;
    }

    @Override
    public String getAppProcessName(){
        // EChatApp.getInstance() is only set once EChatApp.onCreate has run, so this must not be
        // called before that.
        Context cxt = EChatApp.getInstance().getBaseContext();
        return cxt.getPackageName();
    }

}
