/*
 * Builds the app's main screen in code: a coordinator layout stacks full-screen content views
 * (settings, reference books, home, bookmarks, search) and an extra empty frame above a 52dp
 * bottom tab bar, with a 4dp strip sitting just above the bar. The bar is placed by hand with
 * absolute left margins. The screen width is split into equal cells, four on tablets and five
 * otherwise, and each cell holds an icon and a text label. The class builds and exposes these
 * views through getters, and another class switches tabs and handles clicks. destroy() passes
 * teardown to the bookmarks view's dialog.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import ru.telrira.drugs.AppSettings;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.view.BookmarksView;
import ru.telrira.drugs.view.HomeView;
import ru.telrira.drugs.view.ReferenceBooksView;
import ru.telrira.drugs.view.SearchView;
import ru.telrira.drugs.view.SettingsView;
import ru.telrira.drugs.view.TabLabelView;

public class MainView extends CoordinatorLayout {
	/**
	 * Content views share one layout-params object. Settings and reference books start GONE, while
	 * home, bookmarks and search start visible, so later-added views draw over earlier ones.
	 */
	private BookmarksView mBookmarksView;
	private SettingsView mSettingsView;
	private SearchView mSearchView;
	private HomeView mHomeView;
	private ReferenceBooksView mReferenceBooksView;

	/**
	 * Added after every content view, so anything put in this frame draws above them. It has the
	 * same 52dp bottom margin.
	 */
	private FrameLayout mContainer;

	private FrameLayout mBottomBarLayout;

	/**
	 * Each tab is a label and icon pair sharing one cell. The reference-books pair is never
	 * created on tablets, so those two fields stay null there.
	 */
	private TabLabelView mSearchTextLayoutView;
	private ImageView mSearchImageView;

	private TabLabelView mRecentTextLayoutView;
	private ImageView mRecentImageView;

	private TabLabelView mBookmarksTextLayoutView;
	private ImageView mBookmarksImageView;

	private TabLabelView mRefBooksTextLayoutView;
	private ImageView mRefBooksImageView;

	private TabLabelView mSettingsTextLayoutView;
	private ImageView mSettingsImageView;

	/**
	 * A 4dp-high view directly above the bar. Nothing here sets its background.
	 */
	private View mShadowView;

	public MainView(Context context, SettingsView.SettingsCallback callback,
	                ReferenceBooksView.ReferenceBooksCallback referenceBooksCallback) {
		super(context);
		// init needs the context already set by super, because every child view is built from
		// getContext().
		init(callback, referenceBooksCallback);

		// Requests that system window insets, such as the status and navigation bars, be applied
		// to this layout.
		this.setFitsSystemWindows(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Needs init to have run, since mBookmarksView is dereferenced without a null check.
	 */
	public void destroy() {
		mBookmarksView.dismissDialog();
	}

	public TabLabelView getBookmarksTextLayoutView() {
		return mBookmarksTextLayoutView;
	}

	public BookmarksView getBookmarksView() {
		return mBookmarksView;
	}

	public FrameLayout getBottomBarLayout() {
		return mBottomBarLayout;
	}

	public FrameLayout getContainer() {
		return mContainer;
	}

	public HomeView getHomeView() {
		return mHomeView;
	}

	public TabLabelView getRecentTextLayoutView() {
		return mRecentTextLayoutView;
	}

	/**
	 * Returns null on tablets, where this tab is not built.
	 */
	public TabLabelView getRefBooksTextLayoutView() {
		return mRefBooksTextLayoutView;
	}

	public ReferenceBooksView getReferenceBooksView() {
		return mReferenceBooksView;
	}

	public TabLabelView getSearchTextLayoutView() {
		return mSearchTextLayoutView;
	}

	public SearchView getSearchView() {
		return mSearchView;
	}

	public TabLabelView getSettingsTextLayoutView() {
		return mSettingsTextLayoutView;
	}

	public SettingsView getSettingsView() {
		return mSettingsView;
	}

	public View getShadowView() {
		return mShadowView;
	}

	public ImageView getShowBookmarksImageView() {
		return mBookmarksImageView;
	}

	public ImageView getShowRecentImageView() {
		return mRecentImageView;
	}

	/**
	 * Returns null on tablets, like the reference-books label getter.
	 */
	public ImageView getShowRefBooksImageView() {
		return mRefBooksImageView;
	}

	public ImageView getShowSearchImageView() {
		return mSearchImageView;
	}

	public ImageView getShowSettingsImageView() {
		return mSettingsImageView;
	}

	/**
	 * Builds everything in one pass, and add order sets drawing order, so the content views go
	 * first, then the container, the strip and the bar last. Cell width is Dimens.screenWidth /
	 * itemCount, and the item at slot i starts at screenWidth * i / itemCount.
	 */
	private void init(SettingsView.SettingsCallback callback, ReferenceBooksView.ReferenceBooksCallback referenceBooksCallback) {
		// tablets have no reference books tab
		int itemCount = AppSettings.getInstance().isTablet() ? 4 : 5;

		// One shared object for all five content views and the container. Changing it later moves
		// all of them together. The 52dp bottom margin equals the bar height, so content ends
		// where the bar begins.
		LayoutParams lpContent = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lpContent.bottomMargin = Dimens.dp(52);

		mSettingsView = new SettingsView(getContext(), callback);
		mSettingsView.setLayoutParams(lpContent);
		mSettingsView.setVisibility(View.GONE);
		addView(mSettingsView);

		mReferenceBooksView = new ReferenceBooksView(getContext(), referenceBooksCallback);
		mReferenceBooksView.setLayoutParams(lpContent);
		mReferenceBooksView.setVisibility(View.GONE);
		addView(mReferenceBooksView);

		mHomeView = new HomeView(getContext());
		mHomeView.setLayoutParams(lpContent);
		addView(mHomeView);

		mBookmarksView = new BookmarksView(getContext());
		mBookmarksView.setLayoutParams(lpContent);
		addView(mBookmarksView);

		mSearchView = new SearchView(getContext());
		mSearchView.setLayoutParams(lpContent);
		addView(mSearchView);

		mContainer = new FrameLayout(getContext());
		mContainer.setLayoutParams(lpContent);
		addView(mContainer);

		mShadowView = new View(getContext());
		// Full width and 4dp tall, pinned to the bottom with a 52dp margin, so it sits right on
		// top of the bar.
		LayoutParams lpShadow = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(4));
		lpShadow.bottomMargin = Dimens.dp(52);
		lpShadow.gravity = Gravity.BOTTOM;
		mShadowView.setLayoutParams(lpShadow);
		addView(mShadowView);

		mBottomBarLayout = new FrameLayout(getContext());

		// The bar itself is full width, 52dp tall and anchored to the bottom. Labels and icons
		// inside it are positioned only by gravity and margins.
		LayoutParams lpMain = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(52));
		lpMain.gravity = Gravity.BOTTOM;

		mBottomBarLayout.setLayoutParams(lpMain);
		addView(mBottomBarLayout);

		// Vertical base padding is 12dp + (52dp - 48dp) / 2 = 14dp. Icons use 14 - 8 = 6dp on top
		// and 14 + 8 = 22dp at the bottom, which leaves a 24dp-high icon area raised above the
		// label.
		int padding = Dimens.dp(12) + (Dimens.dp(52) - Dimens.dp(48)) / 2;
		// Horizontal padding that centres a 24dp-wide icon in its cell. For example, a 360dp
		// screen with five tabs has 72dp cells, giving 12 + (72 - 48) / 2 = 24dp per side and 72 -
		// 48 = 24dp for the icon. All values are pixel ints, so the divisions truncate.
		int centeredPadding = Dimens.dp(12) + (Dimens.screenWidth / itemCount - Dimens.dp(48)) / 2;
		// A label may be up to 24dp wider than its cell, so it can overhang each edge by up to
		// 12dp.
		int labelMaxSize = Dimens.screenWidth / itemCount + Dimens.dp(24);

		mSearchTextLayoutView = new TabLabelView(getContext());
		mSearchTextLayoutView.setClickable(false);
		// The returned width is what centres the label in its cell below.
		int labelWidth = mSearchTextLayoutView.setLabelText("Поиск", labelMaxSize, true);
		mSearchTextLayoutView.setTextSize(12);

		FrameLayout.LayoutParams layoutParamsLabel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsLabel.gravity = Gravity.BOTTOM;
		layoutParamsLabel.bottomMargin = Dimens.dp(4);
		// Centres the label in slot 0. If the label is wider than the cell, for example 80dp in a
		// 72dp cell, the margin becomes -4dp and the text overhangs both edges equally.
		layoutParamsLabel.leftMargin = (Dimens.screenWidth / itemCount - labelWidth) / 2;

		mSearchTextLayoutView.setLayoutParams(layoutParamsLabel);
		mBottomBarLayout.addView(mSearchTextLayoutView);

		mSearchImageView = new ImageView(getContext());
		mSearchImageView.setPadding(centeredPadding, padding - Dimens.dp(8), centeredPadding, padding + Dimens.dp(8));
		// search tab icon
		mSearchImageView.setImageResource(2131165645);

		// Icon views fill the whole cell, both its width and the bar's 52dp height. They are
		// top-aligned, and the padding set above shrinks the drawn image.
		FrameLayout.LayoutParams layoutParamsImage = new FrameLayout.LayoutParams(Dimens.screenWidth / itemCount, Dimens.dp(52));
		layoutParamsImage.gravity = Gravity.TOP;
		layoutParamsImage.leftMargin = 0;
		mSearchImageView.setLayoutParams(layoutParamsImage);
		mBottomBarLayout.addView(mSearchImageView);

		mRecentTextLayoutView = new TabLabelView(getContext());
		mRecentTextLayoutView.setClickable(false);
		labelWidth = mRecentTextLayoutView.setLabelText("Недавние", labelMaxSize, true);
		mRecentTextLayoutView.setTextSize(12);

		layoutParamsLabel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsLabel.gravity = Gravity.BOTTOM;
		layoutParamsLabel.bottomMargin = Dimens.dp(4);
		// Slot 1 starts one cell width in, plus the same centring offset.
		layoutParamsLabel.leftMargin = Dimens.screenWidth / itemCount + (Dimens.screenWidth / itemCount - labelWidth) / 2;

		mRecentTextLayoutView.setLayoutParams(layoutParamsLabel);
		mBottomBarLayout.addView(mRecentTextLayoutView);

		mRecentImageView = new ImageView(getContext());
		mRecentImageView.setClickable(true);
		mRecentImageView.setPadding(centeredPadding, padding - Dimens.dp(8), centeredPadding, padding + Dimens.dp(8));
		// recent tab icon
		mRecentImageView.setImageResource(2131165599);

		layoutParamsImage = new FrameLayout.LayoutParams(Dimens.screenWidth / itemCount, Dimens.dp(52));
		layoutParamsImage.gravity = Gravity.TOP;
		layoutParamsImage.leftMargin = Dimens.screenWidth / itemCount;
		mRecentImageView.setLayoutParams(layoutParamsImage);
		mBottomBarLayout.addView(mRecentImageView);

		mBookmarksTextLayoutView = new TabLabelView(getContext());
		mBookmarksTextLayoutView.setClickable(false);
		labelWidth = mBookmarksTextLayoutView.setLabelText("Аптечка", labelMaxSize, true);
		mBookmarksTextLayoutView.setTextSize(12);

		layoutParamsLabel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsLabel.gravity = Gravity.BOTTOM;
		layoutParamsLabel.bottomMargin = Dimens.dp(4);
		// Multiplying before dividing keeps slot edges within one pixel of the exact share. For
		// example, 1083px * 2 / 5 = 433, whereas (1083 / 5) * 2 = 432.
		layoutParamsLabel.leftMargin = Dimens.screenWidth * 2 / itemCount + (Dimens.screenWidth / itemCount - labelWidth) / 2;

		mBookmarksTextLayoutView.setLayoutParams(layoutParamsLabel);
		mBottomBarLayout.addView(mBookmarksTextLayoutView);

		mBookmarksImageView = new ImageView(getContext());
		mBookmarksImageView.setClickable(true);
		mBookmarksImageView.setPadding(centeredPadding, padding - Dimens.dp(8), centeredPadding, padding + Dimens.dp(8));
		// bookmarks tab icon
		mBookmarksImageView.setImageResource(2131165636);

		layoutParamsImage = new FrameLayout.LayoutParams(Dimens.screenWidth / itemCount, Dimens.dp(52));
		layoutParamsImage.gravity = Gravity.TOP;
		// Must match the label's slot-2 base offset, so the icon and label stay in the same
		// column.
		layoutParamsImage.leftMargin = Dimens.screenWidth * 2 / itemCount;
		mBookmarksImageView.setLayoutParams(layoutParamsImage);
		mBottomBarLayout.addView(mBookmarksImageView);

		// On tablets this slot is skipped entirely. Settings then moves into slot 3 of four.
		if (!AppSettings.getInstance().isTablet()) {
			mRefBooksTextLayoutView = new TabLabelView(getContext());
			mRefBooksTextLayoutView.setClickable(false);
			labelWidth = mRefBooksTextLayoutView.setLabelText("Справочники", labelMaxSize, true);
			mRefBooksTextLayoutView.setTextSize(12);

			layoutParamsLabel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParamsLabel.gravity = Gravity.BOTTOM;
			layoutParamsLabel.bottomMargin = Dimens.dp(4);
			layoutParamsLabel.leftMargin = Dimens.screenWidth * 3 / itemCount + (Dimens.screenWidth / itemCount - labelWidth) / 2;

			mRefBooksTextLayoutView.setLayoutParams(layoutParamsLabel);
			mBottomBarLayout.addView(mRefBooksTextLayoutView);

			mRefBooksImageView = new ImageView(getContext());
			mRefBooksImageView.setClickable(true);
			mRefBooksImageView.setPadding(centeredPadding, padding - Dimens.dp(8), centeredPadding, padding + Dimens.dp(8));
			// reference books tab icon
			mRefBooksImageView.setImageResource(2131165643);

			layoutParamsImage = new FrameLayout.LayoutParams(Dimens.screenWidth / itemCount, Dimens.dp(52));
			layoutParamsImage.gravity = Gravity.TOP;
			layoutParamsImage.leftMargin = Dimens.screenWidth * 3 / itemCount;
			mRefBooksImageView.setLayoutParams(layoutParamsImage);
			mBottomBarLayout.addView(mRefBooksImageView);
		}

		mSettingsTextLayoutView = new TabLabelView(getContext());
		mSettingsTextLayoutView.setClickable(false);
		labelWidth = mSettingsTextLayoutView.setLabelText("Настройки", labelMaxSize, true);
		mSettingsTextLayoutView.setTextSize(12);

		layoutParamsLabel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsLabel.gravity = Gravity.BOTTOM;
		layoutParamsLabel.bottomMargin = Dimens.dp(4);
		// Settings always takes the last slot: index 4 of 5 on phones, index 3 of 4 on tablets.
		if (!AppSettings.getInstance().isTablet()) {
			layoutParamsLabel.leftMargin = Dimens.screenWidth * 4 / itemCount + (Dimens.screenWidth / itemCount - labelWidth) / 2;
		} else {
			layoutParamsLabel.leftMargin = Dimens.screenWidth * 3 / itemCount + (Dimens.screenWidth / itemCount - labelWidth) / 2;
		}

		mSettingsTextLayoutView.setLayoutParams(layoutParamsLabel);
		mBottomBarLayout.addView(mSettingsTextLayoutView);

		mSettingsImageView = new ImageView(getContext());
		mSettingsImageView.setClickable(true);
		mSettingsImageView.setPadding(centeredPadding, padding - Dimens.dp(8), centeredPadding, padding + Dimens.dp(8));
		// settings tab icon
		mSettingsImageView.setImageResource(2131165649);

		layoutParamsImage = new FrameLayout.LayoutParams(Dimens.screenWidth / itemCount, Dimens.dp(52));
		layoutParamsImage.gravity = Gravity.TOP;
		if (!AppSettings.getInstance().isTablet()) {
			// The same last-slot rule as the settings label, so the icon and label share a column.
			layoutParamsImage.leftMargin = Dimens.screenWidth * 4 / itemCount;
		} else {
			layoutParamsImage.leftMargin = Dimens.screenWidth * 3 / itemCount;
		}
		mSettingsImageView.setLayoutParams(layoutParamsImage);
		mBottomBarLayout.addView(mSettingsImageView);

		// Applied after every label has been added to the bar. The same typeface name is used for
		// every tab label.
		mSearchTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		mRecentTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		mBookmarksTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		// Guards against the null reference-books label on tablets.
		if (mRefBooksTextLayoutView != null) {
			mRefBooksTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		}
		mSettingsTextLayoutView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
	}
}
