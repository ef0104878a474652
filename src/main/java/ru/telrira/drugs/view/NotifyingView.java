/*
 * Clickable ripple view that reports every invalidate and drawable-state refresh to its listener.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.view.View;

import ru.telrira.drugs.ScreenMetrics;

public class NotifyingView extends View {

    public interface OnChangeListener {
        void onChanged();
    }

    private OnChangeListener listener;

    public NotifyingView(Context context, OnChangeListener listener){
        super(context);
        // The listener is assigned before the background is set, since that may trigger the
        // overridden callbacks. A null listener makes them throw.
        this.listener = listener;
        setBackgroundResource(ScreenMetrics.rippleResourceId);
        setClickable(true);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        listener.onChanged();
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        listener.onChanged();
    }

}
