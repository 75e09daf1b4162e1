package com.melmeza.echat.icbc.utils.imageloader;

import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;

/**
 * The app's image disk cache: unlimited in size, each image stored in cacheDir under the MD5 of
 * its URI (the directory is created when the first image is stored).
 */
public class RhImageDiskCache extends BaseDiskCache {

    /**
     * The null second argument is the reserve directory, so no directory other than cacheDir is
     * used.
     */
    public RhImageDiskCache(File cacheDir) {
        super(cacheDir, null, new Md5FileNameGenerator());
    }
}
