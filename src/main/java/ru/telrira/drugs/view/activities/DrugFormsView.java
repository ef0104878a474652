/*
 * Shows one drug's forms as a scrolling list under a toolbar with bookmark icons, and opens a
 * detail view for a chosen form on top of it. The constructor builds the views and registers
 * drugListener with the shared data manager, then asks it to load the drug. When onDrugLoaded
 * delivers the matching drug, bindDrug fills the adapter's row list once and records the drug as a
 * recent item. Tapping a form row opens FormDetailView or FormDetailFullView, depending on a
 * setting, and later file, PDF and instruction events are forwarded to whichever of these exists.
 * The host must call unsubscribe when it discards the view, and it uses closeOpenForm to close an
 * open detail view before closing this one.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import ja.AdConfig;
import ja.AdConfig2;
import ja.Analytics;
import ja.AnalyticsConstants;
import ja.DataEvents;
import ja.UserSession;

import m8.AdViewFactory;

import pa.PriceFormatter;
import pa.ThemeColors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.AppSettings;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.R;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.FormData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.view.AdContainerView;
import ru.telrira.drugs.view.BoldTextView;
import ru.telrira.drugs.view.Drawables;
import ru.telrira.drugs.view.ExpandableView;
import ru.telrira.drugs.view.FormView;
import ru.telrira.drugs.view.FooterView;
import ru.telrira.drugs.view.FrameContainerView;
import ru.telrira.drugs.view.NotActiveTitleView;
import ru.telrira.drugs.view.PremiumBannerView;
import ru.telrira.drugs.view.SpacerView;
import ru.telrira.drugs.view.TextView2;
import ru.telrira.drugs.view.ThirdPartyAdView;

/**
 * Children are stacked in the order they are added: the list, the shadow, the toolbar and the two
 * bookmark icons from initViews, then the optional frame container, then any detail view that
 * openForm adds, so later views draw over earlier ones.
 */
public class DrugFormsView extends FrameLayout {

    /**
     * Created only when the constructor gets animate as true; it fills the whole view and is added
     * after the toolbar and icons.
     */
    private FrameContainerView frameContainer;

    private LinearLayoutManager layoutManager;
    private DrugFormsAdapter adapter;

    private View shadowView;
    /**
     * Stays null until bindDrug runs, so the bookmark icon clicks pass null to the callback if
     * they are tapped before the drug arrives.
     */
    private Drug currentDrug;

    /**
     * Starts as the id passed in and is replaced by the loaded drug's id in bindDrug; drugStrId is
     * the key used to accept or drop onDrugLoaded events.
     */
    private int drugId;
    private String drugStrId;

    private Toolbar toolbar;
    private ImageView addBookmarkIcon;
    private ImageView removeBookmarkIcon;

    private DrugFormsHost.DrugFormCallback callback;

    private RecyclerView recyclerView;

    private boolean visible = false;
    /**
     * Guards bindDrug so the rows are built only once; a second onDrugLoaded for the same drug
     * would otherwise append a second copy of every row.
     */
    private boolean drugShown = false;


    /**
     * Registered with the data manager, which serves all screens, so it receives events for other
     * drugs and searches too; only onDrugLoaded and the file, PDF and instruction callbacks do
     * anything here, and the rest are left empty.
     */
    private DataEvents.SearchListener drugListener = new DataEvents.SearchListener() {
        @Override
        public void onSearchStarted() {

        }

        @Override
        public void onSearchResult(SearchResult searchResult) {

        }

        @Override
        public void onSearchEmpty() {

        }

        @Override
        public void onSearchCompleted(SearchResult searchResult) {

        }

        @Override
        public void onSearchError() {

        }

        @Override
        public void onDrugsLoaded(int searchId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsUpdated(int searchId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugsReceived(ArrayList<Drug> drugs) {

        }

        @Override
        public void onGroupsLoaded(int searchId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onSearchCancelled() {

        }

        @Override
        public void onGroupsSearched(int searchId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onGroupsUpdated(int searchId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onStatusChanged(String text, String subText) {

        }

        @Override
        public void onGroupsPage(int searchId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onDrugsPage(int searchId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onDrugLoaded(Drug drug) {
            // Matches on the string id given to the constructor. For example, if another screen
            // loads drug "B" while this one waits for "A", the event still arrives here and is
            // only logged.
            if (drug.str_id.equals(drugStrId)) {
                Log.d("DrugsList", DrugFormsView.this.hashCode() + " DrugFormView onDrugLoaded Viewdrug Drug - " + drug.nameRu);
                bindDrug(drug);
            } else {
                Log.e("DrugsList", "onDrugLoaded " + drug.str_id + " " + drugStrId);
            }
        }

        @Override
        public void onPdfFile(PdfFile pdfFile) {
            // Each file or PDF event goes to whichever detail views exist; both checks run, so if
            // both are non-null both receive it.
            if (formDetailView != null)
                formDetailView.onPdfFile(pdfFile);
            if (formDetailFullView != null)
                formDetailFullView.onPdfFile(pdfFile);
        }

        @Override
        public void onFileProgress(FileData fileData) {
            if (formDetailView != null)
                formDetailView.onFileProgress(fileData);
            if (formDetailFullView != null)
                formDetailFullView.onFileProgress(fileData);
        }

        @Override
        public void onFileFinished(FileData fileData) {
            if (formDetailView != null)
                formDetailView.onFileFinished(fileData);
            if (formDetailFullView != null)
                formDetailFullView.onFileFinished(fileData);

        }

        @Override
        public void onRefBookLoaded(ArrayList<RefBookItem> drugs) {

        }

        @Override
        public void onRefBookSection(String section, ArrayList<RefBookItem> drugs) {

        }

        @Override
        public void onRefBookItems(String section, ArrayList<RefBookItem> drugs) {

        }


        @Override
        public void onPdfDownloaded(PdfFile pdf) {
            if (formDetailView != null)
                formDetailView.onPdfDownloaded(pdf);
            if (formDetailFullView != null)
                formDetailFullView.onPdfDownloaded(pdf);
        }

        @Override
        public void onPdfOpened(PdfFile pdf) {
            if (formDetailView != null)
                formDetailView.onPdfOpened(pdf);
            if (formDetailFullView != null)
                formDetailFullView.onPdfOpened(pdf);
        }

        @Override
        public void onInstructionState(InstructionState state) {
            if (formDetailView != null)
                formDetailView.onInstructionState(state);
            if (formDetailFullView != null)
                formDetailFullView.onInstructionState(state);
        }

        @Override
        public void onFileStarted(FileData fileData) {
            if (formDetailView != null)
                formDetailView.onFileStarted(fileData);
            if (formDetailFullView != null)
                formDetailFullView.onFileStarted(fileData);
        }

        @Override
        public void onRefItemsFound(RefItemsSearchResult result) {

        }

        @Override
        public void onRefItemsPage(RefItemsSearchResult result) {

        }

        @Override
        public void onRefItemsError(RefItemsSearchResult result) {

        }

        @Override
        public void onDrugsGrouped(int drugs, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onDrugsGroupPage(int searchId, LinkedHashMap<String, ArrayList<Drug>> groups) {

        }

        @Override
        public void onLoadingStarted() {

        }

        @Override
        public void onLoadingFinished() {

        }

    };

    /**
     * Order matters here: initViews must run before the icons and toolbar are set up, the adapter
     * must exist before loadDrug because bindDrug writes into it, and the listener is added before
     * loadDrug so that a result delivered right away is not missed.
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public DrugFormsView(Context context, int _drugId, String _drugStrId, boolean animate, DrugFormsHost.DrugFormCallback _callback) {
        super(context);

        // The inflated layout depends on the full-screen forms setting; the view starts hidden,
        // and a click sends the "drug_forms_self_ad" action to the callback.
        if (AdConfig2.isEnabled()) {
            if (AppSettings.getInstance().useFullScreenForms()) {
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.item_native_ad_forms_fullscreen, null);
            } else
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.item_native_ad_forms, null);
            selfAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onFormAction("drug_forms_self_ad", "");
                }
            });
            selfAdView.setVisibility(GONE);
        }

        AppSettings.getInstance().load();
        drugId = _drugId;
        drugStrId = _drugStrId;
        callback = _callback;

        initViews();

        // Only the add icon shows at first; updateBookmarkIcon sets the real pair once the drug is
        // bound.
        removeBookmarkIcon.setVisibility(GONE);

        addBookmarkIcon.setClickable(true);
        addBookmarkIcon.setBackgroundResource(Dimens.clickBackground);
        removeBookmarkIcon.setClickable(true);
        removeBookmarkIcon.setBackgroundResource(Dimens.clickBackground);

        // Both icons report the same onDrugInfoClick with the current drug, and the host decides
        // what to do; unlike the toolbar back button, these listeners check callback for null.
        addBookmarkIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onDrugInfoClick(currentDrug);
            }
        });

        removeBookmarkIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onDrugInfoClick(currentDrug);
            }
        });

        toolbar.setBackgroundColor(ThemeColors.getToolbarColor());
        toolbar.setTitleTextColor(ThemeColors.getToolbarTitleColor());
        toolbar.setNavigationIcon(ThemeColors.getNavigationIcon());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBackClick(DrugFormsView.this);
            }
        });

        // Nested scrolling is turned off so the list does not pass its scroll to an enclosing
        // parent.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DrugFormsAdapter(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        App.holder.get().dataManager.addSearchListener(drugListener);

        App.holder.get().dataManager.loadDrug(drugId, drugStrId);

        // The frame container is added after every view from initViews, so it sits above the
        // toolbar and the list.
        if (animate) {
            frameContainer = new FrameContainerView(getContext());
            frameContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(frameContainer);
        }

        // Runs last because a successful ad load calls adapter.notifyDataSetChanged, which needs
        // the adapter to exist.
        loadNativeAd();
    }

    /**
     * One list row. viewType selects the holder in onCreateViewHolder. text feeds bold and plain
     * rows, html feeds form and expandable rows, and form is the form to open on tap.
     * contentVisible is kept on the row rather than the view, so the expanded state survives
     * rebinding and view recycling.
     */
    private class ListItem {
        int viewType;
        String text;
        String html;
        DrugForm form;

        public boolean underlined;
        public int extraTopMargin = 0;
        public boolean boldTitle = false;
        public boolean contentVisible = false;
        public boolean enabled = true;
        public int textSize;
    }


    /**
     * nativeAd stays null until onAdLoaded; until then AdViewHolder keeps the banner invisible.
     */
    private NativeAdLoader nativeAdLoader = null;
    private NativeAd nativeAd = null;
    private View adPlaceholder;

    /**
     * There are three outcomes: with the hide-ads setting it creates a placeholder view once and
     * stops; for premium users it does nothing; otherwise it requests a native ad with the unit id
     * from AdConfig2. A successful load stores the ad and refreshes the whole list so any ad row
     * rebinds with it, while a failure is only logged and the ad row stays invisible.
     */
    private void loadNativeAd() {
        if (AppSettings.shouldHideAds()) {
            // Created only on the first call, so repeated calls reuse the same placeholder;
            // AdViewHolder.bindItem later makes it visible.
            if (adPlaceholder == null) {
                adPlaceholder = AdViewFactory.create(getContext());
            }
            return;
        }

        if (UserSession.getInstance().isPremium()) return;

        nativeAdLoader = new NativeAdLoader(getContext());
        nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull NativeAd ad) {
                Log.d("yandex", "native.onAdLoaded");
                nativeAd = ad;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError error) {
                Log.d("yandex", "native.onAdFailedToLoad " + error);
            }
        });
        NativeAdRequestConfiguration requestConfiguration = new NativeAdRequestConfiguration.Builder(AdConfig2.getAdUnitId()).build();
        nativeAdLoader.loadAd(requestConfiguration);
    }


    private View selfAdView;


    /**
     * Rows come only from mItems, which bindDrug fills and refreshGoPremium may trim; each row's
     * viewType decides which holder draws it.
     */
    public class DrugFormsAdapter extends RecyclerView.Adapter<DrugFormsAdapter.ListViewHolder> {

        private ArrayList<ListItem> mItems = new ArrayList<ListItem>();
        private boolean mShowHeaders;

        public DrugFormsAdapter(boolean mShowHeaders) {
            this.mShowHeaders = mShowHeaders;
        }

        @Override
        public int getItemCount() {
            // Treats a null list as empty so RecyclerView always gets a count.
            return (mItems == null) ? 0 : mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            ListItem item = mItems.get(position);
            holder.bindItem(item);
        }

        /**
         * View types map to holders as follows: 0 is the premium banner, 40 the bold title, 41
         * plain text, 38 the not-active header, 35 a spacer, 39 the native banner with 8dp top and
         * bottom margins, 42 the inflated third-party ad, 31 a form row and 36 the footer. Any
         * other value falls through to an ExpandableView.
         */
        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            if (i == 0) {
                PremiumBannerView view = new PremiumBannerView(getContext());
                return new PremiumViewHolder(view);
            }
            if (i == 40) {
                BoldTextView view = new BoldTextView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new BoldTextViewHolder(view);
            }
            if (i == 41) {
                TextView2 view = new TextView2(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new TextViewHolder(view);
            }
            if (i == 38) {
                NotActiveTitleView view = new NotActiveTitleView(getContext());
                return new NotActiveViewHolder(view);
            }
            if (i == 35) {
                SpacerView view = new SpacerView(getContext(), false);
                return new SpacerViewHolder(view);
            }

            if (i == 39) {
                NativeBannerView view = new NativeBannerView(getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
                int m8 = Dimens.dp(8);
                params.topMargin = m8;
                params.bottomMargin = m8;
                view.setLayoutParams(params);
                return new AdViewHolder(view);
            }


            // This reads currentDrug.nameRu, which works because bindDrug sets the drug before
            // adding type 42 rows. If inflation or the cast throws, it falls back to a plain
            // holder around an AdContainerView whose bindItem does nothing.
            if (i == 42) {
                try {
                    ThirdPartyAdView view = (ThirdPartyAdView) LayoutInflater.from(getContext()).inflate(R.layout.item_forms_third_party_ad, null);
                    view.setTrackingData(AnalyticsConstants.CATEGORY_DRUG_FORMS, currentDrug.nameRu, "", "");
                    return new SelfAdViewHolder(view);
                } catch (Exception ex) {
                    AdContainerView adContainer = new AdContainerView(getContext(), 50);
                    return new ListViewHolder(adContainer);
                }
            }

            if (i == 31) {
                FormView view = new FormView(getContext(), true, null);
                return new FormViewHolder(view);
            }

            if (i == 36) {
                FooterView view = new FooterView(getContext());
                return new FooterViewHolder(view);
            }

            ExpandableView view = new ExpandableView(getContext(), itemClickListener);

            return new ExpandableViewHolder(view);
        }

        /**
         * Base holder whose bindItem does nothing; subclasses override it and usually store the
         * row in item so click handlers can read it later.
         */
        class ListViewHolder extends RecyclerView.ViewHolder {
            ListItem item;

            public ListViewHolder(View itemView) {
                super(itemView);
            }

            void bindItem(ListItem item) {

            }

        }

        /**
         * The title is built once per holder. The underline runs from index 2 to length minus 2,
         * which covers the text between the "✨ " prefix and the " ✨" suffix, each two chars long.
         * For example, a 7-char string gives a title of length 11 and underlines chars 2 to 9.
         * bindItem then hides the title view on every bind.
         */
        class PremiumViewHolder extends ListViewHolder {
            PremiumViewHolder(PremiumBannerView view) {
                super(view);
                premiumView = view;
                premiumView.setClickable(true);
                premiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.sendPremiumTap();
                        // The tap is first reported to analytics, then passed to the host as the
                        // "drug_forms_go_premium" action with a fixed message.
                        callback.onFormAction("drug_forms_go_premium", "Отключение рекламы доступно по подписке");
                    }
                });
                String title = "✨ " + getContext().getString(R.string.update) + " ✨";
                SpannableString string = new SpannableString(title);
                string.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);
                premiumView.getTitleView().setTitle(string, Dimens.getTitleMargin(), true);
            }

            PremiumBannerView premiumView;

            void bindItem(ListItem item) {
                this.item = item;

                premiumView.setExtraTopMargin(item.extraTopMargin);
                premiumView.getTitleView().setVisibility(View.GONE);
            }
        }

        class BoldTextViewHolder extends ListViewHolder {
            BoldTextViewHolder(BoldTextView view) {
                super(view);
                boldView = view;
            }

            BoldTextView boldView;

            /**
             * Rows marked boldTitle use bold sans-serif, and the rest use sans-serif-medium; the
             * size comes from the row, for example 30 for the drug title.
             */
            void bindItem(ListItem item) {
                this.item = item;
                boldView.set(item.text);
                boldView.getTitleView().setTextSize(this.item.textSize);
                if (this.item.boldTitle)
                    boldView.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                else
                    boldView.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
        }

        class TextViewHolder extends ListViewHolder {
            TextViewHolder(TextView2 view) {
                super(view);
                textView = view;
            }

            TextView2 textView;

            void bindItem(ListItem item) {
                this.item = item;
                textView.set(item.text);
                textView.getTitleView().setTextSize(this.item.textSize);
            }
        }

        /**
         * A click toggles contentVisible on the bound row, but only when a row is bound and the
         * view reports itself expandable. It then calls notifyItemChanged after 100ms when opening
         * or 200ms when closing, so bindItem applies the new state from the row.
         */
        class ExpandableViewHolder extends ListViewHolder {
            ExpandableViewHolder(ExpandableView view) {
                super(view);
                expandableView = view;
                expandableView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (item != null && expandableView.isExpandable()) {
                            item.contentVisible = !item.contentVisible;
                            expandableView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    notifyItemChanged(getAdapterPosition());
                                }
                            }, item.contentVisible ? 100 : 200);
                        }
                    }
                });
            }

            ExpandableView expandableView;

            void bindItem(DrugFormsView.ListItem item) {
                this.item = item;

                // line-type rows carry no expandable content
                boolean hasContent = (item.viewType != 1
                        && item.viewType != 2
                        && item.viewType != 28
                        && item.viewType != 29
                        && item.viewType != 3
                        && item.viewType != 34
                        && item.viewType != 33);
                expandableView.bind(hasContent, item.text, item.html, true, item.enabled, false);
                // Applies the visibility stored on the row, so a recycled view shows its own row's
                // state and not that of the row it last held.
                expandableView.setContentVisible(item.contentVisible);
            }
        }


        /**
         * With the hide-ads setting it makes the shared placeholder visible and leaves the banner
         * untouched. Otherwise it shows the loaded ad, or sets the banner INVISIBLE while no ad
         * has loaded, which keeps its space in the list.
         */
        public class AdViewHolder extends ListViewHolder {
            AdViewHolder(View view) {
                super(view);
                nativeBannerView = (NativeBannerView) view;
            }

            AdContainerView mFrameLayout;
            NativeBannerView nativeBannerView;

            void bindItem(ListItem item) {
                if (AppSettings.shouldHideAds()) {
                    adPlaceholder.setVisibility(View.VISIBLE);
                    return;
                }

                if (nativeAd != null) {
                    nativeBannerView.setVisibility(View.VISIBLE);
                    nativeBannerView.setAd(nativeAd);
                } else {
                    nativeBannerView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public class SelfAdViewHolder extends ListViewHolder {
            SelfAdViewHolder(View view) {
                super(view);
                mFrameLayout = (ThirdPartyAdView) view;
            }

            ThirdPartyAdView mFrameLayout;

            void bindItem(ListItem item) {
            }
        }

        /**
         * The inner title shows unless hidden is true; hidden is false by default.
         */
        class NotActiveViewHolder extends ListViewHolder {
            NotActiveViewHolder(NotActiveTitleView view) {
                super(view);
                notActiveView = view;
            }

            NotActiveTitleView notActiveView;
            boolean hidden;

            void bindItem(ListItem item) {
                this.item = item;
                notActiveView.getNotActiveTitleView().setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
        }

        class SpacerViewHolder extends ListViewHolder {
            SpacerViewHolder(SpacerView view) {
                super(view);
                spacerView = view;
            }

            SpacerView spacerView;

            void bindItem(ListItem item) {
                this.item = item;
            }
        }


        class FooterViewHolder extends ListViewHolder {
            FooterViewHolder(FooterView view) {
                super(view);
                footerView = view;
            }

            FooterView footerView;

            void bindItem(ListItem item) {
                this.item = item;
            }
        }

        /**
         * The click listener is set again on each bind. After a 300ms delay, posted on the outer
         * view, it reads FormViewHolder.this.item, so it opens the form of whatever row the holder
         * holds when the delay ends.
         */
        class FormViewHolder extends ListViewHolder {
            FormViewHolder(FormView view) {
                super(view);
                formView = view;
            }

            FormView formView;

            void bindItem(ListItem item) {
                this.item = item;
                // Form rows are drawn from the html built in addFormItems, with enabled false as
                // that method sets it.
                formView.bindForm(false, item.html, true, item.enabled, false);
                formView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openForm(currentDrug, FormViewHolder.this.item.form);
                            }
                        }, 300);
                    }
                });
            }
        }

    }

    /**
     * Adds one form row, type 31, per form, with html made of the composition name followed by a
     * small line of distinct non-empty dosages. For active lists, dosages from inactive entries
     * that are not already listed follow a line break and a fixed prefix. For example, entries
     * 10mg active, 20mg inactive and 10mg inactive give "10mg<br>" then the prefix and "20mg". For
     * inactive lists the first pass takes every dosage and the second pass skips every entry, so
     * no prefix line appears.
     */
    private void addFormItems(ArrayList<DrugForm> forms, boolean hasInactiveForms, boolean isActiveForms) {
        for (DrugForm form : forms) {
            String active = "";
            HashSet<String> dosages = new HashSet<String>();
            for (FormData item : form.formData) {
                if (TextUtils.isEmpty(item.dosage))
                    continue;
                if (isActiveForms && !item.is_active)
                    continue;

                if (dosages.contains(item.dosage))
                    continue;

                if (active.length() == 0)
                    active = item.dosage;
                else
                    active += "; " + item.dosage;
                dosages.add(item.dosage);
            }


            String notActive = "";
            for (FormData item : form.formData) {
                if (TextUtils.isEmpty(item.dosage))
                    continue;
                if (!isActiveForms || item.is_active)
                    continue;

                if (dosages.contains(item.dosage))
                    continue;

                if (notActive.length() == 0)
                    notActive = item.dosage;
                else
                    notActive += "; " + item.dosage;
            }
            if (notActive.length() > 0) {
                if (active.length() > 0)
                    active += "<br>";
                active += "нет в продаже: " + notActive;
            }


            ListItem item = new ListItem();
            item.viewType = 31;
            item.html = form.composition_name_ru + "<br><small>" + active + "</small>";
            item.enabled = false;
            item.contentVisible = true;
            item.form = form;
            item.textSize = 22;
            adapter.mItems.add(item);

            // Adds a spacer after every form but the last, and after the last one too when
            // inactive forms follow. For example, three active forms give three spacers if
            // inactive forms exist, and two otherwise.
            if (forms.size() - 1 > forms.indexOf(form) || hasInactiveForms) {
                ListItem margin = new ListItem();
                margin.viewType = 35;
                adapter.mItems.add(margin);
            }

        }

    }

    /**
     * Runs once, because of drugShown. It builds rows in this order: premium banner, bold title,
     * optional price, active forms, then the not-active header with inactive forms, an ad row for
     * non-premium users, and the footer. It ends with a single notifyDataSetChanged. It also
     * stores a recent record with objectType 1 and number set to 1 for homeopathy drugs and 0
     * otherwise.
     */
    private void bindDrug(Drug drug) {
        if (drugShown) return;
        drugShown = true;

        currentDrug = drug;
        AnalyticsConstants.trackEvent(AnalyticsConstants.CATEGORY_DRUG_FORMS, "", drug.nameRu, "", "");

        RecentRecord record = new RecentRecord();
        record.objectId = this.currentDrug.id;
        record.objectStrId = drug.str_id;
        record.title = this.currentDrug.nameRu;
        record.objectType = 1;
        record.number = drug.is_homeopathy ? 1 : 0;
        App.holder.get().dataManager.addRecentRecord(record);


        // updateBookmarkIcon reads currentDrug.str_id, so it has to run after currentDrug is set
        // above.
        drugId = currentDrug.id;
        updateBookmarkIcon();

        // The first row gets a top margin of one action bar height, because the list starts under
        // the toolbar (both sit 24dp from the top) and the toolbar would otherwise cover it.
        int extraTopMargin = Dimens.actionBarHeight;

        ListItem go_premium = new ListItem();
        go_premium.viewType = 0;
        go_premium.extraTopMargin = extraTopMargin;
        adapter.mItems.add(go_premium);

        ListItem title = new ListItem();
        title.text = drug.nameRu;
        title.underlined = false;
        title.viewType = 40;
        title.textSize = 30;
        title.boldTitle = true;
        adapter.mItems.add(title);

        // The price line appears when either bound is positive; PriceFormatter turns the range
        // into text, and a currency suffix is added.
        if (drug.priceFrom > 0 || drug.priceTo > 0) {
            String price = "Стоимость: " + PriceFormatter.format(drug);

            ListItem line = new ListItem();
            line.text = price + " руб.";
            line.underlined = false;
            line.viewType = 41;
            line.textSize = 18;
            adapter.mItems.add(line);
        }

        ArrayList<DrugForm> activeForms = new ArrayList<DrugForm>();
        ArrayList<DrugForm> inactiveForms = new ArrayList<DrugForm>();

        // Splitting keeps the drug's own order within each group, and addFormItems lists the forms
        // in that order.
        for (DrugForm f : drug.forms) {
            if (f.is_active) {
                activeForms.add(f);
            } else {
                inactiveForms.add(f);
            }
        }

        if (activeForms.size() > 0) {

            addFormItems(activeForms, inactiveForms.size() > 0, true);
        }

        if (inactiveForms.size() > 0) {

            ListItem not_active = new ListItem();
            not_active.viewType = 38;

            adapter.mItems.add(not_active);
            addFormItems(inactiveForms, false, false);
        }


        // The row is type 42 when a self-ad config exists and type 39 otherwise. It goes in at
        // index 6 when the list has at least 7 rows, or else at the end. For example, premium,
        // title, price and three forms with spacers make 8 rows, so the ad lands right after the
        // second form.
        if (!UserSession.getInstance().isPremium()) {
            ListItem mAdItem;

            if (AdConfig.getInstance().getSelfAdConfig() != null) {
                mAdItem = new ListItem();
                mAdItem.viewType = 42;
            } else {
                mAdItem = new ListItem();
                mAdItem.viewType = 39;
            }
            if (adapter.mItems.size() < 7)
                adapter.mItems.add(mAdItem);
            else
                adapter.mItems.add(6, mAdItem);
        }

        // The footer is added after the ad row so that it is always the last row.
        ListItem footer = new ListItem();
        footer.viewType = 36;
        adapter.mItems.add(footer);

        adapter.notifyDataSetChanged();

    }

    /**
     * Every ExpandableView gets this listener, and its onItemClick does nothing, so link taps
     * inside expandable rows have no effect here.
     */
    private ExpandableView.ItemClickListener itemClickListener = new ExpandableView.ItemClickListener() {
        @Override
        public void onItemClick(String link) {

        }
    };


    /**
     * Creates the toolbar, the two bookmark icons, the list and the shadow. The list and the
     * toolbar both start 24dp from the top; the list is added first so the toolbar and icons draw
     * over it.
     */
    private void initViews() {

        setClickable(true);
        setBackgroundColor(ThemeColors.getBackgroundColor());
        setFitsSystemWindows(true);

        toolbar = new Toolbar(getContext());
        toolbar.setClickable(true);
        // Theme mode 2 selects the dark popup overlay, and any other value selects the light one.
        int popupTheme = Dimens.themeMode == 2 ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light;
        toolbar.setPopupTheme(popupTheme);

        int navIconWidth = Dimens.dp(80);
        toolbar.setContentInsetStartWithNavigation(navIconWidth);
        toolbar.setTitleTextColor(ThemeColors.getTitleColor());
        toolbar.setSubtitleTextColor(0xFF388E3C);
        toolbar.setTitleMarginEnd(Dimens.dp(48));

        LayoutParams toolbarsParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.actionBarHeight);
        toolbarsParams.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(toolbarsParams);

        addBookmarkIcon = new ImageView(getContext());
        addBookmarkIcon.setContentDescription(getContext().getString(R.string.content_description_in_favorites));
        addBookmarkIcon.setImageResource(R.drawable.ic_bookmark_empty_green_24dp_v2);
        LayoutParams iconsParams = new LayoutParams(Dimens.dp(48), Dimens.dp(48));
        iconsParams.rightMargin = Dimens.dp(0);
        iconsParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // 24dp plus 4dp equals the remove icon's 28dp, so both icons sit in the same 48dp square
        // at the top right, and updateBookmarkIcon shows only one of them at a time.
        iconsParams.topMargin = Dimens.dp(24) + Dimens.dp(4);
        addBookmarkIcon.setLayoutParams(iconsParams);
        int padding = Dimens.dp(12);
        addBookmarkIcon.setPadding(padding, padding, padding, padding);

        removeBookmarkIcon = new ImageView(getContext());
        removeBookmarkIcon.setContentDescription(getContext().getString(R.string.content_description_deleted_from_favorites));
        removeBookmarkIcon.setImageResource(R.drawable.ic_bookmark_green_24dp_v2);
        iconsParams = new LayoutParams(Dimens.dp(48), Dimens.dp(48));
        iconsParams.rightMargin = Dimens.dp(0);
        iconsParams.gravity = Gravity.RIGHT | Gravity.TOP;
        iconsParams.topMargin = Dimens.dp(28);
        removeBookmarkIcon.setPadding(padding, padding, padding, padding);
        removeBookmarkIcon.setLayoutParams(iconsParams);

        recyclerView = new RecyclerView(getContext());
        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listParams.topMargin += Dimens.dp(24);
        recyclerView.setLayoutParams(listParams);
        addView(recyclerView);

        shadowView = new FrameLayout(getContext());
        shadowView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4)));
        shadowView.setBackground(Drawables.getShadow());
        addView(shadowView);
        // Changes the shadow's existing layout params so its top margin is action bar height plus
        // 24dp, which places the 4dp strip just below the toolbar.
        listParams = (LayoutParams) shadowView.getLayoutParams();
        listParams.topMargin = Dimens.actionBarHeight;
        listParams.topMargin += Dimens.dp(24);


        addView(toolbar);
        addView(addBookmarkIcon);
        addView(removeBookmarkIcon);
    }

    /**
     * Logs the form view to analytics, then adds a full-size detail view over everything else. The
     * full-screen setting picks the class, and an earlier view of the same class is removed first,
     * so only one of each kind is attached.
     */
    private void openForm(Drug drug, DrugForm form) {
        LayoutParams matchParent = new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AnalyticsConstants.trackEvent(AnalyticsConstants.CATEGORY_FORM_VIEW, "", this.currentDrug.nameRu, form.composition_name_ru, "");

        if (AppSettings.getInstance().useFullScreenForms()) {
            if (formDetailFullView != null)
                removeView(formDetailFullView);
            formDetailFullView = new FormDetailFullView(getContext(), this, drug, form, callback);
            formDetailFullView.setLayoutParams(matchParent);
            addView(formDetailFullView);
            return;
        }

        if (formDetailView != null)
            removeView(formDetailView);
        formDetailView = new FormDetailView(getContext(), this, drug, form, callback);
        formDetailView.setLayoutParams(matchParent);
        addView(formDetailView);

    }

    /**
     * Looks for the drug's string id in every bookmark group's records, then falls back to the
     * records stored under the empty key. Needs currentDrug to be set, and then shows exactly one
     * of the two icons.
     */
    private void updateBookmarkIcon() {
        Log.d("bookmarks_debug", "updateIcon");
        boolean inbookmarks = false;
        for (BookmarksGroup g : App.holder.get().dataManager.getBookmarkGroups()) {

            // Once a match is found, this stops the group loop at the start of the next group; the
            // inner break only leaves the record loop.
            if (inbookmarks) break;
            ArrayList<BookmarkRecord> records = App.holder.get().dataManager.getBookmarks(g.key);
            if (records == null) continue;
            for (BookmarkRecord record : records) {
                Log.d("bookmarks_debug", record.objectStrId + " == " + this.currentDrug.str_id);
                if (record.objectStrId.equals(this.currentDrug.str_id)) {
                    inbookmarks = true;
                    break;
                }
            }
        }

        if (!inbookmarks) { // если не находим в группах, ищем в записях с пустым ключом
            ArrayList<BookmarkRecord> records = App.holder.get().dataManager.getBookmarks("");
            if (records != null)
                for (BookmarkRecord record : records) {
                    Log.d("bookmarks_debug", record.objectStrId + " === " + this.currentDrug.str_id);
                    if (record.objectStrId.equals(this.currentDrug.str_id)) {
                        inbookmarks = true;
                        break;
                    }
                }
        }
        Log.d("bookmarks_debug", "inbookmarks = " + inbookmarks);

        // The two visibilities are always set as opposites, so the add and remove icons never show
        // together.
        addBookmarkIcon.setVisibility(inbookmarks ? View.GONE : View.VISIBLE);
        removeBookmarkIcon.setVisibility(inbookmarks ? View.VISIBLE : View.GONE);
    }

    private FormDetailFullView formDetailFullView;
    private FormDetailView formDetailView;

    public Drug getDrug() {
        return currentDrug;
    }

    /**
     * The data manager keeps drugListener, and through it this view, and goes on delivering events
     * until this is called, so the host has to call it when it drops the view.
     */
    public void unsubscribe() {
        App.holder.get().dataManager.removeSearchListener(drugListener);
    }

    /**
     * Returns true if it closed a detail view, which lets the host treat back as handled. The
     * standard view is checked first, so one call closes at most one view. Bookmark state is read
     * again from the data manager after closing.
     */
    public boolean closeOpenForm() {
        if (formDetailView != null) {
            removeView(formDetailView);
            formDetailView = null;
            updateBookmarkIcon();

            return true;
        }
        if (formDetailFullView != null) {
            removeView(formDetailFullView);
            formDetailFullView = null;
            updateBookmarkIcon();

            return true;
        }
        return false;
    }

    /**
     * Sets the icons from whether the given set is empty rather than looking up the drug, and
     * passes the same set to any open detail view.
     */
    public void updateSelection(final HashSet<String> mSelectedItems) {
        removeBookmarkIcon.setVisibility(mSelectedItems.size() > 0 ? View.VISIBLE : View.GONE);
        addBookmarkIcon.setVisibility(mSelectedItems.size() > 0 ? View.GONE : View.VISIBLE);

        if (formDetailView != null) {
            formDetailView.setSelection(mSelectedItems);
        }

        if (formDetailFullView != null) {
            formDetailFullView.setSelection(mSelectedItems);
        }
    }

    /**
     * Forwards to open detail views, then waits 300ms on a Handler bound to the calling thread's
     * looper before rebinding row 0, the premium banner. When AdConfig2 is disabled it also
     * removes the first type 39 row. Any exception in that step is swallowed.
     */
    public void refreshGoPremium() {
        Log.d("lifetime", "lifetime forms updateGoPremiumVisibility");
        if (formDetailView != null) {
            formDetailView.refreshGoPremium();
        }
        if (formDetailFullView != null) {
            formDetailFullView.refreshGoPremium();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyItemChanged(0);
                    if (!AdConfig2.isEnabled()) {
                        // remove the native banner row
                        int i = 0;
                        for (ListItem item : adapter.mItems) {
                            if (item.viewType == 39) {
                                // The break right after removing the row ends the for-each loop
                                // before it touches the changed list, which would otherwise throw
                                // a ConcurrentModificationException on the next step.
                                adapter.mItems.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                            i++;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }, 300);
    }
}
