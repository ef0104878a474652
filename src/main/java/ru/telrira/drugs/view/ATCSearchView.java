/*
 * A search panel for reference-book entries. Each edit of the field either clears the result list
 * or passes the text to doAtcSearch on App.instance.get().pushManager, and the reply comes back
 * through the registered searchCallback, which hands the items to ResultsAdapter. The adapter
 * always puts a header row at position 0 and one row per item after it, and a placeholder image
 * shows while there are no items. Taps on rows and on the back arrow go to the
 * DrugFrame.DrugActionListener given through setListener, and without one they do nothing. The
 * keyboard opens by itself shortly after inflation.
 */
package ru.telrira.drugs.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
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

public class ATCSearchView extends RelativeLayout {

    /**
     * Receives close, selection and link events. It stays null until setListener is called, and
     * closeSearch and row taps check for that.
     */
    private DrugFrame.DrugActionListener listener;

    private EditText searchEditText;
    private Toolbar toolbar;

    private ImageView historyPlaceholder;
    private ImageView clearButton;

    private RecyclerView resultsView;
    private ResultsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Only onAtcSearchResult reacts, and every other callback is left empty, so this panel
     * responds to reference-item search replies alone.
     */
    private DrugRepository.DrugsListener searchCallback = new DrugRepository.DrugsListener() {
        @Override
        public void onInitialized() {

        }

        @Override
        public void onSearchResult( SearchResult searchResult ) {

        }

        @Override
        public void onAtcSearchResult( RefItemsSearchResult searchResult ) {
            // A reply that arrives after the field was cleared is dropped.
            if( searchEditText.getText().toString().trim().isEmpty() ) {
                return;
            }
            // Replaces the whole list, and setItems also toggles the placeholder.
            ATCSearchView.this.adapter.setItems( searchResult.items );
        }

        @Override
        public void onFtgSearchResult( RefItemsSearchResult searchResult ) {

        }

        @Override
        public void onMkb102017SearchResult( RefItemsSearchResult searchResult ) {

        }

        @Override
        public void onHomeopathySearchResult( SearchResult searchResult ) {

        }

        @Override
        public void onAtcItems( String parentCode, ArrayList<RefBookItem> items ) {

        }

        @Override
        public void onFtgItems( ArrayList<RefBookItem> items ) {

        }

        @Override
        public void onMkb10Items( String parentCode, ArrayList<RefBookItem> items ) {

        }

        @Override
        public void onAtcDrugs( int parentCode, ArrayList<Drug> items ) {

        }

        @Override
        public void onAtcDrugsByForm( int parentCode, LinkedHashMap<String, ArrayList<Drug>> drugs ) {

        }

        @Override
        public void onFtgDrugs( int parentCode, ArrayList<Drug> items ) {

        }

        @Override
        public void onFtgDrugsByForm( int parentCode, LinkedHashMap<String, ArrayList<Drug>> drugs ) {

        }

        @Override
        public void onFtgDrugsByMolecule( int parentCode, LinkedHashMap<String, ArrayList<Drug>> drugs ) {

        }

        @Override
        public void onSearchResultUpdated() {

        }

        @Override
        public void onBookmarksLoaded() {

        }

        @Override
        public void onMoleculeDrugs( int parentCode, ArrayList<Drug> items ) {

        }

        @Override
        public void onDrugsByForm( int parentCode, LinkedHashMap<String, ArrayList<Drug>> drugs ) {

        }

        @Override
        public void onInstructionChanged(InstructionState state) {

        }

        @Override
        public void onDrugsByMolecule( int parentCode, LinkedHashMap<String, ArrayList<Drug>> drugs ) {

        }

        @Override
        public void onBookmarksGroupChanged( String id, String group ) {

        }

        @Override
        public void onHomeopathyDrugs( ArrayList<Drug> drugs ) {

        }

        @Override
        public void onDrugInfo( Drug drugInfo ) {

        }

        @Override
        public void onRecentLoaded() {

        }

        @Override
        public void onSearchHistoryLoaded() {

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
        public void onBookmarksGroupsLoaded() {

        }

        @Override
        public void onDrugsByFtg(int parentCode, LinkedHashMap<String, ArrayList<Drug>> drugs) {

        }
    };

    public ATCSearchView(Context context) {
        super(context);
    }

    public ATCSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ATCSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public ATCSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Fades from fully transparent at the bottom to the theme's secondary colour at the top. A new
     * drawable is built on each call, so applyTheme picks up the current colours.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{
                        0x00000000,
                        ThemeResources.getSecondaryColor(),
                });
    }

    /**
     * Re-reads every colour and icon from ThemeResources, so it can be called again after a theme
     * change. It needs the views found in onFinishInflate, which calls it once at the end.
     */
    public void applyTheme() {
        searchEditText.setBackgroundResource( ThemeResources.getSearchBackgroundRes() );
        findViewById( R.id.shadow_view ).setBackground( getToolbarGradientDrawable() );
        searchEditText.setTextColor( ThemeResources.getShadowColor() );
        searchEditText.setHintTextColor( ThemeResources.getStrokeColor() );
        toolbar.setOverflowIcon( getContext().getResources().getDrawable( ThemeResources.getMoreIconRes() ) );
    }

    /**
     * Hides the soft keyboard through the field's window token and then removes focus from the
     * field.
     */
    public void hideKeyboard() {
        InputMethodManager imm = ( InputMethodManager ) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( searchEditText.getWindowToken(), 0 );
        searchEditText.clearFocus();
    }

    /**
     * Does nothing when no listener is set. Otherwise it hides the keyboard first and reports the
     * close through onViewClicked with this view.
     */
    public void closeSearch() {
        if ( listener != null ) {
            hideKeyboard();
            listener.onViewClicked( this );
        }
    }

    /**
     * Focus is requested before showSoftInput because the input method attaches to the focused
     * view.
     */
    public void showKeyboard() {
        searchEditText.requestFocus();
        InputMethodManager imm = ( InputMethodManager ) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.showSoftInput( searchEditText, InputMethodManager.SHOW_IMPLICIT );
    }

    public String getSearchText() {
        return searchEditText.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if ( isInEditMode() ) {
            return;
        }

        setBackgroundColor( ThemeResources.getBorderColor() );

        searchEditText = ( EditText ) findViewById( R.id.search_view );
        searchEditText.setVisibility( VISIBLE );
        // The 300 ms delay requests focus and the keyboard after the view has had time to attach
        // to a window.
        searchEditText.postDelayed( new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, 300 );

        toolbar = ( Toolbar ) findViewById( R.id.search_toolbar );
        toolbar.setNavigationIcon( ThemeResources.getBackArrowIconRes() );

        toolbar.setNavigationOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                closeSearch();
            }
        } );

        historyPlaceholder = ( ImageView ) findViewById( R.id.search_logo );

        clearButton = ( ImageView ) findViewById( R.id.clear_search_view );
        clearButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Setting empty text fires afterTextChanged, which hides this button and clears
                // the results.
                searchEditText.setText( "" );
            }
        } );
        // Starts hidden because the field starts empty, and the text watcher toggles it from then
        // on.
        clearButton.setVisibility( GONE );

        resultsView = ( RecyclerView ) findViewById( R.id.search_results );
        layoutManager = new LinearLayoutManager( getContext() );
        resultsView.setLayoutManager( layoutManager );

        // The true value is the header flag that onBindViewHolder consults when computing isFirst
        // for ItemViewHolder.bind.
        adapter = new ResultsAdapter( true );
        resultsView.setAdapter( adapter );

        resultsView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState ) {
                super.onScrollStateChanged( recyclerView, newState );
                resultsView.getAdapter().equals( adapter );
            }
        } );

        findViewById( R.id.shadow_view ).setBackground( getToolbarGradientDrawable() );

        searchEditText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {

            }

            @Override
            public void afterTextChanged( Editable s ) {
                // Whitespace-only text counts as empty, so the clear button and the list are reset
                // and no search is sent. Non-blank text is sent untrimmed, so "  a" and "a" go out
                // as different queries.
                if( searchEditText.getText().toString().trim().isEmpty() ) {
                    clearButton.setVisibility( GONE );
                    adapter.setItems( null );
                } else {
                    clearButton.setVisibility( VISIBLE );
                    App.instance.get().pushManager.doAtcSearch( searchEditText.getText().toString() );
                }
            }
        } );

        applyTheme();

        // Registers the callback so that search replies reach onAtcSearchResult.
        App.instance.get().pushManager.addListener( searchCallback );
    }

    public void setListener( DrugFrame.DrugActionListener listener ) {
        this.listener = listener;
    }

    /**
     * Only the placeholder depends on the history: it shows for a null or empty list and hides
     * otherwise, and the strings themselves are not displayed here.
     */
    public void setSearchHistory( ArrayList<String> results ) {
        historyPlaceholder.setVisibility( results == null || results.size() == 0 ? VISIBLE : GONE );
    }

    /**
     * Row 0 is always the header, so a row's item is items.get(position - 1). Three items give
     * four rows.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.BaseViewHolder> {

        private boolean headerEnabled;
        /**
         * setItems never leaves this null, because it swaps a null argument for a new empty list.
         */
        private ArrayList<RefBookItem> items = new ArrayList<>();

        public ResultsAdapter( boolean headerEnabled ) {
            this.headerEnabled = headerEnabled;
        }

        @Override
        public int getItemCount() {
            // With no items the count is 1, so the header row still shows.
            return items == null ? 1 : items.size() + 1;
        }

        public void setItems(ArrayList<RefBookItem> newItems ) {
            // The placeholder shows for both null and empty lists. The given list is assigned
            // directly, so later changes to it appear only after another notify.
            historyPlaceholder.setVisibility( newItems == null || newItems.size() == 0 ? VISIBLE : GONE );
            if ( newItems != null ) {
                items = newItems;
            } else {
                items = new ArrayList<>();
            }
            // A full refresh is used because the whole list is replaced.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            boolean isFirst = position == 0;
            boolean isLast = position == items.size() - 1;
            // position 0 holds the header, items start at position 1
            if (position > 0) {
                // hideDivider is true only for the last item. With three items, position 3 gives
                // index 2, and 2 < 2 is false, so that row's divider is hidden.
                holder.bind( items.get( position - 1 ), !(position - 1 < items.size() - 1), headerEnabled ? isFirst : false, isLast );
            } else {
                // The header row is bound with no item.
                holder.bind( null, false, false, false );
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns 0 for position 0 only, so every other position gets a
            // TextBlockView row.
            if ( viewType == 0 ) {
                InstructionsHeader adView = new InstructionsHeader( ATCSearchView.this.getContext() );
                AdViewHolder adViewHolder = new AdViewHolder( adView );
                return adViewHolder;
            }

            TextBlockView view = new TextBlockView( parent.getContext() );
            ItemViewHolder itemViewHolder = new ItemViewHolder( view );
            return itemViewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            if ( position == 0 ) {
                return 0;
            }

            return 1;
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder( View itemView ) {
                super( itemView );
            }

            /**
             * A no-op base, so the adapter binds either holder type through the same call.
             */
            void bind(RefBookItem item, boolean hideDivider, boolean isFirst, boolean isLast ) {

            }
        }

        class AdViewHolder extends BaseViewHolder {

            InstructionsHeader adView;

            AdViewHolder( InstructionsHeader itemView ) {
                super( itemView );
                adView = itemView;
                adView.setClickable( true );
                // A header tap is logged and then reported to the listener as opening the link
                // "atc_search_go_premium".
                adView.setOnClickListener( new OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        AnalyticsLogger.logGoPremiumClick();
                        listener.onLinkOpened( "atc_search_go_premium" );
                    }
                } );
                // The underline runs from index 2 to length - 2, which leaves the sparkle and
                // space at each end plain. A 10-character string gives a 14-character text
                // underlined from 2 to 12.
                String adText = "✨ " + getContext().getString( R.string.remove_ads ) + " ✨";
                SpannableString spanTxt = new SpannableString( adText );
                spanTxt.setSpan( new UnderlineSpan(), 2, adText.length() - 2, 0 );
                adView.getTitleView().setText( spanTxt );
            }

            @Override
            void bind(RefBookItem item, boolean hideDivider, boolean isFirst, boolean isLast ) {
                adView.getTitleView().setVisibility( View.GONE );
                adView.getTitleView().setVisibility( View.GONE );
            }
        }

        class ItemViewHolder extends BaseViewHolder {

            /**
             * bind sets this before the row can be clicked, and the click listener reads it at tap
             * time, so a recycled holder acts on whatever item it was last bound to.
             */
            RefBookItem item;
            TextBlockView view;

            ItemViewHolder( TextBlockView itemView ) {
                super( itemView );
                view = itemView;
                view.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // The keyboard is hidden on every tap, even when nothing is selected.
                        // Entries with children go to onTripleSelected with id, ru and id again.
                        // Other entries are reported only when drugsNumber is above zero, labelled
                        // with item.ru, or item.en when ru is empty.
                        hideKeyboard();
                        if ( listener != null) {
                            if (item.hasChildren) {
                                outerAdapter().outerView().listener.onTripleSelected(item.id, item.ru, item.id);
                            } else {
                                if (item.drugsNumber > 0)
                                    outerAdapter().outerView().listener.onSectionItemSelected(item._id, item.id, TextUtils.isEmpty(item.ru) ? item.en : item.ru);
                            }

                        }
                    }
                } );
            }

            @Override
            void bind(RefBookItem newItem, boolean hideDivider, boolean isFirst, boolean isLast ) {
                item = newItem;
                // Builds "code  title", where the title is "ru (en)", or just en when ru is empty.
                // For id A01, ru X and en Y the text is "A01  X (Y)", and the spans cover indices
                // 0 to 3.
                CharSequence title = TextUtils.isEmpty(item.ru) ? item.en : (item.ru + " (" + item.en + ")");
                SpannableStringBuilder sb = new SpannableStringBuilder(item.id + "  " + title);
                ForegroundColorSpan fcs1 = new ForegroundColorSpan(ThemeResources.getPrimaryColor());
                ForegroundColorSpan fcs2 = new ForegroundColorSpan(ThemeResources.getFixedColor());
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                // The code gets the primary colour for entries with children, the fixed colour for
                // entries with drugs, and no colour span otherwise, matching which rows respond to
                // taps. It is bold in every case.
                if (item.hasChildren)
                    sb.setSpan(fcs1, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                else {
                    if (item.drugsNumber > 0)
                        sb.setSpan(fcs2, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                sb.setSpan(bss, 0, item.id.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                view.setContent(sb, hideDivider);
            }

            /**
             * These accessors reach the enclosing adapter and view from inside the click listener,
             * where this refers to the anonymous listener.
             */
            final ResultsAdapter outerAdapter() {
                return ResultsAdapter.this;
            }
        }

        final ATCSearchView outerView() {
            return ATCSearchView.this;
        }
    }
}
