/*
 * Provides bottom-sheet content that lists bookmark groups with check marks and lets the user
 * toggle which ones are selected. The constructor seeds the selection from the given keys, builds
 * the list, and loads all groups from the app database into the inner adapter. The adapter sorts
 * the groups, puts a fixed entry with an empty key first and appends a footer row. Each tap on a
 * group adds or removes its key in selectedKeys, which getSelectedGroups returns as the live set.
 * The remaining overrides answer the coordinator layout's questions about height, title and
 * collapsing.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import ru.telrira.drugs.App;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;

public class SelectBookmarksGroupView extends LinearLayout implements BTCoordinatorLayout.SheetContent {
    private HashSet<String> initialSelection = new HashSet<>();
    /**
     * A weak reference, so this view does not keep the sheet layout alive.
     */
    WeakReference<BTCoordinatorLayout> coordinatorRef;
    private GroupSelectionListener listener;
    /**
     * Keys of the currently checked groups. Row clicks change this set in place, and each bind
     * reads it to show the check state.
     */
    private HashSet<String> selectedKeys = new HashSet<>();
    private Drug drug;
    private RecyclerView groupList;
    private RecyclerView.LayoutManager layoutManager;
    private BookmarksAdapter adapter;

    public SelectBookmarksGroupView(Context context, Drug drug, ArrayList<String> initialKeys, GroupSelectionListener listener) {
        super(context);
        // A null key list simply starts with nothing selected.
        if (initialKeys != null) {
            initialSelection.addAll(initialKeys);
            selectedKeys.addAll(initialKeys);
        }
        this.drug = drug;
        this.listener = listener;
        setOrientation(VERTICAL);
        groupList = new RecyclerView(getContext());
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.topMargin = Dimens.dp(8);
        groupList.setLayoutParams(layoutParams1);
        addView(groupList);
        layoutManager = new LinearLayoutManager(getContext());
        groupList.setLayoutManager(layoutManager);
        adapter = new BookmarksAdapter();
        groupList.setAdapter(adapter);
        // Groups are read from the database once, when the view is created. Later changes appear
        // only if setData runs again.
        adapter.setData(App.instance.get().databaseHelper.getBookmarksGroups());
    }

    @Override public void onHide() {

    }

    @Override public int getMaxChildHeight() {
        // Multiplies before dividing so integer math keeps precision: a screen height of 1920
        // gives 5760 / 5 = 1152.
        return Dimens.screenHeight * 3/ 5;
    }

    @Override public boolean isFullHeight() {
        return true;
    }

    @Override public View getTitleView() {
        return null;
    }

    @Override public boolean isCollapsible() {
        return false;
    }

    /**
     * Returns the same set the rows modify, not a copy, so it also reflects toggles made after
     * this call.
     */
    public HashSet<String> getSelectedGroups() {
        return selectedKeys;
    }

    @Override public void setBTCoordinatorLayout(BTCoordinatorLayout bottomSheetLayout) {
        coordinatorRef = new WeakReference<BTCoordinatorLayout>(bottomSheetLayout);
    }

    @Override public View getView() {
        return this;
    }


    public interface GroupSelectionListener {
    }

    public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BaseBookmarkHolder> {
        private static final int GROUP_ITEM = 0;
        private static final int FOOTER_ITEM = 1;
        private ArrayList<BookmarksGroup> mGroups = new ArrayList<>();
        /**
         * Sorts by key in descending order; for example, keys "b", "c", "a" become "c", "b", "a".
         */
        private Comparator mGroupsComparator = new Comparator<BookmarksGroup>() {
            @Override public int compare(BookmarksGroup left, BookmarksGroup right) {
                return right.key.compareTo(left.key);
            }
        };

        /**
         * One row per group plus one footer that is always present. Before setData runs, the list
         * holds only the footer.
         */
        @Override public int getItemCount() {
            int size = 0;
            if (mGroups != null) {
                size += mGroups.size();
            }
            size++;
            return size;
        }

        /**
         * Positions below the group count are groups and all others are the footer. With three
         * groups, positions 0 to 2 are groups and position 3 is the footer.
         */
        @Override public int getItemViewType(int position) {
            if ((mGroups.size() > 0) && (position >= 0) && (position < mGroups.size())) {
                return GROUP_ITEM;
            } else {
                return FOOTER_ITEM;
            }
        }

        /**
         * Copies the given groups, so later changes to the caller's list do not affect the
         * adapter. The fixed entry is inserted after sorting, so it always stays at position 0
         * wherever its key would sort. A null list leaves only that entry and the footer.
         */
        public void setData(ArrayList<BookmarksGroup> groups) {
            mGroups = new ArrayList<>();
            if (groups != null) {
                mGroups.addAll(groups);
            }
            Collections.sort(mGroups, mGroupsComparator);
            BookmarksGroup g = new BookmarksGroup();
            g.key = "";
            g.title = "Аптечка";
            mGroups.add(0, g);
            notifyDataSetChanged();
        }

        /**
         * Footer holders are not bound. isLast is true for the last group, the one just above the
         * footer.
         */
        @Override public void onBindViewHolder(@NonNull BaseBookmarkHolder holder, int position) {
            if (holder instanceof GroupViewHolder) {
                holder.bind(mGroups.get(position), position == (mGroups.size() - 1));
            }
        }

        @NonNull @Override public BaseBookmarkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseBookmarkHolder holder;
            if (viewType == GROUP_ITEM) {
                GroupItemView v = new GroupItemView(getContext(), true);
                holder = new GroupViewHolder(v);
            } else {
                FooterView f = new FooterView(getContext());
                holder = new FooterViewHolder(f);
            }
            return holder;
        }

        class BaseBookmarkHolder extends RecyclerView.ViewHolder {

            BaseBookmarkHolder(View v) {
                super(v);
            }
            void bind(BookmarksGroup group, boolean isLast) {}
        }

        class FooterViewHolder extends BaseBookmarkHolder {
            FooterView footerView;
            FooterViewHolder(FooterView itemView) {
                super(itemView);
                this.footerView = itemView;
            }
        }

        class GroupViewHolder extends BaseBookmarkHolder {
            GroupItemView groupView;
            BookmarksGroup group;

            GroupViewHolder(View itemView) {
                super(itemView);
                this.groupView = (GroupItemView) itemView;
            }

            @Override void bind(final BookmarksGroup group, boolean isLast) {
                this.group = group;
                // An empty key marks the fixed first entry, and that flag is passed to the item
                // view.
                groupView.setGroup(group.title, TextUtils.isEmpty(group.key), isLast);
                groupView.setChecked(selectedKeys.contains(this.group.key));
                // The click handler reads the holder's current group rather than the bind
                // parameter, so a reused holder toggles whatever group it now shows. Toggling
                // removes the key if present and adds it otherwise, then redraws the check mark
                // from the set.
                groupView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (selectedKeys.contains(GroupViewHolder.this.group.key)) {
                            selectedKeys.remove(GroupViewHolder.this.group.key);
                        } else {
                            selectedKeys.add(GroupViewHolder.this.group.key);
                        }
                        groupView.setChecked(selectedKeys.contains(GroupViewHolder.this.group.key));
                    }
                });
            }
        }
    }
}
