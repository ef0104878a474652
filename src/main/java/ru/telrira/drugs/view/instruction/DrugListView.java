/*
 * Shows the drugs of one group in a vertical list under a fixed header row, and hides them behind
 * a subscription notice when no purchase is recorded. The constructor stacks a RecyclerView and,
 * above it, an overlay holding a gradient strip, a red status line and an access button. Data
 * arrives through updateDrugs or reload, both of which go to setData. setData keeps its own copy
 * of the list and reads SubscriptionManager each time. With a purchase, the adapter gets the drugs
 * and the overlay is hidden; without one, the adapter gets an empty list and the overlay is shown.
 * Taps go out through the DrugActionListener passed in.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.DrugListItemView;
import ru.telrira.drugs.view.ViewHelper;

public class DrugListView extends DrugFrame {

	/**
	 * Private copy of the last list given to setData, kept so reload can apply it again, for
	 * example after the purchase state changes.
	 */
	private ArrayList<Drug> drugs = new ArrayList<>();
	private DrugAdapter adapter;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private DrugFrame.DrugActionListener listener;
	private FrameLayout contentLayout;
	private TextView statusText;
	private Button accessButton;
	private FrameLayout accentLayout;

	public DrugListView(Context context, DrugFrame.DrugActionListener drugActionListener) {
		super(context);
		listener = drugActionListener;

		// The RecyclerView must be added before contentLayout; a FrameLayout draws later children
		// on top, so the overlay covers the list.
		initRecyclerView();
		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);

		contentLayout = new FrameLayout(getContext());
		contentLayout.setBackgroundColor(ThemeResources.getBorderColor());
		// A clickable overlay takes the touches it receives, so taps on the notice do not reach
		// list rows underneath it.
		contentLayout.setClickable(true);

		accentLayout = new FrameLayout(getContext());
		accentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(8)));
		accentLayout.setBackground(ViewHelper.createTopGradient());
		contentLayout.addView(accentLayout);

		statusText = new TextView(getContext());
		statusText.setGravity(Gravity.CENTER_HORIZONTAL);
		statusText.setTextColor(0xFFD50000);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		statusText.setTypeface(null, Typeface.BOLD);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER_HORIZONTAL;
		textParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(56), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16));
		statusText.setLayoutParams(textParams);
		statusText.setText("Загрузка данных ...");
		contentLayout.addView(statusText);

		accessButton = new Button(getContext());
		accessButton.setBackgroundResource(R.drawable.button_blue);
		accessButton.setTextColor(0xFFFFFFFF);
		accessButton.setText("Условия доступа");
		accessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends the "ftg_drugs" key through onTabSelected; dispatchAction does nothing
				// when no listener was given.
				dispatchAction("ftg_drugs");
			}
		});
		FrameLayout.LayoutParams accessButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		accessButtonParams.bottomMargin = ScreenMetrics.dpToPx(36);
		accessButtonParams.leftMargin = ScreenMetrics.dpToPx(16);
		accessButtonParams.rightMargin = ScreenMetrics.dpToPx(16);
		accessButtonParams.gravity = Gravity.BOTTOM;
		accessButton.setLayoutParams(accessButtonParams);
		contentLayout.addView(accessButton);

		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentParams.gravity = Gravity.BOTTOM;
		contentLayout.setLayoutParams(contentParams);
		addView(contentLayout);

		updateAccentBackground();
		// This is only the initial state; every setData call works out the overlay's visibility
		// again from the same purchase check.
		contentLayout.setVisibility(SubscriptionManager.getInstance().hasPurchase() ? GONE : VISIBLE);

		// true turns on showDividers, which only affects the isFirst flag passed to each row's
		// bind.
		adapter = new DrugAdapter(true);
		recyclerView.setAdapter(adapter);
	}

	private void dispatchAction(String string) {
		if (listener != null)
			listener.onTabSelected(string);
	}

	private void updateAccentBackground() {
		if (accentLayout != null)
			accentLayout.setBackground(ViewHelper.createTopGradient());
	}

	private void initRecyclerView() {
		setClickable(true);
		recyclerView = new RecyclerView(getContext());
		FrameLayout.LayoutParams recyclerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		recyclerView.setLayoutParams(recyclerLayoutParams);
		addView(recyclerView);
	}

	public void reload() {
		setData(drugs);
	}

	public void updateDrugs(int moleculeId, ArrayList<Drug> drugs) {
		setData(drugs);
	}

	/**
	 * The status text is set even when the overlay ends up hidden, so it is already correct if the
	 * purchase state later changes and reload runs.
	 */
	private void setData(ArrayList<Drug> drugs) {
		contentLayout.setVisibility(SubscriptionManager.getInstance().hasPurchase() ? GONE : VISIBLE);
		// The count is the size of the incoming list, e.g. 12 drugs give "В группе 12 препаратов."
		// followed by the subscription line.
		statusText.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", drugs.size()));
		this.drugs = new ArrayList<>();
		this.drugs.addAll(drugs);

		// Without a purchase the adapter gets a new empty list, so getItemCount is 1 and only the
		// header row remains. With a purchase it gets the list passed in, not this.drugs.
		if (!SubscriptionManager.getInstance().hasPurchase()) {
			ArrayList<Drug> empty = new ArrayList<>();
			adapter.setDrugs(empty);
			contentLayout.setVisibility(VISIBLE);
		} else {
			contentLayout.setVisibility(GONE);
			adapter.setDrugs(drugs);
		}
	}

	/**
	 * Row 0 is always the header (view type 0), and row i for i ≥ 1 shows drugs[i - 1] (view type
	 * 1).
	 */
	public class DrugAdapter extends RecyclerView.Adapter<DrugAdapter.BaseViewHolder> {

		private ArrayList<Drug> drugs = new ArrayList<>();
		private boolean showDividers;

		@Override
		public int getItemCount() {
			// The +1 is for the header row: 3 drugs give 4 rows, and a null list still gives 1.
			return drugs == null ? 1 : drugs.size() + 1;
		}

		public DrugAdapter(boolean showDrugDividers) {
			showDividers = showDrugDividers;
		}

		/**
		 * Stores the given list itself, or a new empty one for null, then has RecyclerView rebind
		 * every row.
		 */
		public void setDrugs(ArrayList<Drug> drugs) {
			if (drugs != null)
				this.drugs = drugs;
			else
				this.drugs = new ArrayList<>();
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int i) {
			int position = i;
			boolean isFirstOfSection = position == 0 ? true : false;
			boolean isLastOfSection = position == drugs.size() - 1;
			if (position > 0) {
				// Position is shifted down by one to skip the header, e.g. row 3 binds drugs[2].
				// The divider argument is true only for the last drug in the list.
				holder.bind(drugs.get(position - 1), position - 1 == drugs.size() - 1, showDividers ? isFirstOfSection : false, isLastOfSection);
			} else {
				// The header row binds with no drug; AdViewHolder ignores the arguments.
				holder.bind(null, false, false, false);
			}

		}

		class BaseViewHolder extends RecyclerView.ViewHolder {

			BaseViewHolder(View view) {
				super(view);
			}

			void bind(Drug item, boolean divider, boolean isFirst, boolean isLast) { }
		}

		/**
		 * Header row. A tap logs a go-premium click and opens the "ftg_drugs_go_premium" link
		 * through the listener.
		 */
		class AdViewHolder extends BaseViewHolder {

			InstructionsHeader premiumView;

			AdViewHolder(InstructionsHeader view) {
				super(view);
				premiumView = view;
				premiumView.setClickable(true);
				premiumView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AnalyticsLogger.logGoPremiumClick();
						listener.onLinkOpened("ftg_drugs_go_premium");
					}
				});
				// The sparkle and the space next to it are one char each, so for a label of n
				// chars the text is n + 4 long and the underline covers indexes 2 to n + 2.
				String text = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
				SpannableString spannableString = new SpannableString(text);
				// underline only the label, not the sparkles and spaces around it
				spannableString.setSpan(new UnderlineSpan(), 2, text.length() - 2, 0);
				premiumView.getTitleView().setText(spannableString);
			}

			void bind(Drug item, boolean divider, boolean isFirst, boolean isLast) {
				// Each bind hides the title that the constructor prepared.
				premiumView.getTitleView().setVisibility(GONE);
			}
		}

		/**
		 * Keeps the bound drug in a field, so the click listener reports the item this recycled
		 * view currently shows.
		 */
		class DrugViewHolder extends BaseViewHolder {

			Drug drug;
			DrugListItemView drugView;

			DrugViewHolder(DrugListItemView listItemView) {
				super(listItemView);
				drugView = listItemView;
				drugView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) listener.onDrugSelected(drug);
					}
				});
			}

			void bind(Drug item, boolean divider, boolean isFirst, boolean isLast) {
				drug = item;
				String sectionString = null;
				String topShortString = "";
				if (drug != null)
					topShortString = drug.nameRu;
				else
					Log.e("info","mItem.drug.isNull");

				String priceString = "";

				// A price is shown only for active drugs with a nonzero bound. A missing bound is
				// filled from the other and written back into the Drug. For example, 0 and 150
				// give "150 руб.", and 100 and 200 give "100 - 200 руб.".
				if (drug.is_active&&(drug.priceFrom > 0 || drug.priceTo > 0)) {
					if (drug.priceFrom == 0) {
						drug.priceFrom = drug.priceTo;
					}
					if (drug.priceTo == 0) {
						drug.priceTo = drug.priceFrom;
					}
					if (drug.priceFrom.equals(drug.priceTo)) {
						priceString += drug.priceFrom;
					} else {
						priceString += drug.priceFrom + " - " + drug.priceTo;
					}
					priceString += " руб.";
				}

				// The withdrawn-drugs heading is shown above the first drug if that drug is
				// inactive, and above any drug whose is_active differs from the previous one. For
				// example, in [active, active, inactive] it appears above the third. Positions
				// come from indexOf, which matches by equals.
				if (drugs.indexOf(drug) == 0) {
					if (!drug.is_active) {
						sectionString = "Препараты, выведенные из продажи";
					}
				} else {
					int prevIndex = drugs.indexOf(drug) - 1;
					if (drugs.get(prevIndex).is_active != drug.is_active) {
						sectionString = "Препараты, выведенные из продажи";
					}
				}

				drugView.bind(sectionString, topShortString, drug.nameRu, priceString, drug.is_reference, divider);
			}
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			}
			return 1;
		}

		@Override
		public DrugAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			DrugListItemView view;
			if (viewType == 0) {
				InstructionsHeader header = new InstructionsHeader(getContext());
				return new AdViewHolder(header);
			} else {
				view = new DrugListItemView(parent.getContext());
				return new DrugViewHolder(view);
			}
		}
	}

}
