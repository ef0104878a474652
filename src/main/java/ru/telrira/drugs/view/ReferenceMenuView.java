/*
 * A tab page built entirely in code: a toolbar with a centred title, then four 56dp rows each
 * carrying a label and a right arrow. The rows, their dividers and the toolbar shadow sit in one
 * FrameLayout and are placed by top margins counted from the toolbar height. A row tap passes its
 * index to onRowClicked, which picks the listener method. applyTheme sets colours and icons once
 * at build time and again whenever the owner calls it.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

/**
 * Reference books tab: a toolbar over four 56dp rows, МКБ-10, АТХ, Гомеопатия and ФТГ. A tap on a
 * row goes to ReferenceMenuListener.
 */
public class ReferenceMenuView extends FrameLayout {

    /**
     * Row order fixes what onRowClicked calls: index 0 is МКБ-10, 1 АТХ, 2 Гомеопатия and 3 ФТГ.
     */
    private static final String[] TITLES = {"МКБ-10", "АТХ", "Гомеопатия", "ФТГ"};

    private TextView titleView;
    private View gradientView;
    private TextView[] rowLabels = new TextView[TITLES.length];
    private ImageView[] rowIcons = new ImageView[TITLES.length];
    /**
     * One divider fewer than rows, because the first row has no divider above it.
     */
    private View[] dividers = new View[TITLES.length - 1];
    private ReferenceMenuListener listener;

    public ReferenceMenuView(Context context, ReferenceMenuListener listener) {
        super(context);
        this.listener = listener;
        buildLayout();
    }

    private void buildLayout() {
        // A clickable root takes the taps that fall on empty space under the rows, so they do not
        // reach views beneath this page.
        setClickable(true);
        Toolbar toolbar = new Toolbar(getContext());
        toolbar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight));
        addView(toolbar);

        titleView = new TextView(getContext());
        // The title keeps a fixed 22sp, whereas the row labels follow the text size preference.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setText(R.string.menu_reference_books);
        Toolbar.LayoutParams titleParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleParams);
        toolbar.addView(titleView);

        for (int i = 0; i < TITLES.length; i++) {
            // A final copy of the loop index is what the click listener below can capture.
            final int index = i;
            FrameLayout row = new FrameLayout(getContext());
            FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(56));
            // Rows follow each other right below the toolbar.
            rowParams.topMargin = ScreenMetrics.toolbarHeight + ScreenMetrics.dpToPx(56) * i;
            row.setLayoutParams(rowParams);
            row.setBackgroundResource(ScreenMetrics.rippleResourceId);
            row.setClickable(true);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRowClicked(index);
                }
            });
            addView(row);

            rowLabels[i] = new TextView(getContext());
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            rowLabels[i].setLayoutParams(textParams);
            rowLabels[i].setPadding(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(8));
            rowLabels[i].setSingleLine(true);
            rowLabels[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            rowLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
            rowLabels[i].setText(TITLES[i]);
            row.addView(rowLabels[i]);

            rowIcons[i] = new ImageView(getContext());
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(ScreenMetrics.dpToPx(24), ScreenMetrics.dpToPx(24));
            iconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            iconParams.rightMargin = ScreenMetrics.dpToPx(16);
            rowIcons[i].setLayoutParams(iconParams);
            row.addView(rowIcons[i]);

            // A divider on the top edge of every row but the first.
            if (i > 0) {
                // The divider at i goes into slot i - 1, so rows 1 to 3 fill slots 0 to 2 and no
                // slot stays empty.
                dividers[i - 1] = new View(getContext());
                FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(1));
                // The divider is added after its row, so it draws over the row's top edge.
                dividerParams.topMargin = rowParams.topMargin;
                dividers[i - 1].setLayoutParams(dividerParams);
                addView(dividers[i - 1]);
            }
        }

        // Added last so the shadow draws over the first row.
        gradientView = new View(getContext());
        FrameLayout.LayoutParams gradientParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        gradientParams.topMargin = ScreenMetrics.toolbarHeight;
        gradientView.setLayoutParams(gradientParams);
        addView(gradientView);

        // applyTheme runs last because it reads titleView, gradientView, every label and icon and
        // every divider, all of which exist only once the loop above has finished.
        applyTheme();
    }

    private void onRowClicked(int index) {
        // With no listener, a tap does nothing.
        if (listener == null) {
            return;
        }
        if (index == 0) {
            listener.onMkb10Clicked();
        } else if (index == 1) {
            listener.onAtcClicked();
        } else if (index == 2) {
            listener.onHomeopathyClicked();
        } else {
            // Every index past 2 opens ФТГ; only index 3 occurs with four titles.
            listener.onFtgClicked();
        }
    }

    /**
     * Recolours the title, rows, dividers and shadow from the current theme.
     */
    public void applyTheme() {
        titleView.setTextColor(ThemeResources.getHeaderColor());
        // A new gradient drawable is created on every call, so the shadow follows the current
        // theme.
        gradientView.setBackground(ViewHelper.createBottomGradient());
        for (int i = 0; i < TITLES.length; i++) {
            rowLabels[i].setTextColor(ThemeResources.getShadowColor());
            // The arrow icon is swapped with the theme, since the light and dark variants are
            // separate drawables.
            rowIcons[i].setImageResource(ThemeResources.getArrowRightIconRes());
        }
        for (View divider : dividers) {
            divider.setBackgroundColor(ThemeResources.getBackgroundColor());
        }
    }

    /**
     * The owner implements this to open the chosen reference book; each method matches one row.
     */
    public interface ReferenceMenuListener {
        void onMkb10Clicked();

        void onAtcClicked();

        void onHomeopathyClicked();

        void onFtgClicked();
    }
}
