/*
 * Manages the logged-in user's session as static state shared by every caller: currentUser,
 * confVars (environment variables) and orgVars (organisation variables). login() sends a
 * SY_ORG_LOGIN short-connection request, and on success saveLoginInfoAfterLogin stores the user in
 * memory, in the helper's preferences and in the user table, and also saves both variable sets as
 * JSON in KeyValueMgr. After a process restart, getLoginInfo() finds currentUser null and rebuilds
 * it through loadLoginInfo from the stored user row and the saved JSON. clearLoginInfo() resets
 * the in-memory state, so getConf falls back to its defaults until the next login or reload.
 */
package com.melmeza.echat.icbc.services;

import android.content.Context;
import android.os.Build;

import com.microsoft.Encrypt;
import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.UrgentMgr;
import com.melmeza.echat.icbc.dao.UserDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.DeviceUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.HashMap;

public class EMSessionManager {
    private final static String TAG = "EMSessionManager";
    /**
     * 是否使用安全软键盘登录
     */
    public static final boolean isSafeEdt = true;

    /**
     * Null until a login succeeds or loadLoginInfo restores a stored user; clearLoginInfo sets it
     * back to null.
     */
    private static UserLoginInfo currentUser = null;
    /**
     * Starts as an empty Bean, so getOrgVars and getConf have an object to read before any login;
     * login and reload replace the whole Bean rather than merging into it.
     */
    private static Bean orgVars = new Bean();
    private static Bean confVars = new Bean();

    /**
     * Created eagerly, so both getInstance overloads always return this same object.
     */
    private static EMSessionManager instance = new EMSessionManager();

    /**
     * Key in confVars whose value initSocketServerAddr passes to ServiceContext as the socket
     * server address.
     */
    private static String CONF_SOCKET_SERV = "@C_SY_COMM_SOCKET_SERV@";
    private Context appContext = null;

    /**
     * A non-null ctx replaces the stored context; passing null keeps whatever context was stored
     * before.
     */
    public synchronized static EMSessionManager getInstance(Context ctx) {
        if (ctx != null) {
            instance.appContext = ctx;
        }
        return instance;
    }

    /**
     * Falls back to the application's base context only when no context has been set yet.
     */
    public synchronized static EMSessionManager getInstance() {
        if (instance.appContext == null) {
            instance.appContext = EChatApp.getInstance().getBaseContext();
        }
        return instance;
    }

    synchronized EMSessionManager onInit() {
        if (appContext == null) {
            appContext = EChatApp.getInstance().getBaseContext();
        }
        return this;
    }

    /**
     * 登陆用户
     *
     * @param loginName 登录名
     * @param password  密码
     */
    public void login(final String loginName, String password, boolean isSafeSoftKeyBoard,
                      final EMCallBack callback) {
        // Both fields must be non-empty; otherwise the callback gets -1005 at once and no request
        // is sent.
        if (!StringUtils.isEmpty(loginName) && !StringUtils.isEmpty(password)) {
            HashMap<Object, Object> params = createLoginParams(loginName, password);
            // With the safe keyboard, the request also carries the current rule and the change
            // rule with its version from Encrypt.
            if (isSafeSoftKeyBoard) {
                params.put("rule", Encrypt.getRule());
                params.put("change_rule", Encrypt.getCRuleAndVersion());
            }

            ShortConnection.doAct("SY_ORG_LOGIN", "login", params, new ShortConnHandler() {

                @Override
                public void onSuccess(OutBean outBean) {
                    // The session is saved before callback.onSuccess, so the callback can already
                    // read getLoginInfo() and getConf().
                    saveLoginInfoAfterLogin(outBean, loginName);
                    if (callback != null)
                        callback.onSuccess();
                }

                @Override
                public void onError(OutBean outBean) {
                    if (callback != null) {
                        String errMsg = outBean.getRealErrorMsg();
                        int errorCode = 0;
                        // NEED_BINDING == 1 gives -1013 and keeps the server message; every other
                        // failure gives -1004. If the server message is empty, a generic
                        // login-failed text takes its place.
                        if (outBean.getInt("NEED_BINDING") == 1) {
                            errorCode = -1013;
                        } else if (errMsg.length() > 0) {
                            errorCode = -1004;
                        } else {
                            errorCode = -1004;
                            errMsg = "登录失败";
                        }
                        // The raw OutBean is handed to the callback so the caller can read other
                        // fields from the error response.
                        callback.outBean = outBean;

                        // Only this exact timeout text is swapped for a user-facing message; other
                        // messages pass through unchanged.
                        if ("Connect to .. timed out".equals(errMsg)) {
                            errMsg = "登录超时,未能连接到服务器。";
                        }

                        callback.onError(errorCode, errMsg);
                    }
                }
            });
        } else {
            if (callback != null)
                callback.onError(-1005, "the username or password is null or empty!");
        }
    }

    /**
     * Called from login's success path, and public so other code can store an OutBean it obtained
     * itself. The steps run in order: start the message service, drop USER_ICON, set the socket
     * address, build and save the user, then persist both variable sets.
     */
    public void saveLoginInfoAfterLogin(OutBean outBean, String loginName) {
        StorageHelper.getInstance().init();
        // 启动后台接收消息
        EMChatManager.getInstance().doStartService();
        // 不需要将头像存入会话SP，头像从服务器实时获取
        outBean.remove("USER_ICON");
        // 存储当前用户信息
        Bean orgVars = outBean.getBean("ORG_VARS");
        Bean confVars = outBean.getBean("CONF_VARS");
        // If CONF_VARS lacks the socket key, the previously set server address stays in effect.
        initSocketServerAddr(confVars);
        UserLoginInfo loginInfo = crateUserLoginInfo(outBean, orgVars, loginName);
        // Assigned before saving, so a later getLoginInfo() uses this object and does not trigger
        // loadLoginInfo.
        currentUser = loginInfo;
        saveCurrentUser(loginInfo);
        // 保存环境变量
        KeyValueMgr.saveValue(KeyValueMgr.CONF_VARS, JsonUtils.toJson(confVars));
        EMSessionManager.confVars = confVars;
        KeyValueMgr.saveValue(KeyValueMgr.ORG_VARS, JsonUtils.toJson(orgVars));
        EMSessionManager.orgVars = orgVars;
        // Pending urgent items are processed only while the helper reports a logged-in state.
        if (DemoHXSDKHelper.getInstance().isLogined()) {
            UrgentMgr.newInstance().executeUrgent();
        }
    }

    /**
     * 创建UserLoginInfo
     */
    public UserLoginInfo crateUserLoginInfo(OutBean outBean, Bean orgVars, String loginName) {
        // Code and token come from the top level of the login response; name, department, post,
        // phones, sex, email and ODEPT_CODE come from orgVars keys written as @KEY@. UF_FLAG is
        // set to 0 both through setUfFlag and as a plain key.
        UserLoginInfo loginInfo = new UserLoginInfo();
        loginInfo.setCode(outBean.getStr("USER_CODE"));
        loginInfo.setName(orgVars.getStr("@USER_NAME@"));
        loginInfo.setLoginName(loginName);
        loginInfo.setToken(outBean.getStr("USER_TOKEN"));
        loginInfo.setUfFlag(0);
        loginInfo.set("DEPT_CODE", orgVars.getStr("@DEPT_CODE@"));
        loginInfo.set("DEPT_NAME", orgVars.getStr("@DEPT_NAME@"));
        loginInfo.set("USER_POST", orgVars.getStr("@USER_POST@"));
        loginInfo.set("USER_MOBILE", orgVars.getStr("@USER_MOBILE@"));
        loginInfo.set("OFFICE_PHONE", orgVars.getStr("@OFFICE_PHONE@"));
        loginInfo.set("USER_SEX", orgVars.getStr("@USER_SEX@"));
        loginInfo.set("USER_EMAIL", orgVars.getStr("@USER_EMAIL@"));
        loginInfo.set("UF_FLAG", 0);
        // 只记录用户编码，不记录包含令牌的完整登录结果
        EMLog.e(getClass().getName(), outBean.getStr("USER_CODE"));
        loginInfo.set("ODEPT_CODE", orgVars.getStr("@ODEPT_CODE@"));
        return loginInfo;
    }

    /**
     * 获取当前用户信息
     */
    public static UserLoginInfo getLoginInfo() {
        // Tries a lazy reload and logs before and after it. If loadLoginInfo returns false, null
        // is returned.
        if (currentUser == null) {
            EChatApp.getInstance().writeErrorLog("EMSessionManager，190行，getLoginInfo() is null");
            loadLoginInfo();
            EChatApp.getInstance().writeErrorLog("EMSessionManager，193行：" + currentUser);
        }
        return currentUser;
    }

    /**
     * 登陆成功以后,加载各种信息
     */
    @SuppressWarnings("unused")
    public static void loadDatasAfterLogin(CmdCallback ccb) {
        // 从服务器加载联系人
        EMContactManager.getInstance().appenAllFromServer(ccb);
    }

    /**
     * If getLoginInfo() returns null, the call throws, the exception is logged and "" is returned.
     * getUserName and getUserMail below follow the same pattern.
     */
    public static String getUserCode() {
        String code = "";
        try {
            code = getLoginInfo().getCode();
        } catch (Exception e) {
            EMLog.d(TAG, e.toString());
        }

        return code;
    }

    public static String getUserName() {
        String name = "";
        try {
            name = getLoginInfo().getName();
        } catch (Exception e) {
            EMLog.d(TAG, e.toString());
        }

        return name;
    }

    public static String getUserMail() {
        String mail = "";
        try {
            mail = getLoginInfo().getEmail();
        } catch (Exception e) {
            EMLog.d(TAG, e.toString());
        }

        return mail;
    }

    /**
     * 加载登陆信息
     */
    public static boolean loadLoginInfo() {
        // Needs both the helper's logged-in flag and a user row stored under the saved user code.
        // Otherwise it returns false and leaves currentUser as it was.
        if (EChatApp.getHxSDKHelper().isLogined()) {
            //依据USERID在数据库中查找用户
            String userCode = EChatApp.getHxSDKHelper().getUserCode();
            UserDao userDao = new UserDao();
            Bean user = userDao.find(userCode);
            if (user != null) {
                //重新加载当前用户
                UserLoginInfo currUser = new UserLoginInfo(user);
                //重新赋值，如果用户在其他终端中修改了登录名，各终端中都能反应出来
                currUser.setLoginName(EChatApp.getHxSDKHelper().getLoginName());
                // Login name and token are taken from the helper's preferences rather than the
                // stored row, so a login name changed on another terminal shows up here.
                currUser.setToken(EChatApp.getHxSDKHelper().getToken());
                //加载上一次登录时间。
                currUser.setLastLoginTime(KeyValueMgr.getValue(KeyValueMgr.LAST_LOGIN_TIME, 0L));
                // currentUser is set before the variables are loaded, so ODEPT_CODE is added to
                // the same object afterwards.
                currentUser = currUser;
                // 加载环境变量
                loadConfVars();
                loadOrgVars();
                // 初始化服务器地址
                initSocketServerAddr(confVars);
                // This runs after loadOrgVars because it reads the freshly restored orgVars.
                currUser.set("ODEPT_CODE", orgVars.getStr("@ODEPT_CODE@"));
                if (DemoHXSDKHelper.getInstance().isLogined()) {
                    UrgentMgr.newInstance().executeUrgent();
                }
                return true;
            }
        }
        return false;
    }

    private static boolean initSocketServerAddr(Bean confVars) {
        //赋值socketServer
        boolean result = false;
        // Returns true only when confVars is non-null and contains the socket key.
        if (confVars != null && confVars.containsKey(CONF_SOCKET_SERV)) {
            ServiceContext.setSocketServer(confVars.getStr(CONF_SOCKET_SERV));
            result = true;
        }
        return result;
    }

    /**
     * 加载环境变量
     */
    private static void loadConfVars() {
        // An empty or missing stored string leaves the current Bean in place. The same holds for
        // loadOrgVars.
        String strConfVars = KeyValueMgr.getValue(KeyValueMgr.CONF_VARS);
        if (StringUtils.isNotEmpty(strConfVars)) {
            confVars = JsonUtils.toBean(strConfVars);
        }
    }

    private static void loadOrgVars() {
        String strOrgVars = KeyValueMgr.getValue(KeyValueMgr.ORG_VARS);
        if (StringUtils.isNotEmpty(strOrgVars)) {
            orgVars = JsonUtils.toBean(strOrgVars);
        }
    }

    /**
     * 保存当前用户信息
     */
    private void saveCurrentUser(UserLoginInfo userInfo) {
        // 保存重要信息到SharePrefrence
        EChatApp.getHxSDKHelper().setUserCode(userInfo.getCode());
        EChatApp.getHxSDKHelper().setLoginName(userInfo.getLoginName());
        EChatApp.getHxSDKHelper().setToken(userInfo.getToken());
        // 存到sqlite
        UserDao userDao = new UserDao();
        // Writes the row that loadLoginInfo later finds with userDao.find(userCode).
        userDao.save(userInfo);
    }

    /**
     * 获取上次登陆用户,可能未登陆
     */
    public String getLastLoginUser() {
        // Reads the user code saved in preferences, which clearLoginInfo leaves in place, so it
        // can return a user who has since logged out.
        String uname = DemoHXSDKHelper.getInstance().getUserCode();
        return uname;
    }

    /**
     * 清除当前登录信息
     */
    public void clearLoginInfo() {
        // Only the in-memory state and the saved token are cleared; the user code, login name and
        // user row remain.
        currentUser = null;
        confVars = new Bean();
        orgVars = new Bean();
        EChatApp.getHxSDKHelper().setToken(null);
    }

    /**
     * 创建登录用网络请求参数
     */
    private HashMap<Object, Object> createLoginParams(String loginName, String password) {
        HashMap<Object, Object> params = new HashMap<>();
        params.put("loginName", loginName);
        params.put("password", password);
        params.put("cmpyCode", "icbc");
        // "*" and "true" ask the server to return CONF_VARS and ORG_VARS, which
        // saveLoginInfoAfterLogin then reads from the response.
        params.put("CONF_VARS", "*");
        params.put("ORG_VARS", "true");
        HashMap<String, Object> urlParams = createDeviceInfoMap();
        // Device details go in a nested map under _URL_PARAM, not as top-level parameters.
        params.put("_URL_PARAM", urlParams);
        return params;
    }


    /**
     * 创建参数(_URL_PARAM)
     */
    public HashMap<String, Object> createDeviceInfoMap() {
        // Also used by LoginValidateMgr.validateCheckCode, which merges these entries flat into
        // its own parameters.
        HashMap<String, Object> urlParams = new HashMap<>();
        // 设备唯一ID
        urlParams.put("DEVICE_ID", DeviceUtils.getUUID(null));
        // OS版本
        urlParams.put("USER_LAST_OS", "Android" + Build.VERSION.RELEASE);
        // 设备型号
        urlParams.put("USER_LAST_CLIENT", DeviceUtils.getDeviceName());
        // 是否ROOT
        urlParams.put("JAILBREAKING", DeviceUtils.isRoot());
        // CPU最高频率
        urlParams.put("CPU", DeviceUtils.getMaxCpuFreq());
        // 总内存
        urlParams.put("RAM", DeviceUtils.getTotalMemory());
        // 当前版本
        urlParams.put("APP_VER", EChatApp.getInstance().getVersion());
        return urlParams;
    }

    /**
     * 保存最近登录时间
     *
     * @param theLoginTime 最近登录时间
     */
    public static void saveLastLoginTime(long theLoginTime) {
        // Saved as a string; loadLoginInfo reads it back as a long with a default of 0.
        KeyValueMgr.saveValue(KeyValueMgr.LAST_LOGIN_TIME,
                String.valueOf(theLoginTime));
        if (currentUser != null) {
            currentUser.setLastLoginTime(theLoginTime);
        }
    }

    //组织结构变量
    public static Bean getOrgVars() {
        return orgVars;
    }

    //环境变量
    public static Bean getConfVars() {
        return confVars;
    }

    /**
     * Each getConf overload returns defaultValue when confVars is null; otherwise Bean.get
     * supplies the value and applies the default.
     */
    public static String getConf(String key, String defaultValue) {
        return (confVars != null) ? confVars.get(key, defaultValue)
                : defaultValue;
    }

    public static long getConf(String key, long defaultValue) {
        return (confVars != null) ? confVars.get(key, defaultValue)
                : defaultValue;
    }

    public static boolean getConf(String key, boolean defaultValue) {
        return (confVars != null) ? confVars.get(key, defaultValue)
                : defaultValue;
    }

    public static double getConf(String key, double defaultValue) {
        return (confVars != null) ? confVars.get(key, defaultValue)
                : defaultValue;
    }

    public static int getConf(String key, int defaultValue) {
        return (confVars != null) ? confVars.get(key, defaultValue)
                : defaultValue;
    }

    public static Object getConf(String key, Object defaultValue) {
        return (confVars != null) ? confVars.get(key, defaultValue)
                : defaultValue;
    }

}
