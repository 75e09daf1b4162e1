/*
 * Gives web pages a key/value storage backend by mapping each request onto a DynamicTableDao for
 * the named table, sharing one stateless instance. Each method builds its DAO, and for queries its
 * SqlBean, on the calling thread. It then hands the database work to the activity's UI thread
 * through runOnUiThread, and that Runnable reports the outcome to the Cordova CallbackContext.
 * Results go back as JSON objects or arrays built by JsonUtils, or as plain counts.
 */
package com.melmeza.echat.icbc.chatui.webview;

import com.melmeza.echat.icbc.dao.DynamicTableDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.utils.JsonUtils;

import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;

public class WebLocalStoragePlugin {
    /**
     * Eagerly created singleton; the class holds no other fields, so every caller shares the same
     * stateless object.
     */
    private static WebLocalStoragePlugin instance = new WebLocalStoragePlugin();

    public static WebLocalStoragePlugin getInstance() {
        return instance;
    }

    /**
     * 批量存放数据
     */
    public void saveDataArray(MelmezaWebViewActivity webView, String tablename,
                              final List<Bean> datas, final CallbackContext callback) {
        final DynamicTableDao dao = new DynamicTableDao(tablename);
        webView.runOnUiThread(new Runnable() {
            public void run() {
                // success carries no payload and is only reached after batchSave returns.
                dao.batchSave(datas);
                callback.success();
            }
        });
    }

    /**
     * 保存一条数据
     */
    public void saveData(MelmezaWebViewActivity webView, String tablename,
                         final Bean data, final CallbackContext callback) {
        // A row without a primary key gets a random UUID here, before the save, so the JSON sent
        // back through success includes the generated key.
        if (data.isEmpty("_PK_")) {
            data.set("_PK_", UUID.randomUUID());
        }
        final DynamicTableDao dao = new DynamicTableDao(tablename);
        webView.runOnUiThread(new Runnable() {
            public void run() {
                dao.save(data);
                callback.success(JsonUtils.toJSONObject(data));
            }
        });
    }

    /**
     * 批量获取数据
     */
    public void getData(MelmezaWebViewActivity webView, String tablename,
                        Bean data, final CallbackContext callback) {
        final DynamicTableDao dao = new DynamicTableDao(tablename);
        final SqlBean sqlBean = new SqlBean();
        // Three reserved keys tune the query and every other key becomes an and(key, value)
        // condition; for example {name:"a", _LIMIT_:10, _OFFSET_:0} yields and("name","a") plus
        // limit(10), and the zero offset is dropped.
        for (Object keyObj : data.keySet()) {
            String key = keyObj.toString();
            switch (key) {
                case "_ORDER_":
                    String orderBy = data.getStr(key);
                    // An empty order string adds no ordering clause.
                    if (orderBy.length() > 0) {
                        sqlBean.orders(orderBy);
                    }
                    break;
                case "_OFFSET_":
                    // Values of zero or below, including the default when the value is absent or
                    // unreadable, leave paging unset.
                    int offset = data.get(key, 0);
                    if (offset > 0) {
                        sqlBean.page(offset);
                    }
                    break;
                case "_LIMIT_":
                    int limit = data.get(key, 0);
                    if (limit > 0) {
                        sqlBean.limit(limit);
                    }
                    break;
                default:
                    sqlBean.and(key, data.getStr(key));
                    break;
            }
        }
        webView.runOnUiThread(new Runnable() {
            public void run() {
                List<Bean> datas = dao.finds(sqlBean);
                // When finds returns null the callback is never invoked, so the page receives no
                // reply.
                if (datas != null) {
                    callback.success(JsonUtils.toJSONArray(datas));
                }
            }

        });
    }

    /**
     * 获取数据量
     */
    public void getDataCount(MelmezaWebViewActivity webView, String tablename,
                             Bean data, final CallbackContext callback) {
        final DynamicTableDao dao = new DynamicTableDao(tablename);
        // Unlike getData, the SqlBean is built straight from the whole bean rather than key by
        // key. The count is the size of the fetched list, not a separate count query.
        final SqlBean sqlBean = new SqlBean(data);
        webView.runOnUiThread(new Runnable() {
            public void run() {
                List<Bean> datas = dao.finds(sqlBean);
                int count = datas.size();
                callback.success(count);
            }
        });
    }

    /**
     * 删除数据
     */
    public void removeData(MelmezaWebViewActivity webView, String tablename,
                           final Bean data, final CallbackContext callback) {
        final SqlBean sqlBean = new SqlBean(data);
        final DynamicTableDao dao = new DynamicTableDao(tablename);
        webView.runOnUiThread(new Runnable() {
            public void run() {
                int count = dao.delete(sqlBean);
                // Success is sent only when at least one row was deleted; a zero count produces no
                // callback at all.
                if (count > 0) {
                    callback.success(count);
                }
            }
        });
    }


}
