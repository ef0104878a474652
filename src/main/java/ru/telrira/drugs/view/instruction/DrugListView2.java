/*
 * Shows a full-screen list of homeopathic drugs below a toolbar, with a tappable premium header as
 * the first row. The constructor builds the toolbar, the list and a thin gradient strip. It then
 * registers dataListener with the app's pushManager and asks it to load homeopathy drugs. The
 * drugs arrive in onHomeopathyDrugs, which hands them to DrugAdapter and hides the optional
 * loading overlay. DrugAdapter shifts every drug down one row to make room for the header, and its
 * holders report taps through the Listener given to the constructor.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.DrugListItemView;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.LoadingView;
import ru.telrira.drugs.view.ViewHelper;

/**
 * Children are added in this order: toolbar, list, gradient strip and, when requested, the loading
 * overlay. Each gets FrameLayout.LayoutParams, and top margins alone set the vertical placement.
 */
public class DrugListView2 extends DrugFrame {

    private RecyclerView recycler;
    private LoadingView overlay;
    private Toolbar toolbar;
    private View footer;
    private DrugAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Receives every user action from this view. Navigation and premium clicks call it without a
     * null check, while search and drug clicks check for null first, so a non-null listener is
     * expected.
     */
    private Listener listener;

    public interface Listener {
        void onNavigationClick(View v);
        void onSearchClick();
        void onDrugClick(Drug drug);
        void onPremiumClick();
    }

    /**
     * When showLoadingOverlay is true, a full-size LoadingView is added and stays until
     * onHomeopathyDrugs sets it to GONE. dataListener is already assigned when this body runs,
     * because field initializers run right after super(context) returns.
     */
    public DrugListView2(Context context, boolean showLoadingOverlay, Listener listener) {
        super(context);
        this.listener = listener;
        buildViews();
        toolbar.setTitle("Гомеопатические средства");
        toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        toolbar.setSubtitleTextColor(ThemeResources.getHeaderColor());
        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Reports this list view itself rather than the navigation button v that was
                // tapped.
                DrugListView2.this.listener.onNavigationClick(DrugListView2.this);
            }
        });
        layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);

        // The adapter is created before dataListener is registered, because onHomeopathyDrugs writes
        // straight into it.
        adapter = new DrugAdapter(true);
        recycler.setAdapter(adapter);

        // Registering before the load starts on the next line lets that load report back to
        // dataListener.
        App.instance.get().pushManager.addListener(dataListener);
        App.instance.get().pushManager.loadHomeopathyDrugs();

        toolbar.inflateMenu(R.menu.search);
        // Theme 1 gets the light search icon, and every other theme gets the dark one.
        toolbar.getMenu().findItem(R.id.action_search).setIcon(ScreenMetrics.defaultTheme == 1 ? R.drawable.vector_outline_search_light_24px : R.drawable.vector_outline_search_dark_24px);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the search item is handled; returning false for any other id tells the
                // toolbar the click was not consumed.
                if (item.getItemId() == R.id.action_search) {
                    if (DrugListView2.this.listener != null) {
                        DrugListView2.this.listener.onSearchClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // The overlay is added after every other child with MATCH_PARENT size, so it spans the
        // whole frame.
        if (showLoadingOverlay) {
            overlay = new LoadingView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(params);
            addView(overlay);
        }
    }

    private void buildViews() {

        // A clickable frame consumes touches that land on its empty areas instead of letting them
        // reach views beneath it.
        setClickable(true);

        setBackgroundColor(ThemeResources.getBorderColor());

        toolbar = new Toolbar(getContext());
        // Theme 2 gets the dark popup overlay for the toolbar's menu, and every other theme gets
        // the light one.
        this.toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        this.toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        this.toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        // On Lollipop and newer the toolbar is moved down by a fixed 24dp. The list and the strip
        // below add the same offset, so all three stay aligned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            headerParams.topMargin = ScreenMetrics.dpToPx(24);
        }

        this.toolbar.setLayoutParams(headerParams);
        addView(this.toolbar);

        recycler = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The list fills the frame but starts below the toolbar. If toolbarHeight is 168 px and
        // dpToPx(24) returns 72, its top margin is 240 px on Lollipop and newer, and 168 px
        // before.
        params.topMargin = ScreenMetrics.toolbarHeight;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            params.topMargin = params.topMargin + ScreenMetrics.dpToPx(24);
        }
        recycler.setLayoutParams(params);

        addView(recycler);

        // A 4dp strip with a gradient background is added after the list, so it draws over the
        // list's top edge.
        footer = new FrameLayout(getContext());
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        footerParams.topMargin = ScreenMetrics.toolbarHeight;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // This offset uses the same fixed 24dp as the toolbar and the list, so the strip sits
            // on the toolbar's lower edge.
            footerParams.topMargin = footerParams.topMargin + ScreenMetrics.dpToPx(24);
        }
        footer.setLayoutParams(footerParams);
        footer.setBackground(ViewHelper.createBottomGradient());
        addView(footer);
    }

    /**
     * Returns the toolbar built in buildViews, which is non-null once the constructor has
     * finished.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Only onHomeopathyDrugs changes this view, and onSearchResult only logs the count. All other
     * callbacks are ignored.
     */
    private DrugRepository.DrugsListener dataListener = new DrugRepository.DrugsListener() {
        @Override
        public void onInitialized() {

        }

        @Override
        public void onRecentLoaded() {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onBookmarksGroupsLoaded() {

        }

        @Override
        public void onBookmarksGroupChanged(String key, String value) {

        }

        @Override
        public void onSearchResult(SearchResult searchResult) {
            // Only logs. searchResult and its items must be non-null here, or the size call
            // throws.
            Log.d("DrugsList", "search result - " + searchResult.items.size());
        }

        @Override
        public void onSearchResultUpdated() {

        }

        @Override
        public void onHomeopathySearchResult(SearchResult searchResult) {

        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult searchRefResult) {

        }

        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult searchRefResult) {

        }

        @Override
        public void onAtcSearchResult(RefItemsSearchResult searchRefResult) {

        }

        @Override
        public void onDrugInfo(Drug drug) {

        }

        @Override
        public void onInstructionChanged(InstructionState instructionState) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile file) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile file) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile file) {

        }

        @Override
        public void onMkb10Items(String ref, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onFtgItems(ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAtcItems(String ref, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> items) {
            // Every onHomeopathyDrugs call replaces the list. The callback carries nothing that
            // tells which request it answers.
            adapter.setItems(items);
            // overlay is null when the view was built without a loading overlay. GONE takes it out
            // of layout and touch handling, and later calls leave it hidden.
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
        }

        @Override
        public void onMoleculeDrugs(int page, ArrayList<Drug> items) {

        }

        @Override
        public void onDrugsByMolecule(int page, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onDrugsByFtg(int page, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onDrugsByForm(int page, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onFtgDrugs(int page, ArrayList<Drug> items) {

        }

        @Override
        public void onFtgDrugsByMolecule(int page, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onFtgDrugsByForm(int page, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onAtcDrugs(int page, ArrayList<Drug> items) {

        }

        @Override
        public void onAtcDrugsByForm(int page, LinkedHashMap<String, ArrayList<Drug>> items) {

        }
    };

    /**
     * Rows are the header at position 0 followed by the drugs in list order, so the drug index is
     * position - 1. showPremium is fixed at construction, and this view passes true.
     */
    public class DrugAdapter extends RecyclerView.Adapter<DrugAdapter.BaseHolder> {

        /**
         * Never null after construction: it starts empty, and setItems swaps a null argument for a
         * new empty list.
         */
        private ArrayList<Drug> items = new ArrayList<>();
        private final boolean showPremium;

        public DrugAdapter(boolean showPremium) {
            super();
            this.showPremium = showPremium;
        }

        @Override
        public int getItemCount() {
            // One extra row holds the header, so an empty list still shows the header alone, and 3
            // drugs give 4 rows.
            if (items == null) return 1;
            return items.size() + 1;
        }

        /**
         * Keeps the caller's list object itself, not a copy, so changes made to that list
         * elsewhere need another notify to show. notifyDataSetChanged rebinds every visible row.
         */
        public void setItems(ArrayList<Drug> items) {
            if (items != null) {
                this.items = items;
            }else {
                this.items = new ArrayList<>();
            }

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(DrugAdapter.BaseHolder holder, int position) {

            boolean isTopRow = position == 0;
            boolean isBottomRow = position == items.size() - 1;

            // Position 0 is the header and is bound with null and all flags false. For position p
            // > 0 the drug is items[p - 1], and isLast is true only for the final drug: with 3
            // drugs, position 3 binds items[2] with isLast true.
            if (position > 0) {
                position = position - 1;
                holder.bind(items.get(position), position == items.size() - 1, showPremium && isTopRow, isBottomRow);
            }else
            {
                holder.bind(null, false, false, false);
            }

        }

        // row 0 is the premium header, the rest are drugs
        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            return 1;
        }

        @Override
        public DrugAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            DrugAdapter.BaseHolder h;
            // viewType values follow getItemViewType. Each holder attaches its click listener once
            // in its constructor and bind only swaps the data, so recycled views keep a working
            // listener.
            if (viewType == 0) {
                v = new InstructionsHeader(getContext());
               h = new DrugAdapter.PremiumHolder((InstructionsHeader) v);
            }else
            {
                v = new DrugListItemView(parent.getContext());
                h = new DrugAdapter.DrugItemHolder((DrugListItemView) v);
            }
            return h;
        }


        /**
         * drug is replaced on every bind, so the click listener reports whichever drug the
         * recycled row currently shows.
         */
        class DrugItemHolder extends DrugAdapter.BaseHolder {

            DrugListItemView view;
            Drug drug;

            DrugItemHolder(DrugListItemView view) {
                super(view);

                this.view = view;

                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // listener here is DrugListView2's field, reached from the nested holder
                        // through the enclosing instances.
                        if (listener != null) {
                            listener.onDrugClick(drug);
                        }
                    }
                });
            }

            @Override
            void bind(Drug drug, boolean isLast, boolean isFirst, boolean isLastRow) {
                this.drug = drug;

                String title = "";
                if (drug != null) {
                    title = drug.nameRu;
                }else
                {
                    Log.e("info", "mItem.drug.isNull");
                }

                String price = "";
                // A price shows only for drugs still on sale with at least one positive bound. A
                // zero bound is filled from the other and written back into the Drug: priceFrom 0
                // and priceTo 350 give "350 руб.", and 120 and 350 give "120 - 350 руб.". equals
                // compares the boxed values, not references.
                if (this.drug.is_active && (this.drug.priceFrom > 0 || this.drug.priceTo > 0)) {
                    if (this.drug.priceFrom == 0) this.drug.priceFrom = this.drug.priceTo;
                    if (this.drug.priceTo == 0) this.drug.priceTo = this.drug.priceFrom;
                    price = "";
                    if (this.drug.priceFrom.equals(this.drug.priceTo)) {
                        price += this.drug.priceFrom;
                    } else {
                        price += this.drug.priceFrom + " - " + this.drug.priceTo;
                    }
                    price += " руб.";
                }


                // a section header goes before the first drug that is no longer sold
                boolean showHeader = items.indexOf(this.drug) == 0 ? !this.drug.is_active : items.get(items.indexOf(this.drug) - 1).is_active != this.drug.is_active;
                // showHeader is true for the first item when that item is inactive, and otherwise
                // whenever is_active differs from the previous item's. indexOf scans from the
                // start on each bind. For [active, active, inactive], only the third row gets this
                // title.
                String headerTitle = showHeader ? "Препараты, выведенные из продажи" : null;
                // isLast comes from onBindViewHolder and is true only for the last drug in the
                // list.
                view.bind(headerTitle, title, this.drug.nameRu, price, this.drug.is_reference, isLast);
            }
        }

        /**
         * The header row. A tap logs the premium click to analytics, then calls onPremiumClick
         * without a null check.
         */
        class PremiumHolder extends DrugAdapter.BaseHolder {

            InstructionsHeader view;

            PremiumHolder(InstructionsHeader view) {
                super(view);
                this.view = view;
                this.view.setClickable(true);
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger.logGoPremiumClick();
                        listener.onPremiumClick();
                    }
                });

                String title = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString spanString = new SpannableString(title);
                // ✨ is one UTF-16 char, so indices 2 to length - 2 underline only the text between
                // "✨ " and " ✨". A 10-char string gives a 14-char title underlined over 2..12.
                spanString.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);

                this.view.getTitleView().setText(spanString);

            }

            @Override
            void bind(Drug drug, boolean isLast, boolean isFirst, boolean isLastRow) {

                // Every bind hides the title text set in the constructor, while the header view
                // and its click listener remain.
                this.view.getTitleView().setVisibility(View.GONE);

            }
        }

        /**
         * Shared base so onBindViewHolder can call bind without checking the holder's type. This
         * default bind does nothing.
         */
        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View itemView) {
                super(itemView);
            }

            void bind(Drug drug, boolean isLast, boolean isFirst, boolean isLastRow) {

            }
        }
    }
}
