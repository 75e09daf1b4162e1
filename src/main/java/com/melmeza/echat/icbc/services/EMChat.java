/*
 * Process-wide entry point for the chat SDK, reached through one eager singleton. init must be
 * called first: it stores the application context, loads configuration and brings up the chat and
 * session managers. It may also open the last user's database, then configures the shared image
 * loader and moves the webapp path after an install or upgrade. setAppInited then loads login data
 * and, for a logged-in user, starts the long connection and loads conversations. uploadLog reads
 * the selected log files, sends each one to the server and deletes the ones that were accepted.
 */
package com.melmeza.echat.icbc.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.applib.controller.HXSDKHelper;
import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.LongConnection;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.DeviceUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class EMChat {

    private static final String TAG = "EMChat";

    public static EMChat getInstance(){
        return instance;
    }

    /**
     * Switches the config flag and the logger flag together, so SDK code and logging agree.
     */
    public void setDebugMode(boolean enable){
        EMChatConfig.debugMode = enable;
        EMLog.debugMode = enable;
    }

    private static EMChat instance = new EMChat();

    private static final String APP_UPDATE_TIME = "app_update_time";

    boolean appInited = false;

    /**
     * Meant to run after init: it marks the app inited and loads the session's stored login info.
     * Only when a user code is present does it start the socket and load every conversation.
     */
    public void setAppInited(){
        String currentUser;
        appInited = true;
        //装载默认的session
        EMSessionManager.getInstance();
        EMSessionManager.loadLoginInfo();

        currentUser = HXSDKHelper.getInstance().getUserCode();
        if(currentUser!=null && currentUser.length()>0){//在此处不做任何保证! 这里就是一个纯本地调用!
            ensureConnection();
            //加载所有的对话
            EMConversationManager.getInstance().loadAllConversations();
        }
    }

    // 自动登录开关
    private boolean autoLogin = true;

    /**
     * With this true, init runs its body once per process and later calls are skipped; false would
     * let every call run it again.
     */
    private boolean initSingleProcess = true;


    private boolean sdkInited = false;
    private Context appContext = null;

    private String userName = null;

    boolean isSDKInited(){
        return sdkInited;
    }

    /**
     * Null or empty names are ignored; a name set before init takes precedence over the session's
     * last login user.
     */
    public void setUserName(String name){
        if(name!=null && !name.equals("")){
            userName = name;
        }
    }

    private boolean checkSDKInited(Context context){
        return sdkInited;
    }

    int uploadCount = 0;

    /**
     * Needs init to have run, because the device id is read with appContext. Each entry's NAME is
     * a file name under the log directory. Successes are counted in uploadCount, which is reset
     * here, and callback.onSuccess fires once the count equals select.size(), e.g. after the third
     * of three. Each failed file calls onError once, and an empty list calls neither.
     */
    public void uploadLog(final List<Bean> select,final EMCallBack callback) {
        uploadCount = 0;
        for(final Bean one:select) {
            final Bean logBean = new Bean();
            String filepath = one.getStr("NAME");
            final File file = new File(StorageHelper.getInstance().getLogPath()+"/"+filepath);
            InputStream is = null;
            String fileStr = "";
            try {
                is = new FileInputStream(file);
                // The buffer is sized from available() and filled by one read, then decoded with
                // the platform default charset; on an IOException fileStr stays empty and the
                // entry is still uploaded.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                fileStr = new String(buffer);
                Log.i(TAG,"read:" + fileStr);
            } catch (IOException e) {
                Log.e(TAG, "write file", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close file", e);
                    }
                }
            }

            // File.lastModified returns 0 for a missing file, so in that case the timestamp is
            // derived from 0.
            String date = DateUtils.longToStr(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
            logBean.set("TS",date);

            logBean.set("MSG", "android 客户端崩溃");

            // The prefix tested is the literal text LOG_OTHER_NAME_PREFIX; matching names are
            // labelled analysis logs, and all others keep the crash label.
            if(one.getStr("NAME").startsWith("LOG_OTHER_NAME_PREFIX")){
                logBean.set("MSG", "分析型日志");
            }


            logBean.set("USR", EMSessionManager.getLoginInfo().getName());

            logBean.set("MB", DeviceUtils.getReleaseVersion());
            logBean.set("STK", fileStr);
            logBean.set("TP", "android");
            logBean.set("DEVICE_ID", DeviceUtils.getUUID(appContext));
            logBean.put("APP_VER", EChatApp.getInstance().getVersion());
            ShortConnection.doAct("CC_MOBILE_LOG", "save", logBean, new ShortConnHandler() {

                @Override
                public void onSuccess(OutBean outBean) {
                    // A file is deleted only after the server accepted it, so failed uploads stay
                    // on disk for another attempt.
                    file.delete();
                    uploadCount++;
                    if (uploadCount == select.size())
                        callback.onSuccess();
                }

                @Override
                public void onError(OutBean outBean) {
                    Log.i("error", outBean.toString());
                    callback.onError(1, outBean.toString());
                }
            });
        }
    }

    /**
     * 初始化SDK需要的上下文, 此方法是必须先调用的方法
     *
     * @param context
     */
    public void init(Context context) {

        // checkSDKInited returns sdkInited, so with initSingleProcess true the block runs until
        // the first completed init and is skipped after that.
        if (!initSingleProcess || !checkSDKInited(context)) {
            EMLog.e("EaseMob", "acme init in process:" + Process.myPid());

            appContext = context.getApplicationContext();
            // loadConfig also stores the application context in the config singleton; a false
            // result aborts init with an unchecked exception.
            boolean shouldInit = EMChatConfig.getInstance().loadConfig(appContext);
            if (!shouldInit) {
                Log.e("EaseMob", "wrong configuration");
                throw new RuntimeException("Initialization failed! : wrong configuration");
            }

            EMChatManager emchat = EMChatManager.getInstance().onInit();

            EMSessionManager session = EMSessionManager.getInstance().onInit();

            String lastName = userName;

            EMLog.e("EaseMob", "passed userName : " + userName);

            if (lastName == null) {
                lastName = session.getLastLoginUser();
            }

            EMLog.e("EaseMob", "is autoLogin : " + autoLogin);

            EMLog.e("EaseMob","lastLoginUser : " + lastName );

            // With autoLogin, which is true here, no database is opened at this point. Only when
            // it is false and a last user is known is that user's database opened.
            if (autoLogin) {

                if (lastName == null || lastName.equals("")) {

                }

            } else {
                if (lastName != null && !lastName.equals("")) {

                    emchat.initDB(lastName);

                }

            }

            EMLog.e("EaseMob", " SDK is initialized with version : 2.1.5");

            // The flag is set before the image loader and installation steps, so an exception in
            // them still leaves the SDK marked inited.
            sdkInited = true;

            DisplayImageOptions options = ImageUtils.getDefaultOptions();

            // This configuration tuning is custom. You can tune every option,
            // you may tune some of them,
            // or you can create default configuration by
            // ImageLoaderConfiguration.createDefault(this);
            // method.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    EChatApp.getInstance().getBaseContext()).defaultDisplayImageOptions(options)

                    .build();
            ImageLoader.getInstance().init(config);

            // 新安装或升级后更新 webapp 路径
            if (isNewInstallation()) {
                // isNewInstallation also saves the new update time, so this path change runs once
                // after each install or upgrade.
                StorageHelper.getInstance().changeWebappPath(true);
            }

        } else {
            Log.d("EaseMob", "skip init acme since already inited");
        }

    }

    public String getVersion() {
        return "2.6";
    }

    /**
     * 设置环境模式，Dev， 测试，线上
     *
     * @param model
     */
    public void setEnv(EMChatConfig.EMEnvMode model) {
        EMChatConfig.getInstance().setEnv(model);
    }

    //=========================================================================
    //                         内部函数
    //=========================================================================
    private boolean ensureConnection() {
        // Returns true only when this call starts a connection. It returns false when one is
        // already running, the user is not logged in or no socket server is configured.
        boolean ret = false;
        if (LongConnection.getInstance().isRun()) {
            ret = false;
        } else {
            String server = ServiceContext.getSocketServer();

            if (!(DemoHXSDKHelper.getInstance().isLogined() && server != null && server.length() > 0)) {
                ret = false;
            } else {
                LongConnection.getInstance().connect(server);
                ret = true;
            }
        }
        return ret;
    }

    private boolean isNewInstallation() {
        boolean result = false;

        SharedPreferences settings = EChatApp.getInstance().getBaseContext()
                .getSharedPreferences(APP_UPDATE_TIME, Context.MODE_PRIVATE);
        long storeTime = settings.getLong(APP_UPDATE_TIME, 0);
        long lastAppModified = getAppLastModified();

        // The stored value defaults to 0, so a first run differs and returns true. If
        // getAppLastModified failed and returned 0, a first run with nothing stored is not treated
        // as new.
        if (lastAppModified != storeTime) {

            EMLog.d(TAG, "==== app first run! ====  storeTime:" + storeTime
                    + " lastAppModified:" + lastAppModified);

            SharedPreferences.Editor editor = settings.edit();

            editor.putLong(APP_UPDATE_TIME, lastAppModified);

            editor.commit();

            result = true;
        }

        return result;
    }

    private long getAppLastModified() {
        // 获取当前进程
        int currentPID = Process.myPid();
        // 获取 ActivityManager
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        long lastModified = 0L;
        PackageManager pm = appContext.getPackageManager();
        try {
            PackageInfo appInfo = pm
                    .getPackageInfo(appContext.getPackageName(), 0);
            // lastUpdateTime is the package's last install or update time in milliseconds; on any
            // exception 0 is returned.
            lastModified = appInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastModified;
    }
}
