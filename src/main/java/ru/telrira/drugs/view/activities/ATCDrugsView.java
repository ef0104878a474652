/*
 * Shows the drugs of one group as a scrolling list with a premium banner row on top and one
 * advertising row mixed in among the entries. A hidden overlay with a status line and an
 * access-conditions button is stacked over the list. The constructor builds the views, starts an
 * ad request and installs the adapter; drug lists then arrive through onDrugsLoaded or are
 * reapplied through refreshData, and both pass through setData into the adapter. The adapter
 * inserts a placeholder Drug flagged is_adw for non-premium users and maps positions so that
 * position 0 is the banner and each later position shows the list entry one index earlier. On
 * Huawei builds the ad comes from a single shared view built by AdViewFactory; otherwise it is a
 * Yandex native ad, and its arrival refreshes the whole list. Taps on drugs, the banner and the
 * access button go to the DrugFormCallback given at construction.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.internal.BaseScreenView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import core.AdConfig;
import core.AdConfig2;
import core.Analytics;
import core.UserSession;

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
import ru.telrira.drugs.view.ViewBackgrounds;

public class ATCDrugsView extends BaseScreenView {
    /**
     * Drugs last handed to setData, kept as a separate copy so the ad placeholder that the adapter
     * inserts into the incoming list never lands here; refreshData replays this list.
     */
    private ArrayList<Drug> drugs = new ArrayList<>();
    private  BaseScreenView.DrugFormCallback listener;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DrugsAdapter adapter;
    /**
     * Set only on non-Huawei builds, and only when a native ad is actually requested.
     */
    private NativeAdLoader adLoader = null;
    /**
     * Stays null until onAdLoaded fires; AdViewHolder blanks its row while it is null.
     */
    private NativeAd nativeAd = null;
    /**
     * Huawei ad view, created once in loadAd and reused by every ad row the adapter creates.
     */
    private View adView;
    /**
     * Read from AdConfig in loadAd on non-Huawei builds only; when non-null it suppresses the
     * Yandex request and moves the ad row to list index 3.
     */
    private AdProfile adProfile;
    private MaterialButton accessButton;
    private TextView statusText;
    private FrameLayout loadingContainer;
    private FrameLayout bannerContainer;

    public ATCDrugsView(Context context, BaseScreenView.DrugFormCallback listener) {
        super(context);
        this.listener = listener;

        // Creates recyclerView, so it must run before the layout manager is attached below.
        initRecyclerView();
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The overlay is added after the list, so as a later FrameLayout child it draws on top,
        // and because it is clickable it absorbs taps that would otherwise reach the list beneath.
        loadingContainer = new FrameLayout(getContext());
        loadingContainer.setBackgroundColor(ThemeColors.getBackgroundColor());
        loadingContainer.setClickable(true);

        // An 8dp strip across the top of the overlay that carries the shadow background.
        bannerContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Dimens.dp(8)
        );
        bannerContainer.setLayoutParams(bannerParams);
        bannerContainer.setBackground(ViewBackgrounds.createShadow());
        loadingContainer.addView(bannerContainer);

        statusText = new TextView(getContext());
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        statusText.setTextColor(-2818048);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusText.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        statusParams.gravity = Gravity.CENTER_HORIZONTAL;
        statusParams.setMargins(Dimens.dp(16), Dimens.dp(56), Dimens.dp(16), Dimens.dp(16));
        statusText.setLayoutParams(statusParams);
        statusText.setText("Загрузка данных ...");
        loadingContainer.addView(statusText);

        accessButton = new MaterialButton(getContext());
        accessButton.setBackgroundTintList(ColorStateList.valueOf(-15043608));
        accessButton.setTextColor(Color.WHITE);
        accessButton.setCornerRadius(Dimens.dp(8));
        accessButton.setText("Условия доступа");
        // Opens the access conditions through the callback, tagged atc_drugs.
        accessButton.setOnClickListener(v -> onAccessButtonClick());

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Dimens.dp(56)
        );
        buttonParams.bottomMargin = Dimens.dp(36);
        buttonParams.leftMargin = Dimens.dp(16);
        buttonParams.rightMargin = Dimens.dp(16);
        buttonParams.gravity = Gravity.BOTTOM;
        accessButton.setLayoutParams(buttonParams);
        loadingContainer.addView(accessButton);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        containerParams.gravity = Gravity.BOTTOM;

        loadingContainer.setLayoutParams(containerParams);
        addView(loadingContainer);

        updateBannerBackground();
        // The overlay starts hidden, and setData hides it again whenever data arrives.
        loadingContainer.setVisibility(GONE);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The ad request goes out before any data; a Yandex ad that arrives later triggers a full
        // rebind through adapter.
        loadAd();
        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);
        // When both account id and token are empty while the session still reports premium, the
        // list is left without an adapter and shows no rows.
        if (TextUtils.isEmpty(UserSession.getInstance().accountId)
                && TextUtils.isEmpty(UserSession.getInstance().accountToken)
                && UserSession.getInstance().isPremium())
            recyclerView.setAdapter(null);
    }

    /**
     * Reapplies the shadow to the strip; the null check lets it run before bannerContainer exists.
     */
    private void updateBannerBackground() {
        if (bannerContainer != null) {
            bannerContainer.setBackground(ViewBackgrounds.createShadow());
        }
    }

    private void onAccessButtonClick() {
        if (listener != null) {
            listener.showAccessConditions("atc_drugs");
        }
    }

    /**
     * Makes the screen itself clickable and fills it with the list, which is added first and so
     * sits beneath the overlay.
     */
    private void initRecyclerView() {
        setClickable(true);
        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        recyclerView.setLayoutParams(params);
        addView(recyclerView);
    }

    /**
     * On Huawei builds the ad view is built at most once and nothing is requested here. Otherwise
     * a Yandex native ad is requested unless the user is premium or an ad profile is configured.
     */
    private void loadAd() {
        if (AppSettings.isHuaweiBuild()) {   // Huawei ads
            if (adView == null) {
                adView = AdViewFactory.createAdView(getContext());
            }
        } else {    // Yandex ads
            adProfile = AdConfig.getInstance().adProfile;

            // Skipping the request leaves nativeAd null, so for non-premium users the ad row is
            // still inserted but bound as INVISIBLE.
            if (UserSession.getInstance().isPremium() || adProfile != null)
                return;

            adLoader = new NativeAdLoader(getContext());
            adLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                @Override
                public void onAdFailedToLoad(final @NonNull AdRequestError error) {
                    // A failed load is only logged, and the ad row stays blank.
                    Log.d("yandex", "native.onAdFailedToLoad " + error);
                }

                @Override
                public void onAdLoaded(@NonNull NativeAd nativeAd) {
                    Log.d("yandex", "native.onAdLoaded");
                    ATCDrugsView.this.nativeAd = nativeAd;
                    // Rebinds every row so the existing ad row picks up the new ad in
                    // AdViewHolder.bindItem.
                    adapter.notifyDataSetChanged();
                }
            });

            final NativeAdRequestConfiguration adRequestConfiguration =
                    new NativeAdRequestConfiguration.Builder(AdConfig2.getNativeAdUnitId())
                            .build();
            adLoader.loadAd(adRequestConfiguration);
        }
    }

    /**
     * The count shown is taken before the adapter inserts its ad placeholder, so it counts drugs
     * only. The incoming list itself goes to the adapter and receives the placeholder, while drugs
     * gets a fresh copy made beforehand, so repeated refreshData calls never pile up ads in drugs.
     */
    private void setData(ArrayList<Drug> data) {
        loadingContainer.setVisibility(GONE);
        statusText.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", data.size()));
        drugs = new ArrayList<>();
        drugs.addAll(data);
        loadingContainer.setVisibility(GONE);
        adapter.setData(data);
    }

    /**
     * The section argument is not used; every load replaces the whole list.
     */
    public void onDrugsLoaded(int section, ArrayList<Drug> data) {
        setData(data);
    }

    public void refreshData() {
        setData(drugs);
    }


    /**
     * Maps adapter positions onto mSearchResult with a one-row offset: position 0 is the premium
     * banner, and position p shows entry p - 1, which is either a drug or the is_adw placeholder.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {
        /**
         * View types returned by getItemViewType and received by onCreateViewHolder.
         */
        static final int TYPE_HEADER = 0;
        static final int TYPE_DRUG = 1;
        static final int VIEW_TYPE_AD = 2;

        private ArrayList<Drug> mSearchResult = new ArrayList<>();
        private boolean mShowHeaders;

        public DrugsAdapter(boolean showHeaders) {
            mShowHeaders = showHeaders;
        }

        @Override
        public int getItemCount() {
            // The extra row is the header, so an empty list still shows the banner.
            if (mSearchResult == null)
                return 1;

            return mSearchResult.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_HEADER;

            if (mSearchResult.get(position - 1).is_adw)
                return VIEW_TYPE_AD;

            return TYPE_DRUG;
        }

        /**
         * Keeps the given list itself, not a copy, and inserts one placeholder into it for
         * non-premium users. With an ad profile the placeholder goes at index 3 once there are at
         * least 4 entries, and at the end otherwise. Without a profile it goes at the end for up
         * to 5 entries and at index 4 above that. For example, 10 drugs and no profile put the ad
         * at index 4, adapter position 5, while 5 drugs put it at index 5, after the last drug.
         */
        public void setData(ArrayList<Drug> searchResult) {
            mSearchResult = searchResult != null ? searchResult : new ArrayList<>();

            if (!UserSession.getInstance().isPremium()) {
                Drug ad = new Drug();
                ad.is_adw = true;
                if (adProfile != null) {
                    if (mSearchResult.size() >= 4) {
                        mSearchResult.add(3, ad);
                    } else {
                        mSearchResult.add(ad);
                    }
                } else {
                    if (mSearchResult.size() <= 5) {
                        mSearchResult.add(ad);
                    } else {
                        mSearchResult.add(4, ad);
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder item, int position) {
            // isLast holds at adapter position size - 1, which shows list entry size - 2. For rows
            // above 0 the second argument is true only for the last list entry, and the third is
            // false because isFirst holds only at position 0. The header gets null and false
            // flags.
            boolean isFirst = position == 0;
            boolean isLast = position == mSearchResult.size() - 1;
            if (position > 0) {
                item.bindItem(mSearchResult.get(position - 1), position - 1 == mSearchResult.size() - 1, mShowHeaders && isFirst, isLast);
            } else {
                item.bindItem(null, false, false, false);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {


            // The parameter named position carries the view type from getItemViewType.
            if (position == TYPE_HEADER) {
                PremiumBannerView premium = new PremiumBannerView(getContext());
                return new PremiumViewHolder(premium);
            }

            if (position == VIEW_TYPE_AD) {
                if (AppSettings.isHuaweiBuild()) {    // Huawei ads
                    Dimens.dp(AdViewFactory.getAdHeight());


                    // The single Huawei ad view can have only one parent, so it is pulled out of
                    // whichever row held it before being wrapped again; Android throws if a view
                    // that already has a parent is added elsewhere.
                    if (adView.getParent() != null)
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adView.setLayoutParams(lp);
                    return new DrugsAdapter.AdViewHolder(adView);
                } else {  // Yandex
                    Dimens.dp(364);
                    // Each Yandex ad row gets its own NativeBannerView, full width with 8dp above
                    // and below; the margins are set on the same params object already attached.
                    NativeBannerView adView = new NativeBannerView(getContext());
                    RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adView.setLayoutParams(lp);
                    lp.topMargin = Dimens.dp(8);
                    lp.bottomMargin = Dimens.dp(8);

                    return new AdViewHolder(adView);
                }
            }
            // Any other view type becomes a drug row.
            DrugItemView2 v = new DrugItemView2(viewGroup.getContext());
            return new DrugsAdapter.DrugItemViewHolder(v);
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }

            void bindItem(Drug item, boolean isFirst, boolean isHeader, boolean isFooter) {

            }
        }

        class DrugItemViewHolder extends BaseViewHolder {
            Drug drug;
            DrugItemView2 drugView;

            /**
             * The click handler reads drug at click time, so it reports whichever entry was bound
             * last.
             */
            DrugItemViewHolder(final DrugItemView2 view) {
                super(view);
                drugView = view;
                drugView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onDrugSelected(drug);
                    }
                });
            }

            /**
             * isFirst here receives the flag that onBindViewHolder sets for the final list entry,
             * and it is passed unchanged to drugView.bind.
             */
            void bindItem(Drug item, boolean isFirst, boolean isHeader, boolean isFooter) {
                drug = item;
                String name = "";
                if (item != null) {
                    name = item.nameRu;
                }
                else {
                    Log.e("info", "mItem.drug.isNull");
                }


                String price = "";
                // A price appears only for active drugs with at least one bound above zero. A zero
                // bound is overwritten in the Drug itself with the other bound, so 0 and 120 give
                // "120 руб.", while 100 and 150 give "100 - 150 руб.".
                if (drug.is_active && (drug.priceFrom > 0 || drug.priceTo > 0)) {
                    if (drug.priceFrom == 0)
                        drug.priceFrom = drug.priceTo;
                    if (drug.priceTo == 0)
                        drug.priceTo = drug.priceFrom;

                    if (drug.priceFrom.equals(drug.priceTo))
                        price += drug.priceFrom;
                    else
                        price += drug.priceFrom + " - " + drug.priceTo;
                    price += " руб.";
                }

                String section = null;
                // A section heading appears where is_active differs from the previous drug entry (the
                // ad row is skipped), or on the first entry when it is inactive.
                int index = mSearchResult.indexOf(drug);
                // indexOf finds the first entry equal to drug, and the neighbour lookup skips at
                // most one ad row. For the sequence active, active, ad, inactive, the inactive
                // entry is compared with the second active one and gets the heading.
                Drug prev = index > 0 ? mSearchResult.get(index - 1) : null;
                if (prev != null && prev.is_adw)
                    prev = index > 1 ? mSearchResult.get(index - 2) : null;
                if (prev == null ? !drug.is_active
                        : prev.is_active != drug.is_active)
                    section = "Препараты, выведенные из продажи";



                drugView.bind(section, name, drug.nameRu, price, drug.is_reference, isFirst);
            }
        }



        class PremiumViewHolder extends BaseViewHolder {
            PremiumBannerView premiumView;
            PremiumViewHolder(final PremiumBannerView view) {
                super(view);
                premiumView = view;

                premiumView.setClickable(true);
                premiumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is logged before the premium screen is requested with the
                        // atc_drugs_go_premium tag.
                        Analytics.logPremiumClick();
                        listener.showPremium("atc_drugs_go_premium");
                    }
                });

                String title = "✨ " + getContext().getString(R.string.menu_premium) + " ✨";
                SpannableString ss1 = new SpannableString(title);
                // ✨ is a single UTF-16 char, so index 2 skips the leading sparkle and space, and
                // length - 2 stops before the trailing space and sparkle, underlining only the
                // menu text.
                ss1.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);  // the position of ✨
                premiumView.getTitleView().setText(ss1);
            }

            void bindItem(final Drug item, final boolean isFirst, final boolean isHeader, final boolean isFooter) {

                if (AdConfig2.isPremiumTitleEnabled())
                    premiumView.getTitleView().setVisibility(VISIBLE);
                else
                    premiumView.getTitleView().setVisibility(GONE);

                // the title ends up hidden regardless of the check above
                premiumView.getTitleView().setVisibility(GONE);

            }
        }

        // показать объявление
        public class AdViewHolder extends BaseViewHolder {
            View mHuaweiAdView;
            NativeBannerView nativeBannerView;
            /**
             * On non-Huawei builds onCreateViewHolder passes only a NativeBannerView here, which
             * keeps the cast valid.
             */
            AdViewHolder(View v) {
                super(v);
                if (AppSettings.isHuaweiBuild()) {
                    mHuaweiAdView = v;
                } else {
                    nativeBannerView = (NativeBannerView) v;
                }
            }

            @Override
            public void bindItem(Drug drug, boolean isFirst, boolean isHeader, boolean isFooter) {
                if (AppSettings.isHuaweiBuild()) {
                    // Shows the shared ad view held by the screen, which is the same object this
                    // holder wraps.
                    adView.setVisibility(VISIBLE);
                } else {
                    if (nativeAd != null) {
                        nativeBannerView.setVisibility(VISIBLE);
                        nativeBannerView.setAd(nativeAd);
                    } else {
                        // INVISIBLE rather than GONE keeps the row laid out but blank until an ad
                        // arrives and the rebind fills it.
                        nativeBannerView.setVisibility(INVISIBLE);
                    }
                }
            }

            public void destroy() {
            }
        }
    }
}
