/*
 * Keeps named values for the web page. saveServDef writes a value's text to "<key>.txt" in a
 * ServDef directory under app storage and saves the remaining fields through ServDefDao.
 * getServDefValue reads that file back by key, and getServDefDigest returns the "digest" field of
 * the DAO record for the key. The files and the DAO records are tied together only by the key.
 * Saving reports its outcome through toasts rather than the callback.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.util.Log;

import com.melmeza.echat.icbc.dao.ServDefDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;

public class ServDefPlugin extends BasePluginImpl {
    public static ServDefPlugin instance;
    private static Object lock = new Object();

    /**
     * Creates the instance on first use; the second check inside the lock stops a caller that
     * waited on the lock from replacing an instance another thread has just created.
     */
    public static ServDefPlugin instance() {
        ServDefPlugin _instance;
        if (instance != null) {
            _instance = instance;
        } else {
            synchronized (lock) {
                if (instance != null) {
                    _instance = instance;
                } else {
                    instance = new ServDefPlugin();
                    _instance = instance;
                }
            }
        }
        return _instance;
    }

    /**
     * Computed once when the class loads, from StorageHelper's file path at that moment.
     */
    private static String path = StorageHelper.getInstance().getFilePath() + "/ServDef/";

    public void saveServDef(Bean param, CallbackContext callback) {
        FileWriter writer = null;
        InputStream inputStream = null;
        String filepath = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Keys are joined into a file name. A key such as "../x" resolves outside the ServDef
            // directory and is rejected by the canonical-path check below.
            filepath = path + param.getStr("key") + ".txt";
            File file = new File(filepath);
            String basePath = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid key: " + param.getStr("key"));
            }
            writer = new FileWriter(file);
            inputStream = IOUtils.toInputStream(param.getStr("value"));
            IOUtils.copy(inputStream, writer, "UTF-8");
            //存储数据到数据库
            ServDefDao dao = new ServDefDao();
            // "value" is removed from the caller's Bean before the DAO save, so only the other
            // fields are stored there while the text stays in the file.
            param.remove("value");
            dao.save(param);
            ToastUtils.shortMsg("存储成功");
        } catch (Exception e) {
            Log.i("error", e.toString());
            ToastUtils.shortMsg("存储失败");
        } finally {
            if (writer != null) {
                IOUtils.closeQuietly(writer);
            }
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * Scans the ServDef directory for a file named exactly key + ".txt" and sends its whole
     * content as the success result; if no file matches, an error names the key.
     */
    public void getServDefValue(Bean param, CallbackContext callback) {
        String key = param.getStr("key");
        InputStream inputStream = null;
        File file = new File(path);
        // Creating the directory first means an empty store yields an empty file list rather than
        // reporting "not found" for a missing directory.
        if (!file.exists()) {
            file.mkdirs();
        }
        if (file.listFiles() == null) {
            ToastUtils.shortMsg("文件列表null");
        } else {
            boolean found = false;
            for (File f : file.listFiles()) {
                if (f.getName().equals(key + ".txt")) {
                    found = true;
                    try {
                        inputStream = new FileInputStream(f);
                        String value = IOUtils.toString(inputStream);
                        callback.success(value);
                    } catch (Exception ex) {
                        Log.i("error", ex.toString());
                    } finally {
                        if (inputStream != null) {
                            IOUtils.closeQuietly(inputStream);
                        }
                    }
                }
            }
            if (!found) {
                callback.error("not found: " + key);
            }
        }
    }

    /**
     * Looks the key up only through the DAO, so it depends on saveServDef having stored the record
     * rather than on the file.
     */
    public void getServDefDigest(Bean param, CallbackContext callback) {
        String key = param.getStr("key");
        ServDefDao dao = new ServDefDao();
        Bean dto = dao.find(key);
        if (dto != null) {
            String digest = dto.getStr("digest");
            callback.success(digest);
        } else {
            callback.error("not found: " + key);
        }
    }
}
