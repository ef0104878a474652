/*
 * Provides a search screen that runs a search on each edit and lists the returned reference-book
 * items under a fixed header row. onFinishInflate looks up the child views, themes them, and
 * connects the edit field to App.instance.get().pushManager.doFtgSearch. The same pushManager
 * reports results to resultCallback, which swaps them into the shared ResultsAdapter. Taps on a
 * result or on the back arrow go out through the DrugActionListener. Every other method reads
 * fields that are set only in onFinishInflate, so the view has to be inflated from a layout before
 * they are called.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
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

public class FtgSearchView extends RelativeLayout {

    private EditText searchEdit;
    private Toolbar toolbar;

    /**
     * Shown while there are no results to list and hidden otherwise. Both setItems and
     * setSearchHistory toggle it.
     */
    private ImageView logoView;
    private ImageView clearButton;

    private RecyclerView resultsView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * One instance, shared by the text watcher (cleared on blank input) and resultCallback (filled
     * on results).
     */
    private ResultsAdapter adapter;

    /**
     * Gets back navigation and result selections. While it is null, closeSearch does nothing and
     * result taps only hide the keyboard.
     */
    private DrugFrame.DrugActionListener listener;

    /**
     * The constructors only delegate to RelativeLayout. All wiring happens in onFinishInflate,
     * which needs child views with the ids it looks up.
     */
    public FtgSearchView(Context context) {
        super(context);
    }

    public FtgSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FtgSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FtgSearchView(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Bottom to top, from color 0 (fully transparent in ARGB) to the theme's secondary color. The
     * shadow fades into the transparent end at the bottom.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = new int[]{0, ThemeResources.getSecondaryColor()};
        return new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    /**
     * Uses searchEdit and toolbar, so it must run after onFinishInflate has assigned them. It can
     * be called again to restyle the view.
     */
    public void applyTheme() {

        searchEdit.setBackgroundResource(
                ThemeResources.getSearchBackgroundRes()
        );

        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());
        searchEdit.setTextColor(ThemeResources.getShadowColor());
        searchEdit.setHintTextColor(ThemeResources.getStrokeColor());

        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResources.getMoreIconRes()));
    }

    /**
     * Hiding needs the window token of a view in the window, so searchEdit supplies it. Clearing
     * focus afterwards removes the cursor from the field.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        searchEdit.clearFocus();
    }

    /**
     * The keyboard is hidden before the listener is told, so the keyboard does not stay open after
     * the search closes. This view is passed as the clicked view.
     */
    public void closeSearch() {
        if (listener!=null) {
            hideKeyboard();
            listener.onViewClicked(FtgSearchView.this);
        }
    }

    /**
     * Focus comes first because the input method only shows for the focused view. SHOW_IMPLICIT
     * marks the request as not made directly by the user.
     */
    public void showKeyboard() {
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns the raw text, untrimmed, unlike the blank test in the text watcher.
     */
    public String getSearchText() {
        return searchEdit.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor the method stops before any lookup, so the preview never touches
        // ThemeResources or the App singleton.
        if (isInEditMode()) {
            return;
        }

        setBackgroundColor(ThemeResources.getBorderColor());

        searchEdit = (EditText) findViewById(R.id.search_view);

        searchEdit.setVisibility(View.VISIBLE);

        // Posting with a 300 ms delay lets the field be laid out and attached before focus and the
        // keyboard are requested.
        searchEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, 300);

        toolbar = (Toolbar) findViewById(R.id.search_toolbar);

        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        logoView = (ImageView) findViewById(R.id.search_logo);

        clearButton = (ImageView) findViewById(R.id.clear_search_view);

        // Setting the text to empty fires afterTextChanged, which hides this button and empties
        // the list. No other cleanup is needed here.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        // Hidden at start because the field starts empty. From then on afterTextChanged shows or
        // hides it.
        clearButton.setVisibility(View.GONE);

        resultsView = (RecyclerView) findViewById(R.id.search_results);

        layoutManager = new LinearLayoutManager(getContext());
        resultsView.setLayoutManager(layoutManager);

        // true turns on the showDividers flag, which onBindViewHolder folds into each bind call.
        adapter = new ResultsAdapter(true);
        resultsView.setAdapter(adapter);
        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (resultsView.getAdapter().equals(adapter)) {
                }
            }
        });

        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

        // Only afterTextChanged acts, so the checks below see the final text after each edit.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Whitespace counts as empty, so "   " clears the list without a search. Non-blank
                // text is sent untrimmed: typing " asp" sends " asp".
                if (searchEdit.getText().toString().trim().isEmpty()) {
                    clearButton.setVisibility(View.GONE);
                    adapter.setItems(null);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    // A search starts on every change. Results come back asynchronously through
                    // resultCallback.onFtgSearchResult, not as a return value.
                    App.instance.get().pushManager.doFtgSearch(searchEdit.getText().toString());
                }

            }
        });


        // Runs last, because it styles searchEdit and toolbar, which were only just looked up.
        applyTheme();

        // The callback uses adapter, so it is registered only after the adapter exists. Search
        // results arrive through onFtgSearchResult.
        App.instance.get().pushManager.addListener(resultCallback);
    }


    public void setListener(DrugFrame.DrugActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only the list's size matters here. The logo shows when the list is null or empty and hides
     * otherwise.
     */
    public void setSearchHistory(ArrayList<String> strings) {
        logoView.setVisibility(strings == null || strings.size() == 0 ? View.VISIBLE : View.GONE);
    }

    // Position 0 holds the premium header, search results follow it.
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.BaseViewHolder> {
        /**
         * Holds the list object passed to setItems itself, not a copy, so later changes by the
         * caller show in the adapter.
         */
        private ArrayList<RefBookItem> items = new ArrayList<>();
        private boolean showDividers;

        public ResultsAdapter(boolean showDividers) {
            this.showDividers = showDividers;
        }

        /**
         * One extra row for the header. With three results there are four rows; with none, only
         * the header is shown.
         */
        @Override
        public int getItemCount() {
            if (items == null) {
                return 1;
            }
            return items.size() + 1;
        }

        /**
         * Null is replaced with an empty list, so later binds never index a null list.
         * notifyDataSetChanged rebinds every row, including the header.
         */
        public void setItems(ArrayList<RefBookItem> newList) {
            logoView.setVisibility(newList == null || newList.size() == 0 ? View.VISIBLE : View.GONE);
            if (newList != null) {
                items = newList;
            } else {
                items = new ArrayList<>();
            }
            notifyDataSetChanged();
        }

        /**
         * The default bind is a no-op, so onBindViewHolder can call bind on any holder without
         * checking its type.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }

            void bind(RefBookItem item, boolean first, boolean alwaysDivider, boolean last) {
            }
        }



        /**
         * bind updates item, and the click listener reads it at tap time. A recycled holder
         * therefore reports the row it currently shows.
         */
        class ItemViewHolder extends BaseViewHolder {
            RefBookItem item;
            TextBlockView itemView;

            ItemViewHolder(TextBlockView itemView) {
                super(itemView);

                this.itemView = itemView;
                this.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        if (listener != null) {
                            // Passes the tapped item's _id and ru values to the listener as the
                            // selected section.
                            listener.onSectionSelected(item._id, item.ru);
                        }
                    }
                });
            }

            @Override
            void bind(RefBookItem item, boolean first, boolean alwaysDivider, boolean last) {
                this.item = item;

                if (item!=null) {
                    if (item.ru != null) {
                        ;
                    }
                }
                else
                {
                    Log.e("info","mItem.drug.isNull");
                }

                // The row text is built from item.ru. The flag passed on to setContent is the bind
                // argument named first.
                SpannableStringBuilder sb = new SpannableStringBuilder(item.ru);

                itemView.setContent(sb,first);
            }
        }

        /**
         * The header row at position 0. Its title and click handling are set once per holder in
         * the constructor.
         */
        class PremiumViewHolder extends BaseViewHolder {
            InstructionsHeader itemView;

            PremiumViewHolder(InstructionsHeader itemView) {
                super(itemView);
                this.itemView = itemView;

                itemView.setClickable(true);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logGoPremiumClick();
                        // The fixed key "ftg_search_go_premium" is reported to the listener after
                        // the analytics event is logged.
                        listener.onLinkOpened("ftg_search_go_premium");
                    }
                });

                String title = "\u2728 " + getContext().getString(R.string.remove_ads) + " \u2728";
                SpannableString spannableTitle = new SpannableString(title);
                spannableTitle.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);

                itemView.getTitleView().setText(spannableTitle);
            }

            @Override
            void bind(RefBookItem item, boolean first, boolean alwaysDivider, boolean last) {
                itemView.getTitleView().setVisibility(View.GONE);
            }
        }

        /**
         * View type 0 gets the header holder; any other type gets a result row. See
         * getItemViewType.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                InstructionsHeader content = new InstructionsHeader(getContext());
                return new PremiumViewHolder(content);
            } else {
                TextBlockView content = new TextBlockView(parent.getContext());

                return new ItemViewHolder(content);
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Row positions are shifted by one for the header: position p > 0 shows items[p-1].
            final boolean first = (position == 0);
            final boolean last = (position == items.size() - 1);
            if (position > 0) {
                // The bind argument named first is true only when position equals items.size(),
                // that is, on the final result row. With three results, position 3 binds items[2]
                // with that flag set.
                holder.bind(items.get(position - 1), (position == items.size()), showDividers && first, last);
            } else {
                holder.bind(null, false, false, false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first row is the header type. Every other position is a result row.
            if (position == 0) {
                return 0;
            }
            return 1;
        }


    }

    /**
     * Implements the whole DrugsListener interface, but only onFtgSearchResult does anything. A
     * field initializer creates it before any constructor body runs, so it already exists when
     * onFinishInflate registers it.
     */
    private DrugRepository.DrugsListener resultCallback = new DrugRepository.DrugsListener() {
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

        }

        @Override
        public void onSearchResultUpdated() {

        }

        @Override
        public void onHomeopathySearchResult(SearchResult searchResult) {

        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult searchRefResult) {
            // Replaces the whole list on each completed search. Earlier results are dropped, not
            // merged. A reply that arrives after the field was cleared is dropped.
            if (searchEdit.getText().toString().trim().isEmpty()) {
                return;
            }
            // searchRefResult.items may be null or empty. setItems then shows the logo and leaves
            // only the header row.
            adapter.setItems(searchRefResult.items);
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

}
