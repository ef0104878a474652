/*
 * Builds the app's main screen: a stack of full-screen content panels above a 52dp bottom tab bar,
 * all created once in the constructor. The bar holds four or five equal-width slots, each an icon
 * plus a text label placed by computed left margins. When PrefsManager reports initialized there
 * are four slots; otherwise a fifth reference-books slot sits before settings. No click handling
 * is wired here; callers reach the panels, icons and labels through the getters and attach
 * behaviour themselves.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.view.BookmarksView;
import ru.telrira.drugs.view.RecentView;
import ru.telrira.drugs.view.ReferenceMenuView;
import ru.telrira.drugs.view.SearchView;
import ru.telrira.drugs.view.SettingsView;
import ru.telrira.drugs.view.TextLayoutView;

/**
 * Root container whose children are placed by gravity and margins. Content panels fill the area
 * above the bar, the shadow strip sits on the bar's top edge, and the bar is pinned to the bottom.
 */
public class BottomNavLayout extends CoordinatorLayout {
    private RecentView homeView;
    private SearchView searchView;
    private BookmarksView bookmarksView;
    private FrameLayout container;
    private View shadowView;
    private FrameLayout bottomBarLayout;
    private TextLayoutView searchTextLayoutView;
    private TextLayoutView recentTextLayoutView;
    private TextLayoutView bookmarksTextLayoutView;
    private TextLayoutView refBooksTextLayoutView;
    private TextLayoutView settingsTextLayoutView;
    private ImageView showSearchImageView;
    private ImageView showRecentImageView;
    private ImageView showBookmarksImageView;
    private ImageView showRefBooksImageView;
    private ImageView showSettingsImageView;
    private ReferenceMenuView referenceBooksView;
    private SettingsView settingsView;

    /**
     * Both listeners go straight to the settings panel and the reference menu panel. The views
     * must exist before anything calls a getter, so all construction happens here rather than
     * later.
     */
    public BottomNavLayout(Context context, SettingsView.SettingsListener listener,
                           ReferenceMenuView.ReferenceMenuListener refMenuListener) {
        super(context);
        setupViews(listener, refMenuListener);
        setFitsSystemWindows(true);
    }

    /**
     * Creates every child in a fixed order. Later-added children draw over earlier ones, so the
     * search panel and then the empty container end up above home and bookmarks, with the GONE
     * panels at the bottom.
     */
    private void setupViews(SettingsView.SettingsListener listener,
                            ReferenceMenuView.ReferenceMenuListener refMenuListener) {
        // Number of bar slots. Each slot is screenWidth / counter wide; for example 1080 / 5 = 216
        // px, or 1080 / 4 = 270 px.
        int counter = PrefsManager.getInstance().isInitialized() ? 4 : 5;
        //CONTAINER
        LayoutParams paramsC = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // One LayoutParams object is shared by every content panel and the container. Its 52dp
        // bottom margin equals the bar height, so no panel extends under the bar.
        paramsC.bottomMargin = ScreenMetrics.dpToPx(52);

        //SETTINGS
        settingsView = new SettingsView(getContext(), listener);
        settingsView.setLayoutParams(paramsC);
        settingsView.setVisibility(GONE);
        addView(settingsView);

        //REF MENU
        referenceBooksView = new ReferenceMenuView(getContext(), refMenuListener);
        referenceBooksView.setLayoutParams(paramsC);
        referenceBooksView.setVisibility(GONE);
        addView(referenceBooksView);

        //HOME LAYOUT
        homeView = new RecentView(getContext());
        homeView.setLayoutParams(paramsC);
        addView(homeView);

        //BOOKMARKS LAYOUT
        bookmarksView = new BookmarksView(getContext());
        bookmarksView.setLayoutParams(paramsC);
        addView(bookmarksView);

        //SEARCH LAYOUT
        searchView = new SearchView(getContext());
        searchView.setLayoutParams(paramsC);
        addView(searchView);


        container = new FrameLayout(getContext());
        container.setLayoutParams(paramsC);
        addView(container);

        //SHADOW
        shadowView = new View(getContext());
        LayoutParams shadowViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        // The 52dp bottom margin lifts this 4dp strip so it sits directly on top of the bar
        // instead of overlapping it.
        shadowViewParams.bottomMargin = ScreenMetrics.dpToPx(52);
        shadowViewParams.gravity = Gravity.BOTTOM;
        shadowView.setLayoutParams(shadowViewParams);
        addView(shadowView);

        //BOTTOM BAR
        bottomBarLayout = new FrameLayout(getContext());
        LayoutParams bLayParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(52));
        bLayParams.gravity = Gravity.BOTTOM;
        bottomBarLayout.setLayoutParams(bLayParams);
        addView(bottomBarLayout);
        // Base vertical padding for a 52dp-tall icon view. It is 12dp plus half the 4dp gap
        // between 52dp and 48dp, which gives 14dp.
        int mTopPadding = ScreenMetrics.dpToPx(12) + ((ScreenMetrics.dpToPx(52) - ScreenMetrics.dpToPx(48)) / 2);
        // Horizontal padding that centres a 48dp box in the slot, plus 12dp more on each side. If
        // dpToPx(12)=36 and dpToPx(48)=144 with a 216 px slot, this is 36 + (216-144)/2 = 72,
        // leaving 216-2*72 = 72 px (24dp) for the drawable.
        int mLeftPadding = ScreenMetrics.dpToPx(12) + (((ScreenMetrics.screenWidth / counter) - ScreenMetrics.dpToPx(48)) / 2);
        // The label width passed to TextLayoutView is one slot plus 24dp.
        int mTextWidth = (ScreenMetrics.screenWidth / counter) + ScreenMetrics.dpToPx(24);

        //1st button
        searchTextLayoutView = new TextLayoutView(getContext());
        searchTextLayoutView.setClickable(false);
        // The returned width is used below to centre the label inside its slot.
        int strListWidth = searchTextLayoutView.setTextAndMeasureWidth("Поиск", mTextWidth, true);
        searchTextLayoutView.setTextSize(12);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(-2, -2);
        layoutParams1.gravity = Gravity.BOTTOM;
        layoutParams1.bottomMargin = ScreenMetrics.dpToPx(4);
        // Centring formula: slot offset plus half the unused slot width. With a 216 px slot and a
        // 100 px label this is (216-100)/2 = 58 for the first slot.
        layoutParams1.leftMargin = ((ScreenMetrics.screenWidth / counter) - strListWidth) / 2;
        searchTextLayoutView.setLayoutParams(layoutParams1);
        bottomBarLayout.addView(searchTextLayoutView);

        showSearchImageView = new ImageView(getContext());
        // The top padding is reduced by 8dp and the bottom padding increased by 8dp, which moves
        // the icon up. On a 52dp view that gives 6dp on top, 22dp below and 24dp for the icon,
        // leaving the lower part free for the label at the bottom.
        showSearchImageView.setPadding(mLeftPadding, mTopPadding - ScreenMetrics.dpToPx(8),
                mLeftPadding, mTopPadding + ScreenMetrics.dpToPx(8));
        showSearchImageView.setImageResource(R.drawable.vector_outline_search_24px);
        FrameLayout.LayoutParams iconLayoutParams1 = new FrameLayout.LayoutParams(ScreenMetrics.screenWidth / counter,
                ScreenMetrics.dpToPx(52));
        // The icon view covers the whole slot, so its padding alone decides where the drawable
        // appears.
        iconLayoutParams1.gravity = Gravity.TOP;
        iconLayoutParams1.leftMargin = 0;
        showSearchImageView.setLayoutParams(iconLayoutParams1);
        bottomBarLayout.addView(showSearchImageView);

        //2nd button
        recentTextLayoutView = new TextLayoutView(getContext());
        recentTextLayoutView.setClickable(false);
        int str2Width = recentTextLayoutView.setTextAndMeasureWidth("Недавние", mTextWidth, true);
        recentTextLayoutView.setTextSize(12);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2);
        layoutParams2.gravity = Gravity.BOTTOM;
        layoutParams2.bottomMargin = ScreenMetrics.dpToPx(4);
        // Second slot: one slot width of offset, then the same centring as the first label.
        layoutParams2.leftMargin = (ScreenMetrics.screenWidth / counter) + ((ScreenMetrics.screenWidth / counter) - str2Width) / 2;
        recentTextLayoutView.setLayoutParams(layoutParams2);
        bottomBarLayout.addView(recentTextLayoutView);

        showRecentImageView = new ImageView(getContext());
        showRecentImageView.setClickable(true);
        showRecentImageView.setPadding(mLeftPadding, mTopPadding - ScreenMetrics.dpToPx(8),
                mLeftPadding, mTopPadding + ScreenMetrics.dpToPx(8));
        showRecentImageView.setImageResource(R.drawable.vector_access_time_black_24dp);
        FrameLayout.LayoutParams iconLayoutParams2 = new FrameLayout.LayoutParams(ScreenMetrics.screenWidth / counter,
                ScreenMetrics.dpToPx(52));
        iconLayoutParams2.gravity = Gravity.TOP;
        iconLayoutParams2.leftMargin = (ScreenMetrics.screenWidth / counter);
        showRecentImageView.setLayoutParams(iconLayoutParams2);
        bottomBarLayout.addView(showRecentImageView);

        //third button
        bookmarksTextLayoutView = new TextLayoutView(getContext());
        bookmarksTextLayoutView.setClickable(false);
        int str3Width = bookmarksTextLayoutView.setTextAndMeasureWidth("Аптечка", mTextWidth, true);
        bookmarksTextLayoutView.setTextSize(12);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(-2, -2);
        layoutParams3.gravity = Gravity.BOTTOM;
        layoutParams3.bottomMargin = ScreenMetrics.dpToPx(4);
        // The offset is computed as screenWidth*2/counter rather than 2*(screenWidth/counter).
        // Integer rounding can therefore shift it by a pixel from the icon's own offset formula.
        layoutParams3.leftMargin = (ScreenMetrics.screenWidth * 2 / counter) + ((ScreenMetrics.screenWidth / counter) - str3Width) / 2;
        bookmarksTextLayoutView.setLayoutParams(layoutParams3);
        bottomBarLayout.addView(bookmarksTextLayoutView);

        showBookmarksImageView = new ImageView(getContext());
        showBookmarksImageView.setClickable(true);
        showBookmarksImageView.setPadding(mLeftPadding, mTopPadding - ScreenMetrics.dpToPx(8),
                mLeftPadding, mTopPadding + ScreenMetrics.dpToPx(8));
        showBookmarksImageView.setImageResource(R.drawable.vector_outline_bookmarks_24px);
        FrameLayout.LayoutParams iconLayoutParams3 = new FrameLayout.LayoutParams(ScreenMetrics.screenWidth / counter,
                ScreenMetrics.dpToPx(52));
        iconLayoutParams3.gravity = Gravity.TOP;
        iconLayoutParams3.leftMargin = (ScreenMetrics.screenWidth * 2 / counter);
        showBookmarksImageView.setLayoutParams(iconLayoutParams3);
        bottomBarLayout.addView(showBookmarksImageView);

        // The reference-books slot (index 3) is created only when PrefsManager is not initialized.
        // Otherwise its label and icon fields stay null.
        if (!PrefsManager.getInstance().isInitialized()) {
            refBooksTextLayoutView = new TextLayoutView(getContext());
            refBooksTextLayoutView.setClickable(false);
            int str4Width = refBooksTextLayoutView.setTextAndMeasureWidth("Справочники", mTextWidth, true);
            refBooksTextLayoutView.setTextSize(12);
            FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(-2, -2);
            layoutParams4.gravity = Gravity.BOTTOM;
            layoutParams4.bottomMargin = ScreenMetrics.dpToPx(4);
            layoutParams4.leftMargin = (ScreenMetrics.screenWidth * 3 / counter) + ((ScreenMetrics.screenWidth / counter) - str4Width) / 2;
            refBooksTextLayoutView.setLayoutParams(layoutParams4);
            bottomBarLayout.addView(refBooksTextLayoutView);

            showRefBooksImageView = new ImageView(getContext());
            showRefBooksImageView.setClickable(true);
            showRefBooksImageView.setPadding(mLeftPadding, mTopPadding - ScreenMetrics.dpToPx(8),
                    mLeftPadding, mTopPadding + ScreenMetrics.dpToPx(8));
            showRefBooksImageView.setImageResource(R.drawable.vector_outline_library_books_24px);
            FrameLayout.LayoutParams iconLayoutParams4 = new FrameLayout.LayoutParams(ScreenMetrics.screenWidth / counter,
                    ScreenMetrics.dpToPx(52));
            iconLayoutParams4.gravity = Gravity.TOP;
            iconLayoutParams4.leftMargin = (ScreenMetrics.screenWidth * 3 / counter);
            showRefBooksImageView.setLayoutParams(iconLayoutParams4);
            bottomBarLayout.addView(showRefBooksImageView);
        }

        settingsTextLayoutView = new TextLayoutView(getContext());
        settingsTextLayoutView.setClickable(false);
        int str5Width = settingsTextLayoutView.setTextAndMeasureWidth("Настройки", mTextWidth, true);
        settingsTextLayoutView.setTextSize(12);
        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(-2, -2);
        layoutParams5.gravity = Gravity.BOTTOM;
        layoutParams5.bottomMargin = ScreenMetrics.dpToPx(4);
        // Settings always takes the last slot: index 3 of 4 when initialized, index 4 of 5 when
        // not.
        if (PrefsManager.getInstance().isInitialized()) {
            layoutParams5.leftMargin = (ScreenMetrics.screenWidth * 3 / counter) + ((ScreenMetrics.screenWidth / counter) - str5Width) / 2;
        } else {
            layoutParams5.leftMargin = (ScreenMetrics.screenWidth * 4 / counter) + ((ScreenMetrics.screenWidth / counter) - str5Width) / 2;
        }
        settingsTextLayoutView.setLayoutParams(layoutParams5);
        bottomBarLayout.addView(settingsTextLayoutView);

        showSettingsImageView = new ImageView(getContext());
        showSettingsImageView.setClickable(true);
        showSettingsImageView.setPadding(mLeftPadding, mTopPadding - ScreenMetrics.dpToPx(8),
                mLeftPadding, mTopPadding + ScreenMetrics.dpToPx(8));
        showSettingsImageView.setImageResource(R.drawable.vector_outline_settings_24px);
        FrameLayout.LayoutParams iconLayoutParams5 = new FrameLayout.LayoutParams(ScreenMetrics.screenWidth / counter,
                ScreenMetrics.dpToPx(52));
        iconLayoutParams5.gravity = Gravity.TOP;
        if (PrefsManager.getInstance().isInitialized()) {
            iconLayoutParams5.leftMargin = (ScreenMetrics.screenWidth * 3 / counter);
        } else {
            iconLayoutParams5.leftMargin = (ScreenMetrics.screenWidth * 4 / counter);
        }
        showSettingsImageView.setLayoutParams(iconLayoutParams5);
        bottomBarLayout.addView(showSettingsImageView);

        searchTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        recentTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        bookmarksTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The null check covers the four-slot case, where the reference-books label was never
        // created.
        if (refBooksTextLayoutView != null)
            refBooksTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        settingsTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * Delegates to BookmarksView.dismissDialog; nothing else on this screen changes.
     */
    public void refreshBookmarks() {
        bookmarksView.dismissDialog();
    }

    public TextLayoutView getBookmarksTextLayoutView() {
        return bookmarksTextLayoutView;
    }

    public BookmarksView getBookmarksView() {
        return bookmarksView;
    }

    public FrameLayout getBottomBarLayout() {
        return bottomBarLayout;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public RecentView getHomeView() {
        return homeView;
    }

    public TextLayoutView getRecentTextLayoutView() {
        return recentTextLayoutView;
    }

    /**
     * Returns null when PrefsManager reported initialized during construction, because the
     * reference-books slot is then not built.
     */
    public TextLayoutView getRefBooksTextLayoutView() {
        return refBooksTextLayoutView;
    }

    public ReferenceMenuView getReferenceBooksView() {
        return referenceBooksView;
    }

    public TextLayoutView getSearchTextLayoutView() {
        return searchTextLayoutView;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public TextLayoutView getSettingsTextLayoutView() {
        return settingsTextLayoutView;
    }

    public SettingsView getSettingsView() {
        return settingsView;
    }

    public View getShadowView() {
        return shadowView;
    }

    public ImageView getShowBookmarksImageView() {
        return showBookmarksImageView;
    }

    public ImageView getShowRecentImageView() {
        return showRecentImageView;
    }

    /**
     * Returns null in the same four-slot case as the reference-books label.
     */
    public ImageView getShowRefBooksImageView() {
        return showRefBooksImageView;
    }

    public ImageView getShowSearchImageView() {
        return showSearchImageView;
    }

    public ImageView getShowSettingsImageView() {
        return showSettingsImageView;
    }

    /**
     * Only calls the CoordinatorLayout implementation; all positions come from the LayoutParams
     * set in setupViews.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
