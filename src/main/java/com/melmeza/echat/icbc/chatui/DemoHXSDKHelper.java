package com.melmeza.echat.icbc.chatui;

import com.melmeza.echat.icbc.applib.controller.HXSDKHelper;
import com.melmeza.echat.icbc.applib.model.HXSDKModel;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMGroupManager;

/**
 * 应用的 SDK 帮助类，模型为 DemoHXSDKModel。
 */
public class DemoHXSDKHelper extends HXSDKHelper {

    public static DemoHXSDKHelper getInstance() {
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
}
