/*
 * Shows the drugs for one request in a RecyclerView, with a banner header row at the top and, for
 * non-premium users, one ad row inserted into the list. The constructor builds the list, then lays
 * an overlay over it holding an ad strip, a message and a hidden access button, and finally starts
 * loading an ad. setDrugs delivers results only when its request id matches the one given at
 * construction, and passes them to DrugsAdapter. The adapter picks one of three ad row kinds when
 * it creates the view: a ThirdPartyAdView when an AdProfile was read, the single shared
 * AdViewFactory view when AppSettings selects it, or a NativeBannerView filled once the native ad
 * loads. Premium status from UserSession is re-read at several points and decides overlay
 * visibility and whether an ad row is added.
 */
package ru.telrira.drugs.view.activities;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.e_2;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import services.AdConfig;
import services.AdConfig2;
import services.AdConstants;
import services.Analytics;
import services.UserSession;

import ads.AdViewFactory;

import theme.ThemeColors;

import java.util.ArrayList;

import ru.telrira.drugs.AppSettings;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.R;
import ru.telrira.drugs.model.AdProfile;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.view.DrugItemView2;
import ru.telrira.drugs.view.PremiumBannerView;
import ru.telrira.drugs.view.ThirdPartyAdView;
import ru.telrira.drugs.view.ViewBackgrounds;

public class MoleculeDrugsView extends com.google.android.material.internal.e_2 {
    /**
     * Search text, passed as tracking data to each ThirdPartyAdView the adapter creates.
     */
    private String query;
    /**
     * Id of the request this view was built for; setDrugs drops results carrying any other id.
     */
    private int requestId;
    private String atcCode;
    /**
     * Target of row, banner and access-button clicks, each of which calls a different method on
     * it.
     */
    private e_2.a_2 listener;

    private NativeAdLoader nativeAdLoader = null;
    /**
     * Set by the load callback; until then native ad rows stay invisible.
     */
    private NativeAd nativeAd = null;

    /**
     * Created once in loadAd and reused by every factory ad row, so at any moment only one row can
     * be its parent.
     */
    private View adView;
    /**
     * Read from AdConfig in loadAd, but only when AdViewFactory is not used; a non-null value
     * switches the adapter to ThirdPartyAdView rows and a different ad position.
     */
    private AdProfile adProfile;

    /**
     * Copy of the last accepted results without any ad placeholder, so refresh can rebuild the
     * adapter without adding a second one.
     */
    ArrayList<Drug> allDrugs = new ArrayList<>();

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DrugsAdapter adapter;

    private FrameLayout container;
    private FrameLayout adContainer;
    private TextView messageView;
    private Button accessButton;


    /**
     * setupRecyclerView must run first because it creates recyclerView, which the next lines
     * configure. The overlay container is added after the list, so as the later FrameLayout child
     * it draws on top, and being clickable it keeps taps from reaching rows beneath it while
     * shown.
     */
    public MoleculeDrugsView(Context context, int requestId, String query, String atcCode, e_2.a_2 listener) {
        super(context);
        setupRecyclerView();
        this.query = query;
        this.requestId = requestId;
        this.atcCode = atcCode;
        this.listener = listener;

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);

        container = new FrameLayout(getContext());
        container.setBackgroundColor(ThemeColors.background());
        container.setClickable(true);

        adContainer = new FrameLayout(getContext());
        // Full-width ad strip only 8 dp tall; its background is applied again in
        // updateAdBackground.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(8));
        adContainer.setLayoutParams(layoutParams);
        adContainer.setBackground(ViewBackgrounds.panelBackground());
        container.addView(adContainer);

        messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextColor(0xffd50000);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setTypeface(null, Typeface.BOLD);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(Dimens.dp(16), Dimens.dp(56), Dimens.dp(16), Dimens.dp(16));
        messageView.setLayoutParams(layoutParams);
        // Placeholder text until setData replaces it with the drug count.
        messageView.setText("Загрузка данных ...");
        container.addView(messageView);

        accessButton = new Button(getContext());
        accessButton.setBackgroundResource(R.drawable.material_button_background);
        accessButton.setTextColor(Color.WHITE);
        accessButton.setText("Условия доступа");
        accessButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccessClick();
            }
        });
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = Dimens.dp(36);
        layoutParams.leftMargin = Dimens.dp(16);
        layoutParams.rightMargin = Dimens.dp(16);
        layoutParams.gravity = Gravity.BOTTOM;
        accessButton.setLayoutParams(layoutParams);
        container.addView(accessButton);

        // Starts hidden, and no method in this class sets it visible.
        accessButton.setVisibility(View.GONE);

        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams1.gravity = Gravity.BOTTOM;
        container.setLayoutParams(layoutParams1);

        addView(container);

        updateAdBackground();
        // At this point the overlay shows only for non-premium users; setData later changes its
        // visibility again.
        container.setVisibility(!UserSession.getInstance().isPremium() ? View.VISIBLE : View.GONE);
        loadAd();
        // Premium status with neither a token nor a session id removes the adapter, so the list
        // shows no rows even after setDrugs updates that detached adapter.
        if (TextUtils.isEmpty(UserSession.getInstance().token) && TextUtils.isEmpty(UserSession.getInstance().sessionId) && UserSession.getInstance().isPremium()) {
            recyclerView.setAdapter(null);
        }
    }

    private void updateAdBackground() {
        if (adContainer != null) {
            adContainer.setBackground(ViewBackgrounds.panelBackground());
        }
    }

    /**
     * Passes the fixed tag "atc_drugs" to the listener; does nothing when no listener was
     * supplied.
     */
    private void onAccessClick() {
        if (listener != null) {
            listener.i("atc_drugs");
        }
    }

    /**
     * Makes this view clickable and adds a full-size RecyclerView as its first child, below the
     * overlay added later in the constructor.
     */
    private void setupRecyclerView() {
        setClickable(true);
        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(layoutParams);
        addView(recyclerView);
    }

    /**
     * Re-runs setData on the stored copy, so an ad placeholder is re-inserted according to the
     * current premium state.
     */
    public void refresh() {
        adapter.setData(allDrugs);
    }

    /**
     * With AdViewFactory it only creates the shared adView, once. Otherwise it reads the ad
     * profile, and only a non-premium user with no profile starts a native ad request; a failure
     * is only logged, leaving nativeAd null.
     */
    private void loadAd() {
        if (AppSettings.useAdViewFactory()) {
            if (adView == null) {
                adView = AdViewFactory.createAdView(getContext());
            }
        } else {
            adProfile = AdConfig.getInstance().profile;
            if (!UserSession.getInstance().isPremium() && adProfile == null) {
                nativeAdLoader = new NativeAdLoader(getContext());
                nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull AdRequestError error) {
                        Log.d("yandex", "native.onAdFailedToLoad " + error);
                    }

                    @Override
                    public void onAdLoaded(@NonNull NativeAd nativeAd) {
                        Log.d("yandex", "native.onAdLoaded");
                        MoleculeDrugsView.this.nativeAd = nativeAd;
                        // Rebinding all rows lets an ad row bound before the ad arrived pick it up
                        // now.
                        adapter.notifyDataSetChanged();
                    }
                });
                final NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration.Builder(AdConfig2.getAdUnitId()).build();
                nativeAdLoader.loadAd(nativeAdRequestConfiguration);
            }
        }
    }

    /**
     * A late response for another request id returns here, so it can't replace the current list.
     * allDrugs gets its own copy, and the adapter copies the list again.
     */
    public void setDrugs(int requestId, ArrayList<Drug> drugs) {
        if (this.requestId != requestId) return;

        allDrugs = new ArrayList<>();
        allDrugs.addAll(drugs);
        adapter.setData(drugs);
    }

    /**
     * Positions are shifted by one: position 0 is always the banner header, and position n maps to
     * mSearchResult[n-1], which may be a placeholder Drug with is_adw set. For example, 3 drugs
     * plus one placeholder give an item count of 5.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {
        static final int VIEW_TYPE_HEADER = 0;
        static final int VIEW_TYPE_DRUG = 1;
        static final int VIEW_TYPE_AD = 2;

        private ArrayList<Drug> mSearchResult = new ArrayList<>();
        private boolean mShowHeaders;

        public DrugsAdapter(boolean showHeaders) {
            super();
            mShowHeaders = showHeaders;
        }

        @Override
        public int getItemCount() {
            // A null list still yields the header row.
            if (mSearchResult == null) return 1;
            return mSearchResult.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return VIEW_TYPE_HEADER;

            Drug drug = mSearchResult.get(position - 1);
            // Placeholder drugs become ad rows; all others are drug rows.
            return drug.is_adw ? VIEW_TYPE_AD : VIEW_TYPE_DRUG;
        }

        /**
         * Visibility is first set from premium state and then to GONE, so the overlay is hidden
         * after this call whatever the state. The message counts the incoming list, before any
         * placeholder is added.
         */
        public void setData(ArrayList<Drug> searchResult) {
            container.setVisibility(UserSession.getInstance().isPremium() ? View.GONE : View.VISIBLE);

            messageView.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", searchResult.size()));
            container.setVisibility(View.GONE);

            mSearchResult = new ArrayList<>();
            for (Drug drug : searchResult) {
                mSearchResult.add(drug);
            }

            // Non-premium users get an ad placeholder inserted into the list
            if (!UserSession.getInstance().isPremium()) {
                Drug adDrug = new Drug();
                adDrug.is_adw = true;
                // With an ad profile, the placeholder goes at index 3 when there are at least 4
                // drugs, otherwise at the end. Without one, lists of up to 5 get it last and
                // longer ones at index 4; for example, 6 drugs put the ad fifth, at adapter
                // position 5.
                if (adProfile != null) {
                    if (mSearchResult.size() >= 4) {
                        mSearchResult.add(3, adDrug);
                    } else {
                        mSearchResult.add(adDrug);
                    }
                } else {
                    if (mSearchResult.size() <= 5) {
                        mSearchResult.add(adDrug);
                    } else {
                        mSearchResult.add(4, adDrug);
                    }
                }
            }
            // Inserting the placeholder can shift every later row, so the whole list is rebound.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Rows after the header get their Drug and whether it is the last list entry; the
            // header gets null and false values.
            boolean firstInSearch = position == 0;
            boolean lastInSearch = position == mSearchResult.size() - 1;
            if (position > 0) {
                holder.bindItem(mSearchResult.get(position - 1), position - 1 == mSearchResult.size() - 1, mShowHeaders ? firstInSearch : false, lastInSearch);
            } else {
                holder.bindItem(null, false, false, false);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The header is a new PremiumBannerView; drug rows are DrugItemView2 instances.
            if (viewType == VIEW_TYPE_HEADER) {
                PremiumBannerView premiumBannerView = new PremiumBannerView(getContext());
                return new PremiumViewHolder(premiumBannerView);
            } else if (viewType == VIEW_TYPE_AD) {
                if (adProfile != null) {
                    // If inflating or casting the layout throws, an empty View takes the row so
                    // the list still renders.
                    try {
                        ThirdPartyAdView thirdPartyAdView = (ThirdPartyAdView) LayoutInflater.from(getContext()).inflate(R.layout.third_party_ad_layout, null);

                        // Passes the block id and search query; the two remaining fields are empty
                        // strings.
                        thirdPartyAdView.setTrackingData(AdConstants.AD_BLOCK_ID, query, "", "");

                        return new SelfAdViewHolder(thirdPartyAdView);
                    } catch (Exception e) {
                        return new FallbackViewHolder(new View(getContext()));
                    }
                } else if (AppSettings.useAdViewFactory()) {
                    Dimens.dp(AdViewFactory.getAdHeight());

                    // Only one adView exists. Before it is reused, it is detached from the row
                    // that held it.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }

                    // Row layout params replace any left from a previous row: full width, content
                    // height.
                    RecyclerView.LayoutParams rcvLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    adView.setLayoutParams(rcvLayoutParams);
                    return new AdViewHolder(adView);
                } else {
                    Dimens.dp(364);
                    NativeBannerView nativeBannerView = new NativeBannerView(getContext());
                    ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    nativeBannerView.setLayoutParams(layoutParams);
                    layoutParams.topMargin = Dimens.dp(8);
                    layoutParams.bottomMargin = Dimens.dp(8);

                    return new AdViewHolder(nativeBannerView);
                }
            }
            // Every remaining view type, VIEW_TYPE_DRUG, gets a drug row.
            DrugItemView2 itemView = new DrugItemView2(parent.getContext());
            return new DrugItemViewHolder(itemView);
        }

        /**
         * Keeps the last bound Drug, so the click listener, set once per holder, passes the row's
         * current drug to listener.d.
         */
        class DrugItemViewHolder extends BaseViewHolder {
            DrugItemView2 itemView;
            Drug drug;

            DrugItemViewHolder(DrugItemView2 itemView) {
                super(itemView);
                this.itemView = itemView;
                this.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.d(drug);
                        }
                    }
                });
            }

            /**
             * Builds the price label and decides whether a section header goes above this row.
             */
            public void bindItem(Drug drug, boolean lastInSearch, boolean activeDelimeter, boolean inactiveDelemeter) {
                this.drug = drug;
                String header = null;
                String title = "";
                if (drug != null) {
                    title = drug.nameRu;
                } else {
                    Log.e("MoleculeInfoView", "mItem.drug.isNull");
                }

                String but;
                // Only active drugs with at least one nonzero price bound get a label; a zero
                // bound is filled from the other, which writes into the Drug itself. For example,
                // 0 and 120 become 120 and 120 and show "120 руб.", while 80 and 120 show "80 -
                // 120 руб.".
                if (this.drug.is_active && (this.drug.priceFrom > 0 || this.drug.priceTo > 0)) {
                    if (this.drug.priceFrom == 0) {
                        this.drug.priceFrom = this.drug.priceTo;
                    }
                    if (this.drug.priceTo == 0) {
                        this.drug.priceTo = this.drug.priceFrom;
                    }
                    but = "";
                    if (this.drug.priceFrom.equals(this.drug.priceTo)) {
                        but = but + this.drug.priceFrom;
                    } else {
                        but = but + this.drug.priceFrom + " - " + this.drug.priceTo;
                    }
                    but = but + " руб.";
                } else {
                    but = "";
                }

                // The header opens the inactive-drugs section: it shows on the first list item if
                // that drug is inactive, or wherever is_active differs from the previous drug.
                if (mSearchResult.indexOf(this.drug) == 0) {
                    if (!drug.is_active) {
                        header = "Препараты, выведенные из продажи";
                    }
                } else {
                    // Compare with the previous drug, skipping an ad placeholder
                    Drug prev = mSearchResult.get(mSearchResult.indexOf(this.drug) - 1);
                    // Stepping back two stays in range because a drug only follows the placeholder
                    // when it was inserted at index 3 or 4.
                    if (prev.is_adw) {
                        prev = mSearchResult.get(mSearchResult.indexOf(this.drug) - 2);
                    }

                    if (prev.is_active != this.drug.is_active) {
                        header = "Препараты, выведенные из продажи";
                    }
                }

                // Both the title and the following name argument come from nameRu.
                this.itemView.bind(header, title, this.drug.nameRu, but, this.drug.is_reference, lastInSearch);
            }
        }

        /**
         * Holds the empty View used when a third-party ad row can't be built; binding only reaches
         * the empty base method.
         */
        class FallbackViewHolder extends BaseViewHolder {
            FallbackViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bindItem(Drug item, boolean lastInSearch, boolean activeDelimeter, boolean inactiveDelemeter) {
                super.bindItem(item, lastInSearch, activeDelimeter, inactiveDelemeter);
            }
        }

        /**
         * Header row: a click logs to Analytics and passes "molecule_drugs_go_premium" to
         * listener.h.
         */
        class PremiumViewHolder extends BaseViewHolder {
            PremiumBannerView premiumView;

            PremiumViewHolder(PremiumBannerView premiumView) {
                super(premiumView);
                this.premiumView = premiumView;
                this.premiumView.setClickable(true);
                this.premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logClick();
                        listener.h("molecule_drugs_go_premium");

                    }
                });
                String s = "✨ " + getContext().getString(R.string.molecule_premium_banner_title) + " ✨";
                SpannableString ss = new SpannableString(s);
                // The underline spans index 2 to length minus 2, skipping the leading "✨ " and the
                // trailing " ✨"; ✨ is one UTF-16 char, so each pair is 2 chars.
                ss.setSpan(new UnderlineSpan(), 2, s.length() - 2, 0);
                this.premiumView.getTitleView().setText(ss);
            }

            @Override
            public void bindItem(Drug drug, boolean lastInSection, boolean firstInSection, boolean lastInSearch) {
                // Binding hides the underlined title set in the constructor.
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        /**
         * Wraps the inflated ThirdPartyAdView; it needs no per-row binding because its tracking
         * data is set when it is created.
         */
        public class SelfAdViewHolder extends BaseViewHolder {
            ThirdPartyAdView mFrameLayout;

            SelfAdViewHolder(View itemView) {
                super(itemView);
                this.mFrameLayout = (ThirdPartyAdView) itemView;
            }

            @Override
            void bindItem(Drug drug, boolean lastInSearch, boolean activeDelimeter, boolean inactiveDelemeter) {

            }
        }

        /**
         * Holds either the shared factory view or a NativeBannerView, chosen by the same
         * AppSettings flag that onCreateViewHolder checks.
         */
        public class AdViewHolder extends BaseViewHolder {
            NativeBannerView nativeBannerView;
            View mHuaweiAdView;

            AdViewHolder(View view) {
                super(view);
                if (AppSettings.useAdViewFactory()) {
                    mHuaweiAdView = view;
                } else {
                    nativeBannerView = (NativeBannerView) view;
                }
            }

            @Override
            public void bindItem(Drug item, boolean lastInSearch, boolean activeDelimeter, boolean inactiveDelemeter) {
                if (AppSettings.useAdViewFactory()) {
                    adView.setVisibility(View.VISIBLE);
                } else {
                    // Without a loaded ad the banner is INVISIBLE rather than GONE, so it keeps
                    // its space; the load callback's notifyDataSetChanged rebinds it later.
                    if (nativeAd != null) {
                        nativeBannerView.setVisibility(View.VISIBLE);
                        nativeBannerView.setAd(nativeAd);
                    } else {
                        nativeBannerView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            public void destroy() {
            }
        }

        /**
         * Common row base; bindItem does nothing by default, and onBindViewHolder calls it for
         * every row with the Drug at position minus 1, or with null for the header.
         */
        abstract class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }

            void bindItem(Drug item, boolean lastInSearch, boolean activeDelimeter, boolean inactiveDelemeter) {

            }
        }
    }

}
