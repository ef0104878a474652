/*
 * Shows drugs as a collapsible list of groups in a RecyclerView. setGroups turns each map entry,
 * in insertion order, into a collapsed header row. Tapping a header inserts that group's drug rows
 * right below it or removes them again, editing the adapter's flat item list in place and
 * notifying only the changed range. Users without a purchase get a dialog instead of expansion,
 * and tapping a drug row reports the drug through the listener.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.view.DrugListItemView;
import ru.telrira.drugs.view.InstructionsHeaderView;

public class GroupedDrugList extends RecyclerView {

    /**
     * The source map is kept so an expanding header can fetch its drugs by key; the adapter's list
     * holds only the rows currently shown.
     */
    private LinkedHashMap<String, ArrayList<Drug>> groups;
    private LinearLayoutManager layoutManager;
    private String query;
    private DrugListAdapter adapter;
    private DrugFrame.DrugActionListener listener;
    private String inactiveLabel;

    public GroupedDrugList(Context context, String inactiveLabel, String query, DrugFrame.DrugActionListener listener) {
        super(context);
        this.query = query;
        this.inactiveLabel = inactiveLabel;

        layoutManager = new LinearLayoutManager(this.getContext());
        this.setLayoutManager(layoutManager);
        adapter = new DrugListAdapter();
        this.setAdapter(adapter);
        this.listener = listener;
    }

    /**
     * A null map is ignored and leaves the current rows. Otherwise every header is rebuilt
     * collapsed, with label and groupKey both set to the map key, and the clear drops any open
     * group's drug rows.
     */
    public void setGroups(int state, LinkedHashMap<String, ArrayList<Drug>> groups) {
        if (groups == null) return;
        this.groups = groups;

        adapter.items.clear();
        for (Map.Entry<String, ArrayList<Drug>> group : groups.entrySet()) {
            ListItem item = new ListItem();
            item.type = 0;
            item.label = group.getKey();
            item.groupKey = group.getKey();
            adapter.items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps one flat list in which headers (type 0) and drug rows (type 1) are interleaved; the
     * type doubles as the view type.
     */
    public class DrugListAdapter extends Adapter<DrugListAdapter.ItemHolder> {

        private ArrayList<ListItem> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(final GroupedDrugList.DrugListAdapter.ItemHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(final int position) {
            return items.get(position).type;
        }

        @Override
        public ItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Type 0 makes a group header; any other type makes a drug row.
            if (viewType == 0) {
                InstructionsHeaderView view = new InstructionsHeaderView(getContext());
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new GroupHeaderHolder(view);
            }
            DrugListItemView view = new DrugListItemView(getContext());
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return new DrugItemHolder(view);
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            ItemHolder(final View itemView) {
                super(itemView);
            }

            /**
             * The base bind does nothing; each subclass stores the item and fills its own view.
             */
            void bind(final ListItem item) {
            }
        }

        class GroupHeaderHolder extends ItemHolder {
            InstructionsHeaderView view;
            ListItem item;

            GroupHeaderHolder(InstructionsHeaderView view) {
                super(view);
                this.view = view;
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Without a purchase the tap only opens a dialog and returns before
                        // toggling, so the group stays as it was. The positive button sends the
                        // list's query to onQueryChanged.
                        if (!SubscriptionManager.getInstance().hasPurchase()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                            builder.setTitle("Ограничения бесплатной версии");
                            builder.setMessage("Данная информация доступна в платном тарифе.");
                            builder.setNegativeButton("Закрыть", null);
                            builder.setPositiveButton("Условия", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    listener.onQueryChanged(query);
                                }
                            });
                            builder.show();
                            return;
                        }

                        item.expanded = !item.expanded;

                        // Collapse finds rows by matching their groupKey to the header label,
                        // which setGroups makes equal to its key. The rows are contiguous, so the
                        // index of the first match plus the count gives one range: a header at 2
                        // with three drugs removes indices 3 to 5 and notifies (3, 3).
                        if (!item.expanded) {
                            // collapse: remove the group's drug rows
                            int start = -1;
                            int count = 0;
                            for (Iterator i = adapter.items.iterator(); i.hasNext(); ) {
                                ListItem mData = (ListItem) i.next();
                                if (mData.groupKey.equals(item.label) && mData.type == 1) {
                                    if (start == -1) start = adapter.items.indexOf(mData);
                                    count++;
                                    i.remove();
                                }
                            }
                            adapter.notifyItemRangeRemoved(start, count);
                        } else {
                            // expand: insert the group's drug rows below the header
                            int position = getAdapterPosition();
                            ArrayList<ListItem> children = new ArrayList<ListItem>();
                            for (Drug mData : groups.get(item.groupKey)) {
                                // This local shadows the holder's item field, which is why the
                                // loop reaches the header as GroupHeaderHolder.this.item.
                                ListItem item = new ListItem();

                                // label the first drug whose active state differs from the previous one
                                if (groups.get(GroupHeaderHolder.this.item.groupKey).indexOf(mData) == 0) {
                                    item.label = !mData.is_active ? inactiveLabel : null;
                                } else {
                                    item.label = groups.get(GroupHeaderHolder.this.item.groupKey).get(groups.get(GroupHeaderHolder.this.item.groupKey).indexOf(mData) - 1).is_active != mData.is_active ? inactiveLabel : null;
                                }
                                item.type = 1;
                                item.drug = mData;
                                item.groupKey = GroupHeaderHolder.this.item.groupKey;
                                children.add(item);
                            }
                            // Only the final child is flagged lastInGroup, which the drug row
                            // passes to its view; an empty group inserts nothing.
                            if (children.size() > 0)
                                children.get(children.size() - 1).lastInGroup = true;
                            adapter.items.addAll(position + 1, children);
                            adapter.notifyItemRangeInserted(position + 1, children.size());
                        }
                        // Runs after either branch, so the header view always mirrors the new
                        // expanded value.
                        view.setContentVisible(item.expanded);
                    }
                });
            }

            @Override
            void bind(final ListItem item) {
                // expanded lives on the ListItem, not the holder, so a recycled header shows the
                // state of whichever item it is bound to.
                this.item = item;
                view.setContent(item.label, false);
                view.setContentVisible(this.item.expanded);
            }
        }

        class DrugItemHolder extends ItemHolder {
            DrugListItemView view;
            ListItem item;

            DrugItemHolder(DrugListItemView view) {
                super(view);
                this.view = view;
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (listener != null) {
                            listener.onDrugSelected(item.drug);
                        }
                    }
                });
            }

            @Override
            void bind(final ListItem item) {
                this.item = item;
                String price = "";
                String nameRu = "";
                if (this.item.drug != null) {
                    nameRu = this.item.drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }
                // A price is shown only for active drugs with a positive price bound. A zero bound
                // is filled from the other one and written back into the Drug: from 0 and to 150
                // gives "150 руб.", while from 100 and to 250 gives "100 - 250 руб.".
                if (this.item.drug.is_active && ((this.item.drug.priceFrom > 0) || (this.item.drug.priceTo > 0))) {
                    if (this.item.drug.priceFrom == 0) this.item.drug.priceFrom = this.item.drug.priceTo;
                    if (this.item.drug.priceTo == 0) this.item.drug.priceTo = this.item.drug.priceFrom;
                    price = (this.item.drug.priceFrom.equals(this.item.drug.priceTo)) ? price + this.item.drug.priceFrom : this.item.drug.priceFrom + " - " + this.item.drug.priceTo;
                    price = price + " руб.";
                }
                // nameRu is passed as both the second and third arguments, and price stays empty
                // when the rule above did not apply.
                view.bind(this.item.label, nameRu, this.item.drug.nameRu, price, this.item.drug.is_reference, item.lastInGroup);
            }
        }
    }

    /**
     * One row of the flat list: type 0 is a header that uses label and expanded, type 1 is a drug
     * row that uses drug, label and lastInGroup, and groupKey ties either kind to its group.
     */
    private class ListItem {
        String groupKey;
        int type;
        String label;
        boolean expanded = false;
        Drug drug;
        boolean lastInGroup;
    }
}
