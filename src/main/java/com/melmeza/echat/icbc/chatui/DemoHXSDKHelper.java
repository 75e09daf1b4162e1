package com.melmeza.echat.icbc.chatui;

import android.content.Intent;

import com.melmeza.echat.icbc.applib.controller.HXSDKHelper;
import com.melmeza.echat.icbc.applib.model.HXSDKModel;
import com.melmeza.echat.icbc.chatui.activity.MainActivity;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMGroupManager;

/**
 * 应用的 SDK 帮助类，模型为 DemoHXSDKModel。
 */
public class DemoHXSDKHelper extends HXSDKHelper {

    public static DemoHXSDKHelper getInstance() {
        // The cast holds only when the instance registered with HXSDKHelper is a DemoHXSDKHelper.
        return (DemoHXSDKHelper) HXSDKHelper.getInstance();
    }

    @Override
    protected HXSDKModel createModel() {
        return new DemoHXSDKModel(appContext);
    }

    /**
     * 清除上一个用户留在内存中的联系人和群组
     */
    public void cleanCache() {
        EMContactManager.cleanCache();
        EMGroupManager.getInstance().cleanCache();
    }

    /**
     * 帐号在其他设备登录：主界面退出登录并回到登录页
     */
    @Override
    protected void onConnectionConflict() {
        // MainActivity receives the extra "conflict" set to true.
        showMainActivity("conflict");
    }

    /**
     * 帐号已被移除：主界面退出登录并回到登录页
     */
    @Override
    protected void onCurrentAccountRemoved() {
        showMainActivity("account_removed");
    }

    private void showMainActivity(String flag) {
        Intent intent = new Intent(appContext, MainActivity.class);
        // NEW_TASK is needed because appContext is not an activity; CLEAR_TOP with SINGLE_TOP
        // reuses a running MainActivity and delivers this intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(flag, true);
        appContext.startActivity(intent);
    }
}
