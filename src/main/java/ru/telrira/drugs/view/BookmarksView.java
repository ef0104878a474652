/*
 * Displays bookmarks as a list with two levels: a top level of groups plus loose records, and the
 * contents of a single group, chosen by the bookmarksGroup key, where an empty key means the top
 * level. setBookmarksGroup is the single switch between them: it reloads records and groups from
 * App.instance.get().pushManager, swaps which of the two toolbars is visible and shows or hides
 * the floating add card. BookmarksAdapter keeps its own sorted copies of the data and lays out
 * group rows, then record rows, then one footer row. User actions go out through
 * BookmarksListener, and the delete confirmation dialog is held in a field so it can be dismissed
 * from outside.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.telrira.drugs.App;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.util.ThemeResources;

public class BookmarksView extends FrameLayout {

    private TextView titleView;
    private View headerDivider;
    private CardView addCard;
    private String bookmarksGroup;
    private Toolbar groupToolbar;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private BookmarksAdapter adapter;
    private TextView cardText;
    private ImageView cardIcon;
    private BookmarksListener listener;
    private TextView descriptionView;
    private MenuItem editMenuItem;
    private MenuItem deleteMenuItem;
    private AlertDialog dialog;

    public BookmarksView(Context context) {
        super(context);

        // An empty key stands for the top level, and every branch below tests it with
        // TextUtils.isEmpty, so null and "" behave the same in those checks.
        bookmarksGroup = "";

        initViews();

        // The view starts at the top level, so the main toolbar is shown and the group toolbar
        // with its back arrow is hidden.
        toolbar.setVisibility(View.VISIBLE);
        groupToolbar.setVisibility(View.GONE);

        groupToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow on the group toolbar returns to the top level; the boolean result
                // of clearGroup is ignored here.
                clearGroup();
            }
        });

        groupToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // These item ids come from R.menu.bookmarks_group, which initViews inflates into
                // groupToolbar before this listener can fire.
                if (menuItem.getItemId() == R.id.action_edit) {
                    onEditClicked();
                    return true;
                } else if (menuItem.getItemId() == R.id.action_delete) {
                    showDeleteDialog();
                    return true;
                }
                return false;
            }
        });

        // The add card is built in a posted Runnable, so addCard, cardIcon and cardText stay null
        // until it runs; updateColors and setBookmarksGroup check addCard for null for this
        // reason.
        post(new Runnable() {
            @Override
            public void run() {
                addCard = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.add_new_group_view, null);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The card is pinned to the bottom right with 16dp margins, except a 24dp margin
                // at the bottom.
                layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                layoutParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(24));
                addCard.setLayoutParams(layoutParams);
                addCard.setCardElevation(24);
                cardIcon = (ImageView) addCard.findViewById(R.id.image_view);
                cardText = (TextView) addCard.findViewById(R.id.text_view);
                updateColors();
                addView(addCard);
                addCard.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onAddGroupClick();
                        }
                    }
                });
                // Visibility is read from bookmarksGroup when the Runnable runs, so if a group was
                // opened before then, the card starts hidden.
                addCard.setVisibility(TextUtils.isEmpty(bookmarksGroup) ? VISIBLE : GONE);
            }
        });
    }

    /**
     * Does nothing until the posted Runnable has created the card; that Runnable then calls it
     * itself so the card gets the current accent colors.
     */
    private void updateColors() {
        if (addCard != null) {
            addCard.setCardBackgroundColor(ThemeResources.getAccentColor());
            cardIcon.setColorFilter(ThemeResources.getAccentContrastColor());
            cardText.setTextColor(ThemeResources.getAccentContrastColor());
        }
    }

    /**
     * Offered only inside a group. The dialog is kept in the dialog field so that the button
     * handlers and dismissDialog can close it and clear the reference.
     */
    private void showDeleteDialog() {
        if (TextUtils.isEmpty(bookmarksGroup)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.delete_group_q);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The key is checked again because the open group may have changed while the
                // dialog was showing; after deletion, setBookmarksGroup("") reloads the top level
                // from pushManager.
                if (!TextUtils.isEmpty(bookmarksGroup)) {
                    App.instance.get().pushManager.deleteBookmarksGroup(bookmarksGroup);
                    BookmarksView.this.dialog.dismiss();
                    BookmarksView.this.dialog = null;
                    setBookmarksGroup("");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BookmarksView.this.dialog.dismiss();
                BookmarksView.this.dialog = null;
            }
        });
        dialog = builder.show();
    }

    /**
     * With BOTTOM_TOP the first color sits at the bottom, so the strip is transparent at its lower
     * edge and darkens toward the toolbar above it, reading as a shadow under the toolbar.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = {0, ThemeResources.getToolbarShadowColor()};
        return new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    /**
     * Editing requires a purchase; without one, only onPremiumFeature("bookmarks_edit") is
     * reported. With one, the open group is looked up by key among pushManager's groups, and if no
     * key matches, the listener gets no call.
     */
    private void onEditClicked() {
        if (!SubscriptionManager.getInstance().hasPurchase()) {
            if (listener != null) {
                listener.onPremiumFeature("bookmarks_edit");
            }
            return;
        }
        if (listener != null) {
            for (BookmarksGroup group : App.instance.get().pushManager.getBookmarksGroups()) {
                if (group.key.equals(bookmarksGroup)) {
                    listener.onEditGroup(group);
                    break;
                }
            }
        }
    }

    /**
     * Builds the child views in code. Because FrameLayout draws later children on top, the divider
     * added after the list overlaps the list's top edge.
     */
    private void initViews() {
        descriptionView = new TextView(getContext());
        descriptionView.setText(R.string.bookmarks_description);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setFocusable(true);
        descriptionView.setClickable(true);
        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = ScreenMetrics.dpToPx(64);
        layoutParams.rightMargin = ScreenMetrics.dpToPx(64);
        descriptionView.setLayoutParams(layoutParams);
        addView(descriptionView);

        toolbar = new Toolbar(getContext());
        // Both toolbars take the same top slot at full width; setBookmarksGroup keeps only one of
        // them visible.
        LayoutParams layoutParams2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        layoutParams2.topMargin = 0;
        toolbar.setLayoutParams(layoutParams2);
        addView(toolbar);

        groupToolbar = new Toolbar(getContext());
        groupToolbar.setTitleTextColor(ThemeResources.getPrimaryTextColor());
        LayoutParams layoutParams3 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        layoutParams3.topMargin = 0;
        groupToolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        groupToolbar.setLayoutParams(layoutParams3);
        addView(groupToolbar);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setText(R.string.menu_bookmarks);
        // This fixed color lasts only until refreshColors runs at the end of this method and
        // replaces it with the theme's toolbar title color.
        titleView.setTextColor(0xFF3C4043);
        Toolbar.LayoutParams titleLayoutParams = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleLayoutParams);
        toolbar.addView(titleView);
        recyclerView = new RecyclerView(getContext());
        LayoutParams layoutParams4 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The list starts one toolbar height down so that no row sits under either toolbar.
        layoutParams4.topMargin = ScreenMetrics.toolbarHeight;
        recyclerView.setLayoutParams(layoutParams4);
        addView(recyclerView);

        headerDivider = new View(getContext());
        headerDivider.setBackground(getToolbarGradientDrawable());
        FrameLayout.LayoutParams dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        // The 4dp shadow strip starts at the same offset as the list and covers its top 4dp.
        dividerLayoutParams.topMargin = ScreenMetrics.toolbarHeight;
        headerDivider.setLayoutParams(dividerLayoutParams);
        addView(headerDivider);

        this.toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onNavigationClick();
                }
            }
        });
        this.toolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                }
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        this.adapter = new BookmarksAdapter();
        recyclerView.setAdapter(adapter);

        // The menu has to be inflated and its items looked up before refreshColors, which sets
        // icons on editMenuItem and deleteMenuItem.
        groupToolbar.inflateMenu(R.menu.bookmarks_group);
        editMenuItem = groupToolbar.getMenu().findItem(R.id.action_edit);
        deleteMenuItem = groupToolbar.getMenu().findItem(R.id.action_delete);
        refreshColors();
    }

    /**
     * Applies the current theme to every built part. Setting the same adapter again makes
     * RecyclerView throw away its rows and build new ones, so RecordViewHolder constructors read
     * the theme colors and text size once more.
     */
    public void refreshColors() {
        headerDivider.setBackground(getToolbarGradientDrawable());
        recyclerView.setAdapter(adapter);
        titleView.setTextColor(ThemeResources.getToolbarTitleColor());
        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResources.getOverflowIconRes()));
        descriptionView.setTextColor(ThemeResources.getSecondaryTextColor());
        groupToolbar.setNavigationIcon(getContext().getResources().getDrawable(ThemeResources.getBackIconRes()));
        editMenuItem.setIcon(ThemeResources.getEditIconRes());
        deleteMenuItem.setIcon(ThemeResources.getDeleteIconRes());
        updateColors();
    }

    /**
     * Keeps the group toolbar title and the top-level group rows in step after a group is created
     * or renamed; each of the two calls does nothing when its own condition does not hold.
     */
    public void updateGroup(String key, String name) {
        updateTitle(key, name);
        adapter.updateGroup(key, name);
    }

    public void setData(ArrayList<BookmarksGroup> groups, ArrayList<BookmarkRecord> records) {
        if (groups != null) {
            groups.size();
        }
        if (records != null) {
            records.size();
        }
        // The adapter copies both lists into new ones, so later changes to the caller's lists do
        // not reach the rows.
        adapter.setData(groups, records);
    }

    /**
     * Clearing the field after dismissing means a second call, or a later button press, finds no
     * dialog to act on.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The title changes only when the renamed key is the group that is open now; at the top level,
     * or for another group, nothing changes.
     */
    public void updateTitle(String key, String name) {
        if (!TextUtils.isEmpty(bookmarksGroup)) {
            if (bookmarksGroup.equals(key)) {
                groupToolbar.setTitle(name);
            }
        }
    }

    /**
     * Returns true only when it actually left a group, so a caller can tell whether the view was
     * already at the top level.
     */
    public boolean clearGroup() {
        if (!TextUtils.isEmpty(bookmarksGroup)) {
            setBookmarksGroup("");
            return true;
        }
        return false;
    }

    public void resetAdapter() {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads the open group (or the top level) again and rebuilds the rows, so they pick up the
     * current text size.
     */
    public void reloadGroups() {
        // Passing the current key reloads the same level from pushManager, and resetAdapter then
        // forces fresh rows.
        setBookmarksGroup(bookmarksGroup);
        resetAdapter();
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public String getBookmarksGroup() {
        return bookmarksGroup;
    }

    /**
     * Records are fetched for the given key at both levels, so the top level shows the records
     * stored under the empty key. Inside a group only records are shown, with no group rows, and
     * the add card is hidden if it exists yet.
     */
    public void setBookmarksGroup(String group) {
        this.bookmarksGroup = group;
        ArrayList<BookmarkRecord> records = App.instance.get().pushManager.getBookmarkRecords(group);
        if (!TextUtils.isEmpty(group)) {
            adapter.setData(null, records);
            if (addCard != null) {
                addCard.setVisibility(GONE);
            }
            toolbar.setVisibility(View.GONE);
            groupToolbar.setVisibility(View.VISIBLE);
        } else {
            adapter.setData(App.instance.get().pushManager.getBookmarksGroups(), records);
            if (addCard != null) {
                addCard.setVisibility(VISIBLE);
            }
            toolbar.setVisibility(View.VISIBLE);
            groupToolbar.setVisibility(View.GONE);
        }
    }

    public void setListener(BookmarksListener listener) {
        this.listener = listener;
    }

    public interface BookmarksListener {
        void onAddGroupClick();

        void onNavigationClick();

        void onEditGroup(BookmarksGroup group);

        void onRecordClick(BookmarkRecord record);

        void onPremiumFeature(String feature);

    }

    /**
     * Rows are laid out as groups, then records, then one footer. For example, with 2 groups and 3
     * records, positions 0–1 are groups, 2–4 are records and 5 is the footer, for a count of 6.
     */
    public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BaseViewHolder> {

        /**
         * records starts as null; setData replaces both fields with new lists, and getItemCount
         * checks each one for null.
         */
        private ArrayList<BookmarksGroup> groups = new ArrayList<>();
        private ArrayList<BookmarkRecord> records;
        /**
         * Sorts by key in descending order, so keys "b", "a" and "" become "b", "a", "", which
         * puts an empty-key group last.
         */
        private Comparator groupComparator = new Comparator<BookmarksGroup>() {
            @Override
            public int compare(BookmarksGroup lhs, BookmarksGroup rhs) {
                return rhs.key.compareTo(lhs.key);
            }
        };

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;
            // View type 0 is a group row built in code, 1 is an inflated record row, and anything
            // else becomes the footer divider.
            if (viewType == 0) {
                final SelectableItemView groupView = new SelectableItemView(getContext(), false);
                holder = new GroupViewHolder(groupView);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_view_lite, parent, false);
                holder = new RecordViewHolder(view);
            } else {
                SectionDivider view = new SectionDivider(getContext());
                holder = new FooterViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The footer holder keeps the empty base bind methods, so binding it does nothing.
            if (holder instanceof GroupViewHolder) {
                // A group is marked last only when it ends the groups section and there are no
                // records after it, so its separator follows the whole list and not just the
                // groups.
                holder.bindGroup(groups.get(position), position == groups.size() - 1 && records.size() == 0);
            } else if (holder instanceof RecordViewHolder) {
                // The record index is the position minus the group count; with 2 groups and 3
                // records, position 4 maps to index 2, which is the last record.
                holder.bindRecord(records.get(position - groups.size()), position - groups.size() == records.size() - 1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions below the group count are groups, positions at or beyond groups plus
            // records are the footer, and everything between is a record.
            if (groups.size() > 0 && position >= 0 && position < groups.size()) {
                return 0;
            } else if (position >= groups.size() + records.size()) {
                return 2;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            int c = 0;
            if (groups != null) {
                c += groups.size();
            }
            if (records != null) {
                c += records.size();
            }
            // The extra 1 is the footer, so even an empty list reports one row.
            return c + 1;
        }

        /**
         * Acts only at the top level and only for a non-empty key. An existing key is renamed in
         * place and its row is refreshed. A new key is inserted, the groups are sorted again, and
         * the insertion is reported at its sorted index; for example, adding "b" to "c", "a" gives
         * "c", "b", "a" with the insert at index 1.
         */
        public void updateGroup(String key, String name) {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            if (!TextUtils.isEmpty(bookmarksGroup)) {
                return;
            }
            // The description is hidden because at least one group row is about to exist.
            descriptionView.setVisibility(View.GONE);
            for (BookmarksGroup group : groups) {
                if (group.key.equals(key)) {
                    group.title = name;
                    notifyItemChanged(groups.indexOf(group));
                    return;
                }
            }

            BookmarksGroup bookmarksGroup = new BookmarksGroup();
            bookmarksGroup.key = key;
            bookmarksGroup.title = name;

            groups.add(0, bookmarksGroup);
            Collections.sort(groups, groupComparator);
            for (BookmarksGroup group : groups) {
                if (group.key.equals(key)) {
                    group.title = name;
                    notifyItemInserted(groups.indexOf(group));
                    break;
                }
            }
        }

        /**
         * Both lists are copied into new ArrayLists and the groups are sorted. The empty-state
         * description is shown only when there are no groups and no records, and
         * notifyDataSetChanged rebinds every row, the footer included.
         */
        public void setData(ArrayList<BookmarksGroup> groups, ArrayList<BookmarkRecord> records) {
            getItemCount();
            this.groups = new ArrayList<>();
            this.records = new ArrayList<>();
                if (groups != null) {
                    this.groups.addAll(groups);
                }
                if (records != null) {
                    this.records.addAll(records);
                }

            Collections.sort(this.groups, groupComparator);
            descriptionView.setVisibility(this.groups.size() + this.records.size() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        /**
         * The base bind methods do nothing, so onBindViewHolder can call the matching bind method
         * on any holder type.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }

            void bindGroup(BookmarksGroup group, boolean isLastItem) {

            }

            void bindRecord(BookmarkRecord record, boolean isLastItem) {

            }

        }

        class GroupViewHolder extends BaseViewHolder {
            SelectableItemView groupView;
            BookmarksGroup group;

            GroupViewHolder(View itemView) {
                super(itemView);
                groupView = (SelectableItemView) itemView;
            }

            /**
             * Gives the delayed Runnable below a way to reach the adapter, and through it the
             * enclosing view.
             */
            final BookmarksAdapter getAdapter() {
                return BookmarksAdapter.this;
            }

            @Override
            void bindGroup(BookmarksGroup group, boolean isLastItem) {
                this.group = group;
                groupView.setItem(group.title, TextUtils.isEmpty(group.key), isLastItem);
                groupView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The toolbar title is set at click time, but the switch runs 300 ms later
                        // and reads this holder's group at that moment; if the holder was rebound
                        // in between, the newer group is opened.
                        groupToolbar.setTitle(GroupViewHolder.this.group.title);
                        groupView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getAdapter().getBookmarksView().setBookmarksGroup(GroupViewHolder.this.group.key);
                            }
                        }, 300);
                    }
                });
            }
        }

        class RecordViewHolder extends BaseViewHolder {
            DrugIconView iconView;
            TextView titleView;
            TextView subtitleView;
            TextView typeView;
            View dividerView;
            BookmarkRecord record;
            View itemView;
            View fullWidthDivider;

            /**
             * Colors and text sizes are read once, when the holder is created, so changes to them
             * show only in new holders (see refreshColors and reloadGroups). With a chat text size
             * of 16, the title is 18sp and the subtitle 14sp.
             */
            RecordViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = (DrugIconView) itemView.findViewById(R.id.icon_view);
                titleView = (TextView) this.itemView.findViewById(R.id.title_view);
                subtitleView = (TextView) this.itemView.findViewById(R.id.subtitle_view);
                typeView = (TextView) this.itemView.findViewById(R.id.type_view);
                dividerView = this.itemView.findViewById(R.id.divider_view);
                fullWidthDivider = this.itemView.findViewById(R.id.full_width_divider_view);
                titleView.setTextColor(ThemeResources.getPrimaryTextColor());
                subtitleView.setTextColor(ThemeResources.getSecondaryTextColor());
                dividerView.setBackgroundColor(ThemeResources.getDividerColor());
                fullWidthDivider.setBackgroundColor(ThemeResources.getDividerColor());
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() - 2);
            }

            @Override
            void bindRecord(BookmarkRecord record, boolean isLastItem) {
                this.record = record;
                if (iconView != null) {
                    iconView.setId(record.title);
                }
                // The listener is set again on each bind, and it reads the holder's record field,
                // so a reused row reports the record it currently shows.
                itemView.findViewById(R.id.clickable_view).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onRecordClick(RecordViewHolder.this.record);
                        }
                    }
                });
                typeView.setVisibility(GONE);
                // The full-width divider is never shown on these rows; only the inset divider
                // below is toggled.
                fullWidthDivider.setVisibility(GONE);
                titleView.setText(record.title);
                // The inset divider is hidden under the last record, where the footer follows.
                dividerView.setVisibility(isLastItem ? GONE : VISIBLE);
                typeView.setVisibility(GONE);
                // Counts are shown only for objectType 2 with a positive number; objectType 1 gets
                // a fixed label, and every other case hides the subtitle.
                if (this.record.number > 0 && record.objectType == 2) {
                    // Russian plural form for the drug count
                    String res;
                    // Examples: 1 and 21 take the first form; 11 does not, because number % 100 is
                    // 11.
                    if (this.record.number % 10 == 1 && this.record.number % 100 != 11) {
                        res = String.valueOf(this.record.number) + " препарат";
                    } else if ((this.record.number % 10 == 2 || this.record.number % 10 == 3 || this.record.number % 10 == 4) && (this.record.number % 100 / 10 != 1)) {
                        res = String.valueOf(this.record.number) + " препарата";
                    } else {
                        res = String.valueOf(this.record.number) + " препаратов";
                    }
                    subtitleView.setText(res);
                    titleView.setText(record.title);
                    subtitleView.setVisibility(View.VISIBLE);
                    // The secondary color is set again because a reused holder may still have the
                    // red color from an objectType 1 row.
                    subtitleView.setTextColor(ThemeResources.getSecondaryTextColor());
                } else if (this.record.number > 0 && record.objectType == 1) {
                    subtitleView.setText("гомеопатическое средство");
                    // This red color stays on the holder until another objectType 2 bind resets
                    // it.
                    subtitleView.setTextColor(0xFFD50000);
                    subtitleView.setVisibility(VISIBLE);
                } else {
                   subtitleView.setVisibility(GONE);
                }
            }
        }

        /**
         * Footer row holding the SectionDivider; it binds nothing.
         */
        class FooterViewHolder extends BaseViewHolder {
            SectionDivider view;

            FooterViewHolder(SectionDivider v) {
                super(v);
                this.view = v;
            }
        }

        final BookmarksView getBookmarksView() {
            return BookmarksView.this;
        }

    }
}
