/*
 * Provides a full-screen search panel for reference-book entries. Typing into the query field
 * sends the text to the app-wide push manager's search, and matching items come back later through
 * the registered drugs listener to fill a RecyclerView. All views and listeners are set up in
 * onFinishInflate, and the other methods depend on the fields it assigns. The results adapter
 * always puts a banner row at position 0 ahead of the items, and a logo is shown whenever the
 * result list is empty. Closing and item clicks are passed on to a DrugFrame.DrugActionListener
 * that the host sets.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.instruction.DrugFrame;

public class Mkb102017SearchView extends RelativeLayout {

    private EditText searchView;
    private ResultsAdapter resultsAdapter;
    private RecyclerView resultsView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Receives close requests and item clicks; while it is null, closeSearch and item clicks do
     * nothing.
     */
    private DrugFrame.DrugActionListener listener;
    /**
     * Shown when there are no results and hidden otherwise; both setItems and setSearchHistory
     * toggle it.
     */
    private ImageView logoView;
    private Toolbar toolbar;

    /**
     * Hidden while the query is blank and shown once it has non-whitespace text; clicking it
     * empties the field, and the text watcher then resets the results.
     */
    private ImageView clearButton;

    public Mkb102017SearchView(Context context) {
        super(context);
    }

    public Mkb102017SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Mkb102017SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Mkb102017SearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Fades from fully transparent at the bottom to the theme's secondary color at the top; it is
     * used as the shadow view's background.
     */
    public static GradientDrawable getToolbarGradientDrawable(){
        int[] colors = new int[2];
        colors[0] = 0x00000000;
        colors[1] = ThemeResources.getSecondaryColor();
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    /**
     * Re-reads the current theme colors and icons and applies them to the query field, shadow view
     * and toolbar overflow icon; it needs the views found in onFinishInflate, which also calls it
     * once.
     */
    public void applyTheme(){
        searchView.setBackgroundResource(ThemeResources.getSearchBackgroundRes());
        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());
        searchView.setTextColor(ThemeResources.getShadowColor());
        searchView.setHintTextColor(ThemeResources.getStrokeColor());
        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResources.getMoreIconRes()));
    }

    /**
     * Hides the soft keyboard using the query field's window token, then drops focus from the
     * field.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.clearFocus();
    }

    /**
     * Does nothing at all without a listener, not even hiding the keyboard; otherwise it hides the
     * keyboard first and then passes this view to onViewClicked, which is how the host learns the
     * search should close.
     */
    public void closeSearch(){
        if(listener != null){
            hideKeyboard();
            listener.onViewClicked(this);
        }
    }

    /**
     * Focus is requested before showSoftInput because the input method shows the keyboard for the
     * focused view.
     */
    public void showKeyboard() {
        searchView.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
    }

    public String getSearchText(){
        return searchView.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Nothing is wired in the layout editor preview; in a running app, every id looked up
        // below must exist in the inflated layout.
        if(!isInEditMode()){
            setBackgroundColor(ThemeResources.getBorderColor());
            searchView = (EditText) findViewById(R.id.search_view);
            searchView.setVisibility(VISIBLE);
            // The keyboard is opened through a 300 ms delayed post instead of directly, so it runs
            // after inflation has finished.
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            }, 300);

            toolbar = (Toolbar) findViewById(R.id.search_toolbar);
            toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    closeSearch();
                }
            });

            logoView = (ImageView) findViewById(R.id.search_logo);

            clearButton = (ImageView) findViewById(R.id.clear_search_view);
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchView.setText("");
                }
            });
            // Starts hidden because the field has not been typed into yet.
            clearButton.setVisibility(GONE);

            resultsView = (RecyclerView) findViewById(R.id.search_results);
            layoutManager = new LinearLayoutManager(getContext());
            resultsView.setLayoutManager(layoutManager);
            // Whatever the flag, the adapter always reserves position 0 for the banner row.
            resultsAdapter = new ResultsAdapter(true);
            resultsView.setAdapter(resultsAdapter);

            resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    super.onScrollStateChanged(view, newState);
                    if(resultsView.getAdapter().equals(resultsAdapter)){
                    }
                }
            });

            findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

            searchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Whitespace-only text counts as blank: the results are cleared, the logo is
                    // shown, and no search request is sent.
                    if(searchView.getText().toString().trim().isEmpty()){
                        clearButton.setVisibility(GONE);
                        resultsAdapter.setItems(null);

                    }else{
                        clearButton.setVisibility(VISIBLE);


                            // The untrimmed text is sent on every change; results do not come back
                            // here but later through dataListener.onMkb102017SearchResult.
                            App.instance.get().pushManager.doMkb102017Search(searchView.getText().toString());
                        }

                }
            });

            applyTheme();

            // dataListener is a field initialized during construction, so it is already set when
            // it is registered here.
            App.instance.get().pushManager.addListener(dataListener);
        }
    }

    /**
     * Receives every repository event but reacts only to onMkb102017SearchResult; every other
     * callback is empty.
     */
    private DrugRepository.DrugsListener dataListener = new DrugRepository.DrugsListener() {
        @Override
        public void onInitialized() {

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
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onMoleculeDrugs(int requestId, ArrayList<Drug> result) {

        }

        @Override
        public void onAtcDrugs(int requestId, ArrayList<Drug> result) {

        }

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> result) {

        }

        @Override
        public void onDrugInfo(Drug drug) {

        }

        @Override
        public void onDrugsByMolecule(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onAtcDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onSearchResult(SearchResult searchResult) {

        }

        @Override
        public void onInstructionChanged(InstructionState isBetter) {

        }

        @Override
        public void onHomeopathySearchResult(SearchResult response) {

        }

        @Override
        public void onAtcSearchResult(RefItemsSearchResult response) {

        }

        @Override
        public void onAtcItems(String parent, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onMkb10Items(String parent, ArrayList<RefBookItem> items) {

        }

        // A response that arrives after the field was cleared is dropped, so a late reply cannot
        // refill the list the user just emptied; otherwise the items replace the adapter's list,
        // and setItems treats null as empty.
        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult response) {
            if(searchView.getText().toString().trim().isEmpty()){
                return;
            }
            resultsAdapter.setItems(response.items);

        }

        @Override
        public void onSearchResultUpdated() {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile pdf) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile pdf) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile pdf) {

        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult response) {

        }

        @Override
        public void onFtgItems(ArrayList<RefBookItem> items) {

        }

        @Override
        public void onFtgDrugs(int requestId, ArrayList<Drug> result) {

        }

        @Override
        public void onFtgDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onFtgDrugsByMolecule(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onDrugsByFtg(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onBookmarksGroupChanged(String response, String group) {

        }


    };

    public void setListener(DrugFrame.DrugActionListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the history only to decide the logo: visible for a null or empty list, hidden
     * otherwise; the queries themselves are not displayed.
     */
    public void setSearchHistory(ArrayList<String> queries) {

        logoView.setVisibility(queries == null || queries.size() == 0 ? VISIBLE : GONE);
    }

    /**
     * Row 0 is always the banner header and rows 1..n map to items[0..n-1], so an item's index is
     * its position minus one.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.BaseHolder> {

        private boolean hasHeader;

        /**
         * Never null after setItems, which swaps null for an empty list.
         */
        private ArrayList<RefBookItem> items = new ArrayList<>();

        public ResultsAdapter(boolean hasHeader) {
            this.hasHeader = hasHeader;
        }

        /**
         * Counts the header row too: with 3 items there are 4 rows, and with none there is still
         * 1.
         */
        @Override
        public int getItemCount() {
            if(items == null)
                return 1;
            return items.size()+1;
        }

        /**
         * Keeps a reference to the passed list itself; the logo is visible exactly when the new
         * list is null or empty.
         */
        public void setItems(ArrayList<RefBookItem> items){
            logoView.setVisibility(items == null || items.size() == 0 ? VISIBLE : GONE);
            if(items != null){
                this.items = items;
            }else{
                this.items = new ArrayList<>();
            }

            notifyDataSetChanged();
        }

        /**
         * The second argument to bind marks the final item: with 3 items, position 3 maps to index
         * 2, which equals size minus one, so only that row gets true. Position 0 binds the header
         * with a null item.
         */
        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            boolean firstItem = position == 0;
            boolean lastItem = position == items.size()-1;
            if(position > 0){
                holder.bind(items.get(position-1), (position-1) == items.size()-1, hasHeader ? firstItem : false, lastItem);
            }else{
                holder.bind(null, false, false, false);
            }
        }

        /**
         * Type 0 for the header at position 0 and type 1 for every item row; onCreateViewHolder
         * chooses the holder by these values.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == 0){
                return 0;
            }
            return 1;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0){
                return new PremiumHolder(new InstructionsHeader(getContext()));
            }else{
                return new ItemHolder(new TextBlockView(parent.getContext()));
            }
        }

        /**
         * Common holder type so the adapter can hold both header and item holders; its own bind
         * ignores all arguments.
         */
        class BaseHolder extends RecyclerView.ViewHolder{

            BaseHolder(View itemView) {
                super(itemView);
            }

            void bind(RefBookItem item, boolean lastItem, boolean firstItem, boolean isFirst){

            }
        }

        class PremiumHolder extends BaseHolder{

            InstructionsHeader titleBanner;

            PremiumHolder(InstructionsHeader itemView) {
                super(itemView);
                titleBanner = itemView;
                titleBanner.setClickable(true);
                titleBanner.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logGoPremiumClick();
                        listener.onLinkOpened("mkb10_search_go_premium");
                    }
                });
                // A sparkle and a space sit at each end, so underlining from 2 to length-2 covers
                // just the text between them; for example, a 10-character string gives a
                // 14-character line underlined over 2..12.
                String str = "\u2728 "+getContext().getString(R.string.remove_ads)+" \u2728";
                SpannableString content = new SpannableString(str);
                content.setSpan(new UnderlineSpan(), 2, str.length()-2, 0);
                titleBanner.getTitleView().setText(content);
            }

            /**
             * Every bind hides the title view that the constructor filled in.
             */
            @Override
            void bind(RefBookItem item, boolean lastItem, boolean firstItem, boolean isFirst) {
                titleBanner.getTitleView().setVisibility(GONE);
            }
        }

        class ItemHolder extends BaseHolder {

            TextBlockView itemView;
            /**
             * Updated on each bind so the click handler reads the entry currently shown.
             */
            RefBookItem item;

            ItemHolder(TextBlockView itemView) {
                super(itemView);
                this.itemView = itemView;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(listener == null)
                            return;
                        // Only entries with children react to a click; the keyboard is hidden
                        // before onRecordSaved receives item.id, item.ru and item.id again.
                        if(item.hasChildren){
                            getResultsAdapter().getSearchView().hideKeyboard();
                            listener.onRecordSaved(item.id, item.ru, item.id);
                        }
                    }
                });
            }

            @Override
            void bind(RefBookItem item, boolean lastItem, boolean firstItem, boolean isFirst) {
                this.item = item;
                String searchItem = "";
                if (item != null) {
                    searchItem = item.ru;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                // Two spaces separate the id from the text, and the spans below cover only the id;
                // for example, id A00 gets characters 0..3 styled.
                SpannableStringBuilder ssb = new SpannableStringBuilder(item.id + "  " + item.ru);

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeResources.getPrimaryColor());
                StyleSpan styleSpanBold = new StyleSpan(Typeface.BOLD);

                // The primary color marks only entries with children, the same ones the click
                // handler responds to; bold applies to every id.
                if(item.hasChildren) ssb.setSpan(foregroundColorSpan, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ssb.setSpan(styleSpanBold, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                itemView.setContent(ssb, lastItem);
            }

            /**
             * Lets the click listener reach the enclosing adapter and, through getSearchView, the
             * outer view for hideKeyboard.
             */
            final ResultsAdapter getResultsAdapter(){
                return ResultsAdapter.this;
            }
        }

        final Mkb102017SearchView getSearchView(){
            return Mkb102017SearchView.this;
        }

    }

}
