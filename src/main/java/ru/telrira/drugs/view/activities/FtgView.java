/*
 * Shows a full-screen list of reference-book items that the app's shared data source loads, with a
 * toolbar on top and an optional overlay container above everything. The constructor builds the
 * child views through initViews, registers searchListener with App.instance.get().data and then
 * asks for loadFtg. The loaded list arrives in onFtgLoaded and is passed to DrugsAdapter.setData.
 * The adapter keeps row 0 for a premium banner and shifts every item row down by one. Back-arrow,
 * toolbar menu, banner and item-row clicks are all forwarded to the DrugClickListener given to the
 * constructor.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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
import ru.telrira.drugs.view.FrameContainerView;
import ru.telrira.drugs.view.DrugItemView;
import ru.telrira.drugs.view.ViewBackgrounds;
import ru.telrira.drugs.view.PremiumBannerView;

import theme.ThemeColors;

/**
 * Child views are added in this order: toolbar, list, shadow divider and, when requested, the
 * overlay. Later children are drawn above earlier ones.
 */
public class FtgView extends com.google.android.material.internal.e_2 {

    private Toolbar toolbar;
    private View divider;
    private RecyclerView recyclerView;
    private DrugsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Receives all navigation and click events from this view. The back-arrow and banner handlers
     * call it directly, while the menu and item-row handlers check it for null first.
     */
    private DrugsListView.DrugClickListener callback;

    /**
     * Created only when the constructor's withOverlay flag is true, and stays null otherwise.
     */
    private FrameContainerView overlay;

    /**
     * initViews has to run first because the toolbar and recyclerView it creates are configured
     * straight after. The listener is registered before loadFtg is requested, so a result
     * delivered to listeners finds this view's adapter.
     */
    public FtgView(Context context, boolean withOverlay, DrugsListView.DrugClickListener callback) {
        super(context);

        this.callback = callback;

        initViews();

        toolbar.setTitle("Фармакотерапевтические группы");
        toolbar.setNavigationIcon(ThemeColors.backIcon());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FtgView.this.callback.onBackClick(FtgView.this);
            }
        });
        // The tools menu is inflated into the toolbar, and its action_vsl icon switches to the
        // gold drawable when Dimens.theme is 1.
        toolbar.inflateMenu(R.menu.menu_tools);
        toolbar.getMenu().findItem(R.id.action_vsl).setIcon(ru.telrira.drugs.Dimens.theme == 1 ? R.drawable.medkit_gold : R.drawable.medkit);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                // Only action_vsl is consumed here. Returning false for any other id leaves that
                // item to the default menu handling.
                if (id == R.id.action_vsl) {
                    if (FtgView.this.callback != null) {
                        FtgView.this.callback.onVslClick();
                    }
                    return true;
                }
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The constructor flag only feeds the firstLetter argument that onBindViewHolder passes to
        // bindItem.
        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);

        // Registers immediately instead of waiting for attachment, and records that it did so, so
        // that onAttachedToWindow does not add the same listener a second time.
        App.instance.get().data.addListener(searchListener);
        listenerAdded = true;
        App.instance.get().data.loadFtg();

        // Added last with MATCH_PARENT in both directions, so the overlay covers the toolbar and
        // the list.
        if (withOverlay) {
            overlay = new FrameContainerView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(lp);
            addView(overlay);
        }
    }

    /**
     * Creates the toolbar, list and divider. The list and the divider start at toolbarHeight plus
     * 24dp, which is where the toolbar ends, since the toolbar itself sits under a 24dp top
     * margin. For example, a 56dp toolbar puts both at 80dp.
     */
    private void initViews() {

        // Being clickable lets this view consume touches on its empty areas instead of passing
        // them through to whatever lies beneath it.
        setClickable(true);
        setBackgroundColor(ThemeColors.backgroundColor());

        toolbar = new Toolbar(getContext());
        // Toolbar popup menus use the dark overlay only when Dimens.theme is 2, and the light one
        // for every other theme value.
        toolbar.setPopupTheme(Dimens.theme == 2 ?
                androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark
                : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        // Keeps the title 80dp from the start edge whenever a navigation icon is shown.
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setTitleTextColor(ThemeColors.toolbarTextColor());
        toolbar.setSubtitleTextColor(ThemeColors.toolbarTextColor());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        layoutParams.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(layoutParams);

        addView(toolbar);

        recyclerView = new RecyclerView(getContext());
        // New LayoutParams start with a topMargin of 0, so the two additions below give exactly
        // toolbarHeight + 24dp.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = layoutParams.topMargin + Dimens.toolbarHeight;
        layoutParams.topMargin = layoutParams.topMargin + Dimens.dp(24);
        recyclerView.setLayoutParams(layoutParams);
        addView(recyclerView);

        // Added after the list, so the 4dp shadow strip is drawn over the list's top edge right
        // under the toolbar.
        divider = new FrameLayout(getContext());
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        layoutParams.topMargin = layoutParams.topMargin + Dimens.toolbarHeight;
        layoutParams.topMargin = layoutParams.topMargin + Dimens.dp(24);
        divider.setLayoutParams(layoutParams);
        divider.setBackground(ViewBackgrounds.toolbarShadow());
        addView(divider);

    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * True while searchListener is registered with the shared data source. The constructor and
     * onAttachedToWindow set it, and onDetachedFromWindow clears it.
     */
    private boolean listenerAdded;

    /**
     * Re-registers after a detach, so a view that comes back on screen keeps receiving loaded
     * data.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!listenerAdded) {
            App.instance.get().data.addListener(searchListener);
            listenerAdded = true;
        }
    }

    /**
     * Unregisters on detach so the shared data source stops calling into a view that is no longer
     * in a window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        App.instance.get().data.removeListener(searchListener);
        listenerAdded = false;
    }

    /**
     * Only onSearchResult, which logs, and onFtgLoaded, which fills the adapter, do anything.
     * Every other callback of the interface is left empty.
     */
    private core.DataEvents.SearchListener searchListener =
            new core.DataEvents.SearchListener() {
                @Override
                public void onSearchResult(SearchResult results) {
                    Log.d("DrugsList", "search result - " + results.items.size());
                }

                @Override
                public void onFtgLoaded(ArrayList<RefBookItem> ftg) {
                    // Hands the delivered list to the adapter. setData turns a null list into an
                    // empty one.
                    adapter.setData(ftg);
                }

                @Override
                public void onGroupedDrugsLoaded(int action, LinkedHashMap<String, ArrayList<Drug>> drugs) {

                }

                @Override
                public void onRefItemsFound(RefItemsSearchResult ray) {

                }

                @Override
                public void onSearchCleared() {

                }

                @Override
                public void onRefItemsSearchFinished(RefItemsSearchResult ray) {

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
                public void onHomeopathyLoaded(ArrayList<Drug> drugs) {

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
                public void onFavoritesLoaded(int action, LinkedHashMap<String, ArrayList<Drug>> drugs) {

                }

                @Override
                public void onDataUpdated() {

                }

                @Override
                public void onAtcItemsLoaded(String atc, ArrayList<RefBookItem> drugsFromFtg) {

                }

                @Override
                public void onDrugsPageLoaded(int action, ArrayList<Drug> drugs) {

                }

                @Override
                public void onConnectionError() {

                }

                @Override
                public void onRefItemsSearchUpdated(RefItemsSearchResult refItemsSearchResult) {

                }

                @Override
                public void onHistoryLoaded(int action, LinkedHashMap<String, ArrayList<Drug>> drugs) {

                }

                @Override
                public void onAnalogsLoaded(int action, LinkedHashMap<String, ArrayList<Drug>> drugs) {

                }

                @Override
                public void onDrugSelected(String atc, String drugName) {

                }

                @Override
                public void onInfoCardsLoaded(int action, LinkedHashMap<String, ArrayList<Drug>> infoCards) {

                }

                @Override
                public void onSyncFinished() {

                }

                @Override
                public void onManufacturerDrugsLoaded(int action, LinkedHashMap<String, ArrayList<Drug>> drugs) {

                }

                @Override
                public void onDrugsFiltered(int action, ArrayList<Drug> drugs) {

                }

                @Override
                public void onDrugsSorted(int action, ArrayList<Drug> drugs) {

                }
            };

    /**
     * Row 0 is always the premium banner, and rows 1..n map to mSearchResult indices 0..n-1. For
     * example, with 3 items getItemCount returns 4 and position 2 binds index 1.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {

        static final int TYPE_HEADER = 0;
        static final int TYPE_DRUG = 1;

        /**
         * Holds the very list passed to setData, not a copy of it.
         */
        private ArrayList<RefBookItem> mSearchResult = new ArrayList<>();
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
         * Stores the given list, or a new empty list for null, then redraws every row through
         * notifyDataSetChanged.
         */
        public void setData(ArrayList<RefBookItem> ftg) {

            if (ftg != null) {
                mSearchResult = ftg;
            } else {
                mSearchResult = new ArrayList<>();
            }

            notifyDataSetChanged();
        }

        /**
         * Position 0 binds the banner with a null item. Every other position binds the item one
         * index lower, with the second argument true only for the final item. For example, with 3
         * items, position 3 binds index 2 as last.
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
         * The type from getItemViewType decides the row. TYPE_HEADER gets a PremiumBannerView in a
         * SubscribeViewHolder, and anything else gets a DrugItemView in a DrugViewHolder.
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
                view = new DrugItemView(parent.getContext());

                DrugViewHolder holder = new DrugViewHolder((DrugItemView) view);

                result = holder;
            }

            return result;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_DRUG;
        }

        /**
         * Shared base so the adapter can bind either row type through one bindItem call. The base
         * version does nothing.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View view) {
                super(view);
            }

            void bindItem(RefBookItem item, boolean last, boolean firstLetter, boolean lastDrug) {
            }
        }

        /**
         * Banner row. A tap is first recorded with Analytics and then reported through
         * onPremiumClick with the fixed source tag "ftg_view_go_premium".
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
                        callback.onPremiumClick("ftg_view_go_premium");

                    }
                });
                // The text is two UTF-16 chars at each end ("✨ " and " ✨"). Spanning from 2 to
                // length - 2 underlines only the subscription string between them.
                String text = "✨ " + getContext().getString(R.string.get_subscription) + " ✨";
                Spannable spannable = new SpannableString(text);
                spannable.setSpan(
                        new UnderlineSpan(),
                        2,
                        text.length() - 2,
                        0);
                premiumView.getTitleView().setText(spannable);
            }

            @Override
            void bindItem(RefBookItem item, boolean last, boolean firstLetter, boolean lastDrug) {
                // Each bind hides the banner's title view.
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        /**
         * Item row. The click listener reads the item field at click time, so it reports _id and
         * ru of whichever item was bound most recently.
         */
        class DrugViewHolder extends BaseViewHolder {

            DrugItemView drugView;

            DrugViewHolder(DrugItemView drugView) {
                super(drugView);
                this.drugView = drugView;


                drugView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onFtgClick(item._id, item.ru);
                        }
                    }
                });
            }

            /**
             * Set on every bindItem call and read by the row's click listener.
             */
            RefBookItem item;

            @Override
            void bindItem(RefBookItem drug, boolean last, boolean firstLetter, boolean lastDrug) {

                // Stored first so the click listener and the displayed label refer to the same
                // item.
                this.item = drug;
                String name = "";

                if (drug != null) {
                    name = drug.ru;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                SpannableStringBuilder nameBuilder = new SpannableStringBuilder(item.ru);

                // last is true only for the list's final item, as computed in onBindViewHolder.
                drugView.bind(
                        nameBuilder,
                        last
                );
            }
        }
    }

}
