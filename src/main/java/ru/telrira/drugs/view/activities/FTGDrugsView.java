/*
 * Shows a list of drugs in a RecyclerView, with a premium banner as the first row and, for
 * non-premium users, one ad slot spliced into the list. The constructor builds the recycler and a
 * hidden overlay (accent bar, message text and a button that reports "ftg_drugs" to the listener),
 * starts the ad setup, then installs a DrugsAdapter. updateDrugs and reloadDrugs both go through
 * setData, which stores a copy of the drugs, rewrites the overlay message with their count and
 * passes the list to the adapter, where the ad placeholder is inserted. Clicks on the banner, a
 * drug row or the overlay button go to the listener given to the constructor. The ad state lives
 * in fields of the outer view (adView, nativeAd, adProfile), and the adapter's holders read it
 * when they are created and bound.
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
import com.google.android.material.internal.e_2;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import services.AdConfig;
import services.AdConfig2;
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
import ru.telrira.drugs.view.ViewBackgrounds;

public class FTGDrugsView extends com.google.android.material.internal.e_2 {
    /**
     * May be null: notifyAction and the drug-row click check for that before calling it, but the
     * premium banner click calls it directly.
     */
    private e_2.a_2 listener;
    /**
     * Holds the copy made in setData; reloadDrugs feeds this copy back through setData.
     */
    private ArrayList<Drug> drugs = new ArrayList<>();

    private FrameLayout overlay;
    private FrameLayout accentBar;
    private TextView messageView;
    private MaterialButton conditionsButton;
    private DrugsAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private NativeAdLoader adLoader = null;
    /**
     * Stays null until a native load succeeds; until then an AdViewHolder keeps its banner
     * INVISIBLE.
     */
    private NativeAd nativeAd = null;
    private View adView;
    /**
     * Read from AdConfig in loadAds; a non-null profile skips the native ad request and moves the
     * ad slot earlier in DrugsAdapter.setData.
     */
    private AdProfile adProfile;

    public FTGDrugsView(Context context, e_2.a_2 listener) {
        super(context);

        this.listener = listener;

        // Must run before the next lines, because setupRecycler is what creates recyclerView.
        setupRecycler();

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        overlay = new FrameLayout(getContext());
        overlay.setBackgroundColor(ThemeColors.backgroundColor());
        // A clickable overlay consumes touches, so while it is visible the list beneath cannot be
        // tapped.
        overlay.setClickable(true);

        accentBar = new FrameLayout(getContext());
        accentBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(8)));
        accentBar.setBackground(ViewBackgrounds.createAccentBackground());
        overlay.addView(accentBar);

        messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextColor(0xFFD50000);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The 56dp top margin puts the message clear of the 8dp accent bar drawn at the overlay's
        // top edge.
        params.setMargins(Dimens.dp(16), Dimens.dp(56), Dimens.dp(16), Dimens.dp(16));
        messageView.setLayoutParams(params);
        messageView.setText("Загрузка данных ...");
        overlay.addView(messageView);

        conditionsButton = new MaterialButton(getContext());
        conditionsButton.setCornerRadius(Dimens.dp(8));
        conditionsButton.setBackgroundTintList(ColorStateList.valueOf(0xFF1A73E8));
        conditionsButton.setTextColor(Color.WHITE);
        conditionsButton.setText("Условия доступа");
        conditionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyAction("ftg_drugs");
            }
        });
        // The button is 56dp tall and sits 36dp above the overlay's bottom edge, with 16dp side
        // margins.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(56));
        params.bottomMargin = Dimens.dp(36);
        params.leftMargin = Dimens.dp(16);
        params.rightMargin = Dimens.dp(16);
        params.gravity = Gravity.BOTTOM;
        conditionsButton.setLayoutParams(params);
        overlay.addView(conditionsButton);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        overlay.setLayoutParams(params);
        // Added after the recycler, so the overlay is stacked above it when shown.
        addView(overlay);

        refreshAccentBar();

        // setData hides the overlay as well, so none of the calls shown here make it visible.
        overlay.setVisibility(GONE);

        // Either builds a reusable ad view right away or starts an asynchronous native ad request
        // whose result arrives through the load listener.
        loadAds();

        adapter = new DrugsAdapter(true);
        recyclerView.setAdapter(adapter);

        // With no account id and no token but a premium flag set, the recycler is left without an
        // adapter and shows no rows; setData still feeds the detached adapter.
        if(TextUtils.isEmpty(UserSession.getInstance().accountId) && TextUtils.isEmpty(UserSession.getInstance().token) && UserSession.getInstance().isPremium()){
            recyclerView.setAdapter(null);
        }
    }

    private void refreshAccentBar() {
        if (accentBar != null) {
            accentBar.setBackground(ViewBackgrounds.createAccentBackground());
        }
    }

    private void notifyAction(String buttonId) {
        if (listener != null) {
            // Passes the button id through unchanged to the listener's i method.
            listener.i(buttonId);
        }
    }

    private void setupRecycler() {
        // Making this root clickable stops touches from falling through to whatever lies behind
        // this view.
        setClickable(true);

        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);
        addView(recyclerView);
    }

    private void loadAds() {
        // The isHuaweiBuild branch creates one ad view through AdViewFactory; the null check keeps
        // repeated calls from replacing it, so every ad row reuses that single view.
        if (AppSettings.isHuaweiBuild()) {
            if (adView == null) {
                adView = AdViewFactory.createAdView(getContext());
            }
        } else {
            adProfile = AdConfig.getInstance().profile;
            // A native ad is requested only for non-premium users when no profile is configured;
            // in any other case nativeAd stays null.
            if (!UserSession.getInstance().isPremium() && adProfile == null) {
                final Context context = this.getContext();
                adLoader = new NativeAdLoader(context);

                // Задание слушателя загрузки объявлений.
                adLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                    // Передача загруженного объявления.
                    @Override
                    public void onAdLoaded(@NonNull final NativeAd ad) {
                        Log.d("yandex", "native.onAdLoaded");
                        // Storing the ad and then refreshing the whole adapter rebinds the ad row,
                        // which now finds nativeAd set and attaches it.
                        nativeAd = ad;
                        adapter.notifyDataSetChanged();
                    }

                    // Передача информации об ошибке.
                    @Override
                    public void onAdFailedToLoad(@NonNull AdRequestError error) {
                        // A failure is only logged; nativeAd stays null and the ad row stays
                        // invisible.
                        Log.d("yandex", "native.onAdFailedToLoad " + error);
                    }
                });

                // Настройка параметров запроса загрузки рекламы.
                final NativeAdRequestConfiguration adRequestConfiguration = new NativeAdRequestConfiguration.Builder(AdConfig2.getNativeAdUnitId()).build();

                // Загрузка объявления.
                adLoader.loadAd(adRequestConfiguration);
            }
        }
    }

    private void setData(ArrayList<Drug> drugs) {
        overlay.setVisibility(GONE);
        // The text embeds the count, e.g. 12 drugs give "В группе 12 препаратов." followed by the
        // second line.
        messageView.setText(String.format("В группе %d препаратов.\nДоступно по подписке.", drugs.size()));
        this.drugs = new ArrayList<>();
        this.drugs.addAll(drugs);

        overlay.setVisibility(GONE);
        // The adapter receives the caller's list rather than this.drugs, and makes its own copy in
        // turn.
        adapter.setData(drugs);
    }

    public void updateDrugs(int nosId, ArrayList<Drug> drugs) {
        // Replaces the shown rows with this list by way of setData.
        setData(drugs);
    }

    public void reloadDrugs() {
        // Rebuilds the adapter from the stored copy, which also inserts a fresh ad placeholder.
        setData(drugs);
    }

    /**
     * Row 0 is always the header; each row n after it shows mSearchResult entry n - 1.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {
        static final int TYPE_HEADER = 0;
        static final int TYPE_DRUG = 1;
        /**
         * Ad rows are marked by a placeholder Drug whose is_adw flag is set, not by a separate
         * list.
         */
        static final int VIEW_TYPE_AD = 2;

        /**
         * Holds the drugs plus any ad placeholder; the header row is not stored in it.
         */
        private ArrayList<Drug> mSearchResult = new ArrayList<>();
        private boolean mShowHeaders;

        public DrugsAdapter(boolean showHeaders) {
            this.mShowHeaders = showHeaders;
        }

        @Override
        public int getItemCount() {
            if (mSearchResult == null)
                return 1;
            // The extra row is the header, e.g. 5 drugs plus the ad placeholder give 6 entries and
            // 7 rows.
            return mSearchResult.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_HEADER;
            // Offset by one because row 0 is the header.
            if (mSearchResult.get(position - 1).is_adw)
                return VIEW_TYPE_AD;
            return TYPE_DRUG;
        }

        public void setData(ArrayList<Drug> searchResult) {
            mSearchResult = new ArrayList<>();
            for (Drug drug : searchResult) {
                mSearchResult.add(drug);
            }

            // With a profile, the ad goes to index 3 when there are at least 4 drugs (10 drugs put
            // it at row 4) and is appended otherwise. Without one, up to 5 drugs get it appended
            // and 6 or more get it at index 4, which is row 5. An empty list ends up holding only
            // the ad.
            if (!UserSession.getInstance().isPremium()) {
                Drug adw = new Drug();
                adw.is_adw = true;
                if (adProfile != null) {
                    if (mSearchResult.size() >= 4)
                        mSearchResult.add(3, adw);
                    else
                        mSearchResult.add(adw);
                } else {
                    if (mSearchResult.size() <= 5)
                        mSearchResult.add(adw);
                    else
                        mSearchResult.add(4, adw);
                }
            }
            // A full refresh, since both the entries and their positions may have changed.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            boolean last = position == mSearchResult.size() - 1;
            boolean first = position == 0;
            if (position > 0) {
                holder.bindItem(mSearchResult.get(position - 1), position - 1 == mSearchResult.size() - 1, mShowHeaders ? first : false, last);
            } else {
                // The header row has no drug, so it is bound with null and all flags false.
                holder.bindItem(null, false, false, false);
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            BaseViewHolder holder = null;
            // Every view type is built in code; none is inflated from a layout.
            if (viewType == TYPE_HEADER) {
                final PremiumBannerView premiumBannerView = new PremiumBannerView(FTGDrugsView.this.getContext());
                holder = new PremiumViewHolder(premiumBannerView);
            } else if (viewType == VIEW_TYPE_AD) {
                if (AppSettings.isHuaweiBuild()) {
                    int w = AdViewFactory.getAdHeight();
                    int h = Dimens.dp(w);
                    // A View can have only one parent, so the shared ad view is detached from any
                    // earlier row before it is wrapped in a new holder.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }

                    int width = ViewGroup.LayoutParams.MATCH_PARENT;
                    int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, height);
                    adView.setLayoutParams(params);
                    holder = new AdViewHolder(adView);
                } else {
                    final int imageHeight = 364;
                    int h = Dimens.dp(imageHeight);

                    // A new banner is created for each ad holder; the ad itself is attached later
                    // in bindItem.
                    NativeBannerView nativeBannerView = new NativeBannerView(FTGDrugsView.this.getContext());

                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    nativeBannerView.setLayoutParams(params);
                    // These margins still take effect because the banner keeps a reference to this
                    // same params object.
                    params.topMargin = Dimens.dp(8);
                    params.bottomMargin = Dimens.dp(8);

                    v = nativeBannerView;
                    holder = new AdViewHolder(v);
                }
            } else {
                DrugItemView2 itemView = new DrugItemView2(parent.getContext());
                holder = new DrugItemViewHolder(itemView);
            }
            return holder;
        }

        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The base bind does nothing, so any holder type that does not override it ignores the
             * data.
             */
            void bindItem(Drug item, boolean first, boolean showHeader, boolean last) {
            }

        }

        class PremiumViewHolder extends BaseViewHolder {
            PremiumBannerView premiumView;

            PremiumViewHolder(PremiumBannerView premiumBannerView) {
                super(premiumBannerView);
                premiumView = premiumBannerView;
                premiumView.setClickable(true);
                premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.trackPremiumClick();
                        // Records the click in Analytics first, then passes "ftg_drugs_go_premium"
                        // to the listener's h method.
                        listener.h("ftg_drugs_go_premium");
                    }
                });

                String title = "✨ " + getContext().getString(R.string.premium) + " ✨";
                SpannableString string = new SpannableString(title);
                // Skips the two chars of "✨ " at the start and of " ✨" at the end, e.g. a 7-char
                // word gives an 11-char title, underlined from 2 to 9.
                string.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);
                this.premiumView.getTitleView().setText(string);
            }

            @Override
            void bindItem(Drug item, boolean isFirst, boolean needShowShadow, boolean last) {
                // Runs on every bind, so the underlined title set in the constructor is hidden
                // once the row is shown.
                premiumView.getTitleView().setVisibility(GONE);
            }
        }

        class DrugItemViewHolder extends BaseViewHolder {
            DrugItemView2 itemView;
            Drug drug;

            DrugItemViewHolder(DrugItemView2 drugItemView) {
                super(drugItemView);
                itemView = drugItemView;

                // Reads the drug field at click time, so a recycled holder reports whichever drug
                // it was bound to last.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.d(drug);
                        }
                    }
                });
            }

            @Override
            void bindItem(Drug item, boolean isFirst, boolean needShowShadow, boolean last) {
                drug = item;

                String header = null;
                String label = "";
                String activeNote = "";

                // For a null item the label stays empty.
                if (item != null) {
                    label = drug.nameRu;
                } else
                    Log.e("info", "mItem.drug.isNull");

                // Only active drugs with at least one nonzero price get price text; a missing side
                // is copied from the other, and this writes into the Drug object itself. Example:
                // 0 and 150 become 150 and 150, giving "150 руб.", while 100 and 250 give "100 -
                // 250 руб.".
                if (drug.is_active && (drug.priceFrom > 0 || drug.priceTo > 0)) {
                    if (drug.priceFrom == 0)
                        drug.priceFrom = drug.priceTo;
                    if (drug.priceTo == 0)
                        drug.priceTo = drug.priceFrom;

                    activeNote += drug.priceFrom.equals(drug.priceTo) ? drug.priceFrom : (drug.priceFrom + " - " + drug.priceTo);
                    activeNote += " руб.";
                }

                // add header
                int index = mSearchResult.indexOf(drug);
                // indexOf finds the first equal entry; if the entry before it is the ad
                // placeholder, the check looks one further back so the ad does not count as a
                // neighbour.
                int prevIndex = index > 0 && mSearchResult.get(index - 1).is_adw ? index - 2 : index - 1;
                // The first entry gets a header only when inactive; later entries get one whenever
                // is_active differs from the previous drug. Example: active, active, ad, inactive
                // puts index 3's previous drug at index 1, so the inactive drug gets the header.
                boolean needAddHeader = prevIndex < 0 ? !drug.is_active : (mSearchResult.get(prevIndex).is_active != drug.is_active);
                if (needAddHeader)
                    header = "Препараты, выведенные из продажи";

                itemView.bind(header, label, drug.nameRu, activeNote, drug.is_reference, isFirst);
            }
        }

        /**
         * Holds either the shared ad view or a NativeBannerView, chosen by the same build check
         * used when the holder was created.
         */
        public class AdViewHolder extends BaseViewHolder {
            View mHuaweiAdView;
            NativeBannerView nativeBannerView;

            AdViewHolder(View v) {
                super(v);

                if (AppSettings.isHuaweiBuild()) {
                    mHuaweiAdView = v;
                } else {
                    nativeBannerView = (NativeBannerView)v;
                }
            }

            @Override
            public void bindItem(Drug item, boolean isFirst, boolean needShowShadow, boolean last) {
                if (AppSettings.isHuaweiBuild()) {
                    // The holder's view is the shared adView, so this makes that single view
                    // visible.
                    adView.setVisibility(View.VISIBLE);
                } else {
                    if (nativeAd != null) {
                        nativeBannerView.setVisibility(VISIBLE);
                        nativeBannerView.setAd(nativeAd);
                    } else {
                        // INVISIBLE rather than GONE keeps the row's space reserved until an ad
                        // arrives.
                        nativeBannerView.setVisibility(INVISIBLE);
                    }
                }
            }

            public void destroy() {
            }
        }

    }

}
