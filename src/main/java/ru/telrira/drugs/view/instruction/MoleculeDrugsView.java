/*
 * Shows the drugs for one molecule as a scrolling list, with an overlay panel that can sit on top
 * of it. The adapter puts a header row at position 0, then the drug rows, and, for users without
 * the full version, one extra entry rendered as a native ad. Native ads load once from the
 * constructor into a shared list that the ad rows read when bound. Detaching destroys the ads and
 * sets a flag so late ads are discarded; reattaching clears the flag and loads again. setDrugs
 * only accepts data for the molecule id given at construction.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.DrugListItemView;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.ViewHelper;

public class MoleculeDrugsView extends DrugFrame {
    private RecyclerView.LayoutManager layoutManager;
    private FrameLayout contentLayout;
    private FrameLayout backgroundLayer;
    private TextView infoText;
    private Button accessButton;

    private AdLoader adLoader;
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    /**
     * Private copy of the last list accepted by setDrugs; refresh feeds it back to the adapter.
     */
    ArrayList<Drug> drugs = new ArrayList<>();
    private DrugAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * May be null; every direct use except the header click checks for null first.
     */
    private DrugFrame.DrugActionListener listener;
    private int moleculeId;
    /**
     * True between a detach and the next attach, so ads that arrive while the view is off-window
     * are destroyed at once instead of being kept.
     */
    private boolean adsReleased;

    public MoleculeDrugsView(Context context, int moleculeId, String filterQuery, String notifyMessage, DrugFrame.DrugActionListener listener) {
        super(context);

        // Must run first, because the lines below set the layout manager and adapter on the
        // RecyclerView created here.
        setupRecyclerView();

        this.moleculeId = moleculeId;
        this.listener = listener;

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DrugAdapter(true);
        recyclerView.setAdapter(adapter);

        contentLayout = new FrameLayout(getContext());
        contentLayout.setBackgroundColor(ThemeResources.getBorderColor());
        // Clickable so touches on the panel are consumed and do not reach the list rows underneath
        // it.
        contentLayout.setClickable(true);

        backgroundLayer = new FrameLayout(getContext());
        // An 8dp strip at the top of the panel that carries the gradient.
        backgroundLayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(8)));
        backgroundLayer.setBackground(ViewHelper.createTopGradient());
        contentLayout.addView(backgroundLayer);

        infoText = new TextView(getContext());
        infoText.setGravity(Gravity.CENTER_HORIZONTAL);
        infoText.setTextColor(0xffd50000);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        infoText.setTypeface(null, Typeface.BOLD);

        FrameLayout.LayoutParams infoTextLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        infoTextLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The 56dp top margin places the text below the gradient strip and leaves space above it.
        infoTextLayoutParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(56), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(16));
        infoText.setLayoutParams(infoTextLayoutParams);
        infoText.setText("Загрузка данных ...");
        contentLayout.addView(infoText);

        accessButton = new Button(getContext());
        accessButton.setBackgroundResource(R.drawable.button_blue);
        accessButton.setTextColor(Color.WHITE);
        accessButton.setText("Условия доступа");
        accessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccessConditions();
            }
        });

        FrameLayout.LayoutParams accessButtonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        accessButtonLayoutParams.bottomMargin = ScreenMetrics.dpToPx(36);
        accessButtonLayoutParams.leftMargin = ScreenMetrics.dpToPx(16);
        accessButtonLayoutParams.rightMargin = ScreenMetrics.dpToPx(16);
        accessButtonLayoutParams.gravity = Gravity.BOTTOM;
        accessButton.setLayoutParams(accessButtonLayoutParams);
        contentLayout.addView(accessButton);
        // Added to the layout but hidden; nothing in this class makes it visible again.
        accessButton.setVisibility(View.GONE);

        FrameLayout.LayoutParams checkoutLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        checkoutLayoutParams.gravity = Gravity.BOTTOM;
        contentLayout.setLayoutParams(checkoutLayoutParams);

        // Added after the RecyclerView, so the FrameLayout draws this panel on top of the list.
        addView(contentLayout);

        updateBackground();

        // Starts visible only without the full version; replaceDrugs later hides it.
        contentLayout.setVisibility(SubscriptionManager.getInstance().isFullVersion() ? GONE : VISIBLE);

        // Called last, because ad callbacks use both adapter and nativeAds, which are ready by
        // now.
        loadNativeAds();
    }

    /**
     * Reapplies the gradient to the strip; the null check allows calls before the strip exists.
     */
    private void updateBackground() {
        if (backgroundLayer != null) backgroundLayer.setBackground(ViewHelper.createTopGradient());
    }

    /**
     * Hands navigation to the listener with the "atc_drugs" key; it does nothing when no listener
     * was given.
     */
    private void openAccessConditions() {
        if (listener != null) listener.onTabSelected("atc_drugs");
    }

    private void setupRecyclerView() {
        // Makes the frame itself clickable so taps do not fall through to views behind it.
        setClickable(true);

        recyclerView = new RecyclerView(getContext());
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(layoutParams);
        addView(recyclerView);
    }

    /**
     * Requests one native ad unless the user has the full version. Videos start muted. On success
     * the ad joins nativeAds and the list is rebound so ad rows can show it. On failure the list
     * is only rebound, so ad rows stay invisible.
     */
    private void loadNativeAds() {
        if (SubscriptionManager.getInstance().isFullVersion()) return;
        AdLoader.Builder builder = new AdLoader.Builder(getContext(), AdsConfig.getNativeAdUnitId());
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions.Builder nativeAdOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions);
        builder.withNativeAdOptions(nativeAdOptions.build());
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                Log.e("adview", "mNativeAds.add(unifiedNativeAd)");
                // The request can complete after onDetachedFromWindow; destroying the ad here
                // keeps it out of the list that was already cleared.
                if (adsReleased) {
                    unifiedNativeAd.destroy();
                    return;
                }
                nativeAds.add(unifiedNativeAd);
                adLoader.isLoading();
                adapter.notifyDataSetChanged();
            }
        });
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("adview", "The previous native ad failed to load. Attempting to load another.");
                adLoader.isLoading();
                adapter.notifyDataSetChanged();
            }
        });

        adLoader = builder.build();
        // The count of 1 asks for a single ad. NativeAdHolder reuses the ads in this list by
        // position.
        adLoader.loadAds(new AdRequest.Builder().build(), 1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first attach skips this because the constructor already loaded; only an attach that
        // follows a detach reloads.
        if (adsReleased) {
            adsReleased = false;
            loadNativeAds();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Set before destroying, so an ad that arrives after this point is destroyed on arrival.
        adsReleased = true;
        for (UnifiedNativeAd ad : nativeAds) {
            ad.destroy();
        }
        nativeAds.clear();
        // Rebinding after the clear turns every ad row invisible, because nativeAds is now empty.
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        // Rebinds from the stored copy, which is empty until setDrugs has accepted data.
        adapter.replaceDrugs(drugs);
    }

    public void setDrugs(int moleculeId, ArrayList<Drug> drugs) {
        // Results for any other molecule are dropped, so a reply for another molecule cannot
        // replace this list.
        if (this.moleculeId != moleculeId) return;
        this.drugs = new ArrayList<>();
        this.drugs.addAll(drugs);
        adapter.replaceDrugs(drugs);
    }

    /**
     * Maps adapter positions to rows: position 0 is the header, and position p shows items[p - 1].
     * With 3 items, getItemCount is 4.
     */
    public class DrugAdapter extends RecyclerView.Adapter<DrugAdapter.ItemHolder> {
        /**
         * Only used to compute the isFirst argument in onBindViewHolder.
         */
        private boolean withHeader;

        private ArrayList<Drug> items = new ArrayList<>();

        public DrugAdapter(boolean withHeader) {
            this.withHeader = withHeader;
        }

        /**
         * Registers each asset view of the inflated layout, then fills it from the ad. Missing
         * text assets make their view INVISIBLE (keeps its space) or GONE (collapses), as chosen
         * per field. Only the body, price and store views are null-checked; the other asset views
         * must exist in the layout.
         */
        private void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
            Log.e("adview", "mNativeAds.populateUnifiedNativeAdView");

            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));


            ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

            adView.getMediaView();

            if (adView.getBodyView() != null) {
                if (unifiedNativeAd.getBody() == null) {
                    adView.getBodyView().setVisibility(View.INVISIBLE);
                } else {
                    adView.getBodyView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
                }
            }


            if (unifiedNativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
            }

            if (unifiedNativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        unifiedNativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (adView.getPriceView() != null) {
                // Price and store count as missing when either null or empty, so an empty string
                // also collapses the view.
                if (unifiedNativeAd.getPrice() == null || TextUtils.isEmpty(unifiedNativeAd.getPrice())) {
                    adView.getPriceView().setVisibility(View.GONE);
                } else {
                    adView.getPriceView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
                }
            }

            if (adView.getStoreView() != null) {
                if (unifiedNativeAd.getStore() == null || TextUtils.isEmpty(unifiedNativeAd.getStore())) {
                    adView.getStoreView().setVisibility(View.GONE);
                } else {
                    adView.getStoreView().setVisibility(View.VISIBLE);
                    ((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
                }
            }

            if (unifiedNativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (unifiedNativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // Called after all asset views are set, so the ad is tied to a view whose assets are
            // already registered and filled.
            adView.setNativeAd(unifiedNativeAd);
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the header row, which exists even with no items.
            if (items == null) return 1;
            return items.size() + 1;
        }

        /**
         * Copies the given drugs into a new items list. Without the full version it appends one
         * placeholder flagged is_adw, which becomes an ad row. The panel visibility is set twice;
         * the last call wins, so the panel is always hidden afterwards.
         */
        public void replaceDrugs(ArrayList<Drug> drugs) {
            contentLayout.setVisibility(SubscriptionManager.getInstance().isFullVersion() ? GONE : VISIBLE);
            // Example: 12 drugs give the count 12 in this text; the placeholder is added
            // afterwards and is not counted.
            infoText.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", drugs.size()));
            contentLayout.setVisibility(GONE);
            items = new ArrayList<>();
            for (Drug dni : drugs) {
                items.add(dni);
            }

            // Placeholder entry that is rendered as a native ad row
            if (!SubscriptionManager.getInstance().isFullVersion()) {
                Drug drug = new Drug();
                drug.is_adw = true;
                items.add(drug);
            }

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // isFirst and isLast refer to adapter positions, while the second bind argument refers
            // to item indexes.
            boolean isFirst = position == 0;
            boolean isLast = position == items.size() - 1;
            if (position > 0) {
                holder.bind(
                        items.get(position - 1),
                        !(position - 1 != items.size() - 1),
                        withHeader && isFirst,
                        isLast
                );
            } else {
                // The header row has no item, so it is bound with null and all flags false.
                holder.bind(
                        null,
                        false,
                        false,
                        false
                );
            }
        }

        // Position 0 is the premium header, the items follow shifted by one
        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            // Reads the placeholder flag set by replaceDrugs: 2 selects an ad row, 1 a drug row.
            if (items.get(position - 1).is_adw) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public DrugAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                InstructionsHeader instructionsHeader = new InstructionsHeader(getContext());
                return new DrugAdapter.PremiumHolder(instructionsHeader);
            } else {
                if (viewType == 2) {

                    // Ad rows get a fixed 364dp height whether or not an ad is available, so the
                    // list does not jump when one arrives.
                    int height = ScreenMetrics.dpToPx(364);
                    FrameLayout frameLayout = (UnifiedNativeAdView) LayoutInflater.from(getContext())
                            .inflate(R.layout.ad_unified_preview_3, null);
                    frameLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));


                    return new DrugAdapter.NativeAdHolder(frameLayout);
                } else {

                    DrugListItemView itemView = new DrugListItemView(parent.getContext());

                    return new DrugAdapter.MoleculeHolder(itemView);
                }
            }
        }

        /**
         * Shared base type for all row holders; its bind does nothing, and each row kind overrides
         * it.
         */
        abstract class ItemHolder extends RecyclerView.ViewHolder {
            ItemHolder(View view) {
                super(view);
            }

            void bind(final Drug item, boolean isLast, boolean isFirst, boolean isAdv) {

            }

        }

        class MoleculeHolder extends DrugAdapter.ItemHolder  {
            DrugListItemView itemView;
            Drug drug;

            MoleculeHolder(DrugListItemView itemView) {
                super(itemView);
                this.itemView = itemView;
                // Reads the drug field when clicked, so a recycled holder reports whatever drug it
                // was last bound to.
                this.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onDrugSelected(drug);
                    }
                });
            }

            /**
             * Builds the price text and an optional section label, then passes them to the row
             * view. The second argument decides the row view's last-row flag.
             */
            @Override
            public void bind(final Drug item, boolean isLast, boolean isFirst, boolean isAdv) {
                this.drug = item;

                String nameRu = "";
                if (drug != null) {
                    nameRu = drug.nameRu;
                } else {
                    Log.e("MoleculeInfoView", "mItem.drug.isNull");
                }

                String priceStr = "";
                // Only active drugs with at least one positive price get a price string.
                if (this.drug.is_active && (this.drug.priceFrom > 0 || this.drug.priceTo > 0)) {
                    // A missing bound is filled from the other and written back into the Drug
                    // object. Example: from 0, to 150 makes both 150 and gives "150 руб.", while
                    // 100 and 150 give "100 - 150 руб.".
                    if (this.drug.priceFrom == 0){
                        this.drug.priceFrom = this.drug.priceTo;
                    }

                    if (this.drug.priceTo == 0){
                        this.drug.priceTo = this.drug.priceFrom;
                    }

                    // equals is used because the prices are objects that == would compare by
                    // reference.
                    if (this.drug.priceFrom.equals(this.drug.priceTo)) {
                        priceStr += this.drug.priceFrom;
                    } else {
                        priceStr += this.drug.priceFrom + " - " + this.drug.priceTo;
                    }
                    priceStr += " руб.";
                }

                String headerNotes = null;
                // The label appears where is_active changes from the previous drug, or on the
                // first item when that item is inactive.
                if (items.indexOf(this.drug) == 0) {
                    if (!this.drug.is_active) {
                        headerNotes = "Препараты, выведенные из продажи";
                    }
                } else {
                    Drug topItem1 = items.get(items.indexOf(this.drug) - 1);
                    // An ad placeholder directly above is skipped by looking two entries back, so
                    // ads do not break the comparison.
                    Drug topItem0 = topItem1.is_adw ? items.get(items.indexOf(this.drug) - 2) : topItem1;
                    if (topItem0.is_active != this.drug.is_active) {
                        headerNotes = "Препараты, выведенные из продажи";
                    }
                }

                itemView.bind(headerNotes, nameRu, this.drug.nameRu, priceStr, this.drug.is_reference, isLast);
            }

        }

        public class NativeAdHolder extends DrugAdapter.ItemHolder {

            UnifiedNativeAdView adView;

            NativeAdHolder(View view) {
                super(view);
                adView = (UnifiedNativeAdView) view;
            }

            @Override
            public void bind(final Drug item, boolean isLast, boolean isFirst, boolean isAdv) {
                // Picks an ad by adapter position modulo the number of loaded ads. Example: with 2
                // ads, position 3 uses ad 1; with 1 ad, every row uses ad 0.
                if (nativeAds.size() > 0) {
                    int position;
                    position = getAdapterPosition() % (nativeAds.size());

                    if (position > nativeAds.size()) {
                        position = nativeAds.size() - 1;
                    }
                    UnifiedNativeAd unifiedNativeAd = nativeAds.get(position);
                    adView.setVisibility(View.VISIBLE);
                    populateAdView(unifiedNativeAd, adView);
                } else {
                    // INVISIBLE rather than GONE, so the row keeps its fixed height while no ad is
                    // loaded.
                    adView.setVisibility(View.INVISIBLE);
                }
            }
        }

        class PremiumHolder extends DrugAdapter.ItemHolder {
            InstructionsHeader header;

            PremiumHolder(InstructionsHeader header) {
                super(header);
                this.header = header;
                this.header.setClickable(true);
                this.header.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger.logGoPremiumClick();
                        // The header click calls the listener without a null check, unlike the
                        // other listener calls.
                        listener.onLinkOpened("molecule_drugs_go_premium");
                    }
                });
                // Wraps the string resource in a sparkle and a space on each side. Each sparkle is
                // a single UTF-16 char, so the span from 2 to length - 2 underlines exactly the
                // resource text.
                String text = "✨ " + getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new UnderlineSpan(), 2, text.length() - 2, 0);

                this.header.getTitleView().setText(spannableString);
            }

            @Override
            public void bind(final Drug item, boolean isLast, boolean isFirst, boolean isAdv) {
                // The title is shown or hidden on every bind, so it follows
                // AdsConfig.shouldShowAds() each time the header is rebound.
                if (AdsConfig.shouldShowAds()) {
                    header.getTitleView().setVisibility(VISIBLE);
                } else {
                    header.getTitleView().setVisibility(GONE);
                }
            }
        }
    }
}
