/*
 * Shows one level of a reference-book hierarchy as a toolbar-titled list fed by the app's shared
 * data manager. The constructor registers a listener with pushManager and requests items for the
 * given query. Only the onMkb10Items callback whose path equals that query fills the list and
 * hides the optional loading overlay. The adapter always puts a header row before the items.
 * Tapping an item that has children asks the navigation listener to open its next level, with the
 * id appended to the current path.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
 * Stores the query, which is used to match incoming results, and the path, which is shown as the
 * toolbar subtitle and extended when drilling into a child item.
 */
public class RefBooksLayout extends DrugFrame {
    private String path, title, query;
    private Toolbar toolbar;
    private View dividerView;
    private LoadingView loadingView;
    private DrugFrame.DrugActionListener navigationListener;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RefBookAdapter adapter;

    /**
     * Of all the repository callbacks, only onSearchResult (logging) and onMkb10Items do anything
     * here.
     */
    private DrugRepository.DrugsListener dataListener = new DrugRepository.DrugsListener() {
        @Override
        public void onInitialized() {

        }

        @Override
        public void onSearchResult(SearchResult result) {
            Log.d("DrugsList", "search result - " + result.items.size());
        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onDrugsByForm(int drugId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onAtcDrugsByForm(int drugId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onAtcSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onAtcItems(String containsAtcCode, ArrayList<RefBookItem> refBookItems) {

        }

        @Override
        public void onAtcDrugs(final int containsAtcCode, final ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgItems(ArrayList<RefBookItem> refBookItems) {

        }

        @Override
        public void onFtgDrugs(int ftgId, ArrayList<Drug> ftgDrugs) {

        }

        @Override
        public void onFtgDrugsByMolecule(int formNumber, LinkedHashMap<String, ArrayList<Drug>> drugsByMolecule) {

        }

        @Override
        public void onFtgDrugsByForm(int formNumber, LinkedHashMap<String, ArrayList<Drug>> drugsByForm) {

        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onMkb10Items(String urlPath, ArrayList<RefBookItem> refBookItems) {
            // Results for other paths are ignored, so responses meant for other screens sharing
            // the same pushManager don't replace this list.
            if (query.equals(urlPath)) {
                adapter.setItems(refBookItems);
                // loadingView exists only when the layout was built with useRefMenu, hence the
                // check.
                if (loadingView != null) {
                    loadingView.setVisibility(GONE);
                }
            }
        }

        @Override
        public void onHomeopathySearchResult(SearchResult result) {

        }

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsByMolecule(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> drugsByMolecule) {

        }

        @Override
        public void onMoleculeDrugs(int containsMkbCode, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsByFtg(int formNumber, LinkedHashMap<String, ArrayList<Drug>> drugsByForm) {

        }

        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onDrugInfo(Drug drug) {

        }

        @Override
        public void onInstructionChanged(InstructionState state) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile file) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile file) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile file) {

        }

        @Override
        public void onSearchResultUpdated() {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onRecentLoaded() {

        }

        @Override
        public void onBookmarksGroupsLoaded() {

        }

        @Override
        public void onBookmarksGroupChanged(String groupId, String groupName) {

        }
    };

    /**
     * initViews must run first, since the toolbar and recyclerView it creates are used right
     * after.
     */
    public RefBooksLayout(Context context, int searchBy, String query,
                          String title, String path, boolean useRefMenu,
                          DrugFrame.DrugActionListener navigationListener) {
        super(context);
        this.query = query;
        this.navigationListener = navigationListener;
        this.title = title;
        this.path = path;
        initViews();
        toolbar.setTitle(this.title);
        toolbar.setSubtitle(this.path);
        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow passes this layout to the listener, which can identify which
                // screen to close.
                navigationListener.onViewClicked(RefBooksLayout.this);
            }
        });

        // The search action is added only when there is no query, but the click listener below is
        // installed either way.
        if (TextUtils.isEmpty(query)) {
            toolbar.inflateMenu(R.menu.search);
            // Chooses the light-or-dark search icon variant based on whether defaultTheme is 1.
            toolbar.getMenu().findItem(R.id.action_search).setIcon(ScreenMetrics.defaultTheme == 1 ?
                    R.drawable.vector_outline_search_light_24px :
                    R.drawable.vector_outline_search_dark_24px);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Search taps are routed to onHome and reported as handled; any other item returns
                // false.
                if (item.getItemId() == R.id.action_search) {
                    if (RefBooksLayout.this.navigationListener != null) {
                        RefBooksLayout.this.navigationListener.onHome();
                    }
                    return true;
                }
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RefBookAdapter(true);
        recyclerView.setAdapter(adapter);

        // The listener is registered before the load request, so a result delivered during
        // loadMkb10 is not missed.
        App.instance.get().pushManager.addListener(dataListener);
        App.instance.get().pushManager.loadMkb10(this.query);

        // The loading overlay is added last so it draws above the toolbar and list until
        // onMkb10Items hides it.
        if (useRefMenu) {
            loadingView = new LoadingView(getContext());
            loadingView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            addView(loadingView);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Row 0 is always the header; item i appears at row i+1.
     */
    public class RefBookAdapter extends RecyclerView.Adapter<RefBookAdapter.BaseViewHolder> {
        private ArrayList<RefBookItem> items = new ArrayList<>();
        private boolean withDivider;

        public RefBookAdapter(boolean withDivider) {
            this.withDivider = withDivider;
        }

        @Override
        public int getItemCount() {
            // One extra row for the header. For example, 3 items give a count of 4, and an empty
            // list still shows the header.
            return items == null ? 1 : items.size() + 1;
        }


        /**
         * A null argument becomes an empty list, so the header stays. The list passed in is kept
         * by reference, not copied.
         */
        public void setItems(ArrayList<RefBookItem> items) {
            if (items != null) {
                this.items = items;
            } else {
                this.items = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            boolean mIsLastItem = false;
            boolean mIsFirstItem = (position == 0);
            boolean mIsLastPosition = (position == items.size() - 1);
            if (position > 0) {
                if ((position - 1) == items.size() - 1) {
                    mIsLastItem = true;
                }
                holder.bind(items.get(position - 1), mIsLastItem, withDivider ? mIsFirstItem : false, mIsLastPosition);
            } else {
                holder.bind(null, false, false, false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header and type 1 an item; onCreateViewHolder relies on these same
            // values.
            return position == 0 ? 0 : 1;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            if (type == 0) {
                InstructionsHeader header = new InstructionsHeader(getContext());
                return new PremiumViewHolder(header);
            } else {
                TextBlockView textBlockView = new TextBlockView(viewGroup.getContext());
                return new ItemViewHolder(textBlockView);
            }
        }


        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The default bind does nothing; the subclasses override it.
             */
            void bind(RefBookItem item, boolean lastItem, boolean beginOfGroup, boolean endOfGroup) {
            }
        }

        class PremiumViewHolder extends BaseViewHolder {
            InstructionsHeader premiumView;

            PremiumViewHolder(InstructionsHeader itemView) {
                super(itemView);
                this.premiumView = itemView;
                premiumView.setClickable(true);
                this.premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logGoPremiumClick();
                        navigationListener.onLinkOpened("mkb10_view_go_premium");
                    }
                });

                // The text is sparkle, space, string, space, sparkle. The underline runs from
                // index 2 to length-2, so it covers only the string and not the sparkles or
                // spaces.
                String text = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString spanString = new SpannableString(text);
                spanString.setSpan(new UnderlineSpan(), 2, text.length() - 2, 0);
                this.premiumView.getTitleView().setText(spanString);
            }

            @Override
            void bind(RefBookItem item,
                      boolean lastItem, boolean beginOfGroup, boolean endOfGroup) {
                // Every bind hides the title view, so the underlined text set in the constructor
                // is not shown once the row is bound.
                this.premiumView.getTitleView().setVisibility(GONE);
            }
        }

        class ItemViewHolder extends BaseViewHolder {
            RefBookItem item;
            TextBlockView block;

            ItemViewHolder(TextBlockView itemView) {
                super(itemView);
                this.block = itemView;
                // The click handler reads the field item, so it always acts on the item last
                // passed to bind.
                block.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != navigationListener) {
                            // Only items with children navigate. The new path is the current path
                            // plus "/" and the id; for example, path "P" and id "X" give "P/X".
                            if (item.hasChildren) {
                                outerAdapter().outerLayout().navigationListener.onRecordSaved(item.id,
                                        item.ru, path + "/" + item.id);
                            }
                        }
                    }
                });
            }

            @Override
            void bind(RefBookItem item,
                      boolean lastItem, boolean beginOfGroup, boolean endOfGroup) {
                this.item = item;
                if (null != this.item) {
                    String mItemText = this.item.ru;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }
                // Display text is the id, two spaces, then the Russian name. The spans below cover
                // exactly the id's characters, 0 to id.length().
                SpannableStringBuilder builder = new SpannableStringBuilder(this.item.id + "  " + this.item.ru);
                ForegroundColorSpan fcs = new ForegroundColorSpan(ThemeResources.getPrimaryColor());
                StyleSpan sS = new StyleSpan(android.graphics.Typeface.BOLD);
                // Items with children get their id in the primary color; every id is bold.
                if (this.item.hasChildren) {
                    builder.setSpan(fcs, 0, this.item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                builder.setSpan(sS, 0, this.item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // lastItem is passed to the block; the group flags this holder receives are not
                // used.
                this.block.setContent(builder, lastItem);
            }

            final RefBookAdapter outerAdapter() {
                return RefBookAdapter.this;
            }
        }

        final RefBooksLayout outerLayout() {
            return RefBooksLayout.this;
        }
    }

    /**
     * Stacks the toolbar, list and shadow strip by top margins inside this frame. The list and
     * divider start exactly where the toolbar ends.
     */
    private void initViews() {
        setClickable(true);
        setBackgroundColor(ThemeResources.getBorderColor());

        toolbar = new Toolbar(getContext());
        // Chooses the dark popup overlay when defaultTheme is 2, and the light one otherwise.
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark :
                R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        toolbar.setTitleTextColor(ThemeResources.getHeaderColor());
        toolbar.setSubtitleTextColor(ThemeResources.getHeaderColor());
        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(-1, ScreenMetrics.toolbarHeight);
        // On API 21 and later an extra 24dp top margin is added to the toolbar, the list and the
        // divider alike, so all three keep the same offsets.
        if (Build.VERSION.SDK_INT >= 21) {
            toolbarParams.topMargin = ScreenMetrics.dpToPx(24);
        }
        toolbar.setLayoutParams(toolbarParams);

        addView(toolbar);


        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.topMargin = ScreenMetrics.toolbarHeight;
        if (Build.VERSION.SDK_INT >= 21) {
            params.topMargin += ScreenMetrics.dpToPx(24);
        }
        recyclerView.setLayoutParams(params);
        addView(recyclerView);

        // The 4dp gradient strip is added after the list so it draws over the list's top edge just
        // below the toolbar.
        dividerView = new FrameLayout(getContext());
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(-1, ScreenMetrics.dpToPx(4));
        dividerParams.topMargin = ScreenMetrics.toolbarHeight;
        if (Build.VERSION.SDK_INT >= 21) {
            dividerParams.topMargin += ScreenMetrics.dpToPx(24);
        }
        dividerView.setLayoutParams(dividerParams);
        dividerView.setBackground(ViewHelper.createBottomGradient());
        addView(dividerView);
    }
}
