/*
 * Supplies fast-scroll thumb and preview drawables from one shared instance, created on first
 * request with the application context. The constructor loads all four drawables once. Each
 * request for the pressed thumb or a preview gets a fresh copy tinted with the theme's primary
 * color from tintDrawable. The plain thumb is returned as loaded, untinted.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import ru.telrira.drugs.App;
import ru.telrira.drugs.R;
import ru.telrira.drugs.util.ThemeResources;

public class FastScrollDrawables {

    private static FastScrollDrawables instance;

    private Drawable thumbDrawable;
    private Drawable pressedThumbDrawable;
    private Drawable previewLeftDrawable;
    private Drawable previewRightDrawable;
    private final Context context;

    private FastScrollDrawables(Context context){
        this.context = context;
        loadDrawables();
    }

    /**
     * Copies the drawable through its constant state and mutates the copy, so the color filter
     * does not reach other drawables sharing that state. When there is no constant state, the
     * given drawable itself is tinted. SRC_ATOP paints the color only over the drawable's opaque
     * pixels, keeping its shape and alpha.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable, int color){
        Drawable.ConstantState constantState = drawable.getConstantState();
        if(constantState != null) {
            drawable = constantState.newDrawable(context.getResources()).mutate();
        }
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
    
    public static FastScrollDrawables getInstance() {
        if (instance == null) {
            instance = new FastScrollDrawables(App.instance.get().getApplicationContext());
        }
        return instance;
    }

    public Drawable getPreviewDrawable(boolean left) {
        Drawable drawable = left ? previewRightDrawable : previewLeftDrawable;
        return tintDrawable(context, drawable, ThemeResources.getPrimaryColor());
    }

    public void loadDrawables() {
        Resources resources = context.getResources();
        thumbDrawable = resources.getDrawable(R.drawable.fastscroll_thumb);
        pressedThumbDrawable = resources.getDrawable(R.drawable.fastscroll_thumb_pressed);
        previewLeftDrawable = resources.getDrawable(R.drawable.fastscroll_preview_left);
        previewRightDrawable = resources.getDrawable(R.drawable.fastscroll_preview_right);
        ThemeResources.getPrimaryColor();
    }

    public Drawable getThumbDrawable(boolean pressed) {
        if (pressed) {
            return tintDrawable(context, pressedThumbDrawable, ThemeResources.getPrimaryColor());
        }
        return thumbDrawable;
    }
}
