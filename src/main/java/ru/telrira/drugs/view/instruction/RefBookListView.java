/*
 * Shows a list of pharmacotherapeutic groups below a toolbar, with a tappable premium header as
 * the first row. The constructor builds the toolbar, the list and a gradient strip, registers
 * dataListener with the app's pushManager and starts loadFtg. Loaded items come back through
 * onFtgItems into RefBookAdapter. User actions go to the DrugFrame.DrugActionListener: navigation
 * to onViewClicked, the search menu item to onRefresh, a group row to onSectionSelected and the
 * header to onLinkOpened.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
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
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.LoadingView;
import ru.telrira.drugs.view.TextBlockView;
import ru.telrira.drugs.view.ViewHelper;

/**
 * Children are added in this order: toolbar, list, gradient strip and, when requested, the loading
 * overlay. Each gets FrameLayout.LayoutParams, with top margins setting the vertical placement.
 */
public class RefBookListView extends DrugFrame {

    private RecyclerView recycler;
    private LoadingView overlay;
    private Toolbar toolbar;
    private View footer;
    private RefBookAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Navigation and header clicks call this without a null check, while search and row clicks
     * check for null first, so a non-null listener is expected.
     */
    private DrugFrame.DrugActionListener listener;

    /**
     * When showLoadingOverlay is true, a full-size LoadingView is added last. Nothing in this
     * class changes its visibility afterwards.
     */
    public RefBookListView(Context context, boolean showLoadingOverlay, DrugFrame.DrugActionListener listener) {
        super(context);
        this.listener = listener;
        buildViews();
        toolbar.setTitle("Фармакотерапевтические группы");
        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports this view itself rather than the navigation button that was clicked.
                listener.onViewClicked(RefBookListView.this);
            }
        });
        toolbar.inflateMenu(R.menu.search);
        toolbar.getMenu().findItem(R.id.action_search).setIcon(ScreenMetrics.defaultTheme == 1 ? R.drawable.vector_outline_search_light_24px : R.drawable.vector_outline_search_dark_24px);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_search) {
                    if (listener != null) {
                        // The search menu item is routed to onRefresh on the listener.
                        listener.onRefresh();
                    }
                    return true;
                }
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);

        // The adapter has to exist before dataListener is registered, because onFtgItems
        // writes straight into it.
        adapter = new RefBookAdapter(true);
        recycler.setAdapter(adapter);

        // Registering first lets the loadFtg request on the next line report back to dataListener.
        // dataListener is already set here, because field initializers run right after
        // super(context).
        App.instance.get().pushManager.addListener(dataListener);
        App.instance.get().pushManager.loadFtg();

        if (showLoadingOverlay) {
            overlay = new LoadingView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            overlay.setLayoutParams(params);
            addView(overlay);
        }
    }

    private void buildViews() {

        // A clickable frame consumes touches on its empty areas instead of passing them to views
        // beneath it.
        setClickable(true);

        setBackgroundColor(ThemeResources.getBorderColor());

        toolbar = new Toolbar(getContext());
        // Theme 2 gets the dark popup overlay, and any other theme the light one. The title and
        // the subtitle both use the header color.
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        toolbar.setTitleTextColor(ThemeResources.getHeaderColor());
        toolbar.setSubtitleTextColor(ThemeResources.getHeaderColor());

        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        // On Lollipop and newer the toolbar is moved down a fixed 24dp. The list and the strip add
        // the same offset, so all three stay aligned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            headerParams.topMargin = ScreenMetrics.dpToPx(24);
        }
        toolbar.setLayoutParams(headerParams);
        addView(toolbar);

        recycler = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The list starts below the toolbar. If toolbarHeight is 168 px and dpToPx(24) returns 72,
        // the top margin is 240 px on Lollipop and newer, and 168 px before.
        params.topMargin = ScreenMetrics.toolbarHeight;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            params.topMargin = params.topMargin + ScreenMetrics.dpToPx(24);
        }
        recycler.setLayoutParams(params);
        addView(recycler);

        // A 4dp gradient strip is added after the list, so it draws over the list's top edge.
        footer = new FrameLayout(getContext());
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        footerParams.topMargin = ScreenMetrics.toolbarHeight;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            footerParams.topMargin = footerParams.topMargin + ScreenMetrics.dpToPx(24);
        }
        footer.setLayoutParams(footerParams);
        footer.setBackground(ViewHelper.createBottomGradient());
        addView(footer);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Only onFtgItems changes this view, and onSearchResult only logs the count. Every
     * other repository callback is ignored.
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
            // Only logs. searchResult and its items must be non-null, or the size call throws.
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
            // Replaces the whole adapter list with the loaded groups. A null list becomes an empty
            // one, which leaves only the header row.
            adapter.setItems(items);
        }

        @Override
        public void onAtcItems(String ref, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> items) {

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
     * Rows are the header at position 0 followed by the groups in list order, so the group index
     * is position - 1. This view passes true for showPremium.
     */
    public class RefBookAdapter extends RecyclerView.Adapter<RefBookAdapter.BaseHolder> {

        /**
         * Never null after construction: it starts empty, and setItems turns a null argument into
         * a new empty list.
         */
        private ArrayList<RefBookItem> items = new ArrayList<>();
        private final boolean showPremium;

        public RefBookAdapter(boolean showPremium) {
            super();
            this.showPremium = showPremium;
        }

        @Override
        public int getItemCount() {
            // One extra row holds the header, so 0 groups give 1 row and 5 groups give 6.
            if (items == null) return 1;
            return items.size() + 1;
        }

        /**
         * Keeps the caller's list object, not a copy, so later changes to it need another notify
         * to show. notifyDataSetChanged rebinds every visible row.
         */
        public void setItems(ArrayList<RefBookItem> items) {
            if (items != null) {
                this.items = items;
            }else {
                this.items = new ArrayList<>();
            }

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RefBookAdapter.BaseHolder holder, int position) {

            boolean isTopRow = position == 0;
            boolean isBottomRow = position == items.size() - 1;

            // Position 0 binds the header with null and all flags false. For p > 0 the item is
            // items[p - 1], and isLast is true only for the final group: with 5 groups, position 5
            // binds items[4] with isLast true.
            if (position > 0) {
                position = position - 1;
                holder.bind(items.get(position), position == items.size() - 1, showPremium && isTopRow, isBottomRow);
            }else
            {
                holder.bind(null, false, false, false);
            }

        }

        // row 0 is the premium header, the rest are reference book items
        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            return 1;
        }

        @Override
        public RefBookAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RefBookAdapter.BaseHolder h;
            // viewType values follow getItemViewType. Click listeners are attached once in each
            // holder's constructor and bind only swaps data, so recycled views keep them.
            if (viewType == 0) {
                v = new InstructionsHeader(getContext());
                h = new RefBookAdapter.PremiumHolder((InstructionsHeader) v);
            }else
            {
                v = new TextBlockView(parent.getContext());
                h = new RefBookAdapter.RefBookItemHolder((TextBlockView) v);
            }
            return h;
        }

        /**
         * item is replaced on every bind, so a tap reports the group the recycled row shows at
         * that moment.
         */
        class RefBookItemHolder extends RefBookAdapter.BaseHolder {

            TextBlockView view;
            RefBookItem item;

            RefBookItemHolder(TextBlockView view) {
                super(view);

                this.view = view;

                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // Passes the bound group's _id and its ru label to the listener.
                            listener.onSectionSelected(item._id, item.ru);
                        }
                    }
                });
            }

            @Override
            void bind(RefBookItem item, boolean isLast, boolean isFirst, boolean isLastRow) {
                this.item = item;

                String title = "";
                if (item != null) {
                    title = item.ru;
                }else
                {
                    Log.e("info", "mItem.drug.isNull");
                }

                // The row text is item.ru wrapped in a SpannableStringBuilder. isLast, true only
                // for the last group, is forwarded to setContent.
                SpannableStringBuilder str = new SpannableStringBuilder(this.item.ru);

                view.setContent(str, isLast);

            }
        }

        /**
         * The header row. A tap logs the premium click to analytics, then passes the fixed tag
         * "ftg_view_go_premium" to onLinkOpened.
         */
        class PremiumHolder extends RefBookAdapter.BaseHolder {

            InstructionsHeader view;

            PremiumHolder(InstructionsHeader view) {
                super(view);
                this.view = view;
                this.view.setClickable(true);
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger.logGoPremiumClick();
                        listener.onLinkOpened("ftg_view_go_premium");
                    }
                });

                String title = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString spanString = new SpannableString(title);
                // ✨ is one UTF-16 char, so indices 2 to length - 2 underline just the text between
                // the sparkles. A 10-char string gives a 14-char title underlined over 2..12.
                spanString.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);

                this.view.getTitleView().setText(spanString);

            }

            @Override
            void bind(RefBookItem item, boolean isLast, boolean isFirst, boolean isLastRow) {

                // Each bind hides the title set in the constructor, while the header and its click
                // listener stay.
                this.view.getTitleView().setVisibility(View.GONE);

            }
        }

        /**
         * Shared base so onBindViewHolder can call bind without checking the holder's type. The
         * default bind does nothing.
         */
        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View itemView) {
                super(itemView);
            }

            void bind(RefBookItem item, boolean isLast, boolean isFirst, boolean isLastRow) {

            }
        }
    }
}
