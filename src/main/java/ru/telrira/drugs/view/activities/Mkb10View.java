/*
 * Shows a full-screen list of reference-book items for one search query, with a toolbar above the
 * list. The constructor builds the views, registers searchListener with the app's data manager and
 * then requests the items for searchQuery. When onRefBookItemsLoaded reports the same query, the
 * result goes into DrugsAdapter and the loading overlay is hidden. DrugsAdapter puts a premium
 * banner at row 0 and shifts the items down by one row. Toolbar clicks, item clicks and banner
 * clicks are all forwarded to the listener passed to the constructor.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.R;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.e_2;

import core.Analytics;
import core.DataEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.Dimens;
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
 * A FrameLayout-style container, since children are positioned with FrameLayout.LayoutParams and
 * stacked in the order they are added.
 */
public class Mkb10View extends e_2 {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DrugsAdapter adapter;
    private FrameContainerView loadingView;
    private View bottomPanel;

    private int sourceId;
    private String searchQuery;
    /**
     * The one callback used by the navigation icon, the add menu item, item rows with children and
     * the premium banner.
     */
    private e_2.a_2 listener;

    private String title;
    /**
     * Also used as the path prefix passed on item clicks. For example, subtitle "K" and item id
     * "K12" give "K/K12".
     */
    private String subtitle;

    /**
     * The order of steps matters. initViews must run first because the toolbar and recyclerView it
     * creates are used right after. The loading overlay is added last, so it sits on top of every
     * other child. When needLoading is false, the list shows only the banner row until the result
     * arrives.
     */
    public Mkb10View(Context context, int sourceId, String searchQuery, String title, String subtitle, boolean needLoading,
                     e_2.a_2 listener) {
        super(context);

        this.sourceId = sourceId;
        this.searchQuery = searchQuery;
        this.listener = listener;
        this.title = title;
        this.subtitle = subtitle;

        initViews();

        toolbar.setTitle(this.title);
        toolbar.setSubtitle(this.subtitle);

        toolbar.setNavigationIcon(ThemeColors.navigationIcon());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.b(Mkb10View.this);
            }
        });

        // The add menu is inflated only when there is no search query. The item-click listener
        // below is set in both cases, but it has nothing to receive when the menu is not inflated.
        if (TextUtils.isEmpty(this.searchQuery)) {
            toolbar.inflateMenu(2131558404);
            Menu menu = toolbar.getMenu();
            MenuItem item = menu.findItem(ru.telrira.drugs.R.id.mnAdd);
            // Icon choice: theme value 1 picks the first drawable, and any other value picks the
            // second.
            item.setIcon(Dimens.theme == 1
                    ? 2131165648
                    : 2131165647
            );
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == ru.telrira.drugs.R.id.mnAdd) {
                    if (listener != null) {
                        listener.j();
                    }
                    return true;
                }
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);

        // The listener is registered before the load is requested, so it is already in place when
        // the data manager reports the result for this query.
        App.instanceRef.get().dataManager.addListener(searchListener);
        App.instanceRef.get().dataManager.loadRefBookItems(searchQuery);

        // The overlay is hidden in onRefBookItemsLoaded and is never removed, so later results
        // only keep it hidden.
        if (needLoading) {
            loadingView = new FrameContainerView(getContext());
            loadingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addView(loadingView);
        }
    }

    /**
     * Layout: the toolbar sits 24dp from the top. The list and a 4dp shadow strip both start at
     * toolbarHeight + 24dp. The strip is added after the list, so it draws over the list's top
     * edge. setClickable(true) makes this view consume touches instead of passing them to views
     * behind it.
     */
    private void initViews() {
        setClickable(true);
        setBackgroundColor(ThemeColors.backgroundColor());

        toolbar = new Toolbar(getContext());
        // The popup menu is dark only when Dimens.theme is 2; every other value gives the light
        // overlay.
        toolbar.setPopupTheme(
                Dimens.theme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light
        );

        // Title text starts 80dp from the start edge whenever a navigation icon is shown.
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));

        toolbar.setTitleTextColor(ThemeColors.toolbarTextColor());
        toolbar.setSubtitleTextColor(ThemeColors.toolbarTextColor());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
        lp.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(lp);
        addView(toolbar);

        recyclerView = new RecyclerView(getContext());
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = Dimens.toolbarHeight;
        lp.topMargin += Dimens.dp(24);
        recyclerView.setLayoutParams(lp);
        addView(recyclerView);

        bottomPanel = new FrameLayout(getContext());
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(4));
        lp.topMargin = Dimens.toolbarHeight;
        lp.topMargin += Dimens.dp(24);
        bottomPanel.setLayoutParams(lp);

        bottomPanel.setBackground(ViewBackgrounds.shadow());
        addView(bottomPanel);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Of all the callbacks, only onSearchResult (which just logs) and onRefBookItemsLoaded do
     * anything; the rest are empty.
     */
    private DataEvents.SearchListener searchListener = new DataEvents.SearchListener() {
        @Override
        public void onSearchResult(SearchResult result) {
            Log.d("DrugsList", "search result - " + result.items.size());
        }

        @Override
        public void onDrugsPageLoaded(int i, ArrayList<Drug> mDrugsIds) {

        }

        @Override
        public void onGroupedDrugsSorted(int i, LinkedHashMap<String, ArrayList<Drug>> mDrugsIds) {

        }

        @Override
        public void onGroupedDrugsFiltered(int i, LinkedHashMap<String, ArrayList<Drug>> mDrugsIds) {

        }

        @Override
        public void onGroupedDrugsLoaded(int i, LinkedHashMap<String, ArrayList<Drug>> mDrugsIds) {

        }

        @Override
        public void onSearchResultUpdated(SearchResult result) {

        }

        @Override
        public void onPdfFileReady(PdfFile file) {

        }

        @Override
        public void onFavoritesChanged() {

        }

        @Override
        public void onSettingsChanged() {

        }

        @Override
        public void onListsChanged() {

        }

        @Override
        public void onDataChanged() {

        }

        @Override
        public void onSyncFinished() {

        }

        @Override
        public void onListDrugsUpdated(int list_id, ArrayList<Drug> list) {

        }

        @Override
        public void onGroupedDrugsUpdated(int i, LinkedHashMap<String, ArrayList<Drug>> mDrugsIds) {

        }

        @Override
        public void onHistoryChanged() {

        }

        @Override
        public void onRefBookItemsUpdated(ArrayList<RefBookItem> result) {

        }

        @Override
        public void onSubtitleChanged(String subtitle, String field) {

        }

        @Override
        public void onRefBookItemsFound(String search, ArrayList<RefBookItem> result) {

        }

        @Override
        public void onRefBookItemsLoaded(String search, ArrayList<RefBookItem> result) {

            // The data manager may deliver item lists for other queries, and only an exact string
            // match with this view's query is applied. Mismatched results leave both the list and
            // the overlay unchanged.
            if (Mkb10View.this.searchQuery.equals(search)) {
                adapter.setData(result);
                if (loadingView != null) {
                    loadingView.setVisibility(GONE);
                }
            }

        }

        @Override
        public void onRefItemsSearchUpdated(RefItemsSearchResult result) {

        }

        @Override
        public void onRefItemsSearchFinished(RefItemsSearchResult result) {

        }

        @Override
        public void onRefItemsSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onListDrugIdsLoaded(int listId, LinkedHashMap<String, ArrayList<Drug>> ids) {

        }

        @Override
        public void onFileRemoved(FileData data) {

        }

        @Override
        public void onFileChanged(FileData data) {

        }

        @Override
        public void onFileReady(FileData data) {

        }

        @Override
        public void onPdfFileChanged(PdfFile data) {

        }

        @Override
        public void onPdfFileRemoved(PdfFile file) {

        }

        @Override
        public void onInstructionStateChanged(InstructionState data) {

        }

        @Override
        public void onDrugLoaded(Drug data) {

        }

        @Override
        public void onDrugsLoaded(ArrayList<Drug> drugs) {

        }

        @Override
        public void onListDrugsLoaded(int listId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onListDrugsGrouped(int listId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }
    };

    /**
     * Row 0 is always the premium banner, and row i for i > 0 shows mSearchResult.get(i - 1). With
     * 3 items, getItemCount is 4: one banner plus three item rows.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseHolder> {

        static final int TYPE_HEADER = 0;
        static final int TYPE_DRUG = 1;

        private ArrayList<RefBookItem> mSearchResult;
        private boolean mShowHeaders;

        public DrugsAdapter(boolean showHeaders) {
            mSearchResult = new ArrayList<>();
            mShowHeaders = showHeaders;
        }

        @Override
        public int getItemCount() {
            // Both the constructor and setData replace null with an empty list, so the count is
            // never below 1 and the banner row always exists.
            return mSearchResult == null ? 1 : mSearchResult.size() + 1;
        }

        /**
         * Stores the passed list itself, not a copy. notifyDataSetChanged then rebinds every
         * visible row, including the banner.
         */
        public void setData(ArrayList<RefBookItem> result) {
            if (result != null) {
                mSearchResult = result;
            } else {
                mSearchResult = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(Mkb10View.DrugsAdapter.BaseHolder baseHolder, int i) {
            boolean first = i == 0;
            boolean last = i == mSearchResult.size() - 1;
            if (i > 0) {
                baseHolder.bind(mSearchResult.get(i - 1),
                                (i - 1) == mSearchResult.size() - 1 ? true : false,
                                mShowHeaders ? first : false,
                                last
                );
            } else {
                baseHolder.bind(null, false, false, false);
            }
        }

        @Override
        public Mkb10View.DrugsAdapter.BaseHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The viewType comes from getItemViewType: TYPE_HEADER only at position 0, and
            // TYPE_DRUG everywhere else.
            if (i == TYPE_HEADER) {
                PremiumBannerView premiumBannerView = new PremiumBannerView(getContext());
                PremiumHolder premiumHolder = new PremiumHolder(premiumBannerView);
                return premiumHolder;
            }
            DrugItemView drugItemView = new DrugItemView(viewGroup.getContext());
            DrugItemHolder drugItemHolder = new DrugItemHolder(drugItemView);
            return drugItemHolder;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            return TYPE_DRUG;
        }

        /**
         * Common holder type, so a single adapter can return both row kinds. The default bind does
         * nothing, and each subclass overrides it.
         */
        class BaseHolder extends RecyclerView.ViewHolder {

            BaseHolder(View view) {
                super(view);
            }

            void bind(RefBookItem item, boolean last, boolean showHeader, boolean first) {
            }

        }

        class DrugItemHolder extends BaseHolder {

            DrugItemView itemView;
            /**
             * Updated on every bind, so the click listener always acts on the item currently shown
             * by this recycled holder.
             */
            RefBookItem item;

            DrugItemHolder(DrugItemView view) {
                super(view);
                itemView = view;
                // The click listener is attached once per holder and reads the item at click time.
                // Items without children ignore clicks. Otherwise listener.f receives the id, the
                // ru text and the subtitle path extended with the id.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null && item.hasChildren) {
                            outerAdapter().outerView().listener.f(item.id, item.ru,
                                    subtitle + "/" + item.id
                            );
                        }
                    }
                });
            }

            /**
             * Row text is the id, two spaces, then ru. For id "K12" and ru "Text" that gives "K12
             * Text", and the spans cover indices 0 to 3. The id is always bold, and it also gets
             * the accent color only when the item has children, which marks rows that respond to
             * clicks.
             */
            void bind(RefBookItem item, boolean last, boolean showHeader, boolean first) {
                this.item = item;
                if (item != null) {
                    String title = this.item.ru;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                SpannableStringBuilder text = new SpannableStringBuilder(
                        this.item.id + "  " + this.item.ru
                );
                ForegroundColorSpan styleIdSpan = new ForegroundColorSpan(ThemeColors.accentColor());
                StyleSpan styleTitleSpan = new StyleSpan(android.graphics.Typeface.BOLD);

                if (this.item.hasChildren) {
                    text.setSpan(styleIdSpan, 0, this.item.id.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                text.setSpan(styleTitleSpan, 0, this.item.id.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // The second argument is the flag that is true only for the final item row.
                itemView.setContent(text, last);
            }

            /**
             * Gives the click listener a path to the enclosing adapter and, through outerView, to
             * the Mkb10View that owns the listener.
             */
            private Mkb10View.DrugsAdapter outerAdapter() {
                return Mkb10View.DrugsAdapter.this;
            }

        }

        /**
         * The banner title is built once, in the constructor, and bind does not rebuild it.
         */
        class PremiumHolder extends BaseHolder {

            PremiumBannerView premiumView;

            PremiumHolder(PremiumBannerView view) {
                super(view);
                premiumView = view;
                view.setClickable(true);
                premiumView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Logs the analytics event first, then passes the fixed tag
                                // "mkb10_view_go_premium" to listener.h.
                                Analytics.logGoPremium();
                                listener.h("mkb10_view_go_premium");
                            }
                        }
                );

                String titleValue = "✨ " + getContext().getString(2131820792) + " ✨";

                final SpannableString title = new SpannableString(titleValue);
                // Each "✨" is one char, so each "✨ " wrapper is 2 chars, and the underline covers
                // only the inner text. If the string resource were "Go", the title would be "✨ Go
                // ✨" with length 6, and the underline would run from 2 to 4.
                title.setSpan(
                        new UnderlineSpan(), 2,
                        titleValue.length() - 2, 0
                );
                premiumView.getTitleView().setText(title);
            }

            /**
             * Every bind hides the title view, so the title set in the constructor stays hidden
             * once the row is bound.
             */
            void bind(RefBookItem item, boolean last, boolean showHeader, boolean first) {
                premiumView.getTitleView().setVisibility(GONE);
            }

        }

        /**
         * Reached from holders through outerAdapter, so DrugItemHolder can read the listener field
         * of the owning view.
         */
        private Mkb10View outerView() {
            return Mkb10View.this;
        }

    }


}
