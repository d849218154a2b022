package kr.evmeza.santa.cache;

import android.content.Context;

import java.io.File;

/**
 * The disk cache in the app's cache directory that downloaded video files are kept in.
 */
public class CacheService {
    private static final String VIDEO_CACHE_DIRECTORY = "santa-video-cache";

    /**
     * Set only after the directory exists, and read without a lock.
     */
    private static volatile File diskCacheDirectory;

    public static boolean initializeDiskCache(Context context) {
        File directory = new File(context.getCacheDir(), VIDEO_CACHE_DIRECTORY);
        // An existing directory is accepted. If it can't be created the method returns false and
        // the cache stays unset.
        if (directory.isDirectory() || directory.mkdirs()) {
            diskCacheDirectory = directory;
            return true;
        }
        return false;
    }

    /**
     * Where the file downloaded from url is kept; null before initializeDiskCache succeeded.
     */
    public static File getDiskCacheFile(String url) {
        File directory = diskCacheDirectory;
        // The file name is url.hashCode() in hex: 255 gives "ff" and -1 gives "ffffffff". URLs
        // with the same hash share a file.
        return directory == null ? null : new File(directory, Integer.toHexString(url.hashCode()));
    }
}
