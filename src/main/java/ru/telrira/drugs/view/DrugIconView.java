/*
 * Draws a filled circle with the first character of an id centred on it, and picks the circle
 * colour from a fixed palette by the id's hash. Drawing waits until a layout call has reported a
 * change, and the circle takes its size from the latest layout bounds.
 */
package ru.telrira.drugs.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import ru.telrira.drugs.util.ThemeResources;

public class DrugIconView extends View {

    /**
     * Fourteen colours, indexed by hash in setId, so equal ids always get the same colour.
     */
    static int[] palette = new int[] {0xFFE57373, 0xFFF48FB1, 0xFFCE93D8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6, 0xFF81D4FA, 0xFF6078B0, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D, 0xFFFF8A65, 0xFF90A4AE };
    private String text = "";
    private Paint circlePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    private Rect bounds = new Rect();
    private String letter = "";
    private TextPaint textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
    protected Rect textBounds = new Rect();

    /**
     * Only onLayout sets this, and only when changed is true. Until then onDraw draws nothing and
     * keeps requesting layout.
     */
    private boolean laidOut = false;

    public DrugIconView( Context context ) {
        super( context );
        initPaints();
    }


    public DrugIconView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initPaints();
    }

    public DrugIconView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        initPaints();
    }

    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public DrugIconView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
        super( context, attrs, defStyleAttr, defStyleRes );
        initPaints();
    }

    private void initPaints() {
        circlePaint.setColor( 0xFFFFB74D );
        textPaint.setColor( ThemeResources.getBorderColor() );
        textPaint.setAntiAlias( true );
        // The text size is 20 scaled by screen density, for example 40 px at density 2.
        textPaint.setTextSize( getResources().getDisplayMetrics().density * 20 );
    }

    protected boolean isReady() {
        if ( !laidOut ) {
            requestLayout();
        }
        return laidOut;
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        if ( !isReady() ) {
            return;
        }
        super.onDraw( canvas );
        // The circle is centred in the bounds, and its radius is half the height, so a 48 by 48
        // view gets centre (24, 24) and radius 24.
        canvas.drawCircle( bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2, bounds.height() / 2, circlePaint );
        // The letter is centred by its measured glyph bounds rather than by font metrics, so the
        // visible shape sits in the middle.
        canvas.drawText( letter, (getMeasuredWidth() - textBounds.width()) / 2 - textBounds.left / 2, (getMeasuredHeight() - textBounds.height() - textBounds.bottom) / 2 + textBounds.height(), textPaint );
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout( changed, left, top, right, bottom );
        if ( changed ) {
            laidOut = true;
        }
        bounds.set( 0, 0, right - left, bottom - top );
    }

    public void setId( String id ) {
        // An empty id only resets the colour, and the previous letter stays.
        if ( TextUtils.isEmpty( id ) ) {
            circlePaint.setColor( 0xFFFFB74D );
            return;
        }


        // The remainder lies between -13 and 13, so abs keeps the index in range. A hash of -20
        // gives -6, which becomes index 6.
        text = id;
        // the id's hash picks a stable colour from the palette
        circlePaint.setColor( palette[ Math.abs( text.hashCode() % palette.length ) ] );
        letter = id.substring( 0, 1 );
        textPaint.getTextBounds( letter, 0, letter.length(), textBounds );
    }

}
