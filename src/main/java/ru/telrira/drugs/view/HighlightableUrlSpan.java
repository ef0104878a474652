/*
 * URL span whose link color is switched by a highlight flag, drawn without an underline.
 */
package ru.telrira.drugs.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.URLSpan;

import ru.telrira.drugs.util.ThemeResources;

public class HighlightableUrlSpan extends URLSpan {

    public static final Parcelable.Creator<HighlightableUrlSpan> CREATOR = new Parcelable.Creator<HighlightableUrlSpan>() {
        @Override
        public HighlightableUrlSpan createFromParcel(Parcel in) {
            return new HighlightableUrlSpan(in);
        }

        @Override
        public HighlightableUrlSpan[] newArray(int size) {
            return new HighlightableUrlSpan[size];
        }
    };

    /**
     * This flag is not written to the parcel, as this class adds no writeToParcel, so a span
     * rebuilt through CREATOR starts unhighlighted.
     */
    private boolean highlighted = false;

    private HighlightableUrlSpan(Parcel parcel) {
        super(parcel);
    }

    public HighlightableUrlSpan(String url) {
        super(url);
    }

    /**
     * Takes effect at the next updateDrawState call, so the text has to be redrawn for the new
     * color to show.
     */
    public void setHighlighted(boolean value) {
        this.highlighted = value;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(highlighted ? 0xffff0000 : ThemeResources.getShadowColor());
        ds.setUnderlineText(false);
    }
}
