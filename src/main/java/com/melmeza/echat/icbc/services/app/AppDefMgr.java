/*
 * Holds a process-wide cache of app definitions (EMAppDef) keyed by APP_ID on top of
 * DataCacheService, backed by AppDefDao and refreshed from the server. appendRemoteDatas pulls
 * changes since the last-modify time in KeyValueMgr, batch-saves them, reloads the cache and
 * removes deleted codes. loadFromRemote fetches a single app when a lookup misses the cache.
 * Finder methods filter the in-memory cache by ACCESS_TYPE, S_FLAG, COL or key/value template
 * beans and sort by group and order. Enable and notify settings are sent to the server, then
 * written back through save, which rereads the stored row into the cache.
 */
package com.melmeza.echat.icbc.services.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.dao.AppDefDao;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.DataCacheService;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CmdCallbackUtils;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.TimeIntervalValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppDefMgr extends DataCacheService<EMAppDef> {
    public static final String TABLE_CC_OPEN_APP_USER = "CC_OPEN_APP_USER";
    private static final String SERV_ID = "CC_OPEN_APP_DEF_CLIENT";
    private static final String LAST_MODIFY_TIME = "lastModifyTime";
    public static final String NEW_MSG_NOTIFY = "NEW_MSG_NOTIFY";
    public static final String AU_FLAG = "AU_FLAG";

    /**
     * These values are matched against each app's ACCESS_TYPE string by the finder methods.
     */
    public interface ACCESS_TYPE {

        String MSG = "MSG";

        String LINK = "LINK";

        String SERV = "SERV";

        String SUB = "SUB";
        String PRIVATE = "PRIVATE";

    }

    /**
     * Makes the check and the insert on loadingIds one step, so two threads cannot both start a
     * fetch for the same code.
     */
    private static final Object lock = new Object();

    /**
     * Only key presence matters: a key marks a fetch in flight, and the stored value is never
     * read.
     */
    private Map<String, Integer> loadingIds = new ConcurrentHashMap<>();//正在加载中的id

    private static AppDefMgr _instance = new AppDefMgr();

    public static AppDefMgr instance() {
        return _instance;
    }

    /**
     * On a miss this returns null at once and starts an asynchronous fetch, so a later call finds
     * the app once save has run.
     */
    public EMAppDef getApp(String appId) {
        EMAppDef app = getCache(appId);

        if (app == null) {
            loadFromRemote(appId, null);
        }
        return app;
    }

    public EMAppDef getAppInCache(String appId) {
        return getCache(appId);
    }

    /**
     * A linear scan of the cache that returns the first match in map order, or null.
     */
    public EMAppDef getAppByCode(String appCode) {
        Map<String, EMAppDef> allDatas = getAllCacheDatas();
        for (EMAppDef appDef : allDatas.values()) {
            if (appDef.equals("APP_CODE", appCode)) {
                return appDef;
            }
        }
        return null;
    }

    /**
     * Returns only apps with S_FLAG set whose COL equals col, sorted by sortApps.
     */
    public List<EMAppDef> findAppsByCol(String col) {
        List<EMAppDef> list = new ArrayList<>();
        Map<String, EMAppDef> allDatas = getAllCacheDatas();
        for (EMAppDef emAppDef : allDatas.values()) {
            if (emAppDef.getStr("COL").equals(col) && emAppDef.getBoolean("S_FLAG")) {
                list.add(emAppDef);
            }
        }

        sortApps(list);

        return list;
    }

    /**
     * Same as getApp, but a successful remote load also broadcasts the app's name so an open
     * conversation can update its title.
     */
    public EMAppDef getAppForConversation(String appId) {
        EMAppDef app = getCache(appId);

        //如果没有，则需要异步从远程加载
        if (app == null) {
            loadFromRemote(appId, new CmdCallback() {
                @Override
                public void onSuccess(OutBean outBean) {
                    Bean data = outBean.getBean("_DATA_");
                    emitChatNameChange(data.getStr("APP_ID"), data.getStr("NAME"));
                }

                @Override
                public void onError(OutBean outBean) {

                }
            });
        }

        return app;
    }

    public void loadFromRemote(final String code, final CmdCallback callback) {
        synchronized (lock) {
            // A second request for a code already in flight fails at once through the callback.
            if (loadingIds.containsKey(code)) {//重复加载
                CmdCallbackUtils.error(callback, "Repeated loading");
                return;
            }
            loadingIds.put(code, 1);
        }

        Bean param = new Bean();
        // The app code is sent to the server as the request bean's id.
        param.setId(code);

        ShortConnection.doAct("CC_OPEN_APP_DEF", "findApp", param, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                try {
                    Bean data = outBean.getBean("_DATA_");
                    // An empty result still counts as success, but nothing is saved.
                    if (data == null || data.isEmpty()) {
                        CmdCallbackUtils.success(callback, "_DATA_ is empty.");
                    } else {
                        save(data); //加载完毕之后，入库确保以后用到的时候可以直接使用
                        CmdCallbackUtils.success(callback, outBean);
                    }
                } catch (Exception e) {
                    CmdCallbackUtils.error(callback, e.getMessage());
                } finally {
                    loadingIds.remove(code); //前后均保证删除，保证结束
                }
            }

            @Override
            public void onError(OutBean outBean) {
                // On a server error only the in-flight mark is cleared, so the code can be
                // requested again; the callback is not called.
                loadingIds.remove(code); //前后均保证删除，保证结束
            }
        });
    }

    public void save(Bean bean) {
        // Beans without an APP_ID are ignored.
        if (bean == null || bean.isEmpty("APP_ID"))
            return;
        String appId = bean.getStr("APP_ID");

        //先更新数据库
        AppDefDao dao = new AppDefDao();
        dao.save(bean);

        //为了确保没有丢失数据，从数据库读出来
        Bean appData = dao.find(appId);

        // The cache gets the row read back from the DAO, not the bean passed in. A partial bean,
        // such as setAppNotify's APP_ID plus NEW_MSG_NOTIFY, therefore lands in the cache as the
        // row stored for that id.
        addCache(appId, new EMAppDef(appData));
    }

    public void delete(String appId) {
        AppDefDao dao = new AppDefDao();
        dao.delete(appId);
        removeCache(appId);
    }

    /**
     * True once appendRemoteDatas has stored any non-empty last-modify time.
     */
    public boolean hasDatas() {
        String lastModifyTime = KeyValueMgr.getValue(LAST_MODIFY_TIME);
        return !StringUtils.isEmpty(lastModifyTime);
    }

    public List<EMAppDef> findLinkApps() {
        return findApps(new String[]{ACCESS_TYPE.LINK});
    }

    public List<EMAppDef> findServApps() {
        return findApps(new String[]{ACCESS_TYPE.SERV});
    }

    /**
     * Covers SUB and MSG apps whose AU_FLAG is 1, the value setAppEnabled(true) writes.
     */
    public List<EMAppDef> findEnabledSubApps() {
        List<EMAppDef> appList = findApps(new String[]{ACCESS_TYPE.SUB, ACCESS_TYPE.MSG});
        List<EMAppDef> result = new ArrayList<>();
        for (EMAppDef appDef : appList) {
            if (appDef.getInt(AU_FLAG) == 1) {
                result.add(appDef);
            }
        }
        return result;
    }

    /**
     * Covers SUB and MSG apps with any AU_FLAG other than 1, including the 2 written by
     * setAppEnabled(false).
     */
    public List<EMAppDef> findDisabledSubApps() {
        List<EMAppDef> appList = findApps(new String[]{ACCESS_TYPE.SUB, ACCESS_TYPE.MSG});
        List<EMAppDef> result = new ArrayList<>();
        for (EMAppDef appDef : appList) {
            if (appDef.getInt(AU_FLAG) != 1) {
                result.add(appDef);
            }
        }
        return result;
    }

    /**
     * Values are compared as getStr strings on both sides, so 2 matches an app whose
     * DEFAULT_ENABLED reads "2", and "" matches one whose value reads as empty.
     */
    public List<EMAppDef> findAppsForFunctions() {
        Bean one = new Bean().set("ACCESS_TYPE", ACCESS_TYPE.SERV);
        Bean two = new Bean().set("ACCESS_TYPE", ACCESS_TYPE.LINK).set("DEFAULT_ENABLED", 2);
        Bean three = new Bean().set("ACCESS_TYPE", ACCESS_TYPE.LINK).set("DEFAULT_ENABLED", "");

        return findApps(one, two, three);
    }

    /**
     * A LINK app matches if either flag is 1. For example, DEFAULT_ENABLED 0 with USER_ENABLED 1
     * still matches the second template.
     */
    public List<EMAppDef> findAppsForYeWu() {
        Bean one = new Bean().set("ACCESS_TYPE", ACCESS_TYPE.LINK).set("DEFAULT_ENABLED", 1);
        Bean two = new Bean().set("ACCESS_TYPE", ACCESS_TYPE.LINK).set("USER_ENABLED", 1);

        return findApps(one, two);
    }

    public List<EMAppDef> findAppsForCoLL() {
        return findAppsByCol("COLL");
    }

    public List<EMAppDef> findAppsForInfo() {
        return findAppsByCol("INFO");
    }

    public List<EMAppDef> findAppsForWf() {
        return findAppsByCol("WF");
    }

    /**
     * An app with S_FLAG set is included if it equals any one template on every key of that
     * template. A null array gives an empty list, and an empty template bean matches every app
     * with S_FLAG set.
     */
    public List<EMAppDef> findApps(Bean... matchBeans) {
        List<EMAppDef> result = new ArrayList<>();
        if (matchBeans == null) {
            return result;
        }

        for (EMAppDef app : getAllCacheDatas().values()) {
            if (app.getBoolean("S_FLAG")) {
                for (Bean matchBean : matchBeans) {
                    boolean isMatched = true;
                    for (Object key : matchBean.keySet()) {
                        if (!matchBean.getStr(key).equals(app.getStr(key))) {
                            isMatched = false;
                            break;
                        }
                    }
                    if (isMatched) {
                        result.add(app);
                        // Stops at the first matching template, so an app that matches several is
                        // added only once.
                        break;
                    }
                }
            }
        }

        sortApps(result);

        return result;
    }

    private List<EMAppDef> findApps(String... types) {
        // Used only as a set of the wanted access types.
        HashMap<String, Integer> map = new HashMap<>();
        List<EMAppDef> result = new ArrayList<>();
        if (types == null || types.length == 0) {
            return result;
        }

        for (String type : types) {
            map.put(type, 1);
        }

        Iterator<EMAppDef> iterator = getAllCacheDatas().values().iterator();

        while (iterator.hasNext()) {
            EMAppDef app = iterator.next();
            if (app.getBoolean("S_FLAG") && map.containsKey(app.getStr("ACCESS_TYPE"))) {
                result.add(app);
            }
        }

        sortApps(result);

        return result;
    }

    private void sortApps(List<EMAppDef> apps) {
        Collections.sort(apps, new Comparator<EMAppDef>() {
            @Override
            public int compare(EMAppDef lhs, EMAppDef rhs) {
                // Sorts in ascending order of the value from getSortVal.
                return getSortVal(lhs) - getSortVal(rhs);
            }
        });
    }

    /**
     * The group number outweighs APP_SORT. For example, group 2 with sort 5 gives 20005, while
     * group 0 with sort 5 gives 5, so ungrouped apps come first unless their APP_SORT reaches
     * 10000.
     */
    private int getSortVal(EMAppDef app) {
        int group = app.getInt("GROUP_NUM");
        int sort = app.getInt("APP_SORT");
        if (group != 0) {
            sort = sort + group * 10000;
        }
        return sort;
    }

    /**
     * Returns every cached app, with no S_FLAG filter and no sorting, in the cache's map order.
     */
    public List<EMAppDef> findAllApps() {
        List<EMAppDef> result = new ArrayList<>();
        Iterator<EMAppDef> iterator = getAllCacheDatas().values().iterator();

        while (iterator.hasNext()) {
            EMAppDef app = iterator.next();
            result.add(app);
        }
        return result;
    }

    /**
     * Unlike findApps(Bean...), this uses one template, skips the S_FLAG check and does not sort.
     */
    public List<EMAppDef> findAppsAsBean(Bean asBean) {
        List<EMAppDef> result = new ArrayList<>();

        for (EMAppDef app : getAllCacheDatas().values()) {

            boolean isMatched = true;
            for (Object key : asBean.keySet()) {
                if (!app.getStr(key).equals(asBean.getStr(key))) {
                    isMatched = false;
                    break;
                }
            }
            if (isMatched) {
                result.add(app);
            }
        }
        return result;
    }

    public void setAppEnabled(final String appId, final boolean enabled, final CmdCallback callback) {

        // AU_FLAG is 1 for enabled and 2 for disabled.
        int auFlag = enabled ? 1 : 2;

        // Disabling clears and deletes the app's conversation locally before any server call, so
        // this happens even if the server later rejects the change.
        if (!enabled) {
            String fullId = IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP);
            EMConversationManager.getInstance().clearConversation(fullId);
            EMConversationManager.getInstance().deleteConversation(fullId);
        }

        setAppEnabled(appId, auFlag, callback);
    }

    public void setAppEnabled(final String appId, final int auFlag, final CmdCallback callback) {
        final Bean params = new Bean().set("appId", appId).set(AU_FLAG, auFlag);
        // getApp may itself start a remote load on a cache miss; in that case appDef is null and
        // the server path below is taken.
        EMAppDef appDef = getApp(appId);
        // Link apps are toggled only locally: USER_ENABLED and AU_FLAG are saved, and the callback
        // gets an empty OutBean without any server request.
        if (appDef != null && appDef.isLink()) {
            params.set("APP_ID", appId).set("USER_ENABLED", auFlag);
            save(params);
            if (callback != null) {
                callback.onSuccess(new OutBean());
            }
        } else {
            ShortConnection.doAct(TABLE_CC_OPEN_APP_USER, "enableApp", params, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // APP_ID is added only after the request, so the server sees just appId and
                    // AU_FLAG, while save gets the key it requires.
                    params.set("APP_ID", appId);
                    save(params);
                    if (callback != null) {
                        callback.onSuccess(outBean);
                    }
                }

                @Override
                public void onError(OutBean outBean) {
                    if (callback != null) {
                        callback.onError(outBean);
                    }
                }
            });
        }
    }

    public void setAppNotify(final String appId, final boolean notifyFlag, final CmdCallback callback) {
        // 1 turns new-message notification on and 2 turns it off.
        int msgNotify = notifyFlag ? 1 : 2;

        setAppNotify(appId, msgNotify, callback);
    }

    public void setAppNotify(final String appId, final int msgNotify, final CmdCallback callback) {
        final Bean params = new Bean().set("appId", appId).set("itemCode", NEW_MSG_NOTIFY).set("itemVal", msgNotify);

        ShortConnection.doAct(TABLE_CC_OPEN_APP_USER, "appSetting", params, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // The local record changes only after the server accepts the setting.
                Bean saveBean = new Bean().set("APP_ID", appId).set(NEW_MSG_NOTIFY, msgNotify);
                save(saveBean);

                if (callback != null) {
                    callback.onSuccess(outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                if (callback != null) {
                    callback.onError(outBean);
                }
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
        // In-flight marks are dropped along with the cache, so any id can be fetched again.
        loadingIds.clear();
    }

    @Override
    public void reloadDBDatas() {
        super.reloadDBDatas();
        loadingIds.clear();
    }

    public static void emitChatNameChange(String id, String newName) {
        // Receivers of this action get the app's full id and its new name as extras.
        Intent intent = new Intent();
        intent.setAction("melmeza_chat_chatname_change");
        intent.putExtra("fullId", IDUtils.getFullId(id, IDUtils.IDType.TYPE_APP));
        intent.putExtra("newName", newName);
        EChatApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Blocks overlapping appendRemoteDatas calls; both server callbacks reset it.
     */
    private boolean _loadingRemote = false;

    public void appendRemoteDatas(final CmdCallback callback) {
        if (_loadingRemote) {
            CmdCallbackUtils.error(callback, "Repeated Loading");
            return;
        }

        TimeIntervalValidator.putCurrentTime("APPS");

        // The last stored modify time is sent, so the server returns only apps changed since then.
        String lastModifyTime = KeyValueMgr.getValue(LAST_MODIFY_TIME);
        _loadingRemote = true;
        Bean paramBean = new Bean().set(LAST_MODIFY_TIME, lastModifyTime);
        ShortConnection.doAct(SERV_ID, "findApps", paramBean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Changes are applied and the new time stored only when the response carries
                // lastModifyTime; the callback is told of success either way.
                if (outBean.isNotEmpty(LAST_MODIFY_TIME)) {
                    List<Bean> saveList = outBean.getDataList();
                    if (saveList.size() > 0) {
                        AppDefDao dao = new AppDefDao();
                        dao.batchSave(saveList);
                        // Rebuilds the cache from the DAO after the batch write. Through the
                        // override this also clears loadingIds.
                        reloadDBDatas();  //重新加载
                    }

                    List<String> deleteList = outBean.getList("_DEL_CODES");
                    if (deleteList.size() > 0) {
                        // Deletions run after the reload, and each one removes both the stored row
                        // and the cache entry.
                        for (String id : deleteList) {
                            delete(id);
                        }
                    }

                    // Stored last, after saves and deletes, so the next call asks only for later
                    // changes.
                    KeyValueMgr.saveValue(LAST_MODIFY_TIME, outBean.getStr(LAST_MODIFY_TIME));
                }
                CmdCallbackUtils.success(callback, outBean);

                _loadingRemote = false;
            }

            @Override
            public void onError(OutBean outBean) {
                CmdCallbackUtils.error(callback, outBean);

                _loadingRemote = false;
            }
        });
    }


    @Override
    protected EMAppDef convert(Bean bean) {
        return new EMAppDef(bean);
    }

    @Override
    protected String getPrimaryKey() {
        // Must name the same column that save and delete use as the app id.
        return "APP_ID";
    }

    @Override
    protected List<Bean> loadDBDatas() {
        AppDefDao dao = new AppDefDao();
        return dao.finds(null);
    }

    public static void menuClick(String appId, String menuId, Activity activity) {
        // With an empty menuId, the click is only reported to "CC_OPEN_APP_MENU", with no response
        // handler, and logged. A non-empty menuId goes to WebviewParam.toParam as its third
        // argument and is opened in the given activity.
        if (TextUtils.isEmpty(menuId)) {
            Bean param = new Bean();
            param.set("appId", appId).set("menuId", menuId);
            ShortConnection.doAct("CC_OPEN_APP_MENU", "click", param, null);
            EMLog.d("menuClick", param.toString());
        } else {
            WebviewParam param=WebviewParam.toParam("","",menuId, CommTypeUtils.NULL);
            OpenUrlUtils.open(activity,param);
        }
    }

}
