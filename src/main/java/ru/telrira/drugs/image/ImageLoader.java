/*
 * Loads images into ImageViews through one shared instance that combines an ImageCache, two
 * fixed-size thread pools and a Handler on the main looper. load checks the cache, records the
 * request in pendingRequests by its key, cancels other pending requests for the same view, then
 * either shows a cached drawable or runs the request's load task on loadExecutor. Results come
 * back as Messages sent through postMessage and handled on the main thread, where bitmaps are
 * cached and shown or handed to decodeAsync. display cross-fades from the old key's drawable and
 * turns a shown preview into a full-size load. Cache setup, trimming and closing run on a
 * background ControlTask.
 */
package ru.telrira.drugs.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.telrira.drugs.App;

public class ImageLoader {

    /**
     * Two threads per available core; with 4 cores each pool gets 8 core and 8 maximum threads, so
     * the pools stay at a fixed size.
     */
    private static int poolSize = Runtime.getRuntime().availableProcessors() * 2;
    private final static TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    private ImageLoader() {
        super();
        ImageCache.ImageCacheBuilder cacheBuilder;
        // Cache files live in the "media/cache" directory of the app context, and the memory part
        // gets a fraction of 0.2.
        cacheBuilder = new ImageCache.ImageCacheBuilder(App.instance.get(), "media/cache");

        cacheBuilder.setMemoryCacheFraction(0.2f);
        cacheBuilder.diskCacheEnabled = true;
        cache = new ImageCache(cacheBuilder);
        // Action 1 runs initCache off the main thread; the constructor returns without waiting for
        // it to finish.
        new ControlTask().execute(new Object[] { 1 });
        final BlockingQueue<Runnable> loadQueue = new LinkedBlockingQueue<Runnable>();
        final BlockingQueue<Runnable> decodeQueue = new LinkedBlockingQueue<Runnable>();
        final BlockingQueue<Runnable> downloadQueue = new LinkedBlockingQueue<Runnable>();
        loadExecutor = new ThreadPoolExecutor(poolSize, poolSize, 1, keepAliveUnit, loadQueue);
        decodeExecutor = new ThreadPoolExecutor(poolSize, poolSize, 1, keepAliveUnit, decodeQueue);
        // Bound to the main looper, so display and every ImageView update run on the UI thread
        // whichever pool thread posted the message.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                ImageRequest request = (ImageRequest)msg.obj;
                int type = msg.what;

                switch (type) {
                    case 6:
                        // The bitmap is taken out of the request and cleared there, so the request
                        // stops holding it once it is wrapped.
                        Bitmap bitmap = request.getBitmap();
                        request.setBitmap(null);

                        if (bitmap != null) {
                            BitmapDrawable drawable = new BitmapDrawable(App.instance.get().getResources(), bitmap);

                            // An existing entry under this key is never replaced, yet the new
                            // drawable is still shown.
                            if (cache.get(request.getKey()) == null) {
                                cache.put(request.getKey(), drawable);
                            }
                            display(request, drawable, false);
                        }
                        break;
                    case 4:
                        bitmap = request.getBitmap();
                        request.setBitmap(null);

                        if (bitmap != null) {
                            // Type 4 prefers a drawable already cached under the key and caches a
                            // new one in memory only.
                            BitmapDrawable drawable = cache.get(request.getKey());

                            if (drawable == null) {
                                drawable = new BitmapDrawable(App.instance.get().getResources(), bitmap);
                                cache.putToMemory(request.getKey(), drawable);
                            }
                            display(request, drawable, false);
                        } else {
                            // no bitmap yet: fall back to decoding the request's file
                            try {
                                Log.e("111", "try to decode " + request.getFilePath());
                                // Decoding is queued only when the request has a non-empty file
                                // path; exceptions here are swallowed.
                                if (!TextUtils.isEmpty(request.getFilePath())) {
                                    decodeAsync(request);
                                }
                            } catch (Exception e) {}
                        }
                        break;
                    // Type 5 messages are accepted and ignored.
                    case 5:
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }

        };
    }

    public interface LoadListener {
        void onLoaded(String url);
    }

    private LoadListener listener;

    private Handler handler;

    private HashMap<String, ImageRequest> pendingRequests = new HashMap<String, ImageRequest>();

    private final ThreadPoolExecutor loadExecutor;
    private final ThreadPoolExecutor decodeExecutor;

    private ImageCache cache;
    private File filesDir;

    /**
     * Created when the class loads; poolSize is declared above it, so it already holds the core
     * count, whereas declared below it, it would still be 0 and the pools would get 0 threads.
     */
    private static ImageLoader instance = new ImageLoader();

    private void crossFade(ImageView imageView, Drawable dr1, Drawable dr2, int duration) {
        if (dr1 != null) {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[] { dr1, dr2});
            imageView.setImageDrawable(transition);
            transition.startTransition(duration);
        } else {
            imageView.setImageDrawable(dr2);
        }
    }

    private void openCache() {
        if (cache != null)
            cache.open();
    }

    private void closeCache() {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    /**
     * Compares views by identity and stops at the first match, so cancel removing from the map
     * never disturbs a running iteration; load repeats the call until it returns false.
     */
    private boolean cancelPendingForView(ImageRequest request) {
        for (ImageRequest img : pendingRequests.values()) {
            if (img.getImageView() == request.getImageView()) {
                cancel(img);
                return true;
            }
        }
        return false;
    }

    private void trimCache() {
        if (cache != null) {
            cache.flush();
        }
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    private void initCache() {
        if (cache != null) {
            cache.init();
            // Besides the cache, a "media/files" directory is created when missing.
            filesDir = ImageCache.getCacheDir(App.instance.get(), "media/files");

            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
        }
    }

    /**
     * Maps an integer action to a cache operation: 1 init, 0 open, 2 trim, 3 close; other values
     * do nothing.
     */
    protected class ControlTask extends AsyncTask<Object, Void, Void> {

        public ControlTask() {
            super();
        }

        @Override
        protected Void doInBackground(Object... params) {
            int action = (Integer)params[0];

            switch (action) {
                case 1:
                    initCache();
                    break;
                case 0:
                    openCache();
                    break;
                case 2:
                    trimCache();
                    break;
                case 3:
                    closeCache();
                    break;
            }
            return null;
        }

    }

    public void flushCache() {
        new ControlTask().execute(new Object[] { 2 });
    }

    void decodeAsync(ImageRequest r) {
        decodeExecutor.execute(r.getDecodeTask());
    }

    void postMessage(ImageRequest r, int type) {
        Message msg = handler.obtainMessage(type, r);
        msg.sendToTarget();
    }

    void display(ImageRequest request, BitmapDrawable drawable, boolean fromCache) {

        // The drawable cached under the request's old key is the start image for a cross-fade.
        BitmapDrawable exist = cache.get(request.getOldKey());
        ImageView view = request.getImageView();

        if (view != null) {
            // A 200 ms cross-fade is used only for a full image that was not taken from the cache
            // and has an old drawable; otherwise the image is set directly.
            if (!request.isPreview() && !fromCache && exist != null) {
                crossFade(view, exist, drawable, 200);
            } else {
                view.setImageDrawable(drawable);
            }
        }

        // onDisplayed and the listener fire only for full images, not previews.
        if (!request.isPreview()) {
            request.onDisplayed();
            if (listener != null)
                listener.onLoaded(request.getUrl());
        }
        pendingRequests.remove(request.getKey());

        // a preview was shown; now load the full image
        if (view != null && request.isPreview()) {
            load(request.copyWithPreview(false));
            cancel(request);
        }
    }

    public ImageCache getCache() {
        return cache;
    }

    public void load(ImageRequest request) {


        // For a preview whose full-size image is already cached, the full image is shown at once
        // and the preview is skipped.
        BitmapDrawable dd = cache.get(request.getFullKey());
        if (dd != null && (request.isPreview())) {
            ImageRequest r = request.copyWithPreview(false);
            cancel(request);
            display(r, dd, true);
            return;
        }

        // A request with the same key already pending for the same view is a duplicate and is
        // dropped.
        if (pendingRequests.containsKey(request.getKey()) && pendingRequests.get(request.getKey()).getImageView() == request.getImageView()) {
            return;
        }

        while (cancelPendingForView(request)) {}

        pendingRequests.put(request.getKey(), request);

        BitmapDrawable d = cache.get(request.getKey());

        // On a cache miss the load task runs on loadExecutor; on a hit the image is shown at once
        // from this thread.
        if (d == null) {
            instance.loadExecutor.execute(request.getLoadTask());
        } else {
            display(request, d, false);
        }

    }

    public void cancel(ImageRequest request) {
        // Null is ignored; otherwise the key leaves pendingRequests before the request itself is
        // cancelled.
        if (request != null) {
            pendingRequests.remove(request.getKey());
            request.cancel();
        }
    }

}
