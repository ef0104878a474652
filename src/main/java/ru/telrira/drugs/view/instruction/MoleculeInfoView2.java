/*
 * Screen for one molecule: a toolbar with its name and back navigation, scrollable tabs, and a
 * ViewPager with three pages. The pages are a flat DrugListView, a list grouped by molecule and a
 * list grouped by release form. buildLayout stacks these views in one FrameLayout using top
 * margins. The constructor then fills the pager, registers dataListener with pushManager and asks
 * it to load data for moleculeId. The three FTG callbacks pass results on to the matching page,
 * but only for this screen's moleculeId. refreshDrugs re-applies the flat list after a short
 * delay.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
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
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.ViewHelper;

public class MoleculeInfoView2 extends DrugFrame {

	private Toolbar toolbar;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private DrugListView drugListView;
	private TabPagerAdapter pagerAdapter;
	private DrugFrame.DrugActionListener listener;
	private GroupedDrugList moleculeDrugsView;
	private GroupedDrugList formDrugsView;
	private View bottomBar;
	/**
	 * Compared in every FTG callback, so results loaded for another molecule do not change these
	 * pages.
	 */
	private int moleculeId;

	public MoleculeInfoView2(Context context, final int moleculeId, String moleculeName, DrugFrame.DrugActionListener drugActionListener) {
		super(context);
		MoleculeInfoView2.this.moleculeId = moleculeId;
		listener = drugActionListener;

		// Has to run first, because the code below uses the toolbar and viewPager that buildLayout
		// creates.
		buildLayout();

		TextView titleView = createTitleView();
		titleView.setText(moleculeName);
		toolbar.addView(titleView);
		toolbar.setTitleTextColor(ThemeResources.getShadowColor());
		toolbar.setSubtitleTextColor(ThemeResources.getHeaderColor());
		toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back navigation reports this view to the listener through onViewClicked; the
				// listener is used without a null check here.
				listener.onViewClicked(MoleculeInfoView2.this);
			}
		});

		pagerAdapter = new TabPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// Every page callback is empty, so page changes trigger no extra work.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int i, float v, int i1) { }

			@Override
			public void onPageSelected(int i) { }

			@Override
			public void onPageScrollStateChanged(int i) { }
		});

		// The three pages are built before the listener is registered, and the callbacks also
		// check each page for null.
		drugListView = new DrugListView(getContext(), listener);
		moleculeDrugsView = new GroupedDrugList(getContext(), "Препараты выведенные из продажи", "ftg_drugs_by_molecule", listener);
		formDrugsView = new GroupedDrugList(getContext(), "Формы выведенные из продажи", "ftg_drugs_by_form", listener);

		// The listener is added before loadFtgInfo, so results that the load reports straight away
		// are not missed.
		App.instance.get().pushManager.addListener(dataListener);
		App.instance.get().pushManager.loadFtgInfo(MoleculeInfoView2.this.moleculeId);

		ArrayList<View> pages = new ArrayList<>();
		pages.add(drugListView);
		pages.add(moleculeDrugsView);
		pages.add(formDrugsView);
		// The order here gives the page positions that getPageTitle names: 0 flat list, 1 by
		// molecule, 2 by release form.
		pagerAdapter.setPages(pages);
	}

	/**
	 * The title is added as a toolbar child, not set with setTitle. It wraps to at most two lines
	 * and is cut with an ellipsis at the end.
	 */
	private TextView createTitleView() {
		TextView textView = new TextView(getContext());
		FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		textView.setLayoutParams(textViewParams);
		textView.setPadding(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(4), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(4));
		textView.setSingleLine(false);
		textView.setMaxLines(2);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setTextColor(ThemeResources.getShadowColor());
		textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		return textView;
	}

	/**
	 * Children are placed in a FrameLayout one after another by top margin: toolbar, then 40dp
	 * tabs, then the pager. On API 21+ each margin also adds statusBarHeight.
	 */
	private void buildLayout() {
		setClickable(true);
		setBackgroundColor(ThemeResources.getBorderColor());
		setFitsSystemWindows(true);

		toolbar = new Toolbar(getContext());
		// The dark popup overlay is used when ScreenMetrics.defaultTheme equals 2, and the light
		// one otherwise.
		toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);

		toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
		toolbar.setTitleTextColor(ThemeResources.getShadowColor());
		toolbar.setSubtitleTextColor(0xFF388E3C);
		toolbar.setTitleMarginEnd(ScreenMetrics.dpToPx(48));
		FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
		if (Build.VERSION.SDK_INT >= 21) {
			toolbarParams.topMargin = ScreenMetrics.statusBarHeight;
		}
		toolbar.setLayoutParams(toolbarParams);
		addView(toolbar);

		tabLayout = new TabLayout(getContext());
		tabLayout.setTabTextColors(ThemeResources.getStrokeColor(), ThemeResources.getShadowColor());
		tabLayout.setSelectedTabIndicatorColor(ThemeResources.getPrimaryColor());
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		FrameLayout.LayoutParams tabLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ScreenMetrics.dpToPx(40));
		tabLayoutParams.topMargin = ScreenMetrics.toolbarHeight;
		if (Build.VERSION.SDK_INT >= 21) {
			tabLayoutParams.topMargin += ScreenMetrics.statusBarHeight;
		}
		tabLayout.setLayoutParams(tabLayoutParams);
		addView(tabLayout);

		viewPager = new ViewPager(getContext());
		FrameLayout.LayoutParams elParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The pager starts below both toolbar and tabs. For example, with toolbarHeight 168px,
		// 40dp = 120px and statusBarHeight 72px, the top margin is 168 + 120 + 72 = 360px.
		elParams.topMargin = ScreenMetrics.toolbarHeight + ScreenMetrics.dpToPx(40);
		if (Build.VERSION.SDK_INT >= 21) {
			elParams.topMargin += ScreenMetrics.statusBarHeight;
		}
		viewPager.setLayoutParams(elParams);
		addView(viewPager);

		// The tabs are tied to the pager here, before any adapter is set; their titles come from
		// TabPagerAdapter.getPageTitle.
		tabLayout.setupWithViewPager(viewPager);


		// Has the same top margin as the pager and is added after it, so this 4dp gradient is
		// drawn over the top edge of each page.
		bottomBar = new FrameLayout(getContext());
		FrameLayout.LayoutParams bottomBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
		bottomBarParams.topMargin = ScreenMetrics.toolbarHeight + ScreenMetrics.dpToPx(40);
		if (Build.VERSION.SDK_INT >= 21) {
			bottomBarParams.topMargin += ScreenMetrics.statusBarHeight;
		}
		bottomBar.setLayoutParams(bottomBarParams);
		bottomBar.setBackground(ViewHelper.createBottomGradient());
		addView(bottomBar);
	}

	/**
	 * Only the three FTG callbacks change the screen, and onSearchResult only logs a count; all
	 * other callbacks are empty.
	 */
	private DrugRepository.DrugsListener dataListener = new DrugRepository.DrugsListener() {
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
			Log.d("MoleculeInfoView", "search result - " + searchResult.items.size());
		}

		@Override
		public void onSearchResultUpdated() {

		}

		@Override
		public void onHomeopathySearchResult(SearchResult searchResult) {

		}

		@Override
		public void onFtgSearchResult(RefItemsSearchResult searchRefResult) {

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
		public void onFtgDrugs(int moleculeId, ArrayList<Drug> items) {
			// Only results for this screen's molecule go to the flat list.
			if (MoleculeInfoView2.this.moleculeId == moleculeId) {
				if (drugListView != null)
					drugListView.updateDrugs(moleculeId, items);
			}
		}

		@Override
		public void onFtgDrugsByMolecule(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> items) {
			if (MoleculeInfoView2.this.moleculeId == moleculeId) {
				// Groups arrive in insertion order, since they come in a LinkedHashMap, and are
				// passed to the by-molecule page unchanged.
				if (moleculeDrugsView != null)
					moleculeDrugsView.setGroups(moleculeId, items);
			}
		}

		@Override
		public void onFtgDrugsByForm(int moleculeId, LinkedHashMap<String, ArrayList<Drug>> items) {
			if (MoleculeInfoView2.this.moleculeId == moleculeId) {
				// The same filter as above applies to the by-release-form page.
				if (formDrugsView != null)
					formDrugsView.setGroups(moleculeId, items);
			}
		}

		@Override
		public void onAtcDrugs(int page, ArrayList<Drug> items) {

		}

		@Override
		public void onAtcDrugsByForm(int page, LinkedHashMap<String, ArrayList<Drug>> items) {

		}
	};

	/**
	 * Each page view is wrapped in a new FrameLayout on every instantiateItem call. The wrapper is
	 * returned as the page key, and the last wrapper for each position is remembered.
	 */
	private class TabPagerAdapter extends PagerAdapter {

		private ArrayList<View> pages = new ArrayList<>();
		private HashMap<Integer, FrameLayout> layoutsByPosition = new HashMap<>();

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are fixed by position; any position beyond 2 gets an empty title.
			if (position == 0)
				return "Все";
			else if (1 == position)
				return "Группы по МНН";
			else if (2 == position)
				return "По форме выпуска";

			return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// detach the page from its previous container before re-adding it
			if (layoutsByPosition.containsKey(position))
				layoutsByPosition.get(position).removeAllViews();

			// An Android view can have only one parent, so adding the page to this new wrapper
			// would throw while the earlier wrapper still held it.
			FrameLayout pageContainer = new FrameLayout(getContext());
			container.addView(pageContainer);
			layoutsByPosition.put(position, pageContainer);
			View view = pages.get(position);
			view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pageContainer.addView(view);
			return pageContainer;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Removes only the wrapper from the pager; the page view stays inside it until the
			// next instantiateItem for that position clears it.
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Keys are the wrapper views themselves, so a plain identity check is enough.
			return object == view;
		}

		/**
		 * Replaces the page list and notifies the pager, which also refreshes the tabs.
		 */
		public void setPages(ArrayList<View> views) {
			pages = views;
			notifyDataSetChanged();
		}
	};

	/**
	 * After 300 ms the flat list is rebuilt from its stored copy, which re-reads the purchase
	 * state. The Handler posts to the looper of the thread calling this, and any exception from
	 * reload is caught and dropped.
	 */
	public void refreshDrugs() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					drugListView.reload();
				} catch (Exception e) {
				}
			}
		}, 300);
	}
}
