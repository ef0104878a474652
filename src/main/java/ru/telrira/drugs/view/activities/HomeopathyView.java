/*
 * Shows a full-screen list of Drug records that the app's shared data source loads, with a
 * toolbar, a shadow divider and an optional overlay on top. The constructor builds the children in
 * initViews, registers searchListener and asks for loadHomeopathy. The result arrives in
 * onHomeopathyLoaded and goes to DrugsAdapter.setData. Adapter row 0 is a premium banner and the
 * drugs follow it. Each drug row shows its name, a price range in rubles for active drugs that
 * have one, and a section header where the active flag changes from one drug to the next. Back,
 * menu, banner and row clicks go to the Listener interface declared at the end of the file.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.text.Spannable;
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

import core.Analytics;
import core.DataEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.view.DrugItemView2;
import ru.telrira.drugs.view.FrameContainerView;
import ru.telrira.drugs.view.ViewBackgrounds;
import ru.telrira.drugs.view.PremiumBannerView;

import theme.ThemeColors;

public class HomeopathyView extends com.google.android.material.internal.e_2 {

    private Toolbar toolbar;
    private View divider;
    private RecyclerView recyclerView;
    private DrugsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Receives this view's click events. The back-arrow and banner handlers call it directly,
     * while the menu and drug-row handlers check it for null first.
     */
    private Listener listener;

    /**
     * Created only when withOverlay is true, and stays null otherwise.
     */
    private FrameContainerView overlay;

    /**
     * initViews has to run before the toolbar and recyclerView are configured, because it creates
     * both of them.
     */
    public HomeopathyView(Context context, boolean withOverlay, Listener listener) {
        super(context);

        this.listener = listener;

        initViews();

        toolbar.setTitle("Гомеопатические средства");
        // The title uses ThemeColors.titleTextColor, while the subtitle keeps toolbarTextColor.
        toolbar.setTitleTextColor(ThemeColors.titleTextColor());
        toolbar.setSubtitleTextColor(ThemeColors.toolbarTextColor());
        toolbar.setNavigationIcon(ThemeColors.backIcon());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeopathyView.this.listener.onBackClick(HomeopathyView.this);
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);

        // Registered before loadHomeopathy is requested, so a result delivered to listeners
        // reaches this view's adapter.
        App.instance.get().data.addListener(searchListener);
        App.instance.get().data.loadHomeopathy();

        // The tools menu is inflated here, after the data request, and its action_vsl icon turns
        // gold when Dimens.theme is 1.
        toolbar.inflateMenu(R.menu.menu_tools);
        toolbar.getMenu().findItem(R.id.action_vsl).setIcon(ru.telrira.drugs.Dimens.theme == 1 ? R.drawable.medkit_gold : R.drawable.medkit);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                // Here action_vsl is reported as onFilterClick. Any other id returns false so that
                // default handling can take it.
                if (id == R.id.action_vsl) {
                    if (HomeopathyView.this.listener != null) {
                        HomeopathyView.this.listener.onFilterClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // Added last with MATCH_PARENT in both directions, so the overlay covers the rest of the
        // view.
        if (withOverlay) {
            overlay = new FrameContainerView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(lp);
            addView(overlay);
        }
    }

    /**
     * Creates the toolbar, list and divider. The list is offset by toolbarHeight plus 24dp, which
     * matches the toolbar's own top margin. The divider is offset by toolbarHeight plus
     * Dimens.statusBarHeight.
     */
    private void initViews() {

        // Being clickable lets this view consume touches on empty areas instead of passing them to
        // views beneath it.
        setClickable(true);
        setBackgroundColor(ThemeColors.backgroundColor());

        toolbar = new Toolbar(getContext());
        // Popup menus use the dark overlay only when Dimens.theme is 2.
        toolbar.setPopupTheme(Dimens.theme == 2 ?
                androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark
                : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setTitleTextColor(ThemeColors.titleTextColor());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        layoutParams.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(layoutParams);

        addView(toolbar);

        recyclerView = new RecyclerView(getContext());
        // New LayoutParams start with a topMargin of 0, so the two additions give toolbarHeight +
        // 24dp.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = layoutParams.topMargin + Dimens.toolbarHeight;
        layoutParams.topMargin = layoutParams.topMargin + Dimens.dp(24);
        recyclerView.setLayoutParams(layoutParams);
        addView(recyclerView);

        // Added after the list, so the 4dp shadow strip is drawn over the list's top edge.
        divider = new FrameLayout(getContext());
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        layoutParams.topMargin = layoutParams.topMargin + Dimens.toolbarHeight;
        layoutParams.topMargin = layoutParams.topMargin + Dimens.statusBarHeight;
        divider.setLayoutParams(layoutParams);
        divider.setBackground(ViewBackgrounds.toolbarShadow());
        addView(divider);

    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Only onSearchResult, which logs, and onHomeopathyLoaded, which fills the adapter, act. All
     * other callbacks are empty.
     */
    private DataEvents.SearchListener searchListener =
            new DataEvents.SearchListener() {
                @Override
                public void onSearchResult(SearchResult results) {
                    Log.d("DrugsList", "search result - " + results.items.size());
                }

                @Override
                public void onHomeopathyLoaded(ArrayList<Drug> iii) {
                    // Passes the delivered drugs to the adapter. A null list becomes empty inside
                    // setData.
                    adapter.setData(iii);
                }

                @Override
                public void onFtgLoaded(ArrayList<RefBookItem> list) {

                }

                @Override
                public void onGroupedDrugsLoaded(int i, LinkedHashMap<String, ArrayList<Drug>> linkedHashMap) {

                }

                @Override
                public void onRefItemsFound(RefItemsSearchResult searchResult) {

                }

                @Override
                public void onSearchCleared() {

                }

                @Override
                public void onRefItemsSearchFinished(RefItemsSearchResult searchResult) {

                }

                @Override
                public void onInstructionStateChanged(InstructionState isPdf) {

                }

                @Override
                public void onDrugLoaded(Drug drug) {

                }

                @Override
                public void onRefItemChildrenLoaded(String id, ArrayList<RefBookItem> items) {

                }

                @Override
                public void onPdfLoaded(PdfFile pdfFile) {

                }

                @Override
                public void onFileLoaded(FileData fileData) {

                }

                @Override
                public void onFileDownloaded(FileData fileData) {

                }

                @Override
                public void onFileDownloadFailed(FileData fileData) {

                }

                @Override
                public void onPdfDownloaded(PdfFile pdfFile) {

                }

                @Override
                public void onPdfDownloadFailed(PdfFile pdfFile) {

                }

                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onSuggestionsResult(SearchResult results) {

                }

                @Override
                public void onLoadingFinished() {

                }

                @Override
                public void onFavoritesLoaded(int i, LinkedHashMap<String, ArrayList<Drug>> linkedHashMap) {

                }

                @Override
                public void onDataUpdated() {

                }

                @Override
                public void onAtcItemsLoaded(String id, ArrayList<RefBookItem> items) {

                }

                @Override
                public void onDrugsPageLoaded(int i, ArrayList<Drug> linkedHashMap) {

                }

                @Override
                public void onConnectionError() {

                }

                @Override
                public void onRefItemsSearchUpdated(RefItemsSearchResult searchResult) {

                }

                @Override
                public void onHistoryLoaded(int i, LinkedHashMap<String, ArrayList<Drug>> linkedHashMap) {

                }

                @Override
                public void onAnalogsLoaded(int i, LinkedHashMap<String, ArrayList<Drug>> linkedHashMap) {

                }

                @Override
                public void onDrugSelected(String id, String name) {

                }

                @Override
                public void onInfoCardsLoaded(int action, LinkedHashMap<String, ArrayList<Drug>> linkedHashMap) {

                }

                @Override
                public void onSyncFinished() {

                }

                @Override
                public void onManufacturerDrugsLoaded(int i, LinkedHashMap<String, ArrayList<Drug>> linkedHashMap) {

                }

                @Override
                public void onDrugsFiltered(int i, ArrayList<Drug> drugs) {

                }

                @Override
                public void onDrugsSorted(int i, ArrayList<Drug> drugs) {


                }
            };

    /**
     * Row 0 is the premium banner, and row p > 0 shows mSearchResult[p - 1]. For example, 5 drugs
     * give 6 rows, and row 5 shows index 4.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {

        static final int TYPE_HEADER = 0;
        static final int TYPE_DRUG = 1;

        /**
         * Holds the list given to setData by reference. DrugViewHolder also looks up neighbours in
         * it to decide section headers.
         */
        private ArrayList<Drug> mSearchResult = new ArrayList<>();
        private boolean mShowHeaders;

        public DrugsAdapter(boolean mShowHeaders) {
            this.mShowHeaders = mShowHeaders;
        }

        @Override
        public int getItemCount() {
            // One extra row for the premium banner at the top
            return mSearchResult == null ? 1 : mSearchResult.size() + 1;
        }

        /**
         * Stores the list, or a new empty list for null, then redraws every row with
         * notifyDataSetChanged.
         */
        public void setData(ArrayList<Drug> iii) {

            if (iii != null) {
                mSearchResult = iii;
            } else {
                mSearchResult = new ArrayList<>();
            }

            notifyDataSetChanged();
        }

        /**
         * Position 0 binds the banner with null. Every other position binds the drug one index
         * lower, with the second argument true only for the final drug.
         */
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {

            boolean firstLetter = position == 0;
            boolean lastDrug = (position == mSearchResult.size() - 1);

            if (position > 0 ) {
                holder.bindItem(mSearchResult.get(position-1),
                        position - 1 != mSearchResult.size() - 1 ? false : true,
                        mShowHeaders && firstLetter,
                        lastDrug);
            } else {
                holder.bindItem(null, false, false, false);
            }
        }

        /**
         * TYPE_HEADER gets a PremiumBannerView in a SubscribeViewHolder, and any other type gets a
         * DrugItemView2 in a DrugViewHolder.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder result;

            View view;

            if (viewType == TYPE_HEADER) {
                view = new PremiumBannerView(getContext());
                SubscribeViewHolder holder = new SubscribeViewHolder((PremiumBannerView) view);
                result = holder;
            } else {
                view = new DrugItemView2(parent.getContext());

                DrugViewHolder holder = new DrugViewHolder((DrugItemView2) view);

                result = holder;
            }

            return result;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_DRUG;
        }

        /**
         * Shared base so both row types bind through one bindItem call. The base version does
         * nothing.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View view) {
                super(view);
            }

            void bindItem(Drug drug, boolean last, boolean firstLetter, boolean lastDrug) {
            }
        }

        /**
         * Banner row. A tap is first recorded with Analytics and then reported through
         * onPremiumClick.
         */
        class SubscribeViewHolder extends BaseViewHolder {

            PremiumBannerView premiumView;

            SubscribeViewHolder(PremiumBannerView premiumView) {
                super(premiumView);
                this.premiumView = premiumView;
                premiumView.setClickable(true);
                premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.trackPremiumClick();
                        listener.onPremiumClick();

                    }
                });
                // "✨ " and " ✨" are two UTF-16 chars each, so the underline from 2 to length - 2
                // covers only the subscription string.
                String text = "✨ " + getContext().getString(R.string.get_subscription) + " ✨";
                Spannable spannable = new SpannableString(text);
                spannable.setSpan(
                        new UnderlineSpan(),
                        2,
                        text.length() - 2,
                        0);
                premiumView.getTitleView().setText(spannable);
            }

            /**
             * Each bind hides the banner's title view.
             */
            @Override
            void bindItem(Drug drug, boolean last, boolean firstLetter, boolean lastDrug) {
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        /**
         * Drug row. The click listener reads the drug field at click time, so it reports the Drug
         * from the most recent bindItem.
         */
        class DrugViewHolder extends BaseViewHolder {

            DrugItemView2 drugView;

            DrugViewHolder(DrugItemView2 drugView) {
                super(drugView);
                this.drugView = drugView;


                drugView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDrugClick(drug);
                        }
                    }
                });
            }

            /**
             * Set on every bindItem call and read by the row's click listener.
             */
            Drug drug;

            @Override
            void bindItem(Drug drug, boolean last, boolean firstLetter, boolean lastDrug) {

                this.drug = drug;
                String price = "";
                String name = "";

                if (drug != null) {
                    name = drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                // A price is built only for an active drug with at least one positive bound. The
                // missing bound takes the other bound's value. The fill-in is written back into
                // the Drug object held in the adapter's list. For example, 0 and 150 becomes "150
                // руб.", and 100 and 150 becomes "100 - 150 руб.". The bounds are compared with
                // equals, so the range collapses to a single number whenever both values match.
                if (drug.is_active && (this.drug.priceFrom > 0 || this.drug.priceTo > 0)) {
                    // A missing bound of the price range takes the other bound
                    if (this.drug.priceFrom == 0) {
                        this.drug.priceFrom = this.drug.priceTo;
                    }
                    if (this.drug.priceTo == 0) {
                        this.drug.priceTo = this.drug.priceFrom;
                    }
                    price = (this.drug.priceFrom.equals(this.drug.priceTo) ?
                            "" + this.drug.priceFrom :
                            this.drug.priceFrom + " - " + this.drug.priceTo)
                            + " руб.";
                }

                // Section header where the list switches from active to withdrawn drugs
                boolean head = (mSearchResult.indexOf(this.drug) == 0) ?
                        !this.drug.is_active :
                        mSearchResult.get(mSearchResult.indexOf(this.drug)-1).is_active != this.drug.is_active;

                // Arguments in order: the header text (or null for no header), the name, nameRu
                // again, the price (empty when none was built), the reference flag and whether
                // this is the final drug.
                drugView.bind(
                        head ? "Препараты, выведенные из продажи" : null,
                        name,
                        this.drug.nameRu,
                        price,
                        this.drug.is_reference,
                        last
                );
            }
        }
    }

    /**
     * Callbacks raised by this view. onFilterClick comes from the toolbar's action_vsl item, and
     * onDrugClick passes the Drug bound to the tapped row.
     */
    public interface Listener {
        void onPremiumClick();

        void onBackClick(View view);

        void onFilterClick();

        void onDrugClick(Drug drug);
    }

}
