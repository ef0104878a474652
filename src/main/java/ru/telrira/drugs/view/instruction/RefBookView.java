/*
 * Shows one level of the ATC reference tree as a list under a toolbar. The constructor builds the
 * toolbar, the list and a gradient strip, sets up back navigation and, for an empty rootId, a
 * search menu item. It then registers dataListener with the app's pushManager and asks it to load
 * the ATC items for rootId. When onAtcItems arrives with a matching id, RefBookAdapter takes the
 * items and rebuilds the list, which always has a header banner row at position 0 before the
 * items. Clicks on rows pass either a node with children or a node with drugs back to the
 * DrugActionListener.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.graphics.Typeface;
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
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.TextBlockView;
import ru.telrira.drugs.view.ViewHelper;

public class RefBookView extends DrugFrame {

    /**
     * Id of the ATC node whose items this view requests and accepts; a null or empty value also
     * adds the search item to the toolbar.
     */
    private String rootId;
    private View bottomBar;
    private String title;
    private String subtitle;

    private Toolbar toolbar;
    private RecyclerView list;
    private RecyclerView.LayoutManager layoutManager;
    private RefBookView.RefBookAdapter adapter;

    private DrugFrame.DrugActionListener listener;

    public RefBookView(Context context, int rootLevel, String rootId, String title, String subtitle, DrugFrame.DrugActionListener listener) {
        super(context);
        this.rootId = rootId;
        this.listener = listener;
        this.title = title;
        this.subtitle = subtitle;

        initViews();


        toolbar.setTitle(this.title);
        toolbar.setSubtitle(this.subtitle);

        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow passes this view to listener.onViewClicked, and the listener
                // decides what happens next.
                listener.onViewClicked(RefBookView.this);
            }
        });



        // TextUtils.isEmpty treats null and "" alike, so either one adds the search item. A
        // defaultTheme of 1 picks the light search icon and any other value picks the dark one.
        if (TextUtils.isEmpty(rootId)) {
            toolbar.inflateMenu(R.menu.search);
            toolbar.getMenu().findItem(R.id.action_search).setIcon(ScreenMetrics.defaultTheme == 1 ? R.drawable.vector_outline_search_light_24px : R.drawable.vector_outline_search_dark_24px);

        }
        // Set even when no menu was inflated, in which case there is no item to click. A search
        // click calls onDismiss and returns true to consume the event; any other id returns false.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int i = menuItem.getItemId();
                if (i == R.id.action_search) {
                    if (listener != null) {
                        listener.onDismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        adapter = new RefBookAdapter(true);
        list.setAdapter(adapter);

        // The listener is registered before loadAtc is called, so it is already in place whenever
        // the reply for rootId is delivered.
        App.instance.get().pushManager.addListener(dataListener);
        App.instance.get().pushManager.loadAtc(this.rootId);

    }

    private void initViews() {
        setClickable(true);
        setBackgroundColor(ThemeResources.getBorderColor());

        toolbar = new Toolbar(getContext());
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        toolbar.setTitleTextColor(ThemeResources.getHeaderColor());
        toolbar.setSubtitleTextColor(ThemeResources.getHeaderColor());
        FrameLayout.LayoutParams toolbarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarLayoutParams.topMargin = ScreenMetrics.dpToPx(24);
        }
        toolbar.setLayoutParams(toolbarLayoutParams);
        addView(toolbar);

        list = new RecyclerView(getContext());
        FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The list starts below the toolbar at toolbarHeight, plus 24dp on API 21 and above to
        // match the toolbar's own top margin.
        listLayoutParams.topMargin = ScreenMetrics.toolbarHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listLayoutParams.topMargin += ScreenMetrics.dpToPx(24);
        }
        list.setLayoutParams(listLayoutParams);
        addView(list);

        // The gradient strip is added after the list, so it is drawn over the list's top edge.
        bottomBar = new FrameLayout(getContext());
        FrameLayout.LayoutParams bottomBarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        bottomBarLayoutParams.topMargin = ScreenMetrics.toolbarHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bottomBarLayoutParams.topMargin += ScreenMetrics.dpToPx(24);
        }
        bottomBar.setLayoutParams(bottomBarLayoutParams);
        bottomBar.setBackground(ViewHelper.createBottomGradient());
        addView(bottomBar);

    }

    /**
     * Only onAtcItems changes this view and onSearchResult only writes a log line; every other
     * callback has an empty body.
     */
    private DrugRepository.DrugsListener dataListener = new DrugRepository.DrugsListener() {
        @Override
        public void onInitialized() {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile file) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile file) {

        }

        @Override
        public void onFtgItems(ArrayList<RefBookItem> items) {

        }


        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> items) {

        }

        @Override
        public void onSearchResult(SearchResult searchResult) {
            Log.d("DrugsList", "search result - " + searchResult.items.size());
        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onSearchResultUpdated() {

        }

        // ATC results reach every registered listener, so only results whose id equals this view's
        // rootId are shown. The comparison also accepts a null rootId.
        @Override
        public void onAtcItems(String moleculeId, ArrayList<RefBookItem> items) {
            if (TextUtils.equals(rootId, moleculeId)) {
                adapter.setItems(items);
            }
        }

        @Override
        public void onMkb10Items(String groupId, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onMoleculeDrugs(int type, ArrayList<Drug> items) {

        }

        @Override
        public void onAtcDrugs(int typeVal, ArrayList<Drug> items) {

        }

        @Override
        public void onAtcSearchResult(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult searchResult) {

        }

        @Override
        public void onRecentLoaded() {

        }

        @Override
        public void onDrugsByForm(int formId, LinkedHashMap<String, ArrayList<Drug>> galenicForms) {

        }


        @Override
        public void onDrugsByMolecule(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> galenicForms) {

        }

        @Override
        public void onFtgDrugsByForm(int formId, LinkedHashMap<String, ArrayList<Drug>> galenicForms) {

        }

        @Override
        public void onFtgDrugs(int typeVal, ArrayList<Drug> items) {

        }

        @Override
        public void onFtgDrugsByMolecule(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> galenicForms) {

        }

        @Override
        public void onHomeopathySearchResult(SearchResult results) {

        }

        @Override
        public void onAtcDrugsByForm(int atc, LinkedHashMap<String, ArrayList<Drug>> galenicForms) {

        }

        @Override
        public void onDrugsByFtg(int groupId, LinkedHashMap<String, ArrayList<Drug>> galenicForms) {

        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onInstructionChanged(InstructionState state) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile file) {

        }

        @Override
        public void onBookmarksGroupsLoaded() {

        }

        @Override
        public void onBookmarksGroupChanged(String bookmarksGroupKey, String placeholder) {

        }

        @Override
        public void onDrugInfo(Drug item) {

        }
    };

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Maps adapter position 0 to the header banner and each position p of 1 or more to items[p -
     * 1].
     */
    public class RefBookAdapter extends RecyclerView.Adapter<RefBookView.RefBookAdapter.RowHolder> {
        private ArrayList<RefBookItem> items = new ArrayList<>();

        private boolean showFirstDivider;

        public RefBookAdapter(boolean showFirstDivider) {
            this.showFirstDivider = showFirstDivider;
        }

        @Override
        public int getItemCount() {
            // Adds one row for the header at position 0, so 3 items give 4 rows, and a null or
            // empty list still leaves the header row.
            return items == null ? 1 :  items.size() + 1;
        }

        /**
         * Null becomes an empty list, which leaves only the header row. The list passed in is kept
         * as is rather than copied.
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
        public void onBindViewHolder(RefBookView.RefBookAdapter.RowHolder holder, int position) {
            // showDivider is true only at position items.size(), which is the last item. With 3
            // items, positions 1 and 2 get false and position 3 gets true.
            boolean isFirst = position == 0;
            boolean isLastRow = position == (items.size() - 1);

            if (position > 0)
                holder.bind(this.items.get(position - 1), position == (items.size() ) ? true : false, showFirstDivider ? isFirst : false, isLastRow);
            else {
                // The header row is bound with no data.
                holder.bind(null, false, false, false);
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Returns type 0 for the header and type 1 for every item row; onCreateViewHolder
            // chooses the holder from this type.
            return position == 0 ? 0 : 1;
        }

        @Override
        public RefBookView.RefBookAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                InstructionsHeader banner = new InstructionsHeader(getContext());

                return new RefBookView.RefBookAdapter.PremiumHolder(banner);
            }
            TextBlockView v = new TextBlockView(parent.getContext());
            return new RefBookView.RefBookAdapter.DrugHolder(v);
        }

        /**
         * Base holder whose bind does nothing; subclasses override bind so that onBindViewHolder
         * can call it on any row.
         */
        class RowHolder extends RecyclerView.ViewHolder {

            RowHolder(View itemView) {
                super(itemView);
            }

            void bind(RefBookItem data, boolean showDivider, boolean showLeftDivider, boolean isLast) {

            }

        }

        /**
         * Header banner: a click logs the premium click and asks the listener to open the link
         * keyed "atc_view_go_premium".
         */
        class PremiumHolder extends RowHolder {

            InstructionsHeader banner;

            PremiumHolder(InstructionsHeader banner) {
                super(banner);
                this.banner = banner;
                this.banner.setClickable(true);
                this.banner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logGoPremiumClick();
                        listener.onLinkOpened("atc_view_go_premium");
                    }
                });
                // The prefix and the suffix are each two characters, a symbol and a space, so
                // underlining from 2 to length - 2 covers only the resource text. For example, a
                // 10-character resource gives 14 characters, underlined from 2 to 12.
                String text = "\u2728 " + getContext().getString(R.string.remove_ads) + " \u2728";
                SpannableString spanableText = new SpannableString(text);
                spanableText.setSpan(new UnderlineSpan(), 2, text.length() - 2, 0);
                this.banner.getTitleView().setText(spanableText);
            }

            @Override
            void bind(RefBookItem data, boolean showDivider, boolean showLeftDivider, boolean isLast) {
                if (AdsConfig.shouldShowAds()) {
                    banner.getTitleView().setVisibility(View.VISIBLE);
                } else {
                    banner.getTitleView().setVisibility(View.GONE);
                }
                banner.getTitleView().setVisibility(View.GONE);
            }
        }

        /**
         * Row for one RefBookItem. bind sets item and the click listener reads it, so a click
         * always acts on the item last bound to this holder.
         */
        class DrugHolder extends RowHolder {
            TextBlockView rowView;
            RefBookItem item;
            DrugHolder(TextBlockView v) {
                super(v);
                this.rowView = v;
                this.rowView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A node with children goes to onTripleSelected with id, ru and id. A node
                        // with drugs goes to onSectionItemSelected with _id, id and ru, or en when
                        // ru is empty. An item with neither does nothing.
                        if (listener != null && item.hasChildren) {
                            outerAdapter().outerView().listener.onTripleSelected(item.id, item.ru, item.id);
                        } else if (item.drugsNumber > 0) {
                            outerAdapter().outerView().listener.onSectionItemSelected(item._id, item.id, TextUtils.isEmpty(item.ru) ? item.en : item.ru);
                        }
                    }
                });
            }

            /**
             * Builds the text "<id>  <ru> (<en>)", or "<id>  <en>" when ru is empty; for example,
             * id "A01", ru "X" and en "Y" give "A01  X (Y)" with the spans covering 0 to 3. The id
             * is always bold. It takes the primary color when the item has children, the fixed
             * color when it only has drugs, and the default color otherwise, matching the cases
             * the click handler acts on.
             */
            void bind(RefBookItem data, boolean showDivider, boolean showLeftDivider, boolean isLast) {
                this.item = data;
                String name = "";
                if (!TextUtils.isEmpty(item.ru))
                    name+=item.ru + " (" + item.en + ")";
                else
                    name+=item.en;
                SpannableStringBuilder sb = new SpannableStringBuilder(item.id + "  " + name);
                ForegroundColorSpan idFgColor = new ForegroundColorSpan(ThemeResources.getPrimaryColor());
                ForegroundColorSpan idFgColorDisabled = new ForegroundColorSpan(ThemeResources.getFixedColor());
                StyleSpan idBoldStyle = new StyleSpan(Typeface.BOLD);
                if (item.hasChildren)
                    sb.setSpan(idFgColor, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                else if (item.drugsNumber > 0)
                    sb.setSpan(idFgColorDisabled, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                sb.setSpan(idBoldStyle, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                rowView.setContent(sb, showDivider);


            }

            /**
             * Lets the click listener reach the enclosing adapter, and through outerView the
             * enclosing RefBookView and its listener.
             */
            final RefBookAdapter outerAdapter() {
                return RefBookAdapter.this;
            }

        }

        final RefBookView outerView() {
            return RefBookView.this;
        }
    }

}
