/*
 * Runs a search screen that sends the search field's text to the app-wide manager's
 * doHomeopathySearch and lists the replies in a RecyclerView grouped under type headers.
 * onFinishInflate wires everything in a fixed order: it finds the child views, builds the adapter,
 * attaches the text watcher, applies the theme and only then registers the repository callback.
 * Each edit with non-blank text starts a new search, and blank text empties the list and hides the
 * clear button. A reply reaches ResultsAdapter.setResult, which sorts its items and redraws the
 * rows. Back-arrow taps and result taps go to the DrugActionListener given to setListener, and
 * both are ignored while it is null.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.instruction.DrugFrame;

/**
 * The child views live in fields that are filled only by onFinishInflate, so the methods that
 * touch them need the inflated layout with the ids used there. In edit mode those fields stay
 * null.
 */
public class HomeopathySearchView extends RelativeLayout {

    private EditText searchView;
    private ImageView logoView;
    private Toolbar toolbar;
    private ImageView clearButton;
    private RecyclerView resultsView;
    private RecyclerView.LayoutManager layoutManager;
    private ResultsAdapter adapter;
    /**
     * May stay null; closeSearch and the row click handler both check it before use.
     */
    private DrugFrame.DrugActionListener listener;

    public HomeopathySearchView(Context context) {
        super(context);
    }

    public HomeopathySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeopathySearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HomeopathySearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Every DrugsListener method here is empty except onHomeopathySearchResult, so this view
     * reacts only to homeopathy search replies. It is registered with the app's pushManager as the
     * last step of onFinishInflate.
     */
    private DrugRepository.DrugsListener callback = new DrugRepository.DrugsListener() {
        @Override
        public void onInitialized() {

        }

        @Override
        public void onAtcItems(String query, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAtcDrugs(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onMkb10Items(String query, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsByForm(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onAtcDrugsByForm(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onDrugsByMolecule(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onDrugsByFtg(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onMoleculeDrugs(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgDrugsByMolecule(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgDrugsByForm(int id, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }

        @Override
        public void onFtgDrugs(int id, ArrayList<Drug> drugs) {

        }

        @Override
        public void onInstructionChanged(InstructionState state) {

        }

        @Override
        public void onDrugInfo(Drug drug) {

        }

        @Override
        public void onSearchResult(SearchResult result) {

        }

        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onAtcSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onHomeopathySearchResult(SearchResult result) {
            // The adapter is created in onFinishInflate before this callback is registered, so it
            // is never null here. A reply that arrives after the field was cleared is dropped.
            if (searchView.getText().toString().trim().isEmpty()) {
                return;
            }
            adapter.setResult(result);
        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onRecentLoaded() {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onBookmarksGroupChanged(String newGroupName, String oldGroupName) {

        }

        @Override
        public void onBookmarksGroupsLoaded() {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile pdfFile) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile pdfFile) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile pdfFile) {

        }

        @Override
        public void onSearchResultUpdated() {

        }

        @Override
        public void onFtgItems(ArrayList<RefBookItem> items) {

        }
    };

    /**
     * Color 0 is fully transparent and sits at the bottom, fading to the theme's secondary color
     * at the top. A new drawable is built on each call, so every view that uses it gets its own
     * instance.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = {0, ThemeResources.getSecondaryColor()};
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    /**
     * Restyles only the field, the shadow strip and the overflow icon. Result rows that already
     * exist keep the colors they got in the ItemViewHolder constructor until new holders are
     * created.
     */
    public void applyTheme() {
        searchView.setBackgroundResource(ThemeResources.getSearchBackgroundRes());
        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());
        searchView.setTextColor(ThemeResources.getShadowColor());
        searchView.setHintTextColor(ThemeResources.getStrokeColor());
        toolbar.setOverflowIcon(getContext().getResources().getDrawable(ThemeResources.getMoreIconRes()));
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed through the field's window token, and focus is then dropped so
        // the field no longer holds the input connection.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.clearFocus();
    }

    /**
     * With no listener this does nothing, not even hide the keyboard. With one, the keyboard is
     * hidden first and the actual closing is left to the listener, which receives this view.
     */
    public void closeSearch() {
        if (listener != null) {
            hideKeyboard();
            listener.onViewClicked(HomeopathySearchView.this);
        }
    }

    public void showKeyboard() {
        // Focus is requested before the keyboard because the input method serves the focused view.
        // SHOW_IMPLICIT marks the request as not made directly by the user.
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor none of the wiring below runs, so the theme lookups and the app
        // singleton are never touched there.
        if (isInEditMode()) return;

        setBackgroundColor(ThemeResources.getBorderColor());

        searchView = findViewById(R.id.search_view);
        searchView.setVisibility(View.VISIBLE);
        // Focus and the keyboard are requested 300 ms later through the field's message queue
        // rather than during inflation.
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
            public void onClick(View v) {
                closeSearch();
            }
        });

        logoView = findViewById(R.id.search_logo);

        clearButton = findViewById(R.id.clear_search_view);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this button and passes a
                // null result to the adapter.
                searchView.setText("");
            }
        });

        // Starts hidden; from then on afterTextChanged shows it whenever the trimmed text is
        // non-blank.
        clearButton.setVisibility(GONE);

        resultsView = findViewById(R.id.search_results);
        layoutManager = new LinearLayoutManager(getContext());
        resultsView.setLayoutManager(layoutManager);
        adapter = new ResultsAdapter();
        resultsView.setAdapter(adapter);

        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (!resultsView.getAdapter().equals(adapter)) return;
            }
        });

        findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only text counts as empty and clears the list instead of searching.
                // Otherwise every edit, even one typed character, starts a new search with the
                // untrimmed text.
                if (searchView.getText().toString().trim().isEmpty()) {
                    clearButton.setVisibility(GONE);
                    adapter.setResult(null);
                } else {
                    clearButton.setVisibility(VISIBLE);
                    App.instance.get().pushManager.doHomeopathySearch(searchView.getText().toString());
                }
            }
        });

        applyTheme();
        App.instance.get().pushManager.addListener(callback);
    }

    public void setListener(DrugFrame.DrugActionListener listener) {
        this.listener = listener;
    }

    /**
     * The logo shows only when the history is null or empty. setResult hides it on every call, so
     * in this class only this method can show it again.
     */
    public void setSearchHistory(ArrayList<String> history) {
        logoView.setVisibility(history != null && history.size() != 0 ? GONE : VISIBLE);
    }

    /**
     * Returns the raw text, including any leading or trailing spaces that the search also
     * received.
     */
    public String getSearchText() {
        return searchView.getText().toString();
    }

    /**
     * Uses a single row type. After setResult sorts the items, rows are split into two groups:
     * items of type 1, and all other types together.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.BaseViewHolder> {

        /**
         * Null until the first reply and again after the field is blanked, and getItemCount then
         * reports 0. Its item list is the caller's own list, which setResult sorts in place.
         */
        private SearchResult selectedResult;


        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Does nothing here; onCreateViewHolder only ever creates ItemViewHolder, which
             * overrides it.
             */
            void bind(SearchItem item, boolean isLastInList, boolean groupStart, boolean groupEnd) {

            }
        }

        class ItemViewHolder extends BaseViewHolder {
            View rootView;
            DrugIconView iconView;
            TextView titleView;
            TextView subtitleView;
            TextView typeView;
            View dividerView;
            View fullWidthDividerView;
            SearchItem item;

            /**
             * Colors and text sizes are set once per holder, not in bind, so recycled rows keep
             * the values read when they were created. The subtitle and type label are 2 sp smaller
             * than the title, so a 16 sp title gives them 14 sp.
             */
            ItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;

                iconView = itemView.findViewById(R.id.icon_view);
                titleView = rootView.findViewById(R.id.title_view);
                subtitleView = rootView.findViewById(R.id.subtitle_view);
                typeView = rootView.findViewById(R.id.type_view);
                dividerView = rootView.findViewById(R.id.divider_view);
                fullWidthDividerView = rootView.findViewById(R.id.full_width_divider_view);

                typeView.setTextColor(ThemeResources.getPrimaryColor());
                titleView.setTextColor(ThemeResources.getShadowColor());
                subtitleView.setTextColor(ThemeResources.getStrokeColor());
                dividerView.setBackgroundColor(ThemeResources.getBackgroundColor());
                fullWidthDividerView.setBackgroundColor(ThemeResources.getBackgroundColor());

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize());
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() - 2);
                typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PrefsManager.getChatTextSize() - 2);
            }

            @Override
            void bind(SearchItem item, boolean isLastInList, boolean isGroupStart, boolean isGroupEnd) {
                this.item = item;

                iconView.setId(item.title);

                // A new click listener is set on every bind. It reads the holder's item field at
                // click time, so a recycled row reports the item it currently shows.
                rootView.findViewById(R.id.clickable_view).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSearchItemSelected(ItemViewHolder.this.item);
                        }
                    }
                });

                // Group header (type label and full-width divider) only on the first item of a group
                typeView.setVisibility(isGroupStart ? VISIBLE : GONE);
                fullWidthDividerView.setVisibility(isGroupStart ? VISIBLE : GONE);

                titleView.setText(item.title);
                // The last two digits of the count pick the Russian plural form: 1 and 21 give
                // "препарат", 3 and 42 give "препарата", 5 and 20 give "препаратов". 11 to 14 give
                // "препаратов".
                if (item.number > 0 && item.objectType == 2) {
                    String t = null;
                    // For example, 111 % 10 is 1 but 111 % 100 is 11, and 112 % 100 is 12, so both
                    // counts fall through to the last branch.
                    if (item.number % 10 == 1 && item.number % 100 != 11) {
                        t = String.valueOf(item.number) + " препарат";
                    } else if ((item.number % 10 == 2 || item.number % 10 == 3 || item.number % 10 == 4)
                            && (item.number % 100 < 12 || item.number % 100 > 14)) {
                        t = String.valueOf(item.number) + " препарата";
                    } else {
                        t = String.valueOf(item.number) + " препаратов";
                    }

                    subtitleView.setText(t);
                    titleView.setText(item.title);
                    subtitleView.setVisibility(View.VISIBLE);
                    // The color is reset because a recycled row last bound to a type 1 item would
                    // otherwise keep that branch's color.
                    subtitleView.setTextColor(ThemeResources.getStrokeColor());
                } else if (this.item.number > 0 && item.objectType == 1) {
                    subtitleView.setText("гомеопатическое средство");
                    subtitleView.setTextColor(0xFFD50000);
                    subtitleView.setVisibility(VISIBLE);

                } else {
                    subtitleView.setVisibility(GONE);
                }

                // No row divider is drawn under the last row or under a group's last row; the next
                // group's first row shows its full-width divider instead.
                dividerView.setVisibility(isLastInList || isGroupEnd ? GONE : VISIBLE);

                // Only types 1 and 2 set a label. A holder bound to any other type gets an empty
                // label.
                if (item.objectType == 1) {
                    typeView.setText("Препарат");
                } else if (item.objectType == 2) {
                    typeView.setText("Активное вещество");
                } else {
                    typeView.setText("");
                }
            }
        }



        @Override
        public ResultsAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false because RecyclerView adds the row itself, while the parent is
            // still passed so the row's layout params are resolved.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view, parent, false);
            return new ResultsAdapter.ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ResultsAdapter.BaseViewHolder holder, int position) {

            // This is called only for positions below getItemCount, which is 0 when selectedResult
            // or its items is null, so both are non-null here. Position 0 always starts a group.
            boolean groupStart = position == 0;
            boolean groupEnd = position == selectedResult.items.size() - 1;

            // Groups differ only by whether objectType equals 1, so type 2 and any other type
            // share one group. For sorted types [1, 1, 2, 2], position 1 gets groupEnd and
            // position 2 gets groupStart.
            if (position > 0) {
                SearchItem prevItem = selectedResult.items.get(position - 1);
                SearchItem item = selectedResult.items.get(position);
                groupStart = (prevItem.objectType == 1) != (item.objectType == 1);
            }

            // This runs for every position except the last, which keeps groupEnd true from the
            // default above.
            if (position + 1 <= selectedResult.items.size() - 1) {
                SearchItem currItem = selectedResult.items.get(position);
                SearchItem nextItem = selectedResult.items.get(position + 1);
                groupEnd = (currItem.objectType == 1) != (nextItem.objectType == 1);
            }

            holder.bind(selectedResult.items.get(position), position == selectedResult.items.size() - 1, groupStart, groupEnd);
        }

        @Override
        public int getItemCount() {
            return selectedResult != null && selectedResult.items != null ? selectedResult.items.size() : 0;
        }

        public void setResult(SearchResult result) {

            // The adapter is attached in onFinishInflate, so in practice the logo is hidden on
            // every call, including the null result sent when the field is blanked.
            if (resultsView.getAdapter() != null && resultsView.getAdapter().equals(adapter)) {
                logoView.setVisibility(GONE);
            }

            selectedResult = result;

            if (selectedResult != null) {
                // Items of type 1 first, then each group by title
                Collections.sort(selectedResult.items, new Comparator<SearchItem>() {
                    @Override
                    public int compare(SearchItem o1, SearchItem o2) {
                        boolean o1homeo = o1.objectType == 1;
                        boolean o2homeo = o2.objectType == 1;

                        if (o1homeo == o2homeo) {
                            // String.compareTo orders by UTF-16 code units, so titles sort
                            // case-sensitively and without locale rules.
                            return o1.title.compareTo(o2.title);
                        } else if (o1homeo) {
                            return -1;
                        } else if (o2homeo) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
            }

            // Rebinds every row so group starts, group ends and dividers are recomputed from the
            // new order.
            notifyDataSetChanged();
        }
    }
}
