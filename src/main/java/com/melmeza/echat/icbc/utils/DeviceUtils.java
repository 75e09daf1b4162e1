package com.melmeza.echat.icbc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.melmeza.echat.icbc.chatui.EChatApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * 设备信息：设备号、型号、系统版本、ROOT、CPU、内存
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    private static final String PREFS_DEVICE = "device_info";
    private static final String KEY_UUID = "DEVICE_UUID";

    private static final String CPU_MAX_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String MEM_INFO_FILE = "/proc/meminfo";

    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su" };

    /**
     * Cached after the first lookup; only read and written inside the synchronized getUUID.
     */
    private static String uuid;

    /**
     * 设备唯一号。第一次取时由ANDROID_ID生成（取不到则随机生成）并保存，以后一直返回同一个值。
     * @param context 为null时用应用的context
     */
    public static synchronized String getUUID(Context context) {
        if (uuid == null) {
            if (context == null) {
                context = EChatApp.applicationContext;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
            // A stored id wins, so the value stays the same across restarts.
            String id = prefs.getString(KEY_UUID, null);
            if (id == null) {
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (androidId != null && androidId.length() > 0) {
                    // Name-based UUID: the same ANDROID_ID always yields the same id.
                    id = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
                } else {
                    // A random fallback, which stays stable only because it is saved below.
                    id = UUID.randomUUID().toString();
                }
                // commit() writes before returning, so the id is on disk before it is used.
                prefs.edit().putString(KEY_UUID, id).commit();
            }
            uuid = id;
        }
        return uuid;
    }

    /**
     * 手机型号，例如 "Pixel 6"
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Android版本号，例如 "9"
     */
    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 是否ROOT：系统常见位置存在su即视为已ROOT
     */
    public static boolean isRoot() {
        for (String path : SU_PATHS) {
            // Only the file's existence is checked; su is never run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * CPU最高频率(KHz)，读不到时返回"N/A"
     */
    public static String getMaxCpuFreq() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(CPU_MAX_FREQ_FILE));
            String line = reader.readLine();
            if (line != null) {
                // Trimmed to drop surrounding whitespace; the value stays a string, in kHz.
                return line.trim();
            }
        } catch (Exception e) {
            EMLog.d(TAG, "read cpu freq error: " + e.getMessage());
        } finally {
            // closeQuietly accepts null, so a failed open needs no special case.
            IOUtils.closeQuietly(reader);
        }
        // Also reached when the file is empty.
        return "N/A";
    }

    /**
     * 总内存(字节)，取自 /proc/meminfo 的 MemTotal，读不到时返回0
     */
    public static long getTotalMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(MEM_INFO_FILE));
            String line;
            while ((line = reader.readLine()) != null) {
                // 格式： "MemTotal:        3891424 kB"
                if (line.startsWith("MemTotal:")) {
                    // Splits on runs of whitespace: ["MemTotal:", "3891424", "kB"].
                    String[] values = line.split("\\s+");
                    // kB to bytes: 3891424 × 1024 = 3984818176; a long holds values above 2 GiB.
                    return Long.parseLong(values[1]) * 1024;
                }
            }
        } catch (Exception e) {
            EMLog.d(TAG, "read meminfo error: " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(reader);
        }
        // Also returned when no MemTotal line is present.
        return 0;
    }
}
