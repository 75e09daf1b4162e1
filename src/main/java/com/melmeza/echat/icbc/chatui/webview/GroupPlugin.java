/*
 * Exposes group operations to JavaScript. Each method first checks its required Bean fields with
 * assertNotEmpty, then hands the work to EMGroupManager. Most methods turn the CmdCallback outcome
 * into a Cordova reply.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.content.Context;
import android.util.Log;

import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.cordova.CallbackContext;

/**
 * js 控制群组操作类
 */
public class GroupPlugin extends BasePluginImpl {
    public static GroupPlugin instance;
    private static Object lock = new Object();

    /**
     * Creates the single instance lazily under the lock, then returns the same one.
     */
    public static GroupPlugin instance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (lock) {
                if (instance != null) {
                    return instance;
                }
                instance = new GroupPlugin();
            }
            return instance;
        }
    }

    // 创建群组
    public void group_create(Context context, Bean param,
                             final CallbackContext callbackContext) {
        // Each required field is checked first. An empty one throws a RuntimeException before any
        // group call or callback happens.
        assertNotEmpty(param,"userCodes");
        assertNotEmpty(param,"groupName");
        assertNotEmpty(param,"desc");

        // Fewer than three comma-separated user codes is logged and reported through the error
        // callback.
        String[] arr = param.getStr("userCodes").split(",");
        // For userCodes "a,b" the split gives 2 entries, so the error is reported and no group is
        // created.
        if(arr.length < 3){
            Log.i("error","用户不能少于三人");
            callbackContext.error("用户不能少于三人");
        }else {
            // The whole param bean and the callback go to EMGroupManager, which handles the reply
            // for creation.
            EMGroupManager.createGroupAndName(param, callbackContext);
        }

    }

    // 拉人
    public void group_addUsers(Context context, Bean param,
                               final CallbackContext callbackContext) {
        assertNotEmpty(param,"groupId");
        assertNotEmpty(param,"userCodes");

        // userCodes is split on commas into the list of new members. The second list passed is
        // empty.
        ArrayList<String> newmembers = new ArrayList<>();
        Collections.addAll(newmembers,param.getStr("userCodes").split(","));
        EMGroupManager.addMembers(param.getStr("groupId"),newmembers, new ArrayList<String>(), new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                callbackContext.success("true");
            }

            // Failure also replies through success, with the string "false", so the JavaScript
            // side must check the value rather than wait for an error callback.
            @Override
            public void onError(OutBean outBean) {
                callbackContext.success("false");
            }
        });
    }

    // 踢人
    public void group_removeUsers(Context context, Bean param,
                                  final CallbackContext callbackContext) {
        assertNotEmpty(param,"groupId");
        assertNotEmpty(param,"userCodes");

        // Unlike adding, removal passes userCodes as the unsplit comma string. Failure again
        // replies through success with "false".
        EMGroupManager.removeMembers(param.getStr("groupId"),param.getStr("userCodes"), new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                callbackContext.success("true");
            }

            @Override
            public void onError(OutBean outBean) {
                callbackContext.success("false");
            }
        });
    }

    // 添加管理员
    public void saveAdminsToRemote(Context context, Bean param,
                                   final CallbackContext callbackContext) {
        assertNotEmpty(param,"groupId");
        assertNotEmpty(param,"userCodes");

        // No reply is sent to callbackContext here, whatever the outcome.
        EMGroupManager.saveAdminsToRemote(param.getStr("groupId"),param.getStr("userCodes"));
    }

    public void group_del(Context context, Bean param,
                          final CallbackContext callbackContext) {
        assertNotEmpty(param,"groupId");
        // The group is quit and deleted in one call. Both outcomes reply through success, with
        // messages meaning deleted or delete failed.
        EMGroupManager.quitAndDeleteGroup(param.getStr("groupId"), new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                callbackContext.success("删除成功");
            }

            @Override
            public void onError(OutBean outBean) {
                callbackContext.success("删除失败");
            }
        });
    }
}
