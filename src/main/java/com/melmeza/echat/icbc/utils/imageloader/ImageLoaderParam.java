package com.melmeza.echat.icbc.utils.imageloader;

import java.io.File;

/**
 * Picks the cache area an image is loaded into and looked up in, by category.
 * The default and icon categories use the app's shared loader (ImageLoader.getInstance(), whose
 * caches ImageUtils.removeImageCache clears). Every other category has its own disk cache
 * directory under the image path, named after the category; chat images go one level deeper, one
 * directory per conversation (e.g. "S__CHAT/u__1234").
 */
public class ImageLoaderParam {
    private static final String CATEGORY_DEFAULT = "S__DEFAULT";
    private static final String CATEGORY_ICON = "S__ICON";
    private static final String CATEGORY_CHAT = "S__CHAT";
    private static final String CATEGORY_MOMENTS = "S__MOMENTS";
    private static final String CATEGORY_TASK = "S__TASK";
    private static final String CATEGORY_FAVORITES = "S__FAVORITES";

    /**
     * Shared constants; only chat needs a per-conversation instance.
     */
    private static final ImageLoaderParam DEFAULT = new ImageLoaderParam(CATEGORY_DEFAULT, null);
    /**
     * Icon has no cache directory either, so it uses the shared loader and its caches, the same as
     * the default category.
     */
    private static final ImageLoaderParam ICON = new ImageLoaderParam(CATEGORY_ICON, null);
    private static final ImageLoaderParam MOMENTS = new ImageLoaderParam(CATEGORY_MOMENTS, CATEGORY_MOMENTS);
    private static final ImageLoaderParam TASK = new ImageLoaderParam(CATEGORY_TASK, CATEGORY_TASK);
    private static final ImageLoaderParam FAVORITES = new ImageLoaderParam(CATEGORY_FAVORITES, CATEGORY_FAVORITES);

    /**
     * The category is only a name; cacheDir alone decides which loader and cache are used.
     */
    private final String category;
    /**
     * Directory relative to the image path; null means the shared loader.
     */
    private final String cacheDir;

    private ImageLoaderParam(String category, String cacheDir) {
        this.category = category;
        this.cacheDir = cacheDir;
    }

    public String getCategory() {
        return category;
    }

    String getCacheDir() {
        return cacheDir;
    }

    public static ImageLoaderParam getDefaultImageParam() {
        return DEFAULT;
    }

    public static ImageLoaderParam getIconImageParam() {
        return ICON;
    }

    public static ImageLoaderParam getMomentsImageParam() {
        return MOMENTS;
    }

    public static ImageLoaderParam getTaskImageParam() {
        return TASK;
    }

    public static ImageLoaderParam getFavoritesImageParam() {
        return FAVORITES;
    }

    /**
     * A new object on each call. ImageLoaderService keys loaders by the directory string, so the
     * same conversation still gets one loader.
     */
    public static ImageLoaderParam getChatImageParam(String conversationId) {
        return new ImageLoaderParam(CATEGORY_CHAT, CATEGORY_CHAT + File.separator + conversationId);
    }
}
