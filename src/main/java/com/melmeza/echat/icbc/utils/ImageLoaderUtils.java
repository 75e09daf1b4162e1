/*
 * Wraps the shared image loader with a per-URI failure memory, so an image that failed recently is
 * not retried on every display. displayImage checks the network and the disk cache, then skips any
 * URI whose last failure is under ten minutes old and shows the options' failure drawable instead.
 * Otherwise it hands off to ImageLoaderService with a listener that records or clears failures in
 * failedItems. That map is static and shared by every call and every listener.
 */
package com.melmeza.echat.icbc.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoaderUtils {

    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final long MAX_EXPIRE_TIME = 10 * 60 * 1000l;
    /**
     * Maps a URI to the millis of its last failed load; an entry is removed on success, on expiry,
     * or when a cached copy is found while offline.
     */
    private static Map<String, Long> failedItems = new ConcurrentHashMap<String, Long>();

    /**
     * True only when strictly more than 600000 ms have passed; a failure at 0 is still fresh at
     * 600000 and expired at 600001.
     */
    private static boolean isExpired(long time) {
        long nowTime = System.currentTimeMillis();
        if ((nowTime - time) > MAX_EXPIRE_TIME) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Offline with no options, it returns without touching the view. Offline with no cached copy,
     * it shows the failure drawable; with a cached copy, the failure record is cleared so the load
     * below proceeds. Example: a failure at minute 0 followed by a call at minute 5 shows the
     * failure drawable and skips loading, while a call at minute 11 removes the record and loads
     * again.
     */
    public static void displayImage(final String uri, final ImageView imageView, DisplayImageOptions displayImageOptions, ImageLoaderParam imageLoaderParam) {
        // 判断是否有网络
        if (!NetUtils.hasNetwork(EChatApp.applicationContext)) {
            // 没有网络
            if (displayImageOptions == null) {
                return;
            }
            // 缓存是否存在
            boolean exists = imageCacheExists(uri, imageLoaderParam);
            if (!exists) {
                Drawable drawable = displayImageOptions.getImageOnFail(imageView.getResources());
                imageView.setImageDrawable(drawable);
                return;
            } else {
                // 缓存存在，清除加载失败记录
                failedItems.remove(uri);
            }
        }
        if (failedItems.containsKey(uri)) {
            // 加载失败的记录块
            // 判断此加载项是否已过期
            long lastTime = failedItems.get(uri);
            if (!isExpired(lastTime)) {
                // 没过期，判断是否有图片
                if (displayImageOptions != null) {
                    Drawable drawable = displayImageOptions.getImageOnFail(imageView.getResources());
                    imageView.setImageDrawable(drawable);
                }
                return;
            } else {
                // 已过期,不执行任何操作，删除此失败项目,准备进入加载
                failedItems.remove(uri);
            }
        }

        ImageLoaderService.getInstance().displayImage(uri, imageView, displayImageOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Each failure restarts the ten-minute window for this URI.
                failedItems.put(uri, System.currentTimeMillis());
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // A successful load clears any failure record, so the next display loads normally.
                failedItems.remove(uri);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        }, imageLoaderParam);
    }

    /**
     * 缓存图片是否存在
     *
     * @param imageUri
     * @param imageLoaderParam
     * @return
     */
    public static boolean imageCacheExists(String imageUri, ImageLoaderParam imageLoaderParam) {
        // True when the loader finds a cached file for this URI and parameters.
        File file = ImageLoaderService.getInstance().findInCache(imageUri, imageLoaderParam);
        if (file != null) {
            return true;
        }
        return false;
    }
}
