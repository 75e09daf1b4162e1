package com.melmeza.echat.icbc.utils;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.melmeza.echat.icbc.chatui.EChatApp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class Lang {

    private static final String TAG = "Lang";

    /**
     * Indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Joins with ",".
     */
    public static String arrayJoin(String[] arr) {
        return arrayJoin(arr, ",");
    }

    public static String arrayJoin(String[] arr, String separator) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives "". A null element is written as "null".
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * Joins with ","; an empty list gives "".
     */
    public static String arrayJoin(List<String> list) {
        return listJoin(list, ",");
    }

    public static String arrayJoin(List<String> list, String separator) {
        return listJoin(list, separator);
    }

    public static String listJoin(List<String> list, String separator) {
        return arrayJoin(list.toArray(new String[list.size()]), separator);
    }

    /**
     * A random UUID without dashes (32 hex characters).
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Parses an int; text that is not a number gives the default.
     */
    public static int to(String str, int def) {
        try {
            // A null, blank-padded or out-of-range string such as "3000000000" also throws
            // NumberFormatException and gives the default.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Lower-case hex, two characters per byte.
     */
    public static String byteTohex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends negative bytes, so the mask keeps only the nibble. The byte
            // 0xAB (-85) gives 'a' then 'b'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * The file's bytes as base64 on one line; null when it cannot be read.
     */
    public static String fileToBase64(File file) {
        try {
            // NO_WRAP keeps the result on one line, with no line break every 76 characters.
            return Base64.encodeToString(org.apache.commons.io.FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
        } catch (IOException e) {
            EMLog.e(TAG, "read " + file + " failed", e);
            return null;
        }
    }

    /**
     * Decodes base64 into the file, creating its folder; a write failure is logged.
     */
    public static void base64ToFile(String base64, File file) {
        try {
            // Input that is not base64 makes decode throw IllegalArgumentException, which is not
            // caught here.
            org.apache.commons.io.FileUtils.writeByteArrayToFile(file, Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException e) {
            EMLog.e(TAG, "write " + file + " failed", e);
        }
    }

    /**
     * Decodes base64 image data; null when the bytes are not an image.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The file's text (UTF-8); null when it cannot be read.
     */
    public static String getContentFromLocalFile(File file) {
        try {
            return org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            EMLog.e(TAG, "read " + file + " failed", e);
            return null;
        }
    }

    /**
     * Whether a package of that name is installed on the device.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            // With flags 0, only whether the package exists is asked.
            EChatApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
