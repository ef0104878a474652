package ru.telrira.drugs.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * One image to show in a view, keyed by its url (a preview has its own key). The load task looks
 * in the disk cache and posts type 4; the decode task decodes the local file (a preview at a
 * quarter of the size) and posts type 6, or 5 when there is nothing to show.
 */
public class ImageRequest {

    private ImageView imageView;
    private String url;
    private String filePath;
    private String oldKey;
    private boolean preview;
    private Bitmap bitmap;
    private volatile boolean cancelled = false;

    public ImageRequest(ImageView imageView, String url, String filePath, String oldKey, boolean preview) {
        this.imageView = imageView;
        this.url = url;
        this.filePath = filePath;
        this.oldKey = oldKey;
        this.preview = preview;
    }

    public ImageRequest copyWithPreview(boolean preview) {
        return new ImageRequest(imageView, url, filePath, oldKey, preview);
    }

    public String getKey() {
        return preview ? url + "#preview" : url;
    }

    public String getFullKey() {
        return url;
    }

    public String getOldKey() {
        return oldKey;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public boolean isPreview() {
        return preview;
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The request no longer holds its view once the full image is shown.
     */
    public void onDisplayed() {
        imageView = null;
    }

    public void cancel() {
        cancelled = true;
        setBitmap(null);
    }

    public Runnable getLoadTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                setBitmap(ImageLoader.getInstance().getCache().getFromDisk(getKey()));
                ImageLoader.getInstance().postMessage(ImageRequest.this, 4);
            }
        };
    }

    public Runnable getDecodeTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = preview ? 4 : 1;
                setBitmap(BitmapFactory.decodeFile(filePath, options));
                ImageLoader.getInstance().postMessage(ImageRequest.this, getBitmap() != null ? 6 : 5);
            }
        };
    }
}
