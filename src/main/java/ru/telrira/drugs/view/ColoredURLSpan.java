/*
 * Link span that draws its text red while selected and in the theme's primary text color
 * otherwise, never underlined, and can be rebuilt from a Parcel.
 */
package ru.telrira.drugs.view;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.URLSpan;

import ru.telrira.drugs.util.ThemeResources;

public class ColoredURLSpan extends URLSpan {

    private boolean selected;

    /**
     * The flag is only read by updateDrawState when the text is next drawn.
     */
    public void setSelected(boolean b) {
        this.selected = b;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Runs after the superclass styling so this color replaces the default link color.
        ds.setColor(selected?Color.RED: ThemeResources.getPrimaryTextColor());
        ds.setUnderlineText(false);
    }


    public ColoredURLSpan(String url) {
        super(url);
        this.selected = false;
    }

    private ColoredURLSpan(Parcel src) {
        super(src);
        // The selection flag is not read from the parcel, so rebuilt spans start unselected.
        this.selected = false;
    }


    public static final Parcelable.Creator<ColoredURLSpan> CREATOR = new Parcelable.Creator<ColoredURLSpan>() {
        public ColoredURLSpan createFromParcel(Parcel src) {
            return new ColoredURLSpan(src);
        }

        public ColoredURLSpan[] newArray(int size) {
            return new ColoredURLSpan[size];
        }
    };
}
