/*
 * Builds a screen for one drug: a list of its dosage forms under an overlaid toolbar, with add and
 * remove bookmark buttons, and an optional banner ad row. The constructor registers drugListener
 * and asks the repository for the drug; the first matching onDrugInfo goes to showDrug, which
 * fills the FormsAdapter rows in a fixed order. Tapping a form row calls showForm, which stacks a
 * full-screen detail view (premium or free, chosen by PrefsManager.isInitialized()) over the list.
 * Later repository events about instructions and PDFs are forwarded to whichever detail view
 * exists, and closeFormDetails pops it again.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.util.AppUtils;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.DrugInfoItemWithFlagView;
import ru.telrira.drugs.view.DrugInfoView;
import ru.telrira.drugs.view.DividerView;
import ru.telrira.drugs.view.HeadingView;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.LoadingView;
import ru.telrira.drugs.view.NotActiveView;
import ru.telrira.drugs.view.SectionDivider;
import ru.telrira.drugs.view.SizedFrameLayout;
import ru.telrira.drugs.view.TitleLayout;
import ru.telrira.drugs.view.ViewHelper;

/**
 * Screen listing the dosage forms of one drug under an overlaid toolbar with bookmark buttons.
 * Tapping a form opens a detail view stacked on top. The drug arrives asynchronously through
 * drugListener, so the list stays empty until onDrugInfo matches drugStrId. The owner must call
 * removeListener when discarding this view.
 */
public class DrugFormView2 extends FrameLayout {

    /**
     * Null until showDrug runs; the bookmark buttons, updateBookmarkButtons and the form rows all
     * read it.
     */
    private Drug drug;
    /**
     * Starts as the constructor argument and is overwritten with the loaded drug's id in showDrug.
     */
    private int drugId;
    /**
     * Key that onDrugInfo compares against; a drug with any other str_id is ignored.
     */
    private String drugStrId;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ImageView bookmarkButton;
    private ImageView bookmarkRemoveButton;
    private LinearLayoutManager layoutManager;
    private View shadowView;
    /**
     * At most one detail view of each kind is kept; showForm replaces it and closeFormDetails
     * clears it.
     */
    private BookmarkView freeFormView;
    private DrugPageView premiumFormView;
    private FormsAdapter adapter;

    private LoadingView promoView;
    private DrugFrame.DrugActionListener callbacks;

    private AdView adView;
    private View selfAdView;
    /**
     * Set once by the first successful ad load and never reset, so a later load failure no longer
     * swaps in the self ad.
     */
    private boolean adLoaded = false;
    /**
     * Guards showDrug so that the rows are added only once, even if onDrugInfo fires again for the
     * same drug.
     */
    private boolean drugShown = false;

    public DrugFormView2(Context context, int drugId, String drugStrId, boolean promo, DrugFrame.DrugActionListener callbacks) {
        super(context);

        // The self ad exists only when ads are shown; it starts hidden and adListener makes it
        // visible only if the banner fails before any load has succeeded.
        if (AdsConfig.shouldShowAds()) {
            // The lite layout is picked when PrefsManager reports it is initialized, the full
            // layout otherwise.
            if (PrefsManager.getInstance().isInitialized()) {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_lite_view, null);
            } else {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_view, null);
            }

            selfAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onPairSelected("drug_forms_self_ad", "");
                }
            });
            selfAdView.setVisibility(View.GONE);
        }

        // Counted each time this screen is built, before any drug data is known.
        PrefsManager.getInstance().incrementFeedbackCounter();

        this.drugId = drugId;
        this.drugStrId = drugStrId;
        this.callbacks = callbacks;

        // Creates and attaches all child views; everything below configures views that exist only
        // after this call.
        setupViews();
        // The add button stays visible until updateBookmarkButtons or updateSelection decide
        // otherwise.
        bookmarkRemoveButton.setVisibility(View.GONE);

        bookmarkButton.setClickable(true);
        bookmarkButton.setBackgroundResource(ScreenMetrics.rippleResourceId);
        bookmarkRemoveButton.setClickable(true);
        bookmarkRemoveButton.setBackgroundResource(ScreenMetrics.rippleResourceId);

        bookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null) {
                    // Passes the current drug field, which is still null if the tap comes before
                    // showDrug has run.
                    callbacks.onBookmarkToggled(drug);
                }
            }
        });

        bookmarkRemoveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null) {
                    callbacks.onBookmarkToggled(drug);
                }
            }
        });

        toolbar.setBackgroundColor(ThemeResources.getHintColor());
        // Overrides the title colour set earlier in setupViews.
        toolbar.setTitleTextColor(ThemeResources.getPrimaryColor());

        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation hands this view to the owner rather than closing anything
                // itself.
                callbacks.onViewClicked(DrugFormView2.this);
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FormsAdapter(false);
        recyclerView.setAdapter(adapter);

        // With nested scrolling off, the list does not pass its scroll to a scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        // Registering before loadDrug means a result delivered from inside loadDrug still reaches
        // drugListener.
        App.instance.get().pushManager.addListener(drugListener);
        App.instance.get().pushManager.loadDrug(this.drugId, this.drugStrId);

        // A full-screen LoadingView is added last, so it is drawn over the toolbar and the list;
        // -1 is MATCH_PARENT.
        if (promo) {
            promoView = new LoadingView(getContext());
            promoView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            addView(promoView);
        }
    }

    /**
     * Appends one form row (type 31) per form, each pre-expanded with 22 text size and its
     * composition name as subtitle, and a divider row (type 35) after it where the existing rule
     * says so.
     */
    private void addFormItems(ArrayList<DrugForm> forms, boolean hasInactive) {
        for (DrugForm f : forms) {
            FormItem item = new FormItem();
            item.viewType = 31;
            item.subtitle = f.composition_name_ru;
            item.showDivider = false;
            item.expanded = true;
            item.drugForm = f;
            item.textSize = 22;

            adapter.items.add(item);

            // a divider follows every form except the last one, unless inactive forms come next
            if (forms.size() - 1 > forms.indexOf(f) || hasInactive) {
                item = new FormItem();
                item.viewType = 35;
                adapter.items.add(item);
            }
        }
    }

    /**
     * Fills the list in this order: header (0), name (40), optional price (41), active forms with
     * dividers, a not-active header (38) and inactive forms, an ad row (39) if ads are on, and a
     * closing spacer (36). With 2 active and 1 inactive form and no price or ads the rows are 0,
     * 40, 31, 35, 31, 35, 38, 31, 36. Also records the drug as a recent item and refreshes the
     * bookmark buttons.
     */
    private void showDrug(Drug drug) {
        if (drugShown) return;
        drugShown = true;

        this.drug = drug;

        RecentRecord recent = new RecentRecord();
        recent.objectId = this.drug.id;
        recent.objectStrId = drug.str_id;
        recent.title = this.drug.nameRu;
        recent.objectType = 1;
        // Homeopathic drugs are recorded with number 1, all others with 0.
        recent.number = drug.is_homeopathy ? 1 : 0;
        App.instance.get().pushManager.addRecent(recent);

        drugId = this.drug.id;

        updateBookmarkButtons();

        final int padding = ScreenMetrics.toolbarHeight;

        FormItem item = new FormItem();
        item.viewType = 0;
        // The toolbar is drawn over the list, so the first row is pushed down by the toolbar
        // height to start below it.
        item.extraTopMargin = padding;
        adapter.items.add(item);

        item = new FormItem();
        item.title = drug.nameRu;
        item.viewType = 40;
        item.textSize = 30;
        item.bold = true;
        adapter.items.add(item);

        // The price row is added when either bound is positive; with both at zero no price is
        // shown.
        if (drug.priceFrom > 0 || drug.priceTo > 0) {
            String price = "Стоимость: " + AppUtils.formatPriceRange(drug);
            item = new FormItem();
            item.title = price + " руб.";
            item.viewType = 41;
            item.textSize = 18;
            adapter.items.add(item);
        }

        ArrayList<DrugForm> forms = new ArrayList<>();
        ArrayList<DrugForm> inactiveForms = new ArrayList<>();
        // Forms keep their original order within each group; only the is_active flag splits them.
        for (final DrugForm f : drug.forms) {
            if (f.is_active) {
                forms.add(f);
            } else {
                inactiveForms.add(f);
            }
        }

        // With no active forms the list jumps straight to the not-active header.
        if (forms.size() > 0) {
            addFormItems(forms, inactiveForms.size() > 0);
        }

        if (inactiveForms.size() > 0) {
            item = new FormItem();
            item.viewType = 38;
            adapter.items.add(item);

            addFormItems(inactiveForms, false);
        }

        // Decided once here; updateGoPremiumVisibility removes this row later if ads are switched
        // off.
        if (AdsConfig.shouldShowAds()) {
            item = new FormItem();
            item.viewType = 39;
            adapter.items.add(item);
        }

        item = new FormItem();
        item.viewType = 36;
        adapter.items.add(item);

        // A full refresh is used because every row was appended in one pass.
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces any existing detail view of the chosen kind and adds the new one last, so it covers
     * the list, toolbar and bookmark buttons. Which kind is built depends on
     * PrefsManager.isInitialized() at the time of the call.
     */
    private void showForm(Drug drug, DrugForm form) {

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (PrefsManager.getInstance().isInitialized()) {
            if (premiumFormView != null) {
                removeView(premiumFormView);
            }

            premiumFormView = new DrugPageView(getContext(), this, drug, form, callbacks);
            premiumFormView.setLayoutParams(params);

            addView(premiumFormView);
        } else {
            if (freeFormView != null) {
                removeView(freeFormView);
            }

            freeFormView = new BookmarkView(getContext(), this, drug, form, callbacks);
            freeFormView.setLayoutParams(params);

            addView(freeFormView);
        }
    }

    /**
     * Builds the banner view with its size and unit id, then after 100 ms starts the request with
     * the banner hidden; adListener later decides whether the banner or the self ad is shown. Does
     * nothing when ads are off.
     */
    private void loadAd() {
        if (AdsConfig.shouldShowAds()) {
            adView = new AdView(getContext());

            adView.setAdSize(ViewHelper.getAdSize(getContext()));
            adView.setAdUnitId(AdsConfig.getBannerAdUnitId());

            Log.d("Ad", "height " + adView.getAdSize().getHeight());

            if (adView == null) {
                return;
            }

            adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Ads may have been switched off during the 100 ms wait, so the check is
                    // repeated before requesting.
                    if (AdsConfig.shouldShowAds()) {
                        adView.setVisibility(View.GONE);
                        adView.loadAd(getAdRequest());
                        adView.setAdListener(adListener);
                    }
                }
            }, 100);
        }
    }

    /**
     * Each row's FormItem.viewType selects its holder; any type not matched in onCreateViewHolder
     * falls through to an expandable DrugInfoView row.
     */
    public class FormsAdapter extends RecyclerView.Adapter<FormsAdapter.FormViewHolder>  {
        /**
         * Appended to directly by showDrug and trimmed by updateGoPremiumVisibility; callers must
         * notify the adapter themselves.
         */
        private ArrayList<FormItem> items = new ArrayList<>();

        /**
         * The argument is accepted but not stored.
         */
        public FormsAdapter(boolean enableSections) {
        }

        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                InstructionsHeader headerView = new InstructionsHeader(getContext());
                return new FormsAdapter.PremiumHolder(headerView);
            }

            if (viewType == 40) {
                TitleLayout headerView = new TitleLayout(getContext());
                headerView.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new FormsAdapter.HeaderHolder(headerView);
            }

            if (viewType == 41) {
                HeadingView headerView = new HeadingView(getContext());
                headerView.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new FormsAdapter.TextHolder(headerView);
            }

            if (viewType == 38) {
                NotActiveView notActiveView = new NotActiveView(getContext());
                return new FormsAdapter.NotActiveHolder(notActiveView);
            }

            if (viewType == 35) {
                DividerView placeholder = new DividerView(getContext(), false);
                return new FormsAdapter.PlaceholderHolder(placeholder);
            }

            if (viewType == 39) {
                // A fixed-size container for the banner; AdHolder later resizes it to the banner's
                // height.
                SizedFrameLayout frameView = new SizedFrameLayout(getContext(), 50);
                return new FormsAdapter.AdHolder(frameView);
            }

            if (viewType == 31) {
                DrugInfoItemWithFlagView switchView = new DrugInfoItemWithFlagView(getContext(), true, null);
                return new FormsAdapter.SwitchHolder(switchView);
            }

            if (viewType == 36) {
                SectionDivider spacer = new SectionDivider(getContext());
                return new FormsAdapter.SpacerHolder(spacer);
            }

            DrugInfoView infoView = new DrugInfoView(getContext(), dialogListener);
            return new FormsAdapter.ExpandableHolder(infoView);
        }

        @Override
        public void onBindViewHolder(final FormsAdapter.FormViewHolder holder, final int position) {
            // Each holder subclass overrides bind; the base bind does nothing.
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Row types are plain int codes set on FormItem, so RecyclerView recycles holders only
            // between rows with the same code.
            return items.get(position).viewType;
        }

        class FormViewHolder extends RecyclerView.ViewHolder {
            FormViewHolder(View view) {
                super(view);
            }

            void bind(final FormItem item) {
            }
        }

        /**
         * Header row holding the "remove ads" prompt; a tap logs the click and asks the owner to
         * open the subscription flow.
         */
        class PremiumHolder extends FormViewHolder {
            public InstructionsHeader premiumView;
            private FormItem item;

            PremiumHolder(InstructionsHeader view) {
                super(view);

                this.premiumView = view;

                view.setClickable(true);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger.logGoPremiumClick();
                        callbacks.onPairSelected("drug_forms_go_premium", "Отключение рекламы доступно по подписке");
                    }
                });

                String removeAdsTitle = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString text = new SpannableString(removeAdsTitle);
                // The underline skips the leading "✨ " and trailing " ✨", two chars each: with a
                // 10-char label the text is 14 chars and the span covers indices 2 to 12, exactly
                // the label.
                text.setSpan(new UnderlineSpan(), 2, removeAdsTitle.length() - 2, 0);
                view.getTitleView().setTextAligned(text, ScreenMetrics.getMinScreenSize(), true);
            }

            @Override
            void bind(final FormItem item) {
                this.item = item;

                // Applies the toolbar-height margin from showDrug so the header sits below the
                // overlaid toolbar.
                premiumView.setExtraTopMargin(item.extraTopMargin);

                // Checked on each bind, so rebinding row 0 after an ads change shows or hides the
                // prompt.
                if (AdsConfig.shouldShowAds()) {
                    premiumView.getTitleView().setVisibility(View.VISIBLE);
                } else {
                    premiumView.getTitleView().setVisibility(View.GONE);
                }
            }
        }

        class HeaderHolder extends FormViewHolder {
            public TitleLayout headerView;
            private FormItem item;

            HeaderHolder(TitleLayout view) {
                super(view);
                this.headerView = view;
            }

            @Override
            void bind(final FormItem item) {
                this.item = item;
                headerView.set(item.title);
                headerView.getTitleView().setTextSize(this.item.textSize);

                // Bold titles use the normal family in bold, others the medium family at normal
                // weight.
                if (this.item.bold) {
                    headerView.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                } else {
                    headerView.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
            }
        }

        class TextHolder extends FormViewHolder {
            public HeadingView titleView;
            private FormItem item;

            TextHolder(HeadingView view) {
                super(view);
                this.titleView = view;
            }

            @Override
            void bind(final FormItem item) {
                this.item = item;
                titleView.set(item.title);
                titleView.getTitleView().setTextSize(this.item.textSize);
            }
        }

        class PlaceholderHolder extends FormViewHolder {
            public DividerView placeholderView;

            PlaceholderHolder(DividerView view) {
                super(view);
                this.placeholderView = view;
            }

            @Override
            void bind(final FormItem item) {
            }
        }

        class SpacerHolder extends FormViewHolder {
            public SectionDivider spacerView;

            SpacerHolder(SectionDivider view) {
                super(view);
                this.spacerView = view;
            }

            @Override
            void bind(final FormItem item) {
            }
        }

        /**
         * Header above the inactive forms.
         */
        class NotActiveHolder extends FormViewHolder {
            public NotActiveView notActiveView;
            /**
             * Read on each bind; with the default false the title is shown.
             */
            public boolean hideNotActiveTitle = false;

            NotActiveHolder(NotActiveView view) {
                super(view);
                this.notActiveView = view;
            }

            @Override
            void bind(final FormItem view) {
                notActiveView.getNotActiveTitleView().setVisibility(hideNotActiveTitle ? GONE : VISIBLE);
            }
        }

        class ExpandableHolder extends FormViewHolder {
            public DrugInfoView expandableView;
            private FormItem item;

            ExpandableHolder(DrugInfoView view) {
                super(view);

                this.expandableView = view;

                // The click toggles the stored flag only while the view reports itself expanded,
                // then rebinds the row after a delay so setContentVisible applies the new state:
                // 100 ms when the row is now expanded, 200 ms when collapsed.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item != null) {
                            if (expandableView.isExpanded()) {
                                item.expanded = !item.expanded;

                                expandableView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        outerAdapter().notifyItemChanged(getAdapterPosition());
                                    }
                                }, item.expanded ? 100 : 200);
                            }
                        }
                    }
                });
            }

            @Override
            void bind(final FormItem f) {
                item = f;

                // The title counts as first level unless the row type is one of the seven listed
                // codes.
                boolean firstLevelTitle = false;
                if (item.viewType != 1 && item.viewType != 2
                        && item.viewType != 28
                        && item.viewType != 29
                        && item.viewType != 3
                        && item.viewType != 34
                        && item.viewType != 33) {
                    firstLevelTitle = true;
                }

                expandableView.setData(firstLevelTitle, item.title, item.subtitle, true, item.showDivider, false);
                expandableView.setContentVisible(item.expanded);
            }

            final FormsAdapter outerAdapter() {
                return FormsAdapter.this;
            }
        }

        class SwitchHolder extends FormViewHolder {
            public DrugInfoItemWithFlagView switchView;
            private FormItem item;

            SwitchHolder(DrugInfoItemWithFlagView view) {
                super(view);
                this.switchView = view;
            }

            @Override
            void bind(final FormItem item) {
                this.item = item;

                // The listener is attached again on every bind, so it always captures the item
                // from the latest bind at the time of the click.
                switchView.setData(false, item.subtitle, true, item.showDivider, false);
                switchView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DrugFormView2.this.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The item bound when the listener was attached is used, even if
                                // this holder is rebound before the runnable fires 300 ms later.
                                showForm(drug, item.drugForm);
                            }
                        }, 300);
                    }
                });
            }
        }

        public class AdHolder extends FormViewHolder {
            SizedFrameLayout adContainer;

            AdHolder(View view) {
                super(view);
                this.adContainer = (SizedFrameLayout) view;
            }

            /**
             * Builds the banner on first bind, empties the container and detaches the banner and
             * self ad from any earlier parent, since an Android view may have only one parent.
             * Both are then added centred and stacked; adListener's visibility changes decide
             * which one is seen.
             */
            @Override
            void bind(final FormItem d) {
                if (adView == null) {
                    loadAd();
                }

                if (adContainer.getChildCount() > 0) {
                    adContainer.removeAllViews();
                }

                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                if (selfAdView != null && selfAdView.getParent() != null) {
                    ((ViewGroup) selfAdView.getParent()).removeView(selfAdView);
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                adView.setLayoutParams(params);
                // Resizes the container to the banner height so the row does not jump when the
                // banner or self ad becomes visible.
                adContainer.setMSize(adView.getAdSize().getHeight());
                adContainer.addView(adView);

                if (selfAdView != null) {
                    selfAdView.setLayoutParams(params);
                    adContainer.addView(selfAdView);
                }
            }
        }
    }

    /**
     * One list row; which fields matter depends on viewType: title for types 40 and 41, subtitle
     * and drugForm for form rows, extraTopMargin for the header.
     */
    private class FormItem {
        int viewType;
        String title;
        String subtitle;
        /**
         * Only the header row (type 0) reads this, as a top margin.
         */
        public int extraTopMargin = 0;
        public boolean bold = false;
        /**
         * Form rows start expanded; ExpandableHolder toggles this on click.
         */
        public boolean expanded = false;
        public boolean showDivider = true;
        DrugForm drugForm;
        /**
         * Passed to the title's setTextSize; showDrug uses 30 for the name, 18 for the price and
         * 22 for forms.
         */
        public int textSize;
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
        }

        // Falls back to the self ad only while no banner has ever loaded; after one success the
        // banner simply keeps its last state.
        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (!adLoaded) {
                adView.setVisibility(View.GONE);

                if (selfAdView != null) {
                    selfAdView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAdOpened() {
        }

        // A successful load shows the banner and hides the self ad, and the adLoaded flag stays
        // set for this screen's lifetime.
        @Override
        public void onAdLoaded() {
            adLoaded = true;

            if (selfAdView != null) {
                selfAdView.setVisibility(View.GONE);
            }
            adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked() {
            AnalyticsLogger.logFormBanner();
        }
    };

    /**
     * A plain request with no targeting or extras.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }


    /**
     * Stays registered with the repository until removeListener is called; most callbacks are
     * ignored here.
     */
    private DrugRepository.DrugsListener drugListener = new DrugRepository.DrugsListener() {
        @Override
        public void onRecentLoaded() {
        }

        @Override
        public void onDrugInfo(Drug d) {
            // The repository may report other drugs to every listener, so only a str_id match is
            // shown and the rest are logged.
            if (d.str_id.equals(drugStrId)) {
                Log.d("DrugsList", DrugFormView2.this.hashCode() + " DrugFormView onDrugLoaded Viewdrug Drug - " + d.nameRu);
                showDrug(d);
            } else {
                Log.e("DrugsList", "onDrugLoaded " + d.str_id + " " + drugStrId);
            }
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
        public void onInitialized() {
        }

        @Override
        public void onSearchResultUpdated() {
        }

        @Override
        public void onSearchResult(SearchResult result) {}

        @Override
        public void onHomeopathySearchResult(SearchResult result) {}

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> forms) {}

        @Override
        public void onMoleculeDrugs(int formId, ArrayList<Drug> drugs) {}

        @Override
        public void onFtgDrugs(int formId, ArrayList<Drug> drugs) {}

        @Override
        public void onAtcDrugs(int formId, ArrayList<Drug> drugs) {}

        @Override
        public void onDrugsByMolecule(int requestId, LinkedHashMap<String, ArrayList<Drug>> drugs) {}

        @Override
        public void onDrugsByFtg(int requestId, LinkedHashMap<String, ArrayList<Drug>> drugs) {}

        @Override
        public void onDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> drugs) {}

        @Override
        public void onFtgDrugsByMolecule(int requestId, LinkedHashMap<String, ArrayList<Drug>> drugs) {}

        @Override
        public void onFtgDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> drugs) {}

        @Override
        public void onAtcDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> drugs) {}

        // Instruction and PDF events go to both detail views when present; each kind exposes its
        // own method names for the same event.
        @Override
        public void onInstructionChanged(InstructionState state) {
            if (freeFormView != null) {
                freeFormView.setState(state);
            }

            if (premiumFormView != null) {
                premiumFormView.setInstructionState(state);
            }
        }

        @Override
        public void onPdfDownloadSuccess(PdfFile pdfFile) {
            if (freeFormView != null) {
                freeFormView.setPdf(pdfFile);
            }

            if (premiumFormView != null) {
                premiumFormView.showPdf(pdfFile);
            }
        }

        @Override
        public void onPdfDownloadFailed(PdfFile pdfFile) {
            if (freeFormView != null) {
                freeFormView.removePdf(pdfFile);
            }

            // On failure the free view drops the file while the premium view caches it.
            if (premiumFormView != null) {
                premiumFormView.cachePdf(pdfFile);
            }
        }

        @Override
        public void onPdfDownloadProgress(PdfFile pdfFile) {
            if (freeFormView != null) {
                freeFormView.updatePdf(pdfFile);
            }

            if (premiumFormView != null) {
                premiumFormView.updatePdf(pdfFile);
            }
        }

        @Override
        public void onMkb10Items(String link, ArrayList<RefBookItem> items) {}

        @Override
        public void onAtcItems(String link, ArrayList<RefBookItem> items) {}

        @Override
        public void onBookmarksGroupChanged(String link, String text) {}

        @Override
        public void onFtgSearchResult(RefItemsSearchResult b) {}

        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult b) {}

        @Override
        public void onAtcSearchResult(RefItemsSearchResult b) {}

        @Override
        public void onFtgItems(ArrayList<RefBookItem> items) {}
    };

    /**
     * Adds children in draw order: list, a 4 dp shadow strip under the toolbar, the toolbar, then
     * both bookmark buttons, so the later ones are drawn on top. On API 21 and above every top
     * position is shifted down by 24 dp.
     */
    private void setupViews() {
        setClickable(true);
        setBackgroundColor(ThemeResources.getBorderColor());
        setFitsSystemWindows(true);

        toolbar = new Toolbar(getContext());
        toolbar.setClickable(true);
        // Popup menus use the dark overlay when the theme code is 2 and the light overlay
        // otherwise.
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        toolbar.setSubtitleTextColor(0xFF388E3C);
        toolbar.setTitleMarginEnd(ScreenMetrics.dpToPx(48));

        FrameLayout.LayoutParams toolbarLp = new FrameLayout.LayoutParams(-1, ScreenMetrics.toolbarHeight);

        if (Build.VERSION.SDK_INT >= 21) {
            toolbarLp.topMargin = ScreenMetrics.dpToPx(24);
        }

        toolbar.setLayoutParams(toolbarLp);

        bookmarkButton = new ImageView(getContext());
        bookmarkButton.setContentDescription(getContext().getString(R.string.add_to_bookmarks));
        bookmarkButton.setImageResource(R.drawable.vector_outline_bookmark_border_24px);
        // A 48 dp touch target with 12 dp padding on each side leaves a 24 dp icon.
        FrameLayout.LayoutParams bookmarkButtonLp = new FrameLayout.LayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        bookmarkButtonLp.rightMargin = ScreenMetrics.dpToPx(0);
        bookmarkButtonLp.gravity = Gravity.RIGHT | Gravity.TOP;

        if (Build.VERSION.SDK_INT >= 21) {
            // 24 dp plus 4 dp gives 28 dp, the same offset as the remove button, so both sit in
            // the same spot and only their visibility tells them apart.
            bookmarkButtonLp.topMargin = ScreenMetrics.dpToPx(24) + ScreenMetrics.dpToPx(4);
        }
        bookmarkButton.setLayoutParams(bookmarkButtonLp);
        bookmarkButton.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));

        bookmarkRemoveButton = new ImageView(getContext());
        bookmarkRemoveButton.setContentDescription(getContext().getString(R.string.remove_from_bookmarks));
        bookmarkRemoveButton.setImageResource(R.drawable.vector_outline_bookmark_24px);
        FrameLayout.LayoutParams bookmarkRemoveButtonLp = new FrameLayout.LayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        bookmarkRemoveButtonLp.rightMargin = ScreenMetrics.dpToPx(0);
        bookmarkRemoveButtonLp.gravity = Gravity.RIGHT | Gravity.TOP;

        if (Build.VERSION.SDK_INT >= 21) {
            bookmarkRemoveButtonLp.topMargin = ScreenMetrics.dpToPx(28);
        }

        bookmarkRemoveButton.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));

        bookmarkRemoveButton.setLayoutParams(bookmarkRemoveButtonLp);

        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams recyclerLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (Build.VERSION.SDK_INT >= 21) {
            recyclerLp.topMargin = recyclerLp.topMargin + ScreenMetrics.dpToPx(24);
        }

        recyclerView.setLayoutParams(recyclerLp);

        addView(recyclerView);

        shadowView = new FrameLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        // Starts exactly where the toolbar ends, so the gradient appears as the toolbar's bottom
        // shadow.
        lp.topMargin = ScreenMetrics.toolbarHeight;

        if (Build.VERSION.SDK_INT >= 21) {
            lp.topMargin = lp.topMargin + ScreenMetrics.dpToPx(24);
        }

        shadowView.setLayoutParams(lp);
        shadowView.setBackground(ViewHelper.createBottomGradient());

        addView(shadowView);

        addView(toolbar);

        addView(bookmarkButton);
        addView(bookmarkRemoveButton);
    }

    // Shows the "remove" button if the drug is in any bookmark group or in the default list
    private void updateBookmarkButtons() {
        // Requires drug to be set; showDrug and closeFormDetails are its only callers, and both
        // run after the drug has loaded.
        boolean alreadyAdded = false;

        // Stops at the first group holding a record with this drug's id; a group with no record
        // list is skipped.
        for (BookmarksGroup g : App.instance.get().pushManager.getBookmarksGroups()) {
            ArrayList<BookmarkRecord> records = App.instance.get().pushManager.getBookmarkRecords(g.key);
            if (records != null) {
                for (BookmarkRecord r : records) {
                    if (r.objectId == drug.id) {
                        alreadyAdded = true;
                        break;
                    }
                }
            }

            if (alreadyAdded) {
                break;
            }
        }

        if (!alreadyAdded) {
            // The empty key is checked only when no named group matched.
            ArrayList<BookmarkRecord> records = App.instance.get().pushManager.getBookmarkRecords("");
            if (records != null) {
                for (BookmarkRecord r : records) {
                    if (r.objectId == drug.id) {
                        alreadyAdded = true;
                        break;
                    }
                }
            }
        }

        bookmarkButton.setVisibility(alreadyAdded ? View.GONE : View.VISIBLE);
        bookmarkRemoveButton.setVisibility(alreadyAdded ? View.VISIBLE : View.GONE);
    }

    /**
     * Must be called by the owner when the screen is discarded; until then the repository keeps a
     * reference to drugListener.
     */
    public void removeListener() {
        App.instance.get().pushManager.removeListener(drugListener);
    }

    /**
     * Links tapped inside DrugInfoView rows become search requests for the owner.
     */
    private DrugInfoView.OnLinkClickListener dialogListener = new DrugInfoView.OnLinkClickListener() {
        @Override
        public void onLinkClick(String link) {
            if (callbacks != null) {
                callbacks.onSearchRequested(link);
            }
        }
    };

    /**
     * A non-empty key set means the drug is bookmarked somewhere, so the remove button is shown;
     * the set itself is forwarded to whichever detail view is open.
     */
    public void updateSelection(HashSet<String> favoritesKeys) {
        bookmarkRemoveButton.setVisibility(favoritesKeys.size() > 0 ? View.VISIBLE : View.GONE);
        bookmarkButton.setVisibility(favoritesKeys.size() > 0 ? View.GONE : View.VISIBLE);

        if (freeFormView != null) {
            freeFormView.updateButtons(favoritesKeys);
        }

        if (premiumFormView != null) {
            premiumFormView.updateBookmarkButtons(favoritesKeys);
        }
    }

    /**
     * Removes one detail view per call, the free one first if both exist, and refreshes the
     * bookmark buttons since they may have changed in the detail view. Returns false when nothing
     * was open.
     */
    public boolean closeFormDetails() {
        if (freeFormView != null) {
            removeView(freeFormView);
            freeFormView = null;

            updateBookmarkButtons();

            return true;
        }

        if (premiumFormView != null) {
            removeView(premiumFormView);
            premiumFormView = null;

            updateBookmarkButtons();

            return true;
        }

        return false;
    }

    /**
     * Refreshes any open detail view at once, then after 300 ms rebinds the header row and, if ads
     * are now off, unhooks the banner listener and removes the first ad row. Any exception during
     * the delayed step is swallowed.
     */
    public void updateGoPremiumVisibility() {
        Log.d("lifetime", "lifetime forms updateGoPremiumVisibility");

        if (freeFormView != null) {
            freeFormView.refresh();
        }

        if (premiumFormView != null) {
            premiumFormView.refreshPremium();
        }

        // A Handler created without a Looper binds to the calling thread's looper, so this must be
        // called on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Row 0 is the header from showDrug; rebinding it re-checks whether the
                    // remove-ads prompt should show.
                    adapter.notifyItemChanged(0);

                    if (!AdsConfig.shouldShowAds()) {

                        if (adView != null) {
                            adView.setAdListener(null);
                        }

                        int i = 0;

                        for (FormItem item : adapter.items) {
                            if (item.viewType == 39) {
                                // Removing during the for-each is followed by break, so the
                                // iterator is never advanced after the list changes.
                                adapter.items.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }

                            i++;
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, 300);
    }

    /**
     * Null until the drug has been loaded and shown.
     */
    public Drug getDrug() {
        return drug;
    }
}
