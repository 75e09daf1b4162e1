package com.melmeza.echat.icbc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.melmeza.echat.icbc.applib.controller.HXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Where the app keeps its files. The root is the app's external files folder, or its internal
 * one when no external storage is mounted. Images, voice and other files go under a folder of the
 * logged-in user (root/USER_CODE/image, voice, file); logs and the web app are shared by all users
 * (root/log, root/webapp0 or root/webapp1). Photos go to the public camera folder so the gallery
 * shows them. Each getter creates its folder.
 */
public class StorageHelper {

    private static final String TAG = "StorageHelper";

    private static final String PREFS_NAME = "storage_helper";

    private static final String KEY_WEBAPP_INDEX = "webapp_index";

    private static StorageHelper instance;

    private File rootPath;

    /**
     * Created lazily on first use. init runs once here and again on each login.
     */
    public static synchronized StorageHelper getInstance() {
        if (instance == null) {
            instance = new StorageHelper();
            instance.init();
        }
        return instance;
    }

    /**
     * Picks the root again and creates the folders of the user now logged in. Called after each
     * login.
     */
    public void init() {
        Context context = EChatApp.getInstance();
        File root = null;
        // External files are used only when mounted. getExternalFilesDir may still return null, so
        // the internal folder is the fallback.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = context.getExternalFilesDir(null);
        }
        if (root == null) {
            root = context.getFilesDir();
        }
        rootPath = root;
        // Each getter creates its folder, so these calls only make sure the folders exist.
        getImagePath();
        getVoicePath();
        getFilePath();
        getLogPath();
        EMLog.d(TAG, "storage root: " + rootPath.getAbsolutePath());
    }

    /**
     * The folder of the user now logged in, looked up on each call because a login saves the user
     * code only after init has run; the root itself while no user is known.
     */
    private File getUserPath() {
        String userCode = null;
        if (HXSDKHelper.getInstance() != null) {
            userCode = HXSDKHelper.getInstance().getUserCode();
        }
        // Before a login the user folders sit directly under the root, e.g. root/image.
        return StringUtils.isEmpty(userCode) ? rootPath : new File(rootPath, userCode);
    }

    public File getImagePath() {
        return dir(new File(getUserPath(), "image"));
    }

    public File getVoicePath() {
        return dir(new File(getUserPath(), "voice"));
    }

    public File getFilePath() {
        return dir(new File(getUserPath(), "file"));
    }

    public File getLogPath() {
        return dir(new File(rootPath, "log"));
    }

    /**
     * The device's camera folder (DCIM/Camera), outside the app's own storage.
     */
    public File getRealCameraPath() {
        return dir(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
    }

    /**
     * The web app folder in use: webapp0 or webapp1, as last set by changeWebappPath.
     */
    public File getCurrentWebappPath() {
        return dir(new File(rootPath, "webapp" + getPrefs().getInt(KEY_WEBAPP_INDEX, 0)));
    }

    /**
     * reset (new install or upgrade): back to the first web app folder. Otherwise switches to the
     * other folder and empties it, so a new web app can be unpacked there while the old folder
     * stays as it was.
     */
    public void changeWebappPath(boolean reset) {
        int index = 0;
        if (!reset) {
            // Toggles between 0 and 1: 1 - 0 = 1 and 1 - 1 = 0.
            index = 1 - getPrefs().getInt(KEY_WEBAPP_INDEX, 0);
        }
        // commit writes at once, so getCurrentWebappPath below already sees the new index and
        // returns the folder just switched to.
        getPrefs().edit().putInt(KEY_WEBAPP_INDEX, index).commit();
        if (!reset) {
            // On reset nothing is emptied, and webapp0 keeps its files.
            File webapp = getCurrentWebappPath();
            try {
                org.apache.commons.io.FileUtils.cleanDirectory(webapp);
            } catch (Exception e) {
                EMLog.e(TAG, "clean " + webapp + " failed", e);
            }
        }
    }

    /**
     * A byte count for display: "512B", "1.5KB", "2.25MB", "1GB".
     */
    public String getFormatSize(long size) {
        DecimalFormat df = new DecimalFormat("#.##");
        // 1024L keeps the limits in long. "#.##" rounds to two places and drops trailing zeros:
        // 1536 gives "1.5KB" and 2359296 gives "2.25MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Whether the path lies in the app's own storage (so the app may delete it).
     */
    public static boolean isStoragePath(String path) {
        String root = getInstance().rootPath.getAbsolutePath();
        // Requiring the separator keeps a sibling such as root + "2" from matching. The root
        // itself matches.
        return path != null && (path.equals(root) || path.startsWith(root + File.separator));
    }

    private SharedPreferences getPrefs() {
        return EChatApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static File dir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
