/*
 * Lists the drugs of one ATC group and covers the list with a subscription panel when
 * SubscriptionManager reports no purchase. The constructor builds a full-size RecyclerView first
 * and then an overlay container with a top shadow strip, a red status text and an access button,
 * so the overlay is drawn above the list. Drug data enter through onDrugsLoaded or refresh, and
 * both pass through setData. setData keeps a copy of the list and hands the adapter either the
 * drugs or an empty list, depending on the purchase state. The adapter puts one header row at
 * position 0, so adapter position equals drug index plus one.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.DrugListItemView;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.ViewHelper;

public class AtcDrugsView extends DrugFrame {

    private DrugFrame.DrugActionListener listener;
    private DrugsAdapter adapter;
    private RecyclerView drugList;
    private RecyclerView.LayoutManager layoutManager;
    @Nullable
    private FrameLayout shadowView;
    @Nullable
    private Button accessButton;
    @Nullable
    private TextView statusText;
    @Nullable
    private FrameLayout container;
    /**
     * Copy of the last list given to setData; refresh replays it so the purchase check runs again
     * without reloading data.
     */
    private ArrayList<Drug> drugs = new ArrayList<>();

    public AtcDrugsView(@NonNull Context context, DrugFrame.DrugActionListener listener) {
        super(context);
        this.listener = listener;

        // initList must run first: drugList is dereferenced on the next lines, and adding it as
        // the first child keeps it underneath the container added later.
        initList();

        layoutManager = new LinearLayoutManager(getContext());
        drugList.setLayoutManager(layoutManager);

        container = new FrameLayout(getContext());
        container.setBackgroundColor(ThemeResources.getBorderColor());
        // A clickable overlay consumes taps, so touches on the panel do not reach the list rows
        // beneath it.
        container.setClickable(true);

        shadowView = new FrameLayout(getContext());
        // 8dp-high strip across the top edge of the overlay, filled with the gradient from
        // ViewHelper.
        shadowView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(8)));

        shadowView.setBackground(ViewHelper.createTopGradient());

        container.addView(shadowView);

        statusText = new TextView(getContext());
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        statusText.setTextColor(0xffd50000);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusText.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(56), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16));
        statusText.setLayoutParams(params);
        // Placeholder text ("loading data") shown until setData replaces it with the group's drug
        // count.
        statusText.setText("Загрузка данных ...");
        container.addView(statusText);

        accessButton = new Button(getContext());
        accessButton.setBackgroundResource(R.drawable.button_blue);
        accessButton.setTextColor(0xffffffff);
        accessButton.setText("Условия доступа");
        accessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the host through onTabSelected with the key "atc_drugs"; the host
                // decides what to open.
                openAccessConditions();
            }
        });
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params1.bottomMargin = ScreenMetrics.dpToPx(36);
        params1.leftMargin = ScreenMetrics.dpToPx(16);
        params1.rightMargin = ScreenMetrics.dpToPx(16);
        params1.gravity = Gravity.BOTTOM;
        accessButton.setLayoutParams(params1);
        container.addView(accessButton);

        FrameLayout.LayoutParams intList = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        intList.gravity = Gravity.BOTTOM;
        container.setLayoutParams(intList);
        addView(container);
        updateShadow();
        // Initial overlay state, hidden for paying users; setData applies the same rule again on
        // every data update.
        container.setVisibility(SubscriptionManager.getInstance().hasPurchase() ? View.GONE : View.VISIBLE);

        layoutManager = new LinearLayoutManager(getContext());
        drugList.setLayoutManager(layoutManager);

        // The flag only affects the showSection argument that onBindViewHolder passes to bind.
        adapter = new DrugsAdapter(true);
        drugList.setAdapter(adapter);

    }


    private void updateShadow() {
        // Null check because the field is declared Nullable, although the constructor assigns it
        // before the first call.
        if (shadowView != null)
            shadowView.setBackground(ViewHelper.createTopGradient());
    }

    private void openAccessConditions() {
        if (listener != null)
            listener.onTabSelected("atc_drugs");
    }


    private void initList(){

        setClickable(true);

        drugList = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        drugList.setLayoutParams(params);

        addView(drugList);
    }

    /**
     * Relies on adapter, container and statusText having been created by the constructor. Example:
     * with 12 drugs the status reads "В группе 12 препаратов." followed by the subscription line.
     */
    private void setData(ArrayList<Drug> drugs) {
        container.setVisibility(SubscriptionManager.getInstance().hasPurchase() ? View.GONE : View.VISIBLE);
        statusText.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", drugs.size()));

        // A new list is stored, so later changes to the caller's list do not alter what refresh
        // replays.
        this.drugs = new ArrayList<>();
        this.drugs.addAll(drugs);

        // Without a purchase the adapter gets an empty list, so only the header row is bound and
        // no drug names reach the screen. With a purchase it gets the caller's list itself.
        if(!SubscriptionManager.getInstance().hasPurchase()) {
            ArrayList<Drug> noDrugs = new ArrayList<>();

            adapter.setItems(noDrugs);
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(GONE);
            adapter.setItems(drugs);
        }

    }

    public void refresh() {
        setData(drugs);
    }

    /**
     * group_id is not checked here; MoleculeInfoView forwards only results whose id matches its
     * own group.
     */
    public void onDrugsLoaded(int group_id, ArrayList<Drug> drugs) {
        setData(drugs);
    }


    /**
     * Row 0 is a header built from InstructionsHeader, and each later row is a DrugListItemView
     * for items[position - 1].
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {
        private ArrayList<Drug> items = new ArrayList<>();
        private boolean showAds = false;

        public DrugsAdapter(boolean showAds) {
            this.showAds = showAds;
        }

        @Override
        public int getItemCount() {
            // One extra row for the header. Example: 3 drugs give 4 rows, and a null list still
            // gives the header alone.
            return items == null ? 1 : items.size() + 1;
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Default does nothing; the header row is bound through this signature with a null
             * drug.
             */
            void bind(Drug drug, boolean lastOfGroup, boolean showSection, boolean firstInList) {}

        }

        class DrugViewHolder extends BaseViewHolder {
            DrugListItemView drugView;
            Drug drug;

            DrugViewHolder(DrugListItemView itemView) {
                super(itemView);
                this.drugView = itemView;

                // The click reads the holder's drug field at tap time, so after recycling it
                // reports the drug bound most recently.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AtcDrugsView.this.listener != null)
                            AtcDrugsView.this.listener.onDrugSelected(drug);
                    }
                });
            }

            @Override
            void bind(Drug drug, boolean lastOfGroup, boolean showSection, boolean firstInList) {
                this.drug = drug;

                String price = "";

                String prodName = "";
                if (drug != null)
                    prodName = drug.nameRu;
                else
                    Log.e("info", "mItem.drug.isNull");

                // A price is built only for active drugs with at least one non-zero bound, and a
                // missing bound is filled from the other one by writing back into the Drug object.
                // Example: from 0 and to 150 become 150 and 150, shown as "150 руб.". From 100 and
                // to 250 gives "100 - 250 руб.".
                if (this.drug.is_active && (this.drug.priceFrom > 0 || this.drug.priceTo > 0)) {

                    if (this.drug.priceFrom == 0)
                        this.drug.priceFrom = this.drug.priceTo;

                    if (this.drug.priceTo == 0)
                        this.drug.priceTo = this.drug.priceFrom;

                    if (this.drug.priceFrom.equals(this.drug.priceTo))
                        price += this.drug.priceFrom;
                    else
                        price += this.drug.priceFrom + " - " + this.drug.priceTo;
                    price += " руб.";
                }

                // The "withdrawn from sale" section title goes on the first item if it is
                // inactive, or on any item whose is_active differs from the item before it.
                // Example: [active, active, inactive, inactive] puts the title only on index 2.
                // indexOf finds the first equal element, so duplicate entries resolve to that
                // first position.
                String groupTitle = items.indexOf(this.drug) == 0 ? (!this.drug.is_active ? "Препараты, выведенные из продажи" : null) : items.get(items.indexOf(this.drug)-1).is_active != this.drug.is_active ? "Препараты, выведенные из продажи" : null;

                drugView.bind(groupTitle, prodName, drug.nameRu, price, drug.is_reference, lastOfGroup);
            }
        }

        class AdViewHolder extends BaseViewHolder {
            InstructionsHeader adView;

            AdViewHolder(InstructionsHeader itemView) {
                super(itemView);
                this.adView = itemView;

                adView.setClickable(true);

                adView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logGoPremiumClick();
                        listener.onLinkOpened("atc_drugs_go_premium");
                    }
                });

                // The resource text is wrapped in a sparkle and a space on each side. The
                // underline from index 2 to length - 2 therefore covers only the resource text.
                String adsText = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";

                SpannableString spannableString = new SpannableString(adsText);
                spannableString.setSpan(new UnderlineSpan(), 2, adsText.length() - 2 , 0);

                adView.getTitleView().setText(spannableString);

            }

            @Override
            void bind(Drug drug, boolean lastOfGroup, boolean showSection, boolean firstInList) {
                if (AdsConfig.shouldShowAds()) {
                    adView.getTitleView().setVisibility(View.VISIBLE);
                } else {
                    adView.getTitleView().setVisibility(View.GONE);
                }
                adView.getTitleView().setVisibility(View.GONE);
            }
        }

        public void setItems(ArrayList<Drug> drugs) {
            // The adapter keeps the given list reference, and a null list becomes an empty one.
            // notifyDataSetChanged then rebinds every row.
            if (drugs != null)
                this.items = drugs;
            else this.items = new ArrayList<>();

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // Drugs are bound at position - 1. lastOfGroup is true only for the final drug: with 3
            // drugs, position 3 maps to index 2. The fourth argument compares position, not
            // position - 1, with the last index.
            boolean firstInList = position == 0;
            boolean lastInList = position == items.size() - 1;

            // position 0 is the header, drugs start at position 1
            if (position > 0) {
                holder.bind(items.get(position - 1),
                        (position - 1 != items.size() - 1 ? false : true),
                        showAds ? firstInList : false,
                        lastInList);
            } else {
                holder.bind(null, false, false, false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header and type 1 is a drug row; onCreateViewHolder switches on the
            // same values.
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // The header is created with this view's context, while drug rows use the parent
                // RecyclerView's context.
                InstructionsHeader adView = new InstructionsHeader(getContext());
                return new AdViewHolder(adView);
            }

            DrugListItemView itemView = new DrugListItemView(parent.getContext());

            return new DrugViewHolder(itemView);
        }
    }
}
