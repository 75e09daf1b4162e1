package com.melmeza.echat.icbc.utils.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Loads images through Universal-Image-Loader into the cache area the ImageLoaderParam picks.
 * The shared area is ImageLoader.getInstance(); each other area gets its own loader with a
 * RhImageDiskCache in its directory under the image path. All loaders share the shared loader's
 * memory cache, and the area loaders share one pair of task executors.
 */
public class ImageLoaderService {
    private static final ImageLoaderService instance = new ImageLoaderService();

    /**
     * One loader per cache directory string, kept for the life of the process and guarded by its
     * own lock.
     */
    private final Map<String, ImageLoader> loaders = new HashMap<String, ImageLoader>();
    private Executor taskExecutor;
    private Executor taskExecutorForCachedImages;

    private ImageLoaderService() {
    }

    public static ImageLoaderService getInstance() {
        return instance;
    }

    /**
     * ImageLoader's constructor is protected; this gives the areas their own instances.
     */
    private static class AreaImageLoader extends ImageLoader {
    }

    private ImageLoader getLoader(ImageLoaderParam param) {
        String cacheDir = param.getCacheDir();
        if (cacheDir == null) {
            return ImageLoader.getInstance();
        }
        // The lock also guards creating the executors, so two first calls cannot create two pairs.
        synchronized (loaders) {
            ImageLoader loader = loaders.get(cacheDir);
            if (loader == null) {
                // Created once and shared by every area loader, so the thread count does not grow
                // with the number of areas. LIFO loads the most recently requested image first.
                if (taskExecutor == null) {
                    taskExecutor = DefaultConfigurationFactory.createExecutor(
                            ImageLoaderConfiguration.Builder.DEFAULT_THREAD_POOL_SIZE,
                            Thread.NORM_PRIORITY - 2, QueueProcessingType.LIFO);
                    taskExecutorForCachedImages = DefaultConfigurationFactory.createExecutor(
                            ImageLoaderConfiguration.Builder.DEFAULT_THREAD_POOL_SIZE,
                            Thread.NORM_PRIORITY - 2, QueueProcessingType.LIFO);
                }
                // The directory is fixed when the loader is made, using getImagePath for the user
                // logged in at that moment.
                File dir = new File(StorageHelper.getInstance().getImagePath(), cacheDir);
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(EChatApp.getInstance())
                        .taskExecutor(taskExecutor)
                        .taskExecutorForCachedImages(taskExecutorForCachedImages)
                        .memoryCache(ImageLoader.getInstance().getMemoryCache())
                        .diskCache(new RhImageDiskCache(dir))
                        .defaultDisplayImageOptions(ImageUtils.getDefaultOptions())
                        .build();
                loader = new AreaImageLoader();
                loader.init(config);
                // Stored only after init, so no caller gets an uninitialised loader.
                loaders.put(cacheDir, loader);
            }
            return loader;
        }
    }

    public void displayImage(String uri, ImageView imageView, ImageLoaderParam param) {
        getLoader(param).displayImage(uri, imageView);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
                             ImageLoaderParam param) {
        getLoader(param).displayImage(uri, imageView, options);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
                             ImageLoadingListener listener, ImageLoaderParam param) {
        getLoader(param).displayImage(uri, imageView, options, listener);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
                             ImageLoadingListener listener, ImageLoadingProgressListener progressListener,
                             ImageLoaderParam param) {
        getLoader(param).displayImage(uri, imageView, options, listener, progressListener);
    }

    public void loadImage(String uri, ImageLoadingListener listener, ImageLoaderParam param) {
        getLoader(param).loadImage(uri, listener);
    }

    public Bitmap loadImageSync(String uri, ImageLoaderParam param) {
        return getLoader(param).loadImageSync(uri);
    }

    public Bitmap loadImageSync(String uri, DisplayImageOptions options, ImageLoaderParam param) {
        return getLoader(param).loadImageSync(uri, options);
    }

    public void cancelDisplayTask(ImageView imageView, ImageLoaderParam param) {
        getLoader(param).cancelDisplayTask(imageView);
    }

    /**
     * The cached file of the image, or null if the area's disk cache does not hold it.
     */
    public File findInCache(String uri, ImageLoaderParam param) {
        File file = getLoader(param).getDiskCache().get(uri);
        // The disk cache may name a file that is gone, so existence is checked.
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Stores the stream in the area's disk cache as the image of uri, so a later display of uri
     * needs no download.
     */
    public boolean save(String uri, InputStream imageStream, IoUtils.CopyListener listener,
                        ImageLoaderParam param) throws IOException {
        // Goes through the area's loader, so the file lands in the same directory that a later
        // display of uri reads from.
        return getLoader(param).getDiskCache().save(uri, imageStream, listener);
    }
}
