/*
 * Builds a home screen entirely in code: a centered empty-state message, a toolbar with a title
 * and an options menu, a list of recent records below the toolbar, and a thin shadow strip under
 * the toolbar. The owner pushes records through setData, which shows or hides the empty message
 * and hands the list to the inner adapter. Navigation and row clicks go back through the
 * HomeListener given to setListener. applyTheme re-reads the theme colors for the fixed views and,
 * by resetting the adapter, for the rows too. The menu's clear-history item clears history in the
 * app database.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ironsource.sdk.mediation.R;

import java.util.ArrayList;

import ru.telrira.drugs.App;
import ru.telrira.drugs.AppSettings;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.model.RecentRecord;
import theme.ThemeColors;

public class HomeView extends FrameLayout {
    private View shadowView;
    private RecyclerView recyclerView;
    private HistoryAdapter historyAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private TextView titleView;
    private Toolbar toolbar;
    /**
     * Set by setListener. Every callback checks it for null, so clicks made before a listener is
     * set are ignored.
     */
    private HomeListener listener;
    private TextView emptyView;

    public HomeView(@NonNull Context context) {
        super(context);
        buildLayout();
    }

    /**
     * Called once from the constructor. The order of the addView calls is the drawing order in the
     * FrameLayout: the empty message lies under the list, and the shadow strip, added last, is
     * drawn over the top edge of the list.
     */
    private void buildLayout() {
        emptyView = new TextView(getContext());
        emptyView.setText(2131820791);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setFocusable(true);
        emptyView.setClickable(true);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // The 64dp side margins make a long empty-state message wrap well inside the screen edges.
        layoutParams.leftMargin = Dimens.dp(64);
        layoutParams.rightMargin = Dimens.dp(64);
        emptyView.setLayoutParams(layoutParams);
        addView(emptyView);

        toolbar = new Toolbar(getContext());
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        layoutParams1.topMargin = 0;
        toolbar.setLayoutParams(layoutParams1);
        addView(toolbar);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setText(2131820707);
        titleView.setTextColor(-12828605);
        Toolbar.LayoutParams layoutParams2 = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(layoutParams2);

        toolbar.addView(titleView);

        recyclerView = new RecyclerView(getContext());
        LayoutParams layoutParams3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The toolbar and the list share the same frame, so the toolbar height is used as the
        // list's top margin to start the list right below it.
        layoutParams3.topMargin = Dimens.toolbarHeight;
        recyclerView.setLayoutParams(layoutParams3);
        addView(recyclerView);

        shadowView = new View(getContext());
        shadowView.setBackground(getToolbarGradientDrawable());
        // A strip 4dp tall at the same top offset as the list, so it overlays the first pixels of
        // the list just under the toolbar.
        LayoutParams layoutParams4 = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        layoutParams4.topMargin = Dimens.toolbarHeight;
        shadowView.setLayoutParams(layoutParams4);
        addView(shadowView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNavigationClick();
                }
            }
        });

        // Toolbar clicks are consumed without any action
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        toolbar.inflateMenu(2131558402);

        // Only the clear-history item has an effect. It clears the stored history but does not
        // touch the shown list, which changes only when setData is called again. Returning false
        // reports the click as not consumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.clear_history) {
                    App.instance.get().databaseHelper.clearHistory();
                }
                return false;
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        historyAdapter = new HistoryAdapter();
        recyclerView.setAdapter(historyAdapter);

        // Applied last because it touches four of the views created above, which must already
        // exist.
        applyTheme();
    }

    /**
     * The gradient runs from fully transparent (0) at the bottom to the theme's shadow color at
     * the top, so the shadow is darkest against the toolbar and fades into the list. A new
     * drawable is built on each call, so views never share one instance.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = {0, ThemeColors.shadowColor()};
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    /**
     * Re-reads the theme for views that are already built. Setting the same adapter again makes
     * RecyclerView drop its existing row holders, so new holders are created. They pick up the
     * current colors and font sizes, which RecordViewHolder applies only in its constructor.
     */
    public void applyTheme() {
        shadowView.setBackground(getToolbarGradientDrawable());
        recyclerView.setAdapter(historyAdapter);
        titleView.setTextColor(ThemeColors.titleColor());
        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeColors.overflowIcon()));
        emptyView.setTextColor(ThemeColors.secondaryTextColor());
    }

    /**
     * Forces rows to be recreated the same way applyTheme does, without touching the other views,
     * so a changed font size setting reaches the rows.
     */
    public void reloadAdapter() {
        recyclerView.setAdapter(historyAdapter);
    }

    /**
     * A null list and an empty list both show the empty message. The list is passed on without
     * copying, so the adapter reads the caller's list on every bind.
     */
    public void setData(ArrayList<RecentRecord> records) {
        emptyView.setVisibility((records == null) || (records.size() == 0) ? VISIBLE : GONE);
        historyAdapter.setData(records);
    }

    public void setListener(final HomeListener listener) {
        this.listener = listener;
    }

    public interface HomeListener {
        void onNavigationClick();
        void onRecordClick(RecentRecord record);
    }

    /**
     * Adapter with a single view type. It tells each row whether it is the final one, so that row
     * can hide its separator.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.BaseRecordHolder> {
        private ArrayList<RecentRecord> mRecords;

        @Override public int getItemCount() {
            // A null list counts as zero rows, so no row is requested before setData is called.
            return mRecords == null ? 0 : mRecords.size();
        }

        public void setData(ArrayList<RecentRecord> records) {
            mRecords = records;
            // notifyDataSetChanged rebinds every row; nothing tracks which individual items
            // changed.
            notifyDataSetChanged();
        }

        @Override public void onBindViewHolder(@NonNull BaseRecordHolder holder, int position) {
            // isLast is true only for the final position. For example, with 5 records only
            // position 4 hides its separator.
            holder.bind(mRecords.get(position), position == (mRecords.size() - 1));
        }

        @NonNull @Override public BaseRecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row is inflated from the same layout and wrapped in a RecordViewHolder.
            View v = LayoutInflater.from(parent.getContext()).inflate(2131492917, parent, false);
            return new RecordViewHolder(v);
        }

        /**
         * Base type so the adapter can declare one holder type. Its bind does nothing and is
         * overridden by RecordViewHolder.
         */
        class BaseRecordHolder extends RecyclerView.ViewHolder {
            BaseRecordHolder(View v) {
                super(v);
            }
            void bind(RecentRecord record, boolean isLast) {}
        }

        class RecordViewHolder extends BaseRecordHolder {
            TextView titleView, subtitleView, extraView;
            DrugIconView iconView;
            View separatorView, itemView, dividerView;
            RecentRecord record;

            /**
             * Colors and text sizes are set once here, not in bind, so they change only when
             * holders are recreated (see applyTheme). With a font size setting of 16, the title
             * gets 18sp and the subtitle 14sp.
             */
            RecordViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = itemView.findViewById(R.id.icon_view);
                titleView = this.itemView.findViewById(R.id.title_view);
                subtitleView = this.itemView.findViewById(R.id.subtitle_view);
                extraView = this.itemView.findViewById(R.id.extra_view);
                separatorView = this.itemView.findViewById(R.id.separator);
                dividerView = this.itemView.findViewById(R.id.divider);
                titleView.setTextColor(ThemeColors.primaryTextColor());
                subtitleView.setTextColor(ThemeColors.secondaryTextColor());
                separatorView.setBackgroundColor(ThemeColors.separatorColor());
                dividerView.setBackgroundColor(ThemeColors.separatorColor());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.fontSize()+2);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.fontSize() - 2);
            }

            /**
             * Every view whose state depends on the record is set on each bind, because holders
             * are reused for other records while scrolling.
             */
            @Override void bind(final RecentRecord record, boolean isLast) {
                this.record = record;
                if (iconView != null) {
                    iconView.setId(record.title);
                }
                // A new listener is attached on each bind and captures this bind's record, so a
                // reused holder reports the record it currently shows.
                itemView.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRecordClick(record);
                        }
                    }
                });
                // The extra and divider views stay hidden for every history row.
                extraView.setVisibility(GONE);
                dividerView.setVisibility(GONE);
                titleView.setText(record.title);
                separatorView.setVisibility(isLast ? GONE : VISIBLE);
                extraView.setVisibility(GONE);
                // A subtitle appears only when the number is positive. Type 2 gets a count, type 1
                // gets a fixed label, and everything else hides the subtitle.
                int num = record.number;
                if ((num > 0) && (record.objectType == 2)) {
                    // Russian plural form of the drug count
                    String endtext;
                    // Chooses the noun form by Russian plural rules. A last digit of 1, except
                    // numbers ending in 11 (1, 21, 101), takes the singular form. A last digit of
                    // 2 to 4 takes the "few" form unless the tens digit is 1 (2, 23 and 104 take
                    // it; 12 and 113 do not). Everything else, including 11 to 14, takes the
                    // "many" form.
                    if ((num % 10 == 1) && (num % 100 != 11)) {
                        endtext = String.valueOf(this.record.number) + " препарат";
                    } else if (((num % 10) == 2) || ((num % 10) == 3) || ((num % 10) == 4)) {
                        // This is the tens digit of the last two digits. For 12, 12 % 100 / 10 =
                        // 1, so 12 falls to the "many" form. For 22 the digit is 2 and for 3 it is
                        // 0, so both take the "few" form.
                        if ((((num % 100) / 10) > 1) || (((num % 100) / 10) == 0)) {
                            endtext = String.valueOf(this.record.number) + " препарата";
                        } else {
                            endtext = String.valueOf(this.record.number) + " препаратов";
                        }
                    } else {
                        endtext = String.valueOf(this.record.number) + " препаратов";
                    }
                    subtitleView.setText(endtext);
                    titleView.setText(record.title);
                    subtitleView.setVisibility(VISIBLE);
                    // The color is reset because a reused holder may still carry the fixed color
                    // set by the type 1 branch.
                    subtitleView.setTextColor(ThemeColors.secondaryTextColor());
                } else if ((num > 0) && ((record.objectType == 1))) {
                    subtitleView.setText("гомеопатическое средство");
                    // The fixed label uses its own color, which the type 2 branch undoes when the
                    // holder is reused.
                    subtitleView.setTextColor(-2818048);
                    subtitleView.setVisibility(VISIBLE);
                } else {
                    // Hidden so a reused holder does not keep a subtitle from an earlier record.
                    subtitleView.setVisibility(GONE);
                }
            }
        }
    }
}
