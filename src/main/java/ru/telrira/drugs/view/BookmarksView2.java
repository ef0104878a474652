/*
 * Shows a bottom-sheet list of bookmark groups as checkable rows and tracks which group keys are
 * ticked. The constructor seeds the selected-key set from the given ids, builds a RecyclerView
 * with its adapter and loads groups from the app's push manager. The adapter sorts the groups,
 * puts a fixed default group with an empty key first and adds one trailing divider row. Each row's
 * click toggles its key in the shared selectedGroups set, which callers read back through
 * getSelectedGroups.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import ru.telrira.drugs.App;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;

public class BookmarksView2 extends LinearLayout implements BottomSheetContainer.BottomSheetContent {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private BookmarksAdapter adapter;
    /**
     * Keys of the ticked groups, shared by every row and returned live by getSelectedGroups, so
     * later clicks keep changing a set a caller already holds.
     */
    private HashSet<String> selectedGroups = new HashSet<>();

    @Override
    public int getMaxChildHeight() {
        // Caps the sheet content at half the screen height, e.g. 1000 px on a 2000 px tall screen.
        return ScreenMetrics.screenHeight / 2;
    }

    @Override
    public void setBTCoordinatorLayout(BottomSheetContainer coordinatorLayout) {
        new WeakReference<>(coordinatorLayout);
    }

    @Override
    public boolean isFullHeight() {
        return false;
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public boolean isWrapHeight() {
        return true;
    }



    @Override
    public View getView() {
        return this;
    }

    @Override
    public View getTitleView() {
        return null;
    }

    public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BookmarksBaseHolder> {
        private ArrayList<BookmarksGroup> groups = new ArrayList<>();
        private Comparator comparator = new Comparator<BookmarksGroup>() {
            @Override
            public int compare(BookmarksGroup lhs, BookmarksGroup rhs) {
                // Orders keys in reverse natural order because rhs is compared to lhs: keys "a",
                // "c", "b" sort to "c", "b", "a".
                return rhs.key.compareTo(lhs.key);
            }
        };

        @Override
        public int getItemCount() {
            int ret = 0;
            if (groups != null) ret += groups.size();
            // One row beyond the groups is counted for the trailing divider; after setGroups the
            // list holds at least the default group, so the count is then at least 2.
            ret++;
            return ret;
        }

        public void setGroups(ArrayList<BookmarksGroup> groups) {
            // A new list is filled so the caller's list is neither sorted nor changed; null input
            // leaves only the default group.
            this.groups = new ArrayList<>();
            if (groups != null) this.groups.addAll(groups);
            Collections.sort(this.groups, comparator);
            BookmarksGroup defaultGroup = new BookmarksGroup();
            defaultGroup.key = "";
            defaultGroup.title = "Аптечка";
            // The default group is inserted after sorting so it stays at position 0 whatever its
            // empty key would sort to; e.g. keys c, b, a become "", c, b, a, giving five rows with
            // the divider at position 4.
            this.groups.add(0, defaultGroup);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BookmarksBaseHolder holder, int position) {
            if (holder instanceof GroupHolder) {
                // Only group rows are bound; the divider position has no BookmarksGroup, and
                // groups.get at that index would run past the list end.
                holder.bind(groups.get(position), position == groups.size() - 1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (groups.size() > 0 && position >= 0 && position < groups.size())
                return 0;
            else
                return 1;
        }

        @Override
        public BookmarksBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BookmarksBaseHolder holder;
            if (viewType == 0) {
                SelectableItemView checkBox = new SelectableItemView(getContext(), true);
                holder = new GroupHolder(checkBox);
            }
            else {
                SectionDivider divider = new SectionDivider(getContext());
                holder = new ItemHolder(divider);
            }
            return holder;
        }

        class BookmarksBaseHolder extends RecyclerView.ViewHolder {

            BookmarksBaseHolder(View itemView) {
                super(itemView);
            }

            void bind(BookmarksGroup group, boolean isLast) {

            }
        }

        class ItemHolder extends BookmarksBaseHolder {
            SectionDivider itemView;
            ItemHolder(SectionDivider itemView) {
                super(itemView);
                this.itemView = itemView;
            }
        }

        class GroupHolder extends BookmarksBaseHolder {
            SelectableItemView checkBox;
            BookmarksGroup group;

            GroupHolder(View itemView) {
                super(itemView);
                this.checkBox = (SelectableItemView) itemView;
            }

            @Override
            void bind(BookmarksGroup group, boolean isLast) {
                this.group = group;
                // An empty key marks the default group, passed to setItem as a separate flag.
                checkBox.setItem(group.title, TextUtils.isEmpty(group.key), isLast);
                checkBox.setChecked(selectedGroups.contains(this.group.key));

                // The listener is replaced on every bind and reads GroupHolder.this.group at click
                // time, so a recycled holder toggles the group it currently shows.
                checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedGroups.contains(GroupHolder.this.group.key))
                            selectedGroups.remove(GroupHolder.this.group.key);
                        else selectedGroups.add(GroupHolder.this.group.key);
                        checkBox.setChecked(selectedGroups.contains(GroupHolder.this.group.key));
                    }
                });
            }
        }
    }

    public BookmarksView2(Context context, Drug drug, ArrayList<String> selectedGroupIds, BottomSheetHost coordinatorLayout) {
        super(context);
        // A null selection starts with nothing ticked; keys that match no loaded group stay in the
        // set and come back from getSelectedGroups.
        if (selectedGroupIds != null)
            selectedGroups.addAll(selectedGroupIds);

        setOrientation(LinearLayout.VERTICAL);

        recyclerView = new RecyclerView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = ScreenMetrics.dpToPx(8);
        recyclerView.setLayoutParams(lp);
        addView(recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BookmarksAdapter();
        recyclerView.setAdapter(adapter);

        // The group list is read once, here; nothing in this class loads it again.
        ArrayList<BookmarksGroup> groups = App.instance.get().pushManager.getBookmarksGroups();
        adapter.setGroups(groups);
    }

    public HashSet<String> getSelectedGroups() {
        return selectedGroups;
    }

    public interface BottomSheetHost {
    }
}
