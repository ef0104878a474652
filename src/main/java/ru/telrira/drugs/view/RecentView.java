/*
 * Builds a full-screen list of recent records: a centred hint text, a toolbar with a centred title
 * and a clear menu, a RecyclerView below the toolbar and a thin gradient strip along the toolbar's
 * lower edge. Callers push records through setData, which shows the hint only for a null or empty
 * list and hands the list to RecentAdapter. Row taps and the toolbar's navigation button report to
 * the RecentListener, and the clear item asks the push manager to clear recents. Theme colours and
 * text sizes are applied when rows are created, so refreshTheme and resetAdapter reassign the
 * adapter to have rows rebuilt.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.telrira.drugs.App;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.util.ThemeResources;

public class RecentView extends FrameLayout {
    private Toolbar toolbar;
    private TextView titleView;
    private View gradientView;
    private TextView descriptionView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RecentAdapter adapter;
    private RecentListener listener;

    public RecentView(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        descriptionView = new TextView(getContext());
        descriptionView.setText(R.string.recent_description);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setFocusable(true);
        descriptionView.setClickable(true);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.CENTER;
        l.leftMargin = ScreenMetrics.dpToPx(64);
        l.rightMargin = ScreenMetrics.dpToPx(64);
        descriptionView.setLayoutParams(l);
        // FrameLayout draws children in the order added, so the hint lies beneath the list and is
        // seen only while the list shows no rows.
        addView(descriptionView);


        toolbar = new Toolbar(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        lp.topMargin = 0;
        toolbar.setLayoutParams(lp);
        addView(toolbar);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.create("sans-serif-medium", 0));
        titleView.setText(R.string.menu_recent);
        titleView.setTextColor(0xFF3C4043);
        ActionBar.LayoutParams lp3 = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(lp3);
        toolbar.addView(titleView);

        recyclerView = new RecyclerView(getContext());
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A top margin equal to the toolbar height keeps the first row below the toolbar, which
        // was added earlier and would otherwise be covered by the list.
        lp2.topMargin = ScreenMetrics.toolbarHeight;
        recyclerView.setLayoutParams(lp2);
        addView(recyclerView);


        gradientView = new View(getContext());
        gradientView.setBackground(getToolbarGradientDrawable());
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        // Placed at the same offset as the list but added after it, so the 4 dp strip is drawn
        // over the list's top edge.
        lp4.topMargin = ScreenMetrics.toolbarHeight;
        gradientView.setLayoutParams(lp4);
        addView(gradientView);

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCloseRequested();
            }
        });

        // Setting a click listener makes the toolbar clickable, so taps on it are taken by the
        // toolbar rather than passing to views beneath.
        toolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        toolbar.inflateMenu(R.menu.clear_recent);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the clear_recent item acts; any other item id is ignored.
                if (item.getItemId() == R.id.clear_recent)
                    App.instance.get().pushManager.clearRecent();
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecentAdapter();
        recyclerView.setAdapter(adapter);

        refreshTheme();
    }

    public static GradientDrawable getToolbarGradientDrawable() {
        // BOTTOM_TOP runs from transparent at the bottom edge to the theme's secondary colour at
        // the top, so the strip fades downward from the toolbar; the colour is read on each call,
        // so a new drawable is needed after a theme change.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x00000000, ThemeResources.getSecondaryColor()});
    }

    public void refreshTheme() {
        gradientView.setBackground(getToolbarGradientDrawable());
        // Setting the same adapter again makes the RecyclerView discard its existing holders, so
        // new RecentViewHolders are created and pick up the current theme in their constructor.
        recyclerView.setAdapter(adapter);
        titleView.setTextColor(ThemeResources.getHeaderColor());
        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResources.getMoreIconRes()));
        descriptionView.setTextColor(ThemeResources.getStrokeColor());
    }

    public void resetAdapter() {
        recyclerView.setAdapter(adapter);
    }

    public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentBaseHolder> {
        /**
         * Held by reference, not copied; null means no rows.
         */
        private ArrayList<RecentRecord> records;

        @Override
        public int getItemCount() {
            return records == null ? 0 : records.size();
        }

        public void setRecords(ArrayList<RecentRecord> records) {
            this.records = records;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecentBaseHolder holder, int position) {
            // isLast lets the final row hide its divider.
            holder.bind(records.get(position), position == records.size() - 1);
        }

        @Override
        public RecentBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_lite, parent, false);
            return new RecentViewHolder(view);
        }

        class RecentBaseHolder extends RecyclerView.ViewHolder {

            RecentBaseHolder(View v) {
                super(v);
            }

            void bind(RecentRecord record, boolean isLast) {

            }
        }

        class RecentViewHolder extends RecentBaseHolder {
            TextView titleView;
            TextView subtitleView;
            TextView typeView;
            View itemView;
            View fullWidthDivider;

            DrugIconView iconView;
            View dividerView;
            RecentRecord record;

            RecentViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.iconView = (DrugIconView) itemView.findViewById(R.id.icon_view);
                this.titleView = (TextView) this.itemView.findViewById(R.id.title_view);
                this.subtitleView = (TextView) this.itemView.findViewById(R.id.subtitle_view);
                this.typeView = (TextView) this.itemView.findViewById(R.id.type_view);
                this.dividerView = this.itemView.findViewById(R.id.divider_view);
                this.fullWidthDivider = this.itemView.findViewById(R.id.full_width_divider_view);
                // Colours and text sizes are set only here, when a holder is created, not in bind,
                // so a theme or text-size change needs new holders, which refreshTheme and
                // resetAdapter cause. The title is 2 sp larger and the subtitle 2 sp smaller than
                // the chat text size, e.g. 18 and 14 for a size of 16.
                this.titleView.setTextColor(ThemeResources.getShadowColor());
                this.subtitleView.setTextColor(ThemeResources.getStrokeColor());
                this.dividerView.setBackgroundColor(ThemeResources.getBackgroundColor());
                this.fullWidthDivider.setBackgroundColor(ThemeResources.getBackgroundColor());
                this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
                this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() - 2);
            }

            @Override
            void bind(RecentRecord record, boolean isLast) {

                this.record = record;

                // findViewById returns null when the inflated layout has no icon_view, so the icon
                // is set only when one was found.
                if (this.iconView != null) {
                    this.iconView.setId(record.title);
                }

                // The listener is set again on each bind and reads RecentViewHolder.this.record at
                // click time, so a recycled holder reports the record it currently shows.
                itemView.findViewById(R.id.clickable_view).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onRecordSelected(RecentViewHolder.this.record);
                    }
                });

                typeView.setVisibility(View.GONE);

                fullWidthDivider.setVisibility(View.GONE);

                titleView.setText(record.title);

                dividerView.setVisibility(isLast ? View.GONE : View.VISIBLE);

                typeView.setVisibility(View.GONE);

                // Both subtitle cases need a positive number; otherwise, or for any other
                // objectType, the subtitle is hidden.
                if (this.record.number > 0 && record.objectType == 2) {
                    // Russian plural form of the drug count
                    String subName;
                    // Worked cases: 1 and 21 take the first form; 11 fails the %100 test and takes
                    // the last; 3 and 23 have tens digit 0 or 2 and take the middle form; 13 and
                    // 112 have tens digit 1 and take the last; 5 and 10 fall to the final else.
                    if (this.record.number % 10 == 1 && this.record.number % 100 != 11)
                        subName = String.valueOf(this.record.number) + " препарат";
                    else if ((this.record.number % 10) == 2 || (this.record.number % 10) == 3 || (this.record.number % 10) == 4) {
                        if (this.record.number % 100 / 10 > 1 || this.record.number % 100 / 10 == 0)
                            subName = String.valueOf(this.record.number) + " препарата";
                        else
                            subName = String.valueOf(this.record.number) + " препаратов";
                    }
                    else subName = String.valueOf(this.record.number) + " препаратов";
                    subtitleView.setText(subName);
                    titleView.setText(record.title);
                    subtitleView.setVisibility(View.VISIBLE);
                    // The colour is restored because a recycled holder may last have shown an
                    // objectType 1 row, which turns the subtitle red.
                    subtitleView.setTextColor(ThemeResources.getStrokeColor());
                }
                else if (this.record.number > 0 && record.objectType == 1) {
                    subtitleView.setText("гомеопатическое средство");
                    subtitleView.setTextColor(0xFFD50000);
                    subtitleView.setVisibility(View.VISIBLE);
                }
                else {
                    subtitleView.setVisibility(View.GONE);
                }
            }

        }
    }

    public interface RecentListener {
        /**
         * Called with the row's record when its clickable area is tapped.
         */
        void onRecordSelected(RecentRecord record);
        /**
         * Called when the toolbar's navigation button is tapped.
         */
        void onCloseRequested();
    }

    public void setData(ArrayList<RecentRecord> records) {
        // The hint shows for a null or empty list and hides otherwise; the list itself goes to the
        // adapter as it is.
        this.descriptionView.setVisibility(records == null || records.size() == 0 ? View.VISIBLE : View.GONE);
        this.adapter.setRecords(records);
    }

    /**
     * Reads the recent records again and rebuilds the rows, so they pick up the current text size.
     */
    public void reloadData() {
        setData(App.instance.get().pushManager.getRecentRecords());
        resetAdapter();
    }

    public void setListener(RecentListener listener) {
        // May be null; every listener call checks for null first.
        this.listener = listener;
    }
}
