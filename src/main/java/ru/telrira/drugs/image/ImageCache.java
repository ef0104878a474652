/*
 * Keeps decoded drawables in an LruCache whose limit is a share of the heap, counted in kilobytes.
 * When the builder enables it, put also writes each drawable as a PNG named by the MD5 hash of its
 * key. The constructor calls open, so memory caching works at once, while the disk part stays off
 * until init runs. After close, get returns null and put does nothing until open and init are
 * called again. Each method that touches the fields is synchronized, but put compresses the PNG
 * outside the lock.
 */
package ru.telrira.drugs.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Drawables by key: a memory cache sized as a fraction of the heap and, when enabled, PNG copies in
 * a directory of the cache dir. open sets up the memory part, init the directory; flush empties
 * the memory part.
 */
public class ImageCache {

    public static class ImageCacheBuilder {
        private Context context;
        private String uniqueName;
        /**
         * The share of maxMemory given to the memory part; it is read only when open builds the
         * cache.
         */
        private float memoryCacheFraction = 0.1f;
        public boolean diskCacheEnabled = false;

        public ImageCacheBuilder(Context context, String uniqueName) {
            this.context = context;
            this.uniqueName = uniqueName;
        }

        public void setMemoryCacheFraction(float fraction) {
            memoryCacheFraction = fraction;
        }
    }

    private ImageCacheBuilder builder;
    private LruCache<String, BitmapDrawable> memoryCache;
    private File diskCacheDir;

    public ImageCache(ImageCacheBuilder builder) {
        this.builder = builder;
        open();
    }

    /**
     * The external cache dir, or the internal one when there is no external storage.
     */
    public static File getCacheDir(Context context, String uniqueName) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, uniqueName);
    }

    public synchronized void open() {
        if (memoryCache == null) {
            // Example: a 256 MB heap is 262144 KB, and times 0.1 gives a limit of 26214 KB. sizeOf
            // reports kilobytes to match this unit.
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * builder.memoryCacheFraction);
            memoryCache = new LruCache<String, BitmapDrawable>(maxKb) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    // At least 1, so a bitmap under 1 KB still counts against the limit.
                    return Math.max(1, value.getBitmap().getByteCount() / 1024);
                }
            };
        }
    }

    public synchronized void init() {
        if (builder.diskCacheEnabled) {
            diskCacheDir = getCacheDir(builder.context, builder.uniqueName);
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
        }
    }

    public synchronized void flush() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    public synchronized void close() {
        flush();
        memoryCache = null;
        diskCacheDir = null;
    }

    public synchronized BitmapDrawable get(String key) {
        if (key == null || memoryCache == null) {
            return null;
        }
        return memoryCache.get(key);
    }

    public synchronized void putToMemory(String key, BitmapDrawable drawable) {
        if (key != null && memoryCache != null) {
            memoryCache.put(key, drawable);
        }
    }

    /**
     * Into memory and, when the disk part is set up, onto disk.
     */
    public void put(String key, BitmapDrawable drawable) {
        putToMemory(key, drawable);
        File file = getDiskFile(key);
        if (file == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write deletes the partial file so that getFromDisk does not decode it
            // later.
            file.delete();
        }
    }

    /**
     * The copy kept on disk, or null.
     */
    Bitmap getFromDisk(String key) {
        File file = getDiskFile(key);
        if (file == null || !file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    private synchronized File getDiskFile(String key) {
        if (key == null || diskCacheDir == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            // Signum 1 keeps the number positive so the hex has no sign. Because the name is a
            // hash of the key, any key string maps to a valid file name.
            return new File(diskCacheDir, new BigInteger(1, digest).toString(16) + ".png");
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the key gets no file, and put and getFromDisk then act as if the disk
            // part were off.
            return null;
        }
    }
}
