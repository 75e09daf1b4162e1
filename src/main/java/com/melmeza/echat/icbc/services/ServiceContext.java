package com.melmeza.echat.icbc.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.dao.DbOpenHelper;
import com.melmeza.echat.icbc.utils.DeviceUtils;

import org.apache.commons.io.FileUtils;

/**
 * 服务器地址、长连接地址和设备标识。HTTP 地址总以 "/" 结尾，调用方直接拼接 "SERV.act.do"、"file/" 等。
 */
public class ServiceContext {

    /**
     * 调试模式（可调试的安装包）下登录页显示服务器地址输入框
     */
    public static boolean isDebug = false;

    private static String serverAddress = null;
    private static String socketServer = null;
    private static String uuid = null;

    public static void initBaseInfo(Context context) {
        // True only for a debuggable package.
        isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        uuid = DeviceUtils.getUUID(context);
        serverAddress = DemoHXSDKHelper.getInstance().getServer();
        // A missing or empty stored address falls back to the default_server resource.
        if (serverAddress == null || serverAddress.length() == 0) {
            serverAddress = context.getString(R.string.default_server);
        }
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    public static void setServer(String server) {
        serverAddress = server;
        // The address is also saved through DemoHXSDKHelper, so the next initBaseInfo reads it
        // back.
        DemoHXSDKHelper.getInstance().setServer(server);
    }

    public static String getHttpServer() {
        if (serverAddress == null) {
            // The address is null until initBaseInfo runs, so callers must allow a null URL.
            return null;
        }
        String url = serverAddress.contains("://") ? serverAddress : "http://" + serverAddress;
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getSocketServer() {
        return socketServer;
    }

    public static void setSocketServer(String server) {
        socketServer = server;
    }

    public static String getUUID() {
        return uuid;
    }

    /**
     * 远程销毁：删除本机的数据库和文件，退回登录页
     */
    public static void remoteDestroy() {
        EChatApp app = EChatApp.getInstance();
        // 打开着的库删除后仍可读写，先关闭
        DbOpenHelper.getInstance().close();
        // Every database of the app is deleted, not only the one DbOpenHelper opens.
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
        FileUtils.deleteQuietly(app.getFilesDir());
        // StorageHelper 的图片、语音、文件和日志在外部存储
        FileUtils.deleteQuietly(app.getExternalFilesDir(null));
        // The login page is opened only after the data is gone.
        app.gotoLoginActivity(null);
    }
}
