/*
 * Shows one level of a reference book as a list of coded rows under a toolbar, with a promo banner
 * as the first row. The constructor builds the views in setupViews, sets up the toolbar, attaches
 * DrugsAdapter, registers searchListener with the app's data manager and then asks it to load the
 * items for refId. Loaded lists come back through onRefBookItemsLoaded, which hands them to
 * DrugsAdapter.setData when the id matches. Row taps go to the navigator: a row with children
 * opens the next level, and a row with drugs opens a drug list.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.R;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import services.AdConfig2;
import services.Analytics;
import theme.ThemeColors;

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
import ru.telrira.drugs.view.DrugItemView;
import ru.telrira.drugs.view.PremiumBannerView;
import ru.telrira.drugs.view.ViewBackgrounds;

public class ATCView extends com.google.android.material.internal.e_2 {
	/**
	 * Created in setupViews, so the getter returns null only if called before the constructor has
	 * run setupViews.
	 */
	private Toolbar toolbar;

	public Toolbar getToolbar() {
		return toolbar;
	}

	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private DrugsAdapter adapter;
	private int viewType;
	/**
	 * refId selects the level to load; an empty or null value marks the root, which is the only
	 * level that gets the search menu.
	 */
	private String refId, title, subtitle;
	private ViewNavigator.DrugFormCallback navigator;
	private View divider;

	/**
	 * setupViews must run first because it creates toolbar and recyclerView, which the following
	 * lines use. The listener is registered before loadRefBookItems is called, so the result of
	 * that request can reach onRefBookItemsLoaded.
	 */
	public ATCView(Context context, int viewType, String refId, String title, String val, ViewNavigator.DrugFormCallback navigator) {
		super(context);
		this.viewType = viewType;
		this.refId = refId;
		this.navigator = navigator;
		this.title = title;
		this.subtitle = val;
		setupViews();
		toolbar.setTitle(title);
		toolbar.setSubtitle(subtitle);
		toolbar.setNavigationIcon(ThemeColors.getBackIcon());
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				navigator.closeView(ATCView.this);
			}
		});
		// the search menu is shown only on the root level
		if (TextUtils.isEmpty(this.refId)) {
			toolbar.inflateMenu(ru.telrira.drugs.R.menu.refbook);
			// The search icon uses the dark drawable only when themeMode is 1 and the light one
			// for any other value.
			toolbar.getMenu().findItem(ru.telrira.drugs.R.id.item_search).setIcon(Dimens.themeMode == 1 ? ru.telrira.drugs.R.drawable.ic_drawer_search_dark : ru.telrira.drugs.R.drawable.ic_drawer_search_light);
		}
		// The click listener is set at every level, but only the root inflates the menu, so only
		// the root has a search item to trigger openSearch; returning true marks the click as
		// handled.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == ru.telrira.drugs.R.id.item_search) {
					if (navigator != null) {
						navigator.openSearch();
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
		App.instance.get().dataManager.setSearchListener(searchListener);
		App.instance.get().dataManager.loadRefBookItems(this.refId);
	}

	/**
	 * Lays out three children: the toolbar sits 24dp from the top with height toolbarHeight. The
	 * list and the 4dp divider both start at toolbarHeight plus 24dp. The divider is added last so
	 * it draws over the top edge of the list as a shadow.
	 */
	private void setupViews() {
		setClickable(true);
		setBackgroundColor(ThemeColors.getBackgroundColor());
		toolbar = new Toolbar(getContext());
		// The popup theme is dark only when themeMode is 2, a different test from the one used for
		// the search icon.
		toolbar.setPopupTheme(Dimens.themeMode == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
		toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
		toolbar.setTitleTextColor(ThemeColors.getToolbarTextColor());
		//TODO подзаголовку определить отдельный цвет
		toolbar.setSubtitleTextColor(ThemeColors.getToolbarTextColor());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.toolbarHeight);
		lp.topMargin = Dimens.dp(24);
		toolbar.setLayoutParams(lp);
		addView(toolbar);

		recyclerView = new RecyclerView(getContext());
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// New layout params start with a zero top margin, so after these two additions the margin
		// is exactly toolbarHeight + 24dp.
		lParams.topMargin = lParams.topMargin + Dimens.toolbarHeight;
		lParams.topMargin = lParams.topMargin + Dimens.dp(24);
		recyclerView.setLayoutParams(lParams);
		addView(recyclerView);
		divider = new FrameLayout(getContext());
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(4));
		lp.topMargin = lp.topMargin + Dimens.toolbarHeight;
		lp.topMargin = lp.topMargin + Dimens.dp(24);
		divider.setLayoutParams(lp);
		divider.setBackground(ViewBackgrounds.toolbarShadow());
		addView(divider);

	}


	public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseHolder> {
		/**
		 * Position 0 always uses TYPE_HEADER and every other position uses TYPE_DRUG.
		 */
		static final int TYPE_HEADER = 0, TYPE_DRUG = 1;
		private ArrayList<RefBookItem> mSearchResult = new ArrayList<>();
		private boolean mShowHeaders;

		public DrugsAdapter(boolean showHeaders) {
			this.mShowHeaders = showHeaders;
		}

		/**
		 * Counts one header row plus one row per item; an empty list still yields 1, showing only
		 * the banner.
		 */
		@Override
		public int getItemCount() {
			// one extra row for the header at position 0
			return (mSearchResult == null) ? 1 : mSearchResult.size() + 1;
		}

		/**
		 * A null list is swapped for an empty one so getItemCount and onBindViewHolder never read
		 * null; notifyDataSetChanged then rebinds every row.
		 */
		public void setData(ArrayList<RefBookItem> searchResult) {
			if (searchResult != null) {
				this.mSearchResult = searchResult;
			} else {
				this.mSearchResult = new ArrayList<>();
			}
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ATCView.DrugsAdapter.BaseHolder holder, int position) {
			boolean first = position == 0;
			boolean last = position == mSearchResult.size() - 1;

			// Adapter position p > 0 maps to item p - 1. With 3 items the count is 4, and position
			// 3 reads item 2, so lastItem is true and is passed on to DrugItemView.setTitle.
			// DrugHolder.bind does not read the header and footer flags.
			if (position > 0) {
				int drugPosition = position - 1;
				boolean allItemsVisibleOnScreen = drugPosition == (mSearchResult.size() - 1);
				boolean headerVisible = mShowHeaders && first;
				boolean footerVisible = last;
				holder.bind(mSearchResult.get(drugPosition), allItemsVisibleOnScreen, headerVisible, footerVisible);
			} else {
				// The banner row is bound with null data; PremiumHolder.bind does not read it.
				holder.bind(null, false, false, false);
			}

		}

		@Override
		public ATCView.DrugsAdapter.BaseHolder onCreateViewHolder(ViewGroup group, int viewType) {
			if (viewType == TYPE_HEADER) {
				PremiumBannerView view = new PremiumBannerView(getContext());
				return new PremiumHolder(view);
			} else {
				// Item rows use the parent's context; the banner is built with this view's
				// context.
				DrugItemView itemView = new DrugItemView(group.getContext());
				return new DrugHolder(itemView);
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) return TYPE_HEADER;
			return TYPE_DRUG;
		}

		class DrugHolder extends ATCView.DrugsAdapter.BaseHolder {
			DrugItemView drugView;
			RefBookItem item;

			/**
			 * The listener reads item when the row is tapped, so a recycled holder acts on
			 * whatever bind last stored. A row with children opens the next level with its code as
			 * the id and its Russian name as the title. Otherwise, a row with a positive
			 * drugsNumber opens a drug list titled with the Russian name, or with the English name
			 * when the Russian one is empty. A row with neither does nothing.
			 */
			DrugHolder(DrugItemView view) {
				super(view);
				drugView = view;
				drugView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (navigator != null) {
							if (item.hasChildren) {
								navigator.openRefBookItem(item.id, item.ru, item.id);
								return;
							}
						}
						if (item.drugsNumber > 0) {
							navigator.openDrugList(item._id, item.id, TextUtils.isEmpty(item.ru) ? item.en : item.ru);
						}
					}
				});
			}

			@Override
			void bind(RefBookItem data, boolean lastItem, boolean header, boolean footer) {
				this.item = data;
				// With ru "X" and en "Y" the text is "A01  X (Y)"; with ru empty it is "A01  Y".
				// The spans then cover only the code, here characters 0 to 2.
				String name = TextUtils.isEmpty(this.item.ru) ? this.item.en : this.item.ru + " (" + this.item.en + ")";
				SpannableStringBuilder title = new SpannableStringBuilder(this.item.id + "  " + name);
				final int hColor = ThemeColors.getGroupCodeColor();
				ForegroundColorSpan span = new ForegroundColorSpan(hColor);
				// This local span is named item and hides the field, which is why the field is
				// read as this.item.
				ForegroundColorSpan item = new ForegroundColorSpan(ThemeColors.getDrugCodeColor());
				StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
				// The code is colored with the group color when the item has children, with the
				// drug code color when it only has drugs, and left uncolored otherwise; it is bold
				// in every case.
				if (this.item.hasChildren) {
					title.setSpan(span, 0, this.item.id.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} else if (this.item.drugsNumber > 0) {
					title.setSpan(item, 0, this.item.id.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				title.setSpan(boldSpan, 0, this.item.id.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				drugView.setTitle(title, lastItem);
			}
		}

		/**
		 * Gives every holder a do-nothing bind, so onBindViewHolder can call bind without checking
		 * the holder type.
		 */
		class BaseHolder extends RecyclerView.ViewHolder {

			BaseHolder(View view) {
				super(view);
			}

			void bind(RefBookItem data, boolean lastItem, boolean header, boolean footer) {
			}
		}


		class PremiumHolder extends ATCView.DrugsAdapter.BaseHolder {
			PremiumBannerView premiumView;

			PremiumHolder(PremiumBannerView view) {
				super(view);
				premiumView = view;
				premiumView.setClickable(true);
				premiumView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The click is reported to analytics before the premium screen is opened
						// with the source tag "atc_view_go_premium".
						Analytics.reportPremiumClick();
						navigator.openPremium("atc_view_go_premium");
					}
				});
				// "✨ " is two chars, so underlining from 2 to length - 2 covers only the promo
				// text. For a 10-char text the string has 14 chars and the underline spans 2 to
				// 12.
				String displayName = "✨ " + getContext().getString(ru.telrira.drugs.R.string.premium_promo) + " ✨";
				SpannableString title = new SpannableString(displayName);
				title.setSpan(new UnderlineSpan(), 2, displayName.length() - 2, 0);
				premiumView.getTitleView().setText(title);
			}

			@Override
			void bind(RefBookItem data, boolean lastItem, boolean header, boolean footer) {
				if (AdConfig2.isAdsEnabled()) {
					premiumView.getTitleView().setVisibility(VISIBLE);
				} else {
					premiumView.getTitleView().setVisibility(GONE);
				}
				premiumView.getTitleView().setVisibility(GONE);

			}
		}
	}

	/**
	 * Of all the callbacks, only onRefBookItemsLoaded changes this view, and onSearchResult only
	 * logs; the rest have empty bodies.
	 */
	private services.DataEvents.SearchListener searchListener = new services.DataEvents.SearchListener() {
		@Override
		public void onRefBookUpdated(String type, ArrayList<RefBookItem> data) {
		}

		@Override
		public void onDrugsLoaded(ArrayList<Drug> data) {
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onRefBookItems(ArrayList<RefBookItem> data) {
		}

		@Override
		public void onRefItemsUpdated(RefItemsSearchResult searchResult) {
		}

		@Override
		public void onRefBookItemsLoaded(String id, ArrayList<RefBookItem> items) {
			// Results loaded for any other id are ignored, so this list only ever shows its own
			// level.
			if (refId.equals(id)) adapter.setData(items);
		}

		@Override
		public void onPdfDownloaded(PdfFile pdfFile) {
		}

		@Override
		public void onDrugLoaded(Drug drug) {
		}

		@Override
		public void onRefItemsResult(RefItemsSearchResult searchResult) {
		}

		@Override
		public void onDrugsGrouped(int position, LinkedHashMap<String, ArrayList<Drug>> flatList) {
		}

		@Override
		public void onLoadStarted() {
		}

		@Override
		public void onGroupsCleared(int viewType, LinkedHashMap<String, ArrayList<Drug>> flatList) {
		}

		@Override
		public void onRefItemsSearched(RefItemsSearchResult searchResult) {
		}

		@Override
		public void onPdfUpdated(PdfFile pdfFile) {
		}

		@Override
		public void onGroupsSorted(int viewType, LinkedHashMap<String, ArrayList<Drug>> flatList) {
		}

		@Override
		public void onGroupsFiltered(int viewType, LinkedHashMap<String, ArrayList<Drug>> flatList) {
		}

		@Override
		public void onStatusChanged(String status, String details) {
		}

		@Override
		public void onDrugsRemoved(int viewType, ArrayList<Drug> data) {
		}

		@Override
		public void onFinished() {
		}

		@Override
		public void onGroupsAdded(int viewType, LinkedHashMap<String, ArrayList<Drug>> flatList) {
		}

		@Override
		public void onFileDeleted(FileData fileData) {
		}


		@Override
		public void onDrugsAdded(int viewType, ArrayList<Drug> data) {
		}

		@Override
		public void onPdfOpened(PdfFile pdfFile) {
		}

		@Override
		public void onInstructionState(InstructionState instructionState) {
		}

		@Override
		public void onDrugsPage(int viewType, ArrayList<Drug> items) {
		}

		@Override
		public void onDrugsMapUpdated(int viewType, LinkedHashMap<String, ArrayList<Drug>> flatList) {
		}

		@Override
		public void onError() {
		}

		@Override
		public void onComplete() {
		}

		@Override
		public void onSearchResult(SearchResult searchResult) {
			// Logs the number of items in the search result under the "DrugsList" tag.
			Log.d("DrugsList", "search result - " + searchResult.items.size());
		}

		@Override
		public void onFileSaved(FileData fileData) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onSearchFinished(SearchResult searchResult) {
		}

		@Override
		public void onFileLoaded(FileData fileData) {
		}
	};
}
