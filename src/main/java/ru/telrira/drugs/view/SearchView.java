/*
 * Builds a drug search screen in code as a FrameLayout. A toolbar holds a collapsed search label
 * (searchContainer) that a tap expands into an EditText with a cancel label. One RecyclerView
 * shows either past queries (SearchHistoryAdapter) or results (SearchResultsAdapter). Which
 * adapter is attached drives the description text, theme re-attachment and history saving on
 * scroll. Typing calls pushManager.doSearch, and results arrive through setSearchResult or
 * refreshResults. Ad rows lazily create one banner AdView, which moves between rows, while
 * adListener swaps between the banner and a self-ad view.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.util.ThemeResources;

/**
 * Outside code drives this view through setSearchResult, setSearchHistory, refreshResults,
 * applyTheme and setListener. All child views are created in buildViews, which the constructor
 * calls.
 */
public class SearchView extends FrameLayout {

    private Toolbar toolbar;
    private TextView cancelView;
    private View gradientView;
    private EditText searchInput;
    private TextView searchLabel;
    private RecyclerView resultsList;
    private ImageView clearButton;
    private RecyclerView.LayoutManager layoutManager;
    private TextView descriptionView;
    private FastScroller fastScroller;
    private View notFoundView;
    private TextView notFoundText;
    private View selfAdView;
    private Button askButton;

    /**
     * The two adapter fields hold the two modes of resultsList. Many methods decide the current
     * mode by comparing resultsList.getAdapter() against these instances with equals.
     */
    private SearchHistoryAdapter historyAdapter;
    private SearchResultsAdapter searchResultsAdapter;
    private FrameLayout searchContainer;
    /**
     * The banner is created on the first bind of an ad row and then shared. Every ad row moves
     * this single instance into its own container.
     */
    private com.google.android.gms.ads.AdView adView;
    /**
     * Only assignment is true, in onAdLoaded, so once any banner has loaded, later load failures
     * no longer hide it.
     */
    private boolean adLoaded = false;

    /**
     * Registered with pushManager in the constructor. onInitialized is the only callback with a
     * body: it swaps the waiting message for the normal description once data is ready. Every
     * other callback is left empty.
     */
    private DrugRepository.DrugsListener drugsCallback = new DrugRepository.DrugsListener() {
        @Override
        public void onInitialized() {
            updateDescription();
        }

        @Override
        public void onRecentLoaded() {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onBookmarksGroupChanged(String uuid, String query) {

        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onBookmarksGroupsLoaded() {

        }

        @Override
        public void onAtcDrugs(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgDrugs(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugInfo(Drug drug) {

        }

        @Override
        public void onInstructionChanged(InstructionState instructionState) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile instruction) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile instruction) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile instruction) {

        }

        @Override
        public void onAtcItems(String id, ArrayList<RefBookItem> refBookItems) {

        }

        @Override
        public void onAtcDrugsByForm(int formId, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onDrugsByMolecule(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onAtcSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onMkb10Items(String id, ArrayList<RefBookItem> refBookItems) {

        }

        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onFtgItems(ArrayList<RefBookItem> refBookItems) {

        }

        @Override
        public void onFtgDrugsByMolecule(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgDrugsByForm(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult result) {

        }


        @Override
        public void onDrugsByFtg(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onMoleculeDrugs(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsByForm(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onHomeopathySearchResult(SearchResult result) {

        }

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> drugs) {

        }

        @Override
        public void onSearchResult(SearchResult result) {

        }

        @Override
        public void onSearchResultUpdated() {

        }
    };

    /**
     * Attached inside loadAd's delayed runnable. It toggles between adView and selfAdView so that
     * only one of them is visible in an ad row.
     */
    private com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
            // The flag is set before the visibility swap, so the failure branch below can tell
            // that a banner is already showing.
            adLoaded = true;
            if (selfAdView != null) {
                selfAdView.setVisibility(View.GONE);
            }
            adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // onAdLoaded sets adLoaded, so a failure after that leaves the banner in place. Only a
            // failure with nothing loaded yet swaps in the self ad.
            if (!adLoaded) {
                adView.setVisibility(View.GONE);
                if (selfAdView != null) {
                    selfAdView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAdClicked() {
            // Only clicks are reported to analytics. Open and close events are ignored.
            AnalyticsLogger.logBannerClick();
        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdClosed() {

        }
    };

    /**
     * With BOTTOM_TOP orientation the first color is at the bottom: fully transparent (ARGB 0)
     * fading up to the secondary color at the top. Used for the 4 dp strip under the toolbar, and
     * rebuilt in applyTheme so that it follows the current theme.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = {0, ThemeResources.getSecondaryColor()};
        return new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                colors);
    }

    /**
     * A plain request with no extra targeting. A fresh one is built for each load.
     */
    private com.google.android.gms.ads.AdRequest getAdRequest() {
        return new com.google.android.gms.ads.AdRequest.Builder().build();
    }

    /**
     * Chooses the text from pushManager.ready: the string resource when ready, otherwise an inline
     * HTML waiting message with a line break. Called from the constructor and again from
     * drugsCallback.onInitialized.
     */
    private void updateDescription() {
        if (App.instance.get().pushManager.ready) {
            descriptionView.setText(R.string.search_description);
        } else {
            descriptionView.setText(Html.fromHtml("Идет подготовка данных,<br>ожидание 5-10 сек"));
        }
    }

    /**
     * Order matters. Views are built before the listener is registered, so onInitialized always
     * finds descriptionView set. updateDescription then overwrites the default text that
     * buildViews set.
     */
    public SearchView(Context context) {
        super(context);

        // The self ad exists only when ads are enabled. Its layout depends on whether PrefsManager
        // is initialized. It is inflated without a parent and stays hidden until a banner load
        // fails.
        if (AdsConfig.shouldShowAds()) {
            if (PrefsManager.getInstance().isInitialized()) {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_lite_view, null);
            } else {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_view, null);
            }

            selfAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelfAdClicked();
                }
            });
            selfAdView.setVisibility(View.GONE);
        }

        buildViews();

        App.instance.get().pushManager.addListener(drugsCallback);

        updateDescription();
    }

    /**
     * Creates the banner with a size from ViewHelper and the configured unit id. The actual
     * request is posted 100 ms later. Ads are checked again at that point, and the banner is
     * hidden until onAdLoaded shows it.
     */
    private void loadAd() {
        if (!AdsConfig.shouldShowAds()) {
            return;
        }
        adView = new com.google.android.gms.ads.AdView(getContext());
        adView.setAdSize(ViewHelper.getAdSize(getContext()));
        adView.setAdUnitId(AdsConfig.getBannerAdUnitId());

        if (adView == null) {
            return;
        }
        adView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AdsConfig.shouldShowAds()) {
                    adView.setVisibility(View.GONE);
                    adView.loadAd(getAdRequest());
                    adView.setAdListener(adListener);
                }
            }
        }, 100);
    }

    /**
     * Each history row is a HistoryInstructionView showing one past query. Tapping a row re-runs
     * that query through the search input.
     */
    public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryBaseHolder> {

        private ArrayList<String> history;

        @Override
        public int getItemCount() {
            // A null history counts as empty, so setHistory(null) clears the list.
            return history == null ? 0 : history.size();
        }

        @Override
        public HistoryBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            HistoryInstructionView historyInstructionView = new HistoryInstructionView(getContext());
            return new HistoryItemHolder(historyInstructionView);
        }

        /**
         * Description visibility is changed only while this adapter is attached. It shows when the
         * history is null or empty, so the empty list area has text. The null check on getAdapter
         * matters because buildViews calls this before any adapter is set.
         */
        public void setHistory(ArrayList<String> history) {
            if (resultsList.getAdapter() != null) {
                if (resultsList.getAdapter().equals(historyAdapter)) {
                    descriptionView.setVisibility(history != null && history.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }

            this.history = history;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(HistoryBaseHolder holder, int position) {
            // The last row passes true so that it hides its divider line.
            holder.bind(history.get(position), position == history.size() - 1);
        }

        class HistoryItemHolder extends HistoryBaseHolder {

            HistoryInstructionView itemView;

            String query;

            /**
             * Typeface and text size are fixed when the holder is created, using the chat text
             * size plus 2 at that moment.
             */
            HistoryItemHolder(@NonNull HistoryInstructionView itemView) {
                super(itemView);
                this.itemView = itemView;
                this.itemView.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                this.itemView.getTitleView().setTextSize(PrefsManager.getChatTextSize() + 2);
            }

            @Override
            void bind(String query, boolean isLast) {
                this.query = query;

                // The click handler reads the query field at click time, so a recycled holder
                // always sends its current query. Setting the text fires afterTextChanged and so
                // starts a search. The caret moves to the end, and the query is recorded in
                // history.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null query becomes the empty string. Empty text takes the blank branch
                        // of afterTextChanged, which shows history instead of searching.
                        if (HistoryItemHolder.this.query == null) {
                            HistoryItemHolder.this.query = "";
                        }
                        searchInput.setText(HistoryItemHolder.this.query);
                        searchInput.setSelection(HistoryItemHolder.this.query.length());
                        App.instance.get().pushManager.addSearchHistory(HistoryItemHolder.this.query);
                    }
                });

                // The title is ellipsized at the end to fit the full screen width.
                itemView.getTitleView().setEllipsizedText(this.query, ScreenMetrics.screenWidth, TextUtils.TruncateAt.END);
                itemView.getLineView().setVisibility(isLast ? GONE : VISIBLE);

                itemView.getTitleView().setTextColor(ThemeResources.getShadowColor());
                itemView.getLineView().setBackgroundColor(ThemeResources.getBackgroundColor());


            }
        }

        /**
         * Base holder with a no-op bind. HistoryItemHolder overrides bind.
         */
        class HistoryBaseHolder extends RecyclerView.ViewHolder {
            HistoryBaseHolder(@NonNull View itemView) {
                super(itemView);
            }

            void bind(String title, boolean hideDivider) {

            }
        }

    }

    /**
     * Rows are an optional header at position 0 (a Review prompt) followed by result items. View
     * type 0 is the header, 1 is an ad item (isAd) and 2 is a normal item.
     */
    public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.BaseHolder> {

        private SearchResult result;

        /**
         * Set by setResult. True when the result comes from refreshResults and false when it comes
         * from setSearchResult.
         */
        boolean hasHeader = false;

        @Override
        public int getItemCount() {
            // A null result or item list gives zero rows even with hasHeader set, so the header
            // appears only with a non-null list. For example, a header and 3 items give 4 rows.
            if (result == null || result.items == null) {
                return 0;
            }
            int count = result.items.size();

            if(hasHeader){
                count++;
            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {

            if(hasHeader){
                if(position == 0){
                    return 0;
                } else{
                    position--;
                }
            }

            if(result.items.get(position).isAd){
                return 1;
            } else{
                return 2;
            }
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // For type 0 the root of R.layout.review is cast to Review, so that layout's root must
            // be a Review view.
            if(viewType == 0){
                View reviewView = LayoutInflater.from(parent.getContext()).inflate(R.layout.review, parent, false);
                return new ReviewHolder((Review)reviewView);
            } else if(viewType == 1){
                SizedFrameLayout adFrameLayout = new SizedFrameLayout(getContext(), 50);
                return new AdHolder(adFrameLayout);
            }else {

                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_lite, parent, false);
                return new ItemHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // The header binds with a null item. ReviewHolder.bind ignores every argument.
            if(hasHeader && position == 0){
                holder.bind(null, false, false, false);
                return;
            }
            if(hasHeader && position > 0){
                position--;
            }

            boolean isFirst = (position == 0);
            boolean isLast = (position == result.items.size() - 1);

            // Section edges mark where membership in objectType 1 changes. For example, with types
            // [2,1,1], index 1 gets start=true and end=false. Index 2 gets start=false and
            // end=true, since it is the last item.
            boolean startNewSection = isFirst;
            boolean endSection = isLast;

            if(position > 0){
                SearchItem prevItem = result.items.get(position - 1);
                SearchItem item = result.items.get(position);

                startNewSection = (prevItem.objectType == 1) != (item.objectType == 1);
            }
            if(position + 1 <= result.items.size() - 1){
                SearchItem item = result.items.get(position);
                SearchItem nextItem = result.items.get(position + 1);

                endSection = (item.objectType == 1) != (nextItem.objectType == 1);
            }

            // hideDivider is true only for the last item, so no divider is drawn after the final
            // row.
            holder.bind(result.items.get(position), position == result.items.size() - 1, startNewSection, endSection);
        }

        /**
         * Description visibility is changed only while this adapter is attached. Collections.sort
         * reorders result.items in place, so the caller's SearchResult object sees the new order
         * too.
         */
        public void setResult(SearchResult result, boolean hasHeader) {

            if (resultsList.getAdapter() != null) {
                if (resultsList.getAdapter().equals(searchResultsAdapter)) {
                    descriptionView.setVisibility(View.GONE);
                }
            }

            this.hasHeader = hasHeader;

            this.result = result;

            if(result != null && !hasHeader){
                // Sorting happens only for the headerless result. Items of type 1 and 2 form one
                // group and are ordered by title. That group is placed before all other items.
                Collections.sort(result.items, new Comparator<SearchItem>() {
                    @Override
                    public int compare(SearchItem o1, SearchItem o2) {
                        boolean isDrug1 = o1.objectType == 1 || o1.objectType == 2;
                        boolean isDrug2 = o2.objectType == 1 || o2.objectType == 2;

                        if(isDrug1 != isDrug2){
                            return isDrug1 ? -1 : 1;
                        }

                        // Null titles count as empty, so they sort first within their group.
                        // String.compareTo compares char values, so case matters: 'Б' sorts before
                        // 'а'.
                        String title1 = o1.title == null ? "" : o1.title;
                        String title2 = o2.title == null ? "" : o2.title;
                        return title1.compareTo(title2);
                    }
                });
            }

            notifyDataSetChanged();
        }

        /**
         * Base holder with a no-op bind. Each subclass overrides bind with its own row logic.
         */
        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(@NonNull View itemView) {
                super(itemView);
            }

            void bind(SearchItem item, boolean hideDivider, boolean startNewSection, boolean endSection){

            }
        }

        /**
         * Child views are looked up once. Colors and text sizes (chat size +2 for the title, −2
         * for subtitle and type) are applied at creation, so theme or size changes need the
         * holders rebuilt.
         */
        class ItemHolder extends BaseHolder {

            View itemView;
            DrugIconView iconView;
            TextView titleView;
            TextView subtitleView;
            TextView typeView;

            View dividerView;

            SearchItem item;

            View fullWidthDividerView;


            ItemHolder(@NonNull View itemView) {
                super(itemView);


                this.itemView = itemView;

                iconView = itemView.findViewById(R.id.icon_view);
                titleView = itemView.findViewById(R.id.title_view);
                subtitleView = itemView.findViewById(R.id.subtitle_view);
                typeView = itemView.findViewById(R.id.type_view);
                dividerView = itemView.findViewById(R.id.divider_view);
                fullWidthDividerView = itemView.findViewById(R.id.full_width_divider_view);

                typeView.setTextColor(ThemeResources.getPrimaryColor());
                titleView.setTextColor(ThemeResources.getShadowColor());
                subtitleView.setTextColor(ThemeResources.getStrokeColor());
                dividerView.setBackgroundColor(ThemeResources.getBackgroundColor());
                fullWidthDividerView.setBackgroundColor(ThemeResources.getBackgroundColor());

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() + 2);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() - 2);
                typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() - 2);
            }

            @Override
            void bind(SearchItem searchItem, boolean hideDivider, boolean startNewSection, boolean endSection){

                // The title is stored on the row under R.id.fast_scroll_tag, and the icon is given
                // the title through DrugIconView.setId.
                itemView.setTag(R.id.fast_scroll_tag, searchItem.title);

                // Kept in a field so that the click handler below reads the item bound most
                // recently, not the one from the first bind.
                this.item = searchItem;

                if (iconView != null) {
                    iconView.setId(searchItem.title);
                }

                // The click listener goes on the inner clickable_view, not the row root. It is
                // replaced on every bind.
                itemView.findViewById(R.id.clickable_view).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClicked(item);
                        }
                    }
                });

                // Both views are reset to hidden on every bind, so a recycled row never keeps
                // state from a previous item.
                typeView.setVisibility(View.GONE);
                fullWidthDividerView.setVisibility(View.GONE);

                titleView.setText(searchItem.title);

                if (searchItem.number > 0 && searchItem.objectType == 2) {

                    // Further examples: 112 gives 12 mod 100, which is in the 11 to 14 range, so
                    // "препаратов". 102 gives 2 mod 100, which falls to the last-digit rule, so
                    // "препарата".
                    String number = String.valueOf(item.number);

                    // The noun form follows the last digit, except that 11 to 14 (mod 100) give
                    // "препаратов": 1 gives "препарат", 2 to 4 give
                    // "препарата", and anything else gives "препаратов". For example, 21 → "21
                    // препарат", 3 → "3 препарата", 5 → "5 препаратов".
                    if (searchItem.number % 100 >= 11 && searchItem.number % 100 <= 14) {
                        number += " препаратов";
                    } else if (searchItem.number % 10 == 1) {
                        number += " препарат";
                    } else if (searchItem.number % 10 == 2 || searchItem.number % 10 == 3 || searchItem.number % 10 == 4) {
                        number += " препарата";
                    } else {
                        number += " препаратов";
                    }

                    // The final subtitle reads, for example, "Активное вещество - 3 препарата", in
                    // the link color and bold.
                    number = "Активное вещество - " + number;

                    subtitleView.setText(number);
                    titleView.setText(searchItem.title);
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setTextColor(ThemeResources.getLinkColor());
                    subtitleView.setTypeface(null, Typeface.BOLD);


                } else if (item.number > 0 && item.objectType == 1) {
                    subtitleView.setText("гомеопатическое средство");
                    subtitleView.setTextColor(0xffd50000);
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setTypeface(null, Typeface.BOLD);
                }else {
                    subtitleView.setVisibility(View.GONE);
                }

                dividerView.setVisibility(hideDivider ? View.GONE : View.VISIBLE);

                // The type label depends only on objectType. It is 1 for "Препарат" and 2 for
                // "Активное вещество". Other values keep whatever text the holder had before.
                if(searchItem.objectType == 1) {
                    typeView.setText("Препарат");
                } else if(searchItem.objectType == 2) {
                    typeView.setText("Активное вещество");
                }
            }
        }

        /**
         * Wraps the header Review view. It is reset once at creation, and its two callbacks
         * forward to the outer listener only when one is set.
         */
        public class ReviewHolder extends BaseHolder{

            Review review;

            View lineView;

            ReviewHolder(@NonNull Review itemView) {
                super(itemView);
                this.review = itemView;
                this.lineView = itemView.findViewById(R.id.line);

                this.lineView.setBackgroundColor(ThemeResources.getBackgroundColor());

                this.review.reset();
                this.review.setListener(new Review.Listener() {
                    @Override
                    public void onPlayYes() {
                        if(listener != null){
                            listener.onReviewRequested();
                        }
                    }

                    @Override
                    public void onReportYes() {
                        if(listener != null){
                            listener.onReviewClosed();
                        }
                    }
                });
            }

            @Override
            void bind(SearchItem item, boolean hideDivider, boolean startNewSection, boolean endSection){
                // Binding only asks the Review to refresh. The item and flag arguments do not
                // matter for the header.
                this.review.refresh();
            }
        }

        /**
         * Every ad row shares the one adView and the one selfAdView. Each bind moves them into its
         * own SizedFrameLayout.
         */
        public class AdHolder extends BaseHolder{
            SizedFrameLayout adContainer;

            AdHolder(@NonNull View itemView) {
                super(itemView);
                adContainer = (SizedFrameLayout)itemView;
            }

            @Override
            void bind(SearchItem item, boolean hideDivider, boolean startNewSection, boolean endSection){
                // The first ad row to bind creates the banner through loadAd.
                if (adView == null) {
                    loadAd();
                }

                // A View can have only one parent, and addView throws if it already has one. So
                // the container is emptied and both ad views are detached from any previous row
                // first.
                if(adContainer.getChildCount() > 0){
                    adContainer.removeAllViews();
                }

                if (adView.getParent() != null) {
                    ((ViewGroup)adView.getParent()).removeView(adView);
                }

                if(selfAdView != null && selfAdView.getParent() != null){
                    ((ViewGroup)selfAdView.getParent()).removeView(selfAdView);
                }

                // One LayoutParams instance, centered with 24 dp above and below, is shared by the
                // banner and the self ad.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                layoutParams.topMargin = ScreenMetrics.dpToPx(24);
                layoutParams.bottomMargin = ScreenMetrics.dpToPx(24);
                adView.setLayoutParams(layoutParams);

                // The container is sized from the banner's ad size height before the banner is
                // added.
                adContainer.setMSize(adView.getAdSize().getHeight());
                adContainer.addView(adView);

                // The self ad sits in the same frame as the banner. adListener's visibility
                // changes decide which of the two is visible.
                if(selfAdView != null){
                    selfAdView.setLayoutParams(layoutParams);
                    adContainer.addView(selfAdView);
                }
            }
        }
    }

    /**
     * Collapses the expanded search: hides the keyboard, shows the label and hides the input and
     * cancel label. The typed text is saved to history before being cleared. Clearing fires
     * afterTextChanged, which switches to history, and refreshResults then switches back to the
     * stored result with its header.
     */
    private void openSearch() {
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Expanding asks for the keyboard 300 ms after the tap. A collapse within that
                // time would get the keyboard back, so it is hidden again after the same delay.
                hideKeyboard();
            }
        }, 300);

        hideKeyboard();
        searchContainer.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);

        App.instance.get().pushManager.addSearchHistory(searchInput.getText().toString());
        searchInput.setText("");
        searchInput.clearFocus();

        refreshResults();
    }

    /**
     * Acts only in the collapsed state (label visible). It shows pushManager.searchResult with the
     * header row, so that list is not sorted.
     */
    public void refreshResults() {
        if (searchContainer.getVisibility() == View.VISIBLE) {
            searchResultsAdapter.setResult(App.instance.get().pushManager.searchResult, true);
            // The adapter is re-attached only when it differs, so an unchanged adapter keeps its
            // scroll position.
            if (!resultsList.getAdapter().equals(searchResultsAdapter)) {
                resultsList.setAdapter(searchResultsAdapter);
            }
        }
    }

    /**
     * FrameLayout draws later children on top, so the add order sets stacking. From bottom to top:
     * description, toolbar, cancel label, results list, gradient strip, clear button, then the
     * not-found panel.
     */
    private void buildViews() {
        descriptionView = new TextView(getContext());
        descriptionView.setText(R.string.search_description);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setFocusable(true);
        descriptionView.setClickable(true);
        // The description is centered with 64 dp side margins so that long text wraps in the
        // middle of the screen.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = ScreenMetrics.dpToPx(64);
        layoutParams.rightMargin = ScreenMetrics.dpToPx(64);
        descriptionView.setLayoutParams(layoutParams);
        addView(descriptionView);

        toolbar = new Toolbar(getContext());
        // The list and the gradient strip both use toolbarHeight as their top margin, so they
        // start right under the toolbar.
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        layoutParams1.topMargin = 0;
        toolbar.setLayoutParams(layoutParams1);
        addView(toolbar);

        // The collapsed search box lives inside the toolbar. Its click handler below expands it
        // into searchInput.
        searchContainer = new FrameLayout(getContext());
        searchContainer.setBackgroundResource(R.drawable.search_background);
        Toolbar.LayoutParams layoutParams7 = new Toolbar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams7.topMargin = ScreenMetrics.dpToPx(8);
        layoutParams7.bottomMargin = ScreenMetrics.dpToPx(8);
        layoutParams7.leftMargin = ScreenMetrics.dpToPx(16);
        layoutParams7.rightMargin = ScreenMetrics.dpToPx(8);
        searchContainer.setLayoutParams(layoutParams7);
        toolbar.addView(searchContainer);

        searchLabel = new TextView(getContext());
        searchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        searchLabel.setText(R.string.search_drugs);
        searchLabel.setTextColor(0xfe3c4043);
        searchLabel.setGravity(Gravity.CENTER);
        searchLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LayoutParams iconFrameLayoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        iconFrameLayoutParams1.gravity = Gravity.CENTER;
        searchLabel.setLayoutParams(iconFrameLayoutParams1);
        searchContainer.addView(searchLabel);

        // The input is hidden until the box is expanded. An 80 dp right margin leaves room for the
        // cancel label, and 56 dp of right padding keeps text off the edge.
        searchInput = new EditText(getContext());
        searchInput.setBackgroundResource(R.drawable.search_background);
        searchInput.setHint(R.string.search_hint);
        Toolbar.LayoutParams layoutParams5 = new Toolbar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams5.topMargin = ScreenMetrics.dpToPx(8);
        layoutParams5.bottomMargin = ScreenMetrics.dpToPx(8);
        layoutParams5.leftMargin = ScreenMetrics.dpToPx(16);
        layoutParams5.rightMargin = ScreenMetrics.dpToPx(80);
        searchInput.setLayoutParams(layoutParams5);
        searchInput.setVisibility(View.GONE);
        searchInput.setPadding(ScreenMetrics.dpToPx(20), 0, ScreenMetrics.dpToPx(56), 0);
        searchInput.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        searchInput.setMaxLines(1);
        toolbar.addView(searchInput);

        cancelView = new TextView(getContext());
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelView.setText("Отмена");
        cancelView.setTextColor(ThemeResources.getPrimaryColor());
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        // Pinned to the top right, 52 dp high and 48 dp from the right edge. Shown only while
        // search is expanded.
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ScreenMetrics.dpToPx(52));
        layoutParams4.rightMargin = ScreenMetrics.dpToPx(48);
        layoutParams4.gravity = Gravity.TOP | Gravity.RIGHT;
        cancelView.setLayoutParams(layoutParams4);
        cancelView.setVisibility(View.VISIBLE);
        addView(cancelView);

        cancelView.setClickable(true);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel collapses the search through openSearch. It does not close the screen.
                openSearch();
            }
        });

        resultsList = new RecyclerView(getContext());
        LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams2.topMargin = ScreenMetrics.toolbarHeight;
        resultsList.setLayoutParams(layoutParams2);
        addView(resultsList);

        gradientView = new View(getContext());
        gradientView.setBackground(getToolbarGradientDrawable());
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        layoutParams.topMargin = ScreenMetrics.toolbarHeight;
        gradientView.setLayoutParams(layoutParams);
        addView(gradientView);

        // A 48 dp square close icon, 120 dp from the right. afterTextChanged keeps it visible only
        // while the input has non-blank text.
        clearButton = new ImageView(getContext());
        clearButton.setImageResource(R.drawable.vector_close_accent_24dp);
        clearButton.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));
        clearButton.setClickable(true);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        layoutParams3.gravity = Gravity.RIGHT;
        layoutParams3.topMargin = ScreenMetrics.dpToPx(4);
        layoutParams3.rightMargin = ScreenMetrics.dpToPx(120);
        clearButton.setLayoutParams(layoutParams3);
        addView(clearButton);

        // The view starts collapsed: label box visible, input and cancel hidden.
        searchContainer.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);

        searchContainer.setClickable(true);
        // Expanding attaches the history adapter, hides the description and swaps the label for
        // the input and cancel label. The keyboard is requested 300 ms later.
        searchContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resultsList.setAdapter(historyAdapter);
                descriptionView.setVisibility(GONE);
                searchContainer.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.VISIBLE);
                searchInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                }, 300);
            }
        });

        // The navigation click collapses an expanded search, or asks the listener to close when
        // the search is already collapsed.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch();
            }
        });

        // Tapping the description behaves like tapping the search box, so it also expands.
        descriptionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchContainer.performClick();
            }
        });

        toolbar.inflateMenu(R.menu.clear_search_history);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        clearButton.setVisibility(GONE);


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the clear-history item acts. Returning false reports the click as
                // unhandled.
                if (item.getItemId() == R.id.clear_search_history) {
                    App.instance.get().pushManager.clearSearchHistory();
                }

                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        resultsList.setLayoutManager(layoutManager);

        historyAdapter = new SearchHistoryAdapter();
        // Loaded before any adapter is attached to the list, so setHistory skips its description
        // update here.
        setSearchHistory(App.instance.get().pushManager.getSearchHistory());

        searchResultsAdapter = new SearchResultsAdapter();

        // Any scroll state change while results are shown records the current text in history, so
        // scrolling through results counts as accepting the query.
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (resultsList.getAdapter().equals(searchResultsAdapter)) {
                    App.instance.get().pushManager.addSearchHistory(searchInput.getText().toString());
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Blank or whitespace-only text switches back to history and hides the not-found
            // panel. Other text is sent untrimmed to doSearch. The results come back through
            // setSearchResult, not here.
            @Override
            public void afterTextChanged(Editable s) {
                if (searchInput.getText().toString().trim().isEmpty()) {
                    clearButton.setVisibility(GONE);
                    if (!resultsList.getAdapter().equals(historyAdapter)) {
                        resultsList.setAdapter(historyAdapter);
                    }
                    notFoundView.setVisibility(GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    App.instance.get().pushManager.doSearch(searchInput.getText().toString());
                }
            }
        });

        // Results mode is the initial adapter, so the equals checks elsewhere always see a
        // non-null adapter from here on.
        resultsList.setAdapter(searchResultsAdapter);

        fastScroller = FastScroller.create(resultsList, 0);


        // Inflated without a parent, so its layout parameters are set by hand before it is added
        // on top of all other children.
        notFoundView = LayoutInflater.from(getContext()).inflate(R.layout.not_found_view, null);
        FrameLayout.LayoutParams layoutParams6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams6.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams6.topMargin = ScreenMetrics.dpToPx(64);
        notFoundView.setLayoutParams(layoutParams6);
        addView(notFoundView);

        askButton = notFoundView.findViewById(R.id.ask_button);
        askButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

                if (listener != null) {
                    // The question is built from the trimmed input text, and the keyboard is
                    // hidden first.
                    listener.onAskQuestion(searchInput.getText().toString().trim());
                }
            }
        });

        notFoundView.setVisibility(GONE);

        notFoundText = notFoundView.findViewById(R.id.textview0);

        // When PrefsManager is not initialized, one line of the not-found panel gets fixed
        // replacement text.
        if (!PrefsManager.getInstance().isInitialized()) {
            TextView badIdea2View = notFoundView.findViewById(R.id.textview5);
            badIdea2View.setText("4. Диагноз? У нас только лекарства.");
        }

        // Runs after every view and both adapters exist, since it reads searchContainer and
        // resultsList.
        refreshResults();

        // Must come last: applyTheme touches fastScroller and notFoundView, which are only created
        // above.
        applyTheme();
    }

    /**
     * Recolors every themed view. Holders fix their colors when created, so re-attaching the
     * adapter already shown makes the list rebuild its rows in the new theme.
     */
    public void applyTheme() {
		searchContainer.setBackgroundResource(ThemeResources.getSearchBackgroundRes());
		searchInput.setBackgroundResource(ThemeResources.getSearchBackgroundRes());

        gradientView.setBackground(getToolbarGradientDrawable());
        searchLabel.setTextColor(ThemeResources.getSearchHintColor());

        descriptionView.setTextColor(ThemeResources.getStrokeColor());
		cancelView.setTextColor(ThemeResources.getPrimaryColor());
		
		// A ScreenMetrics.defaultTheme of 2 selects the dark search icon. Any other value selects
		// the light one.
		int imageId = ScreenMetrics.defaultTheme == 2 ?
            R.drawable.vector_outline_search_dark_24px :
			R.drawable.vector_outline_search_light_24px;
		Drawable icSearch = getContext().getResources().getDrawable(imageId);
		// setCompoundDrawables uses the drawable's own bounds, so a 20 dp square is set first or
		// the icon would not be sized.
		icSearch.setBounds(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(20), ScreenMetrics.dpToPx(20));
		searchLabel.setCompoundDrawables(icSearch, null, null, null);
		
		searchInput.setTextColor(ThemeResources.getShadowColor());
		searchInput.setHintTextColor(ThemeResources.getStrokeColor());
		
		if (resultsList.getAdapter().equals(historyAdapter)) {
			resultsList.setAdapter(historyAdapter);
		} else {
			resultsList.setAdapter(searchResultsAdapter);
		}

        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResources.getMoreIconRes()));

        // The not-found panel's seven text lines are looked up again and recolored on every theme
        // change.
        fastScroller.updateColors();

        ((TextView)notFoundView.findViewById(R.id.textview0)).setTextColor(ThemeResources.getShadowColor());
        ((TextView)notFoundView.findViewById(R.id.textview1)).setTextColor(ThemeResources.getShadowColor());
        ((TextView)notFoundView.findViewById(R.id.textview2)).setTextColor(ThemeResources.getShadowColor());
        ((TextView)notFoundView.findViewById(R.id.textview3)).setTextColor(ThemeResources.getShadowColor());
        ((TextView)notFoundView.findViewById(R.id.textview4)).setTextColor(ThemeResources.getShadowColor());
        ((TextView)notFoundView.findViewById(R.id.textview5)).setTextColor(ThemeResources.getShadowColor());
        ((TextView)notFoundView.findViewById(R.id.textview6)).setTextColor(ThemeResources.getShadowColor());
    }

    /**
     * Uses the input's window token and then drops focus, so the input does not keep a cursor
     * after hiding.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        searchInput.clearFocus();
    }

    /**
     * An expanded search (box hidden) is collapsed. A collapsed one hands closing to the listener,
     * if any.
     */
    public void toggleSearch() {
        if (searchContainer.getVisibility() == GONE) {
            openSearch();
        } else {
            if (listener != null) {
                listener.onCloseRequested();
            }
        }
    }

    /**
     * Re-attaches whichever adapter is current, so its rows are recreated without changing mode.
     */
    public void switchAdapter() {
        if (resultsList.getAdapter().equals(historyAdapter)) {
            resultsList.setAdapter(historyAdapter);
        } else {
            resultsList.setAdapter(searchResultsAdapter);
        }
    }

    /**
     * Focus comes first, because the input method shows for the focused view. SHOW_IMPLICIT is a
     * request the system may decline.
     */
    public void showKeyboard() {
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Marks row 0 as changed, which rebinds either the header or the first item. Any exception
     * from that is caught and ignored.
     */
    public void scrollToTop() {
        try {
            if (resultsList != null && searchResultsAdapter != null) {
                searchResultsAdapter.notifyItemChanged(0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the raw input text, untrimmed.
     */
    public String getSearchText() {
        return searchInput.getText().toString();
    }

    /**
     * Callbacks to the hosting screen. The listener may be unset, and most call sites check for
     * null first.
     */
    public interface SearchListener {
        void onItemClicked(SearchItem searchItem);

        void onCloseRequested();

        void onAskQuestion(String query);

        void onReviewRequested();

        void onReviewClosed();

        void onSelfAdClicked();
    }

    private SearchView.SearchListener listener;

    public void setListener(SearchView.SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the history again and re-attaches the current adapter, so rows are rebuilt with the
     * current text size.
     */
    public void reloadHistory() {
        setSearchHistory(App.instance.get().pushManager.getSearchHistory());
        switchAdapter();
    }

    public void setSearchHistory(ArrayList<String> history) {
        historyAdapter.setHistory(history);
    }

    /**
     * Shows the not-found panel, quoting the trimmed query, when the result is null or has no
     * items. It always forces the expanded state with input and cancel visible.
     */
    public void setSearchResult(SearchResult result) {
        if (result != null && result.items != null && result.items.size() > 0) {
            notFoundView.setVisibility(GONE);
        } else {
            notFoundText.setText("'" + searchInput.getText().toString().trim() + "' не найден");
            notFoundView.setVisibility(VISIBLE);
        }

        searchContainer.setVisibility(GONE);
        searchInput.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);

        descriptionView.setVisibility(result == null || result.items == null || result.items.size() == 0 ?
                View.VISIBLE : View.GONE);

        // Results shown here have no header, so setResult sorts them. The adapter's own
        // description check acts only if it is already attached.
        searchResultsAdapter.setResult(result, false);

        // Whatever the line above chose, the description ends hidden while the results or the
        // not-found panel are shown.
        descriptionView.setVisibility(GONE);

        if(!resultsList.getAdapter().equals(searchResultsAdapter)){
            resultsList.setAdapter(searchResultsAdapter);
        }
    }
}
