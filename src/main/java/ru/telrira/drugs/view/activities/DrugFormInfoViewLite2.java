/*
 * Shows one drug form as a single scrolling list: showDrugForm turns the drug and its form into a
 * flat list of ListItem rows, and DrugsAdapter uses each row's itemKind as its RecyclerView view
 * type to pick a holder. Instruction and PDF data arrive later from InstructionLoader and
 * PdfLoader through instructionListener and pdfListener. Both replace a placeholder row (kind 5 or
 * 49) with rows rebuilt from the shared instructionState and pdfLoader state. Section headers flip
 * the formExpanded, manufacturerExpanded and instructionExpanded flags and insert or remove child
 * rows by their viewType tag. Download events from outside reach the on…Updated/Progress/Removed
 * methods, which only refresh matching rows, so showDrugForm must have set drugForm before any of
 * them or any loader callback runs.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import ads.AdViewFactory;
import ru.telrira.drugs.App;
import ru.telrira.drugs.AppSettings;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.InstructionCache;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FileData;
import ru.telrira.drugs.model.FormData;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.Molecule;
import ru.telrira.drugs.model.PdfData;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.PdfState;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.view.AdContainerView;
import ru.telrira.drugs.view.AddInstructionView;
import ru.telrira.drugs.view.BlockView;
import ru.telrira.drugs.view.BoldTextView;
import ru.telrira.drugs.view.DrugItemView2;
import ru.telrira.drugs.view.ExpandableView2;
import ru.telrira.drugs.view.FileItemView;
import ru.telrira.drugs.view.FooterView;
import ru.telrira.drugs.view.GrlsReportView;
import ru.telrira.drugs.view.GroupHeaderView;
import ru.telrira.drugs.view.ItemLayout;
import ru.telrira.drugs.view.LinkItemView;
import ru.telrira.drugs.view.NotActiveTitleView;
import ru.telrira.drugs.view.PdfDataView;
import ru.telrira.drugs.view.PremiumHeaderView;
import ru.telrira.drugs.view.RetryView;
import ru.telrira.drugs.view.SubtitleItemView;
import ru.telrira.drugs.view.TextItemView;
import ru.telrira.drugs.view.ThirdPartyAdView;
import ru.telrira.drugs.view.TitleTextView;
import services.AdConfig;
import services.AdConfig2;
import services.AdConstants;
import services.Analytics;
import services.InstructionLoader;
import services.PdfLoader;
import utils.PriceFormatter;
import utils.ThemeColors;

/**
 * A FrameLayout holding one RecyclerView that fills it. All rows live in adapter.mItems, which the
 * outer class edits directly and then reports to the adapter with the matching notify call. The
 * callback receives every navigation request: links, analog drugs, premium, URLs and reference
 * info.
 */
public class DrugFormInfoViewLite2 extends FrameLayout {
    /**
     * Owner-supplied navigation target. The link, file, drug and URL handlers check it for null
     * before use, but the premium and register-search handlers call it directly.
     */
    private DrugFormHost.DrugFormCallback callback;
    private Drug drug;
    private DrugForm drugForm;

    /**
     * Expansion flag for the production section. It is read both by buildFormDataItems, which
     * returns rows only while it is true, and by the header's indicator. showDrugForm resets it to
     * false.
     */
    private boolean formExpanded = false;
    /**
     * Expansion flag for the substance-manufacturer section. It plays the same role for
     * buildFsManufacturerItems and is also reset to false by showDrugForm.
     */
    private boolean manufacturerExpanded = false;
    /**
     * Expansion flag for the instruction section. It gates buildInstructionItems, buildPdfItems,
     * refreshFileItem and refreshPdfItem. Unlike the other two flags, showDrugForm keeps its
     * current value, so a new form opens with the instruction section as it was left.
     */
    private boolean instructionExpanded = false;
    private boolean selfAdEnabled = false;

    /**
     * The view's own instruction record, filled in by onInstructionStateChanged. It exists from
     * construction on, but its instruction field stays null until a loader reports one.
     */
    private InstructionState instructionState;
    /**
     * Forwards every loader result to onInstructionStateChanged, including results for other
     * instruction keys. That method filters by key itself.
     */
    private InstructionLoader.InstructionLoadListener instructionListener = new InstructionLoader.InstructionLoadListener() {
        @Override
        public void onInstructionLoaded(String instructionKey, InstructionState instructionState) {
            DrugFormInfoViewLite2.this.onInstructionStateChanged(instructionState);
        }
    };

    /**
     * Runs on every PdfLoader state change. It swaps the placeholder row for the real PDF rows
     * once loading succeeds, then refreshes the report row and the placeholder so they re-read
     * pdfLoader.pdfState.
     */
    private PdfLoader.PdfLoadListener pdfListener = new PdfLoader.PdfLoadListener() {
        @Override
        public void onPdfStateChanged() {
            // Rows are spliced only on LOADED. In the LOADING and FAILED_TO_LOAD states the
            // placeholder stays, and RetryHolder shows a progress or retry message for it.
            if (DrugFormInfoViewLite2.this.pdfLoader.pdfState.state == PdfState.LOADED) {
                // found tracks the index of the current row. Removing from mItems inside this
                // for-each is only workable because the loop breaks right after the change;
                // continuing the iteration would throw ConcurrentModificationException.
                int found = 0;

                // replace the "PDF loading" row with the loaded PDF rows
                for (DrugFormInfoViewLite2.ListItem sr : DrugFormInfoViewLite2.this.adapter.mItems) {
                    if (sr.itemKind == 49) {
                        DrugFormInfoViewLite2.this.adapter.mItems.remove(found);
                        DrugFormInfoViewLite2.this.adapter.notifyItemRemoved(found);

                        // buildPdfItems returns nothing while the instruction section is
                        // collapsed, so in that case the placeholder is removed with no
                        // replacement.
                        ArrayList<DrugFormInfoViewLite2.ListItem> pdfItems = buildPdfItems();
                        DrugFormInfoViewLite2.this.adapter.mItems.addAll(found, pdfItems);
                        DrugFormInfoViewLite2.this.adapter.notifyItemRangeInserted(found, pdfItems.size());

                        // Refreshes the row just after the inserted block. For example, a
                        // placeholder at index 12 replaced by two PDF rows puts them at 12 and 13,
                        // and row 14 is redrawn.
                        DrugFormInfoViewLite2.this.adapter.notifyItemChanged(found + pdfItems.size());
                        break;
                    }
                    ++found;
                }
            }

            // Walks to the first kind-26 row. If none is found, the index ends equal to the list
            // size.
            int instructionPosition = 0;

            for (Iterator iterator = DrugFormInfoViewLite2.this.adapter.mItems.iterator(); iterator.hasNext(); ++instructionPosition) {
                DrugFormInfoViewLite2.ListItem sr1 = (DrugFormInfoViewLite2.ListItem) iterator.next();
                if (sr1.itemKind == 26) {
                    break;
                }
            }

            // Redraws the report row so GrlsHolder can show or hide the PDF request prompt, which
            // depends on the loader having finished with an empty list.
            DrugFormInfoViewLite2.this.adapter.notifyItemChanged(instructionPosition);

            // Looks for the placeholder again. After a LOADED splice it is gone, so the index
            // lands wherever the walk stops.
            int pdfLoadingPosition = 0;

            for (Iterator iterator = DrugFormInfoViewLite2.this.adapter.mItems.iterator(); iterator.hasNext(); ++pdfLoadingPosition) {
                DrugFormInfoViewLite2.ListItem sr1 = (DrugFormInfoViewLite2.ListItem) iterator.next();
                if (sr1.itemKind == 49) {
                    break;
                }
            }

            DrugFormInfoViewLite2.this.adapter.notifyItemChanged(pdfLoadingPosition);
        }
    };

    /**
     * Handles links tapped inside the HTML text of expandable rows. The raw link string goes to
     * the callback together with the current drug form.
     */
    private ExpandableView2.LinkClickListener clickListener = new ExpandableView2.LinkClickListener() {
        @Override
        public void onLinkClick(String link) {
            if (DrugFormInfoViewLite2.this.callback != null) {
                DrugFormInfoViewLite2.this.callback.openLink(DrugFormInfoViewLite2.this.drugForm, link);
            }
        }
    };

    /**
     * Kept so ReportButtonHolder can scroll to a row with an offset.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private DrugFormInfoViewLite2.DrugsAdapter adapter;

    /**
     * Replaced with a new instance on PDF retry. The listener callbacks always read the current
     * instance through the outer field.
     */
    private PdfLoader pdfLoader;
    private InstructionLoader instructionLoader;

    /**
     * Icon shown beside the reference-status link row (linkType 37). Other link rows clear it in
     * LinkHolder.bindItem.
     */
    private Drawable additionalIcon;

    /**
     * Ensures logInstructionView fires once for the life of this view. showDrugForm does not reset
     * it, so a second form shown in the same view is not logged.
     */
    boolean instructionLogged = false;

    /**
     * Builds the loaders, the optional self-ad button and the list. No data is shown until
     * showDrugForm is called.
     */
    public DrugFormInfoViewLite2(Context context, DrugFormHost.DrugFormCallback callback) {
        super(context);
        this.pdfLoader = new PdfLoader();
        this.instructionLoader = new InstructionLoader();
        this.callback = callback;
        // The self-ad button exists only when ads are enabled at construction. Its layout is
        // chosen by an app setting, and it starts GONE (8). AdViewHolder later attaches it next to
        // the banner.
        if (AdConfig2.isAdsEnabled()) {
            if (AppSettings.getInstance().isAltSelfAdLayout()) {
                this.selfAdButton = LayoutInflater.from(this.getContext()).inflate(2131493013, (ViewGroup) null);
            } else {
                this.selfAdButton = LayoutInflater.from(this.getContext()).inflate(2131493014, (ViewGroup) null);
            }

            this.selfAdButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DrugFormInfoViewLite2.this.callback.openPremium("drug_form_self_ad", "");
                }
            });
            this.selfAdButton.setVisibility(8);
        }

        // initRecyclerView must run before the layout manager and adapter are attached, because it
        // creates the recyclerView they are set on.
        this.instructionState = new InstructionState();
        this.initRecyclerView();
        this.layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = this.new DrugsAdapter(false);
        this.recyclerView.setAdapter(this.adapter);
        // Nested scrolling is turned off for the inner RecyclerView.
        this.recyclerView.setNestedScrollingEnabled(false);
        this.additionalIcon = this.getContext().getResources().getDrawable(2131165628);
    }

    /**
     * Returns one untitled row per substance-manufacturer name, or an empty list while the section
     * is collapsed or the array is null. The rows carry viewType 32 so a collapse removes them
     * with removeItemsOfType(32). addItem also drops empty names.
     */
    private ArrayList<DrugFormInfoViewLite2.ListItem> buildFsManufacturerItems() {
        ArrayList<DrugFormInfoViewLite2.ListItem> items = new ArrayList();
        if (this.manufacturerExpanded && this.drugForm.fsManufacturersArray != null) {
            Iterator iterator = this.drugForm.fsManufacturersArray.iterator();

            while (iterator.hasNext()) {
                String fm = (String) iterator.next();
                this.addItem(items, 32, 33, "", fm);
            }
        }

        return items;
    }

    /**
     * Builds the instruction section's child rows, all tagged viewType 4 so a collapse removes
     * them together. fullPdf is true when the whole section is built (showDrugForm, expanding the
     * header). It is false when only the kind-5 placeholder is being replaced after the
     * instruction loads. In that case PDF rows are added only if the PDF list loaded empty, since
     * the server PDF rows already sit elsewhere in the list.
     */
    private ArrayList<DrugFormInfoViewLite2.ListItem> buildInstructionItems(boolean fullPdf) {
        ArrayList<DrugFormInfoViewLite2.ListItem> items = new ArrayList();
        DrugFormInfoViewLite2.ListItem item;
        // The FTG row appears only when ftg_info is non-empty, but its text comes from the ftg
        // list, with null entries skipped. For example, two entries A and B give the label prefix
        // followed by "A,<br>B".
        if (this.instructionExpanded && !TextUtils.isEmpty(this.drugForm.ftg_info)) {
            String ftgInfo = "<b><small>ФТГ</small>&nbsp;</b> - ";
            int i = 0;

            for (Iterator spannable = this.drugForm.ftg.iterator(); spannable.hasNext(); ) {
                RefBookItem spanItem = (RefBookItem) spannable.next();
                if (spanItem == null) {
                    continue;
                }

                if (i > 0) {
                    ftgInfo = ftgInfo + ",<br>";
                }

                ftgInfo = ftgInfo + spanItem.ru;
                ++i;
            }

            item = new DrugFormInfoViewLite2.ListItem();
            item.viewType = 4;
            item.itemKind = 46;
            item.text = ftgInfo;
            item.showIcon = false;
            items.add(item);
        }

        // && binds tighter than ||, so this reads as fullPdf OR (loader LOADED with an empty
        // list). With fullPdf false and a loader still LOADING, no PDF rows are added here.
        if (fullPdf || this.pdfLoader != null && this.pdfLoader.pdfState.state == PdfState.LOADED && this.pdfLoader.pdfDataList.size() == 0) {
            items.addAll(this.buildPdfItems());
        }

        // The cache load is requested on every build, whether or not the section is expanded.
        InstructionCache.getInstance().load(this.drugForm.instruction_key);
        // With a loaded instruction the section lists its content. Without one, only states 1 and
        // 3 add the kind-5 placeholder, which RetryHolder shows as loading or as a retry prompt;
        // other states add no row here.
        if (this.instructionExpanded) {
            if (this.instructionState.instruction != null) {
                if (!this.instructionLogged) {
                    AdConstants.logInstructionView(this.drug.nameRu, this.drugForm.composition_name_ru, this.instructionState.instruction.sha1, this.instructionState.instruction.source);
                    this.instructionLogged = true;
                }

                // Only an instruction marked as existing counts as viewed and contributes text
                // rows. Each addItem call skips empty fields, so absent sections leave no empty
                // rows. Kinds 6 to 24 and 47 are the range ExpandableHolder styles as instruction
                // text.
                if (this.instructionState.instruction.exists) {
                    App.instance.get().dataManager.markInstructionViewed(this.drugForm.instruction_key);
                    this.addItem(items, 4, 47, "Изменения в названии препарата", this.instructionState.instruction.changing_drug_name);
                    this.addItem(items, 4, 6, "Лекарственная форма", this.instructionState.instruction.pharmaceutical_form);
                    this.addItem(items, 4, 7, "Состав", this.instructionState.instruction.what_contains);
                    this.addItem(items, 4, 8, "Описание", this.instructionState.instruction.description);
                    this.addItem(items, 4, 9, "Фармакодинамика", this.instructionState.instruction.pharmacodynamics);
                    this.addItem(items, 4, 10, "Фармакокинетика", this.instructionState.instruction.pharmacokinetics);
                    this.addItem(items, 4, 11, "Показания к применению", this.instructionState.instruction.indications_for_use);
                    this.addItem(items, 4, 12, "Противопоказания", this.instructionState.instruction.contraindications);
                    this.addItem(items, 4, 13, "С осторожностью", this.instructionState.instruction.precautions);
                    this.addItem(items, 4, 14, "Применение при беременности и в период грудного вскармливания", this.instructionState.instruction.use_in_pregnancy_and_lactation);
                    this.addItem(items, 4, 15, "Способ применения и дозы", this.instructionState.instruction.dosage_and_administration);
                    this.addItem(items, 4, 16, "Побочное действие", this.instructionState.instruction.adverse_effects);
                    this.addItem(items, 4, 17, "Передозировка", this.instructionState.instruction.overdosage);
                    this.addItem(items, 4, 18, "Взаимодействие с другими лекарственными средствами", this.instructionState.instruction.interactions_with_other_medicines);
                    this.addItem(items, 4, 19, "Особые указания", this.instructionState.instruction.special_warnings);
                    this.addItem(items, 4, 20, "Влияние на способность управлять транспортными средствами, механизмами", this.instructionState.instruction.effects_on_the_ability_to_drive_and_use_machines);
                    this.addItem(items, 4, 21, "Форма выпуска", this.instructionState.instruction.presentation);
                    this.addItem(items, 4, 22, "Срок годности", this.instructionState.instruction.shelf_life);
                    this.addItem(items, 4, 23, "Условия хранения", this.instructionState.instruction.storage_conditions);
                    this.addItem(items, 4, 24, "Условия отпуска из аптек", this.instructionState.instruction.conditions_of_leave_from_pharmacies);
                    // The brand site adds two rows: a kind-30 header and a kind-31 link row with
                    // linkType 48. LinkHolder opens linkType 48 rows with an ACTION_VIEW intent.
                    if (!TextUtils.isEmpty(this.instructionState.instruction.brand_site)) {
                        item = new DrugFormInfoViewLite2.ListItem();
                        item.itemKind = 30;
                        item.viewType = 4;
                        item.text = "Ссылка на продуктовую страницу";
                        item.textSize = 20;
                        items.add(item);
                        item = new DrugFormInfoViewLite2.ListItem();
                        item.itemKind = 31;
                        item.value = this.instructionState.instruction.brand_site;
                        item.showIcon = false;
                        item.linkType = 48;
                        item.viewType = 4;
                        items.add(item);
                    }
                }
            } else {
                // The instruction is still null here, so only the loader state can decide whether
                // a placeholder is shown.
                Log.d("InstructionsLoader", "state = " + this.instructionState.state);
                if (this.instructionState.state == 1 || this.instructionState.state == 3) {
                    item = new DrugFormInfoViewLite2.ListItem();
                    item.viewType = 4;
                    item.itemKind = 5;
                    item.drugForm = this.drugForm;
                    item.pdfLoading = false;
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Appends a row only when value is non-empty. Rows with an empty title start expanded, since
     * no header text exists to tap open: the FormData and manufacturer rows built with "" are
     * expanded, the titled instruction sections are not.
     */
    private void addItem(ArrayList<DrugFormInfoViewLite2.ListItem> items, int viewType, int itemKind, String title, String value) {
        if (!TextUtils.isEmpty(value)) {
            DrugFormInfoViewLite2.ListItem item = new DrugFormInfoViewLite2.ListItem();
            item.viewType = viewType;
            item.itemKind = itemKind;
            item.text = title;
            item.value = value;
            item.expanded = TextUtils.isEmpty(title);
            items.add(item);
        }

    }

    /**
     * Returns one HTML row per FormData while the production section is expanded, otherwise an
     * empty list. The rows use viewType 27 so removeItemsOfType(27) removes them on collapse.
     */
    private ArrayList<DrugFormInfoViewLite2.ListItem> buildFormDataItems() {
        ArrayList<DrugFormInfoViewLite2.ListItem> items = new ArrayList();
        if (this.formExpanded && this.drugForm.formData != null) {
            Iterator iterator = this.drugForm.formData.iterator();

            while (iterator.hasNext()) {
                FormData fd = (FormData) iterator.next();
                this.addItem(items, 27, 34, "", fd.toHtml());
            }
        }

        return items;
    }

    /**
     * Builds the PDF rows of the instruction section. The server's per-registration PDF list from
     * pdfLoader takes priority. While that list is loading, has failed, or has loaded with
     * entries, showServerPdf suppresses the instruction's own local and network PDF rows and the
     * request row. Returns an empty list while the section is collapsed.
     */
    private ArrayList<DrugFormInfoViewLite2.ListItem> buildPdfItems() {
        ArrayList<DrugFormInfoViewLite2.ListItem> items = new ArrayList();
        if (this.instructionExpanded) {
            boolean showServerPdf = false;
            if (this.pdfLoader.pdfState.state == PdfState.LOADED && this.pdfLoader.pdfDataList.size() > 0) {
                showServerPdf = true;

                ListItem pdfItem;

                // The row is added in the loop's update clause, after the body fills it. Each
                // row's text joins registration number, holder and dosage with <br> line breaks.
                for (Iterator iterator = this.pdfLoader.pdfDataList.iterator(); iterator.hasNext(); items.add(pdfItem)) {
                    PdfData pdfData = (PdfData) iterator.next();
                    pdfItem = new ListItem();
                    pdfItem.viewType = 4;
                    pdfItem.itemKind = 41;
                    pdfItem.text = pdfData.registration_number + "<br>" + pdfData.holder_str + "<br>" + pdfData.dosage;
                    pdfItem.pdfData = pdfData;
                }
            } else if (this.pdfLoader.pdfState.state == PdfState.LOADING || this.pdfLoader.pdfState.state == PdfState.FAILED_TO_LOAD) {
                showServerPdf = true;
                ListItem pdfLoadingItem = new ListItem();
                pdfLoadingItem.viewType = 4;
                pdfLoadingItem.itemKind = 49;
                pdfLoadingItem.pdfLoading = true;
                items.add(pdfLoadingItem);
            }

            // The PDF is marked viewed whenever the instruction has one, even when showServerPdf
            // hides the row for it.
            if (this.instructionState.instruction != null) {
                if (this.instructionState.instruction.pdf != null) {
                    App.instance.get().dataManager.markPdfViewed(this.drugForm.instruction_key);
                }

                // The local copy is listed first. The network PDF is dropped when both share an
                // md5. For example, local md5 X with network md5 X gives one "original" row, while
                // network md5 Y gives a second row labelled as an update.
                boolean showNetworkPdf = this.instructionState.instruction.pdf != null && !showServerPdf;
                if (this.instructionState.instruction.local_pdf != null && !showServerPdf) {
                    items.add(this.createPdfItem(this.instructionState.instruction.local_pdf, "Оригинал инструкции в формате PDF - "));
                    if (this.instructionState.instruction.pdf != null && this.instructionState.instruction.local_pdf.md5.equals(this.instructionState.instruction.pdf.md5)) {
                        showNetworkPdf = false;
                    }
                }

                if (showNetworkPdf) {
                    items.add(this.createPdfItem(this.instructionState.instruction.pdf, this.instructionState.instruction.local_pdf != null ? "Обновление инструкции в формате PDF - " : "Оригинал инструкции в формате PDF - "));
                } else {
                    Log.d("pdf_file", "pdf not exists");
                }

                // The request row appears only for an existing instruction without a network PDF
                // and with no server PDF rows. Its label changes once the instruction's sha1 is in
                // requestedPdfs.
                if (this.instructionState.instruction.exists && this.instructionState.instruction.pdf == null && !showServerPdf) {
                    DrugFormInfoViewLite2.ListItem reportItem = new DrugFormInfoViewLite2.ListItem();
                    reportItem.viewType = 4;
                    reportItem.itemKind = 44;
                    reportItem.showProgress = false;
                    if (App.instance.get().dataManager.requestedPdfs.contains(this.instructionState.instruction.sha1)) {
                        reportItem.text = "Ожидание PDF";
                    } else {
                        reportItem.text = "Запросить PDF";
                    }

                    items.add(reportItem);
                }
            }
        }

        return items;
    }


    /**
     * Shared ad views. AdViewHolder moves each one between whichever container is being bound, so
     * at most one container holds a given view at a time.
     */
    private BannerAdView bannerAdView;
    private View selfAdButton;
    private View selfAdView;

    /**
     * Creates a fresh banner sized to the screen width and starts loading it, replacing any
     * previous banner reference. showDrugForm calls this on every form shown, and AdViewHolder
     * calls it when none exists. The listener only logs events.
     */
    private void loadBannerAd() {
        if (AdConfig2.isAdsEnabled()) {
            this.bannerAdView = new BannerAdView(this.getContext());
            this.bannerAdView.setAdUnitId(AdConfig2.getBannerAdUnitId());
            this.bannerAdView.setAdSize(BannerAdSize.stickySize(this.getContext(), Dimens.screenWidthDp));
            AdRequest adRequest = (new AdRequest.Builder()).build();
            this.bannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("YANDEX_AD", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(AdRequestError error) {
                    Log.d("YANDEX_AD", "onAdFailedToLoad " + error.toString());
                }

                @Override
                public void onAdClicked() {
                    Log.d("YANDEX_AD", "onAdClicked");
                }

                @Override
                public void onLeftApplication() {
                    Log.d("YANDEX_AD", "onLeftApplication");
                }

                @Override
                public void onReturnedToApplication() {
                    Log.d("YANDEX_AD", "onReturnedToApplication");
                }

                @Override
                public void onImpression(@Nullable ImpressionData impressionData) {
                    Log.d("YANDEX_AD", "impressionData");
                }
            });
            this.bannerAdView.loadAd(adRequest);
        }

    }

    /**
     * Builds a kind-42 PDF row labelled with a bold prefix and a human-readable size. 1,572,864
     * bytes gives "1.50 Мб", 2,048 gives "2.00 Кб", and 500 gives "500 б". String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    private DrugFormInfoViewLite2.ListItem createPdfItem(PdfFile pdfFile, String prefix) {
        DrugFormInfoViewLite2.ListItem pdfItem = new DrugFormInfoViewLite2.ListItem();
        pdfItem.viewType = 4;
        pdfItem.itemKind = 42;
        pdfItem.text = "<b>" + prefix + "</b>";
        if (pdfFile.size >= 1048576L) {
            pdfItem.text = pdfItem.text + String.format("%.2f Мб", new Object[]{Double.valueOf((double) pdfFile.size / 1048576.0D)});
        } else if (pdfFile.size >= 1024L) {
            pdfItem.text = pdfItem.text + String.format("%.2f Кб", new Object[]{Double.valueOf((double) pdfFile.size / 1024.0D)});
        } else {
            pdfItem.text = pdfItem.text + String.format("%d б", new Object[]{Long.valueOf(pdfFile.size)});
        }

        pdfItem.pdfFile = pdfFile;
        pdfItem.showProgress = false;
        return pdfItem;
    }

    /**
     * Builds a kind-43 row for one file of a server PDF entry, with title and size on separate
     * lines. viewType 41 ties it to the instruction section, whose collapse calls
     * removeItemsOfType(41). registrationNumber lets PdfFilesHolder find the rows again to toggle
     * them.
     */
    private DrugFormInfoViewLite2.ListItem createFileItem(String registrationNumber, FileData fileData, String prefix) {
        DrugFormInfoViewLite2.ListItem itemx = new DrugFormInfoViewLite2.ListItem();
        itemx.viewType = 41;
        itemx.itemKind = 43;
        itemx.text = "<b>" + prefix + "</b><br>";
        itemx.registrationNumber = registrationNumber;
        if (fileData.size >= 1048576) {
            itemx.text = itemx.text + String.format("%.2f Мб", new Object[]{Double.valueOf((double) fileData.size / 1048576.0D)});
        } else if (fileData.size >= 1024) {
            itemx.text = itemx.text + String.format("%.2f Кб", new Object[]{Double.valueOf((double) fileData.size / 1024.0D)});
        } else {
            itemx.text = itemx.text + String.format("%d б", new Object[]{Integer.valueOf(fileData.size)});
        }

        itemx.fileData = fileData;
        itemx.showProgress = false;
        return itemx;
    }

    /**
     * Clickable so taps on empty parts of this view are consumed here rather than passed to views
     * beneath. The list is sized match_parent both ways.
     */
    private void initRecyclerView() {
        this.setClickable(true);
        this.setFitsSystemWindows(true);
        this.recyclerView = new RecyclerView(this.getContext());
        LayoutParams lp = new LayoutParams(-1, -1);
        this.recyclerView.setLayoutParams(lp);
        this.addView(this.recyclerView);
    }

    /**
     * Removes every row whose viewType tag matches and reports them as one range starting at the
     * first match. The single range is accurate only while the tagged rows sit together, as they
     * do when inserted right after their header. Section headers keep the default viewType 0, so
     * they are never matched. For example, tagged rows at 7, 8 and 9 give
     * notifyItemRangeRemoved(7, 3).
     */
    private void removeItemsOfType(int viewType) {
        int removedCount = 0;
        int foundIndex = -1;
        Iterator iterator = this.adapter.mItems.iterator();

        while (iterator.hasNext()) {
            DrugFormInfoViewLite2.ListItem item = (DrugFormInfoViewLite2.ListItem) iterator.next();
            if (item.viewType == viewType) {
                if (foundIndex == -1) {
                    foundIndex = this.adapter.mItems.indexOf(item);
                }

                ++removedCount;
                iterator.remove();
            }
        }

        this.adapter.notifyItemRangeRemoved(foundIndex, removedCount);
    }

    /**
     * Opens a local PDF through a FileProvider content URI, granting read access to the receiving
     * app (flag 1 is FLAG_GRANT_READ_URI_PERMISSION). A chooser is shown; if no app can be started
     * the exception is only logged.
     */
    private void openFile(File pdfFile) {
        Uri pdfUri = FileProvider.getUriForFile(this.getContext(), "ru.telrira.drugs.provider", pdfFile);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.setFlags(1);
        Intent chooser = Intent.createChooser(intent, "Open File");

        try {
            this.getContext().startActivity(chooser);
        } catch (Exception e) {
            Log.e("pdf_file", e.getLocalizedMessage());
        }

    }

    /**
     * Starts both loaders, then rebuilds the whole row list top to bottom and refreshes the
     * adapter in one step. Loader callbacks can arrive later and find their placeholders in this
     * list. The PDF loader keeps its instance with the listener re-set, while the instruction
     * loader is replaced. instructionState gets the new keys but keeps any earlier instruction and
     * state.
     */
    public void showDrugForm(Drug drug, DrugForm drugForm) {
        this.loadBannerAd();
        this.drug = drug;
        this.drugForm = drugForm;
        // formData is dereferenced here without a null check. Registration numbers are collected
        // into a set so repeated numbers are requested only once.
        HashSet<String> registrationNumbers = new HashSet<>();
        Iterator iterator = this.drugForm.formData.iterator();

        while (iterator.hasNext()) {
            FormData formData = (FormData) iterator.next();
            registrationNumbers.add(formData.reg_number);
        }

        this.pdfLoader.setListener(this.pdfListener);
        this.pdfLoader.load(this.getContext(), registrationNumbers);
        InstructionState instructionState1 = new InstructionState();
        instructionState1.drug_str_id = this.drugForm.drug_str_id;
        instructionState1.instruction_key = this.drugForm.instruction_key;
        this.instructionLoader = new InstructionLoader();
        this.instructionLoader.load(instructionState1, this.instructionListener);
        this.instructionState.drug_str_id = this.drugForm.drug_str_id;
        this.instructionState.instruction_key = this.drugForm.instruction_key;
        this.adapter.mItems = new ArrayList();
        // The header row carries the top system inset as extra margin so the first content clears
        // the status area.
        int topMargin = Dimens.topInset;
        DrugFormInfoViewLite2.ListItem headerItem = new DrugFormInfoViewLite2.ListItem();
        headerItem.itemKind = 0;
        headerItem.extraTopMargin = topMargin;
        this.adapter.mItems.add(headerItem);
        DrugFormInfoViewLite2.ListItem drugName = new DrugFormInfoViewLite2.ListItem();
        drugName.itemKind = 45;
        drugName.text = drug.nameRu;
        drugName.textSize = 30;
        drugName.bold = true;
        this.adapter.mItems.add(drugName);
        // One ad row is added when ads are enabled: kind 51 when a third-party ad is configured,
        // otherwise the banner container kind 39.
        if (AdConfig2.isAdsEnabled()) {
            ListItem adItem;
            if (AdConfig.getInstance().getThirdPartyAd() != null) {
                adItem = new DrugFormInfoViewLite2.ListItem();
                adItem.itemKind = 51;
                this.adapter.mItems.add(adItem);
            } else {
                adItem = new DrugFormInfoViewLite2.ListItem();
                adItem.itemKind = 39;
                this.adapter.mItems.add(adItem);
            }
        }

        ListItem pos;
        ListItem inn = new ListItem();
        inn.itemKind = 45;
        inn.text = drugForm.composition_name_ru;
        inn.textSize = 22;
        inn.showIcon = false;
        inn.bold = true;
        this.adapter.mItems.add(inn);
        // An inactive form gets a kind-38 notice row right under the composition name.
        if (!this.drugForm.is_active) {
            pos = new ListItem();
            pos.itemKind = 38;
            this.adapter.mItems.add(pos);
        }

        // The reference-status row is a kind-31 link with linkType 37. Its tap opens reference
        // information instead of a link string.
        if (drugForm.is_reference) {
            pos = new ListItem();
            pos.itemKind = 31;
            pos.value = "Референтный";
            pos.moleculeId = 1;
            pos.showIcon = false;
            pos.linkType = 37;
            this.adapter.mItems.add(pos);
        }

        // Each non-null molecule becomes an HTML anchor link row. For example, id 12 with names R
        // and E gives `<a href="molecule_id=12">R<br><small>E</small></a>`, and the English line
        // is omitted when empty. A tap sends "molecule_id=" plus the id.
        if (drugForm.molecules != null && drugForm.molecules.size() > 0) {
            ListItem moleculesHeader = new ListItem();
            moleculesHeader.itemKind = 46;
            moleculesHeader.text = "<b>МНН/Активное вещество</b>:";
            moleculesHeader.textSize = 22;
            this.adapter.mItems.add(moleculesHeader);
            Iterator moleculeIterator = drugForm.molecules.iterator();

            while (moleculeIterator.hasNext()) {
                Molecule molecule = (Molecule) moleculeIterator.next();
                if (molecule == null) {
                    continue;
                }
                String moleculeLink = "<a href=\"molecule_id=" + molecule.molecule_id + "\">" + molecule.molecule_ru;
                if (!TextUtils.isEmpty(molecule.molecule_en)) {
                    moleculeLink = moleculeLink + "<br><small>" + molecule.molecule_en + "</small>";
                }

                moleculeLink = moleculeLink + "</a>";
                ListItem moleculeItem = new ListItem();
                moleculeItem.itemKind = 31;
                moleculeItem.value = moleculeLink;
                moleculeItem.moleculeId = molecule.molecule_id;
                moleculeItem.showIcon = false;
                moleculeItem.linkType = 2;
                this.adapter.mItems.add(moleculeItem);
            }
        }

        // Shown when atc_info is non-empty, with rows taken from the atc list. For an entry with
        // id A01, the text is "A01 ru <small>(en)</small>", or "A01 en" when the Russian name is
        // empty. The link uses the entry's _id, not its code.
        if (!TextUtils.isEmpty(drugForm.atc_info)) {
            ListItem atcHeader = new ListItem();
            atcHeader.itemKind = 30;
            atcHeader.text = "АТХ";
            atcHeader.textSize = 22;
            this.adapter.mItems.add(atcHeader);
            Iterator atcIterator = drugForm.atc.iterator();

            while (atcIterator.hasNext()) {
                RefBookItem atcItem = (RefBookItem) atcIterator.next();
                if (atcItem == null) {
                    continue;
                }
                String atcText;
                if (!TextUtils.isEmpty(atcItem.ru)) {
                    atcText = atcItem.id + " " + atcItem.ru + " <small>(" + atcItem.en + ")</small>";
                } else {
                    atcText = atcItem.id + " " + atcItem.en;
                }

                ListItem atcLink = new ListItem();
                atcLink.itemKind = 31;
                atcLink.value = atcText;
                atcLink.moleculeId = atcItem._id;
                atcLink.showIcon = false;
                atcLink.linkType = 28;
                this.adapter.mItems.add(atcLink);
            }
        }

        // Production starts collapsed, so buildFormDataItems returns nothing here and only the
        // header is added. Rows appear when the header is tapped.
        if (this.drugForm.formData != null && this.drugForm.formData.size() > 0) {
            this.formExpanded = false;
            pos = new ListItem();
            pos.itemKind = 27;
            pos.text = "Производство";
            pos.expanded = this.formExpanded;
            pos.value = "";
            this.adapter.mItems.add(pos);
            ArrayList<ListItem> formDataItems = this.buildFormDataItems();
            this.adapter.mItems.addAll(formDataItems);
        }

        // The substance-manufacturer section likewise starts collapsed with only its header
        // present.
        if (this.drugForm.fsManufacturersArray != null && this.drugForm.fsManufacturersArray.size() > 0) {
            this.manufacturerExpanded = false;
            pos = new ListItem();
            pos.itemKind = 32;
            pos.text = "Производство субстанции";
            pos.expanded = this.manufacturerExpanded;
            pos.value = "";
            this.adapter.mItems.add(pos);
            ArrayList<ListItem> manufacturerItems = this.buildFsManufacturerItems();
            this.adapter.mItems.addAll(manufacturerItems);
        }

        // The instruction header is always present. Its children depend on instructionExpanded
        // from before this call, and when they are built here they include the full PDF set.
        pos = new ListItem();
        pos.itemKind = 4;
        pos.text = this.getContext().getString(2131820666);
        pos.expanded = this.instructionExpanded;
        pos.value = "";
        this.adapter.mItems.add(pos);
        ArrayList<ListItem> instructionItems = this.buildInstructionItems(true);
        this.adapter.mItems.addAll(instructionItems);
        // Each analog row may carry a group header text. For example, the list [active, active,
        // inactive] gives "Аналоги", null, and then the withdrawn-from-sale header. A first analog
        // that is inactive starts directly with the withdrawn header. indexOf returns the first
        // equal element, so equal entries in the list share one index.
        if (drugForm.analogs != null) {
            Iterator analogIterator = drugForm.analogs.iterator();

            while (analogIterator.hasNext()) {
                Drug analog = (Drug) analogIterator.next();
                int currentIndex = drugForm.analogs.indexOf(analog);
                // a header is shown before the first analog and where the active state changes
                String headerText = "Аналоги, выведенные из продажи";
                if (currentIndex == 0) {
                    if (analog.is_active) {
                        headerText = "Аналоги";
                    }
                } else {
                    Drug previousDrug = (Drug) drugForm.analogs.get(drugForm.analogs.indexOf(analog) - 1);
                    if (previousDrug.is_active == analog.is_active) {
                        headerText = null;
                    }
                }

                ListItem analogItem = new ListItem();
                analogItem.itemKind = 25;
                analogItem.text = headerText;
                analogItem.value = analog.nameRu;
                analogItem.drug = analog;
                // showProgress is true only on the last analog row, and DrugHolder passes it on to
                // the item view.
                analogItem.showProgress = drugForm.analogs.size() - 1 == drugForm.analogs.indexOf(analog);
                this.adapter.mItems.add(analogItem);
            }
        }

        // With no analogs, an emphasized "Аналоги" header is followed by a text row saying the
        // drug has no full analogs.
        if (drugForm.analogs == null || drugForm.analogs.size() == 0) {
            pos = new ListItem();
            pos.itemKind = 30;
            pos.text = "Аналоги";
            pos.emphasized = true;
            pos.bold = true;
            pos.value = "";
            this.adapter.mItems.add(pos);
            pos = new ListItem();
            pos.itemKind = 46;
            pos.text = "У данного лекарственного средства отсутствуют полные аналоги по форме выпуска и активному веществу.\n\n";
            pos.primaryText = false;
            this.adapter.mItems.add(pos);
        }

        // A footer row closes the list. notifyDataSetChanged is used because the whole list was
        // replaced.
        pos = new ListItem();
        pos.itemKind = 36;
        this.adapter.mItems.add(pos);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Applies a loader result for this form's instruction. The first non-loading, non-error result
     * replaces the kind-5 placeholder with the built rows; while the state stays 1 or 3, the
     * placeholder is only redrawn. Results for other keys skip this part. The kind-26 report row
     * is refreshed after every call.
     */
    public void onInstructionStateChanged(InstructionState instructionState) {
        int found;
        if (this.drugForm.instruction_key.equals(instructionState.instruction_key)) {
            // a loaded instruction is not replaced by a later non-loaded state
            if (this.instructionState.state == 2 && instructionState.state != 2) {
                return;
            }

            // State 2 is the loaded state that the guard above protects, so the loaded record is
            // copied into the shared instructionState.
            if (instructionState.state == 2) {
                this.instructionState.instruction = instructionState.instruction;
            }

            this.instructionState.instruction = instructionState.instruction;
            this.instructionState.state = instructionState.state;
            // The placeholder is replaced only if it is in the list. When the section is collapsed
            // it is not, and the new state is simply read on the next expand.
            if (this.instructionState.state != 1 && this.instructionState.state != 3) {
                found = 0;

                for (Iterator iterator = this.adapter.mItems.iterator(); iterator.hasNext(); ++found) {
                    DrugFormInfoViewLite2.ListItem listItem = (DrugFormInfoViewLite2.ListItem) iterator.next();
                    if (listItem.itemKind == 5) {
                        this.adapter.mItems.remove(found);
                        this.adapter.notifyItemRemoved(found);
                        ArrayList<ListItem> updatedItems = this.buildInstructionItems(false);
                        this.adapter.mItems.addAll(found, updatedItems);
                        this.adapter.notifyItemRangeInserted(found, updatedItems.size());
                        // Redraws the row that now follows the inserted block, as pdfListener does
                        // for its own splice.
                        this.adapter.notifyItemChanged(found + updatedItems.size());
                        break;
                    }
                }
            } else {
                found = 0;

                for (Iterator iterator = this.adapter.mItems.iterator(); iterator.hasNext(); ++found) {
                    DrugFormInfoViewLite2.ListItem listItem = (DrugFormInfoViewLite2.ListItem) iterator.next();
                    if (listItem.itemKind == 5) {
                        this.adapter.notifyItemChanged(found);
                        break;
                    }
                }
            }
        }

        // Locates the report row; if none is found, the index equals the list size.
        found = 0;

        for (Iterator iterator = this.adapter.mItems.iterator(); iterator.hasNext(); ++found) {
            DrugFormInfoViewLite2.ListItem li = (DrugFormInfoViewLite2.ListItem) iterator.next();
            if (li.itemKind == 26) {
                break;
            }
        }

        this.adapter.notifyItemChanged(found);
    }

    /**
     * Redraws every kind-43 file row whose file name matches, while the instruction section is
     * expanded. FileHolder.bindItem then fetches the current FileData from dataManager.files, so
     * progress and local state update.
     */
    private void refreshFileItem(FileData fileData) {
        if (this.instructionExpanded) {
            Iterator iterator = this.adapter.mItems.iterator();

            while (true) {
                ListItem listItem;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        listItem = (ListItem) iterator.next();
                    } while (listItem.itemKind != 43);
                } while (listItem.fileData == null);

                if (listItem.fileData.fileName.equals(fileData.fileName)) {
                    this.adapter.notifyItemChanged(this.adapter.mItems.indexOf(listItem));
                }
            }
        }
    }

    /**
     * Handles an event for a PDF of this form's instruction while the section is expanded. A row
     * with the same md5 is redrawn. When the event's file is now local, another PDF row is dropped
     * and the file becomes the instruction's local_pdf. For example, with a local row A and a
     * network row B, a finished download of B redraws B and removes A. The removal waits until
     * after the loop so the iterator is not disturbed, and only the last such row is removed.
     */
    private void refreshPdfItem(PdfFile pdfFile) {
        DrugFormInfoViewLite2.ListItem listItemForRemoving = null;
        if (this.drugForm.instruction_key.equals(pdfFile.key) && this.instructionExpanded) {
            Iterator iterator = this.adapter.mItems.iterator();

            while (iterator.hasNext()) {
                DrugFormInfoViewLite2.ListItem listItem = (DrugFormInfoViewLite2.ListItem) iterator.next();
                if (listItem.itemKind == 42) {
                    if (listItem.pdfFile == null) {
                        continue;
                    }

                    if (listItem.pdfFile.md5.equals(pdfFile.md5)) {
                        this.adapter.notifyItemChanged(this.adapter.mItems.indexOf(listItem));
                    } else if (pdfFile.isLocalFileExists) {
                        this.instructionState.instruction.local_pdf = pdfFile;
                        listItemForRemoving = listItem;
                    }
                }
            }
        }

        if (listItemForRemoving != null) {
            int i = this.adapter.mItems.indexOf(listItemForRemoving);
            this.adapter.mItems.remove(listItemForRemoving);
            this.adapter.notifyItemRemoved(i);
        }

    }

    /**
     * Public entry points for download events. Update, removal and progress are all handled by
     * redrawing the matching rows.
     */
    public void onFileUpdated(FileData fileData) {
        this.refreshFileItem(fileData);
    }

    public void onPdfUpdated(PdfFile pdfFile) {
        this.refreshPdfItem(pdfFile);
    }

    public void onFileRemoved(FileData fileData) {
        this.refreshFileItem(fileData);
    }

    public void onPdfRemoved(PdfFile pdfFile) {
        this.refreshPdfItem(pdfFile);
    }

    public void onFileProgress(FileData fileData) {
        this.refreshFileItem(fileData);
    }

    public void onPdfProgress(PdfFile pdfFile) {
        this.refreshPdfItem(pdfFile);
    }

    /**
     * After 300 ms on the calling thread's Looper, redraws the top header and, if ads are now
     * disabled, removes the first kind-39 banner row. A kind-51 ad row is left in place. Any
     * exception during the update is swallowed.
     */
    public void refreshAfterDelay() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DrugFormInfoViewLite2.this.adapter.notifyItemChanged(0);
                    if (!AdConfig2.isAdsEnabled()) {
                        int i = 0;
                        Iterator iterator = DrugFormInfoViewLite2.this.adapter.mItems.iterator();

                        // ads are off now: drop the banner row
                        while (iterator.hasNext()) {
                            DrugFormInfoViewLite2.ListItem sr = (DrugFormInfoViewLite2.ListItem) iterator.next();
                            if (sr.itemKind == 39) {
                                DrugFormInfoViewLite2.this.adapter.mItems.remove(i);
                                DrugFormInfoViewLite2.this.adapter.notifyItemRemoved(i);
                                break;
                            }

                            ++i;
                        }

                        return;
                    }

                } catch (Exception ignored) {
                }
            }
        }, 300L);
    }

    /**
     * Returns the composition name once a form is shown, or an empty string before that.
     */
    public CharSequence getTitle() {
        return this.drugForm != null ? this.drugForm.composition_name_ru : "";
    }

    /**
     * One list row. Only the fields its holder reads matter: text and value often hold HTML, and
     * moleculeId also carries the FTG or ATC id for link rows.
     */
    private class ListItem {
        // section the row belongs to; rows of a collapsed section are removed by it
        int viewType;
        /**
         * Used as the RecyclerView view type, so it picks the holder class. Rows built by addItem
         * and the instruction builders share a viewType tag but differ here.
         */
        int itemKind;
        String text;
        int textSize;
        public int extraTopMargin = 0;
        public boolean bold = false;
        public boolean expanded = false;
        public boolean emphasized;
        String value;
        Drug drug;
        DrugForm drugForm;
        public boolean showIcon = true;
        int moleculeId;
        public FileData fileData;
        public PdfFile pdfFile;
        public PdfData pdfData;
        /**
         * Chooses the action and styling of a kind-31 link row in LinkHolder: 2, 28 and 29 open
         * molecule, ATC or FTG links; 37 opens reference info; 48 opens the brand site.
         */
        int linkType;
        public boolean pdfLoading;
        boolean showProgress;
        public String registrationNumber;
        /**
         * TextHolder picks the alternate text color when this is true, otherwise the normal one.
         * It defaults to false.
         */
        public boolean primaryText;

        /**
         * Rows that set no size get 24.
         */
        private ListItem() {
            this.textSize = 24;
            this.emphasized = false;
        }
    }

    /**
     * Maps rows to holders by itemKind. The outer class replaces and edits mItems directly and
     * sends the notify calls itself. Each holder keeps the row it last bound so its click handlers
     * act on that row.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugFormInfoViewLite2.DrugsAdapter.BaseHolder> {
        private boolean mShowHeaders;
        private ArrayList<DrugFormInfoViewLite2.ListItem> mItems = new ArrayList();

        public DrugsAdapter(boolean showHeaders) {
            this.mShowHeaders = showHeaders;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return this.mItems == null ? 0 : this.mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ((DrugFormInfoViewLite2.ListItem) this.mItems.get(position)).itemKind;
        }

        @Override
        public void onBindViewHolder(DrugFormInfoViewLite2.DrugsAdapter.BaseHolder holder, int position) {
            holder.bindItem(this.mItems.get(position));
        }

        /**
         * Several kinds share a holder: 46 and 50 use TextHolder; 4, 27 and 32 use SectionHolder;
         * 42 and 43 use FileHolder; 5 and 49 use RetryHolder. Any kind not listed, such as the
         * instruction sections 6 to 24, 33, 34 and 47, falls through to ExpandableHolder.
         */
        @Override
        public DrugFormInfoViewLite2.DrugsAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.LayoutParams cardLayoutParams;

            if (viewType == 0) {
                PremiumHeaderView premiumView = new PremiumHeaderView(DrugFormInfoViewLite2.this.getContext());
                return new PremiumHolder(premiumView);
            } else if (viewType == 45) {
                BoldTextView boldTextView = new BoldTextView(DrugFormInfoViewLite2.this.getContext());
                RecyclerView.LayoutParams params1 = new RecyclerView.LayoutParams(-1, -2);
                boldTextView.setLayoutParams(params1);
                return new TitleHolder(boldTextView);
            } else if (viewType != 46 && viewType != 50) {
                if (viewType == 40) {
                    SubtitleItemView li = new SubtitleItemView(DrugFormInfoViewLite2.this.getContext());
                    return new SubtitleHolder(li);
                } else if (viewType == 38) {
                    NotActiveTitleView na = new NotActiveTitleView(DrugFormInfoViewLite2.this.getContext());
                    return new NotActiveHolder(na);
                } else if (viewType == 35) {
                    BlockView bv = new BlockView(DrugFormInfoViewLite2.this.getContext(), true);
                    return new BlockHolder(bv);
                } else if (viewType == 36) {
                    FooterView v3 = new FooterView(DrugFormInfoViewLite2.this.getContext());
                    return new EmptyHolder(v3);
                } else if (viewType == 39) {
                    AdContainerView bv = new AdContainerView(DrugFormInfoViewLite2.this.getContext(), 50);
                    return new AdViewHolder(bv);
                } else if (viewType == 51) {
                    // If inflating or configuring the third-party ad view fails, the row falls
                    // back to the banner container, so a kind-51 row can end up bound by
                    // AdViewHolder.
                    try {
                        ThirdPartyAdView adView = (ThirdPartyAdView) LayoutInflater.from(DrugFormInfoViewLite2.this.getContext()).inflate(2131492915, (ViewGroup) null);
                        adView.setTrackingData(AdConstants.trackingSource, DrugFormInfoViewLite2.this.drug.nameRu, DrugFormInfoViewLite2.this.drugForm.composition_name_ru, "");
                        return new SelfAdViewHolder(adView);
                    } catch (Exception e) {
                        AdContainerView rbV = new AdContainerView(DrugFormInfoViewLite2.this.getContext(), 50);
                        return new AdViewHolder(rbV);
                    }
                } else if (viewType == 26) {
                    GrlsReportView grv = new GrlsReportView(DrugFormInfoViewLite2.this.getContext());
                    return new GrlsHolder(grv);
                } else if (viewType == 25) {
                    DrugItemView2 dv = new DrugItemView2(DrugFormInfoViewLite2.this.getContext());
                    cardLayoutParams = new RecyclerView.LayoutParams(-1, -2);
                    dv.setLayoutParams(cardLayoutParams);
                    return new DrugHolder(dv);
                } else if (viewType == 41) {
                    PdfDataView pdfDataView = new PdfDataView(DrugFormInfoViewLite2.this.getContext());
                    return new PdfFilesHolder(pdfDataView);
                } else if (viewType == 42) {
                    FileItemView itemView = new FileItemView(DrugFormInfoViewLite2.this.getContext());
                    return new FileHolder(itemView);
                } else if (viewType == 43) {
                    FileItemView itemView = new FileItemView(DrugFormInfoViewLite2.this.getContext());
                    return new FileHolder(itemView);
                } else if (viewType == 44) {
                    AddInstructionView aiv = new AddInstructionView(DrugFormInfoViewLite2.this.getContext());
                    cardLayoutParams = new RecyclerView.LayoutParams(-1, -2);
                    aiv.setLayoutParams(cardLayoutParams);
                    return new ReportButtonHolder(aiv);
                } else if (viewType == 30) {
                    TitleTextView thv = new TitleTextView(DrugFormInfoViewLite2.this.getContext());
                    cardLayoutParams = new RecyclerView.LayoutParams(-1, -2);
                    thv.setLayoutParams(cardLayoutParams);
                    return new HeaderHolder(thv);
                } else if (viewType != 4 && viewType != 27 && viewType != 32) {
                    if (viewType == 31) {
                        LinkItemView linkView = new LinkItemView(DrugFormInfoViewLite2.this.getContext(), false, (Drawable) null);
                        return new LinkHolder(linkView);
                    } else if (viewType != 5 && viewType != 49) {
                        ExpandableView2 ev = new ExpandableView2(DrugFormInfoViewLite2.this.getContext(), DrugFormInfoViewLite2.this.clickListener);
                        return new ExpandableHolder(ev);
                    } else {
                        RetryView rv = new RetryView(DrugFormInfoViewLite2.this.getContext());
                        cardLayoutParams = new RecyclerView.LayoutParams(-1, -2);
                        rv.setLayoutParams(cardLayoutParams);
                        return new RetryHolder(rv);
                    }
                } else {
                    GroupHeaderView v = new GroupHeaderView(DrugFormInfoViewLite2.this.getContext());
                    DrugFormInfoViewLite2.DrugsAdapter.SectionHolder sholder = new SectionHolder(v);
                    cardLayoutParams = new RecyclerView.LayoutParams(-1, -2);
                    v.setLayoutParams(cardLayoutParams);
                    return sholder;
                }
            } else {
                TextItemView tv = new TextItemView(DrugFormInfoViewLite2.this.getContext());
                cardLayoutParams = new RecyclerView.LayoutParams(-1, -2);
                tv.setLayoutParams(cardLayoutParams);
                return new TextHolder(tv);
            }
        }

        /**
         * Shows the inactive-form notice with 16 dp side margins, reapplied on every bind. hidden
         * is read at bind time to choose between GONE and VISIBLE.
         */
        class NotActiveHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            NotActiveTitleView view;
            boolean hidden;
            DrugFormInfoViewLite2.ListItem item;

            NotActiveHolder(NotActiveTitleView v) {
                super(v);
                this.view = v;
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.getNotActiveTitleView().setVisibility(this.hidden ? 8 : 0);
                ViewGroup.MarginLayoutParams inlp = new ItemLayout.LayoutParams(-1, -2);
                inlp.setMargins(Dimens.dp(16), Dimens.dp(0), Dimens.dp(16), Dimens.dp(0));
                this.view.getNotActiveTitleView().setLayoutParams(inlp);
            }
        }

        /**
         * Sets the row text and chooses the color by primaryText on every bind, because recycled
         * views would otherwise keep the previous row's color.
         */
        class TextHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            TextItemView view;
            DrugFormInfoViewLite2.ListItem item;

            TextHolder(TextItemView v) {
                super(v);
                this.view = v;
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.set(item.text);
                if (this.item.primaryText) {
                    this.view.textView.setTextColor(ThemeColors.getAltTextColor());
                } else {
                    this.view.textView.setTextColor(ThemeColors.getTextColor());
                }

            }
        }

        /**
         * Applies size, top margin and weight from the row. The bold flag selects style 1
         * (Typeface.BOLD); otherwise the medium family is used with style 0.
         */
        class TitleHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            BoldTextView view;
            DrugFormInfoViewLite2.ListItem item;

            TitleHolder(BoldTextView v) {
                super(v);
                this.view = v;
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.set(item.text);
                this.view.getTitleView().setTextSize((float) this.item.textSize);
                this.view.setExtraTopMargin(this.item.extraTopMargin);
                if (this.item.bold) {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-normal", 1));
                } else {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-medium", 0));
                }

            }
        }

        /**
         * Shows a titled text section that opens and closes on tap. The tap flips the row's
         * expanded flag and redraws the row after 100 ms when opening or 200 ms when closing. The
         * position is read when the delayed task runs, so rows shifted in the meantime are
         * handled.
         */
        class ExpandableHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            ExpandableView2 view;

            ExpandableHolder(ExpandableView2 view) {
                super(view);
                this.view = view;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ExpandableHolder.this.item != null && ExpandableHolder.this.view.isExpandable()) {
                            DrugFormInfoViewLite2.ListItem sr = ExpandableHolder.this.item;
                            sr.expanded = !sr.expanded;
                            ExpandableHolder.this.view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ExpandableHolder.this.adapter().notifyItemChanged(ExpandableHolder.this.getAdapterPosition());
                                }
                            }, ExpandableHolder.this.item.expanded ? 100L : 200L);
                        }

                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                boolean showIndicator = true;
                int itemKind = item.itemKind;
                // These kinds get no expand indicator. 33 and 34 are the untitled manufacturer and
                // FormData rows, which addItem already marks expanded.
                if (itemKind == 1 || itemKind == 2 || itemKind == 28 || itemKind == 29 || itemKind == 3 || itemKind == 34 || itemKind == 33) {
                    showIndicator = false;
                }

                // Kinds 6 to 24 and 47 are exactly the instruction sections added by
                // buildInstructionItems, so they get the instruction styling.
                boolean applyInstructionStyle = itemKind >= 6 && itemKind <= 24 || itemKind == 47;
                this.view.bind(showIndicator, item.text, item.value, applyInstructionStyle, item.showIcon, false);
                this.view.setContentVisible(item.expanded);
            }

            final DrugFormInfoViewLite2.DrugsAdapter adapter() {
                return DrugFormInfoViewLite2.DrugsAdapter.this;
            }
        }

        /**
         * The PDF request row. Its button scrolls the list so the kind-26 report row sits 160 dp
         * below the top; the request itself is made from that row. The label comes from
         * buildPdfItems.
         */
        class ReportButtonHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            AddInstructionView view;

            ReportButtonHolder(AddInstructionView v) {
                super(v);
                this.view = v;
                v.getReportAddingInstructionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int instructionPosition = 0;

                        for (Iterator iterator = DrugFormInfoViewLite2.this.adapter.mItems.iterator(); iterator.hasNext(); ++instructionPosition) {
                            DrugFormInfoViewLite2.ListItem sr = (DrugFormInfoViewLite2.ListItem) iterator.next();
                            if (sr.itemKind == 26) {
                                break;
                            }
                        }

                        DrugFormInfoViewLite2.this.layoutManager.scrollToPositionWithOffset(instructionPosition, Dimens.dp(160));
                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.getReportAddingInstructionButton().setText(this.item.text);
            }
        }

        /**
         * One server PDF entry. Tapping it shows or hides its file rows directly below it.
         */
        class PdfFilesHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            PdfDataView view;

            PdfFilesHolder(PdfDataView v) {
                super(v);
                this.view = v;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = PdfFilesHolder.this.getAdapterPosition();
                        if (PdfFilesHolder.this.item.pdfData != null) {
                            // the file rows of this registration are toggled: removed if shown, added otherwise
                            boolean containsItem = false;
                            DrugFormInfoViewLite2.ListItem sr;
                            Iterator instruction = PdfFilesHolder.this.adapter().owner().adapter.mItems.iterator();

                            while (instruction.hasNext()) {
                                sr = (DrugFormInfoViewLite2.ListItem) instruction.next();
                                if (sr.itemKind == 43 && sr.registrationNumber == PdfFilesHolder.this.item.pdfData.registration_number) {
                                    containsItem = true;
                                    break;
                                }
                            }

                            // The matching file rows are removed and reported as one range
                            // starting at the first match, which holds because they were inserted
                            // together under the entry.
                            if (containsItem) {
                                int removedCount = 0;
                                int foundIndex = -1;
                                Iterator itemIterator = DrugFormInfoViewLite2.this.adapter.mItems.iterator();

                                while (itemIterator.hasNext()) {
                                    sr = (DrugFormInfoViewLite2.ListItem) itemIterator.next();
                                    if (sr.itemKind == 43 && sr.registrationNumber == PdfFilesHolder.this.item.pdfData.registration_number) {
                                        if (foundIndex == -1) {
                                            foundIndex = PdfFilesHolder.this.adapter().owner().adapter.mItems.indexOf(sr);
                                        }

                                        ++removedCount;
                                        itemIterator.remove();
                                    }
                                }

                                DrugFormInfoViewLite2.this.adapter.notifyItemRangeRemoved(foundIndex, removedCount);
                            } else {
                                // Files listed in pdfData.files without a files_data entry are
                                // skipped. A missing title falls back to the file name, and
                                // fileName is set on the FileData so refreshFileItem and
                                // FileHolder can match it. Each row goes right after the previous
                                // one: an entry at 8 with two files puts them at 9 and 10.
                                Iterator fileIterator = PdfFilesHolder.this.item.pdfData.files.iterator();

                                while (fileIterator.hasNext()) {
                                    String fileName = (String) fileIterator.next();
                                    if (PdfFilesHolder.this.item.pdfData.files_data.containsKey(fileName)) {
                                        if (TextUtils.isEmpty(PdfFilesHolder.this.item.pdfData.files_data.get(fileName).title)) {
                                            PdfFilesHolder.this.item.pdfData.files_data.get(fileName).title = fileName;
                                        }

                                        FileData fileDataItem = PdfFilesHolder.this.item.pdfData.files_data.get(fileName);
                                        fileDataItem.fileName = fileName;
                                        DrugFormInfoViewLite2.ListItem fileItem = PdfFilesHolder.this.adapter().owner().createFileItem(PdfFilesHolder.this.item.pdfData.registration_number, fileDataItem, PdfFilesHolder.this.item.pdfData.files_data.get(fileName).title);
                                        ++position;
                                        DrugFormInfoViewLite2.this.adapter.mItems.add(position, fileItem);
                                        DrugFormInfoViewLite2.this.adapter.notifyItemRangeInserted(position, 1);
                                    }
                                }
                            }
                        }

                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.bind(item.text, false, false, 0, false);
            }

            final DrugFormInfoViewLite2.DrugsAdapter adapter() {
                return DrugFormInfoViewLite2.DrugsAdapter.this;
            }
        }

        /**
         * Serves both PDF rows (kind 42, pdfFile) and file rows (kind 43, fileData). A tap opens a
         * local copy from the app's external "files" directory, cancels a download in progress, or
         * starts one. Taps do nothing while callback is null.
         */
        class FileHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            FileItemView view;

            FileHolder(FileItemView v) {
                super(v);
                this.view = v;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrugFormInfoViewLite2.this.callback != null) {
                            if (FileHolder.this.item.itemKind == 43) {
                                if (FileHolder.this.item.fileData.isLocalFileExists) {
                                    File pdfFile = new File(DrugFormInfoViewLite2.this.getContext().getExternalFilesDir("files"), FileHolder.this.item.fileData.fileName);
                                    DrugFormInfoViewLite2.this.openFile(pdfFile);
                                } else if (FileHolder.this.item.fileData.isDownloading) {
                                    App.instance.get().dataManager.cancelFileDownload(FileHolder.this.item.fileData);
                                } else {
                                    App.instance.get().dataManager.downloadFile(FileHolder.this.item.fileData);
                                }
                            } else if (FileHolder.this.item.pdfFile.isLocalFileExists) {
                                // Local instruction PDFs are stored under their md5 with a .pdf
                                // extension, while server files keep their own names.
                                File pdfFile = new File(DrugFormInfoViewLite2.this.getContext().getExternalFilesDir("files"), FileHolder.this.item.pdfFile.md5 + ".pdf");
                                DrugFormInfoViewLite2.this.openFile(pdfFile);
                            } else if (FileHolder.this.item.pdfFile.isDownloading) {
                                App.instance.get().dataManager.cancelPdfDownload(FileHolder.this.item.pdfFile);
                            } else {
                                App.instance.get().dataManager.downloadPdf(FileHolder.this.item.pdfFile);
                            }
                        }

                    }
                });
            }

            /**
             * Before drawing, the row's FileData or PdfFile is swapped for the dataManager's
             * current object with the same key, when present. Progress and local state therefore
             * come from the download manager, and the row keeps that object afterwards.
             */
            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                if (this.item.itemKind == 43) {
                    if (App.instance.get().dataManager.files.containsKey(this.item.fileData.fileName)) {
                        this.item.fileData = App.instance.get().dataManager.files.get(this.item.fileData.fileName);
                    }

                    this.view.bind(this.item.text, this.item.fileData.isLocalFileExists, this.item.fileData.isDownloading, this.item.fileData.progress, this.item.showProgress);
                } else {
                    if (App.instance.get().dataManager.pdfFiles.containsKey(this.item.pdfFile.md5)) {
                        this.item.pdfFile = App.instance.get().dataManager.pdfFiles.get(this.item.pdfFile.md5);
                    }

                    this.view.bind(this.item.text, this.item.pdfFile.isLocalFileExists, this.item.pdfFile.isDownloading, this.item.pdfFile.progress, this.item.showProgress);
                }

            }
        }

        /**
         * An analog drug card. A tap sends the row's drug to the callback.
         */
        class DrugHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            DrugItemView2 view;

            DrugHolder(DrugItemView2 view) {
                super(view);
                this.view = view;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrugFormInfoViewLite2.this.callback != null) {
                            DrugFormInfoViewLite2.this.callback.openDrug(DrugHolder.this.item.drug);
                        }

                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                String itemName = "";
                String itemPrice = "";
                if (this.item.drug != null) {
                    itemName = this.item.drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                // A price shows only for active drugs with at least one positive bound. A missing
                // bound is copied from the other, so 0..350 becomes 350..350 before formatting.
                // This writes back into the Drug object itself.
                if ((this.item.drug.priceFrom.intValue() > 0 || this.item.drug.priceTo.intValue() > 0) && this.item.drug.is_active) {
                    if (this.item.drug.priceFrom.intValue() == 0) {
                        this.item.drug.priceFrom = this.item.drug.priceTo;
                    }

                    if (this.item.drug.priceTo.intValue() == 0) {
                        this.item.drug.priceTo = this.item.drug.priceFrom;
                    }

                    itemPrice = PriceFormatter.formatPriceRange(this.item.drug) + " руб.";
                }

                this.view.bind(this.item.text, itemName, this.item.value, itemPrice, this.item.drug.is_reference, item.showProgress);
            }
        }

        /**
         * Shows prompts to request an instruction or a PDF. The register-search button stays
         * hidden, but when tapped it builds a search URL from the URL-encoded drug name and passes
         * it to the callback.
         */
        class GrlsHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            GrlsReportView view;
            DrugFormInfoViewLite2.ListItem item;

            GrlsHolder(GrlsReportView v) {
                super(v);
                this.view = v;
                this.view.getTitleView().setTextColor(ThemeColors.getTextColor());
                this.view.getTitleView().setVisibility(8);
                this.view.getGrlsButton().setVisibility(8);
                this.view.getGrlsButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "https://grls.rosminzdrav.ru/GRLS.aspx?RegNumber=&MnnR=&lf=&TradeNmR=" + Uri.encode(DrugFormInfoViewLite2.this.drug.nameRu) + "&OwnerName=&MnfOrg=&MnfOrgCountry=&isfs=0&isND=-1&regtype=&pageSize=10&order=RegDate&orderType=desc&pageNum=1";
                        DrugFormInfoViewLite2.this.callback.openUrl(url);
                    }
                });
                // Requests a PDF when the instruction has none and a full instruction when it is
                // marked as missing; both can fire on one tap. The row is then redrawn so bindItem
                // sees the sha1 in the requested sets and hides the button.
                this.view.getReportAddingInstructionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrugFormInfoViewLite2.this.instructionState.instruction.pdf == null) {
                            Analytics.logPdfRequest(DrugFormInfoViewLite2.this.drug.str_id, DrugFormInfoViewLite2.this.drug.nameRu, DrugFormInfoViewLite2.this.drugForm.composition_name_ru, DrugFormInfoViewLite2.this.drugForm.instruction_key);
                            App.instance.get().dataManager.requestPdf(DrugFormInfoViewLite2.this.drugForm.instruction_key);
                        }

                        if (!DrugFormInfoViewLite2.this.instructionState.instruction.exists) {
                            Analytics.logInstructionRequest(DrugFormInfoViewLite2.this.drug.str_id, DrugFormInfoViewLite2.this.drug.nameRu, DrugFormInfoViewLite2.this.drugForm.composition_name_ru, DrugFormInfoViewLite2.this.drugForm.instruction_key);
                            App.instance.get().dataManager.requestInstruction(DrugFormInfoViewLite2.this.drugForm.instruction_key);
                        }

                        DrugFormInfoViewLite2.this.adapter.notifyItemChanged(GrlsHolder.this.getAdapterPosition());
                    }
                });
            }

            /**
             * All report views start hidden on each bind, then one of two cases fills them. A
             * missing instruction shows a waiting or request message. An existing instruction
             * without a PDF, whose PDF list loaded empty, shows the PDF request message. The
             * button stays visible only until the sha1 is in the matching requested set.
             */
            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.getReportTitleView().setVisibility(8);
                this.view.getReportSubtitleView().setVisibility(8);
                this.view.getReportAddingInstructionButton().setVisibility(8);
                if (DrugFormInfoViewLite2.this.instructionState != null && DrugFormInfoViewLite2.this.instructionState.instruction != null) {
                    if (!DrugFormInfoViewLite2.this.instructionState.instruction.exists) {
                        if (App.instance.get().dataManager.requestedInstructions.contains(DrugFormInfoViewLite2.this.instructionState.instruction.sha1)) {
                            this.view.getReportTitleView().setText("Ожидание инструкции");
                            this.view.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                        } else {
                            if (DrugFormInfoViewLite2.this.instructionState.instruction.pdf != null) {
                                this.view.getReportTitleView().setText("Инструкция с разбивкой по разделам ожидает добавления");
                            } else {
                                this.view.getReportTitleView().setText("Инструкция ожидает добавления");
                            }

                            this.view.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                        }

                        this.view.getReportSubtitleView().setVisibility(0);
                        this.view.getReportTitleView().setVisibility(0);
                        this.view.getReportAddingInstructionButton().setText("Хочу раньше");
                        this.view.getReportAddingInstructionButton().setVisibility(!App.instance.get().dataManager.requestedInstructions.contains(DrugFormInfoViewLite2.this.instructionState.instruction.sha1) ? 0 : 8);
                    } else if ((DrugFormInfoViewLite2.this.instructionState.instruction.pdf == null && DrugFormInfoViewLite2.this.pdfLoader != null && DrugFormInfoViewLite2.this.pdfLoader.pdfState.state == PdfState.LOADED && DrugFormInfoViewLite2.this.pdfLoader.pdfDataList.size() == 0)) {
                        this.view.getReportSubtitleView().setVisibility(0);
                        this.view.getReportTitleView().setVisibility(0);
                        if (App.instance.get().dataManager.requestedPdfs.contains(DrugFormInfoViewLite2.this.instructionState.instruction.sha1)) {
                            this.view.getReportTitleView().setText("Ожидание PDF инструкции");
                            this.view.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                        } else {
                            this.view.getReportTitleView().setText("Инструкция в формате PDF ожидает добавления");
                            this.view.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                        }

                        this.view.getReportAddingInstructionButton().setText("Хочу PDF раньше");
                        this.view.getReportAddingInstructionButton().setVisibility(!App.instance.get().dataManager.requestedPdfs.contains(DrugFormInfoViewLite2.this.instructionState.instruction.sha1) ? 0 : 8);
                    }
                } else {
                    this.view.getTitleView().setText(2131820802);
                }

            }
        }

        /**
         * Holds a third-party ad view that was configured when it was created; binding changes
         * nothing.
         */
        public class SelfAdViewHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            ThirdPartyAdView frameLayout;

            SelfAdViewHolder(View view) {
                super(view);
                this.frameLayout = (ThirdPartyAdView) view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
            }
        }

        /**
         * Hosts the single shared ad view for this screen. bindItem re-parents it into this
         * container on every bind.
         */
        public class AdViewHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            AdContainerView frameLayout;

            AdViewHolder(View view) {
                super(view);
                this.frameLayout = (AdContainerView) view;
            }

            /**
             * Uses the banner unless alternative ads are set, creating the banner or factory view
             * on first need. Both the ad and the self-ad button are detached from any earlier
             * parent first, because a view can have only one parent. The container height comes
             * from the banner whenever one exists, and from AdViewFactory only otherwise. Gravity
             * 17 centers both children, which share one LayoutParams object.
             */
            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                View adView;
                if (!AppSettings.useAlternativeAds()) {
                    if (DrugFormInfoViewLite2.this.bannerAdView == null) {
                        DrugFormInfoViewLite2.this.loadBannerAd();
                    }

                    adView = DrugFormInfoViewLite2.this.bannerAdView;
                } else {
                    if (DrugFormInfoViewLite2.this.selfAdView == null) {
                        DrugFormInfoViewLite2.this.selfAdView = AdViewFactory.createAdView(this.itemView.getContext());
                    }

                    adView = DrugFormInfoViewLite2.this.selfAdView;
                }

                if (this.frameLayout.getChildCount() > 0) {
                    this.frameLayout.removeAllViews();
                }

                // the shared ad views may still be attached to a recycled holder
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                if (DrugFormInfoViewLite2.this.selfAdButton != null && DrugFormInfoViewLite2.this.selfAdButton.getParent() != null) {
                    ((ViewGroup) DrugFormInfoViewLite2.this.selfAdButton.getParent()).removeView(DrugFormInfoViewLite2.this.selfAdButton);
                }

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
                lp.gravity = 17;
                adView.setLayoutParams(lp);
                if (DrugFormInfoViewLite2.this.bannerAdView != null) {
                    this.frameLayout.setMSize(DrugFormInfoViewLite2.this.bannerAdView.getAdSize().getHeight());
                } else if (DrugFormInfoViewLite2.this.selfAdView != null) {
                    this.frameLayout.setMSize(AdViewFactory.getAdHeight());
                }

                this.frameLayout.addView(adView);
                if (DrugFormInfoViewLite2.this.selfAdButton != null) {
                    DrugFormInfoViewLite2.this.selfAdButton.setLayoutParams(lp);
                    this.frameLayout.addView(DrugFormInfoViewLite2.this.selfAdButton);
                }

            }
        }

        /**
         * Placeholder row for the instruction or the PDF list. Retry detaches the old loader's
         * listener, so late results from it are dropped, then starts a fresh loader with the same
         * inputs showDrugForm used. pdfLoading on the row decides which loader is restarted.
         */
        class RetryHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            RetryView view;

            RetryHolder(RetryView view) {
                super(view);
                this.view = view;
                view.getContentView().setTextColor(ThemeColors.getTextColor());
                this.view.getRetryButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (RetryHolder.this.item.pdfLoading) {
                            if (RetryHolder.this.adapter().owner().pdfLoader != null) {
                                DrugFormInfoViewLite2.this.pdfLoader.setListener(null);
                            }

                            HashSet<String> registrationNumbers = new HashSet<>();
                            Iterator formDataIterator = DrugFormInfoViewLite2.this.drugForm.formData.iterator();

                            while (formDataIterator.hasNext()) {
                                FormData formDataItem = (FormData) formDataIterator.next();
                                registrationNumbers.add(formDataItem.reg_number);
                            }

                            DrugFormInfoViewLite2.this.pdfLoader = new PdfLoader();
                            DrugFormInfoViewLite2.this.pdfLoader.setListener(DrugFormInfoViewLite2.this.pdfListener);
                            DrugFormInfoViewLite2.this.pdfLoader.load(DrugFormInfoViewLite2.this.getContext(), registrationNumbers);
                        } else {
                            if (RetryHolder.this.adapter().owner().instructionLoader != null) {
                                DrugFormInfoViewLite2.this.instructionLoader.setListener(null);
                            }

                            InstructionState instructionState1 = new InstructionState();
                            instructionState1.instruction_key = DrugFormInfoViewLite2.this.drugForm.instruction_key;
                            instructionState1.drug_str_id = DrugFormInfoViewLite2.this.drugForm.drug_str_id;
                            DrugFormInfoViewLite2.this.instructionLoader = new InstructionLoader();
                            DrugFormInfoViewLite2.this.instructionLoader.load(instructionState1, DrugFormInfoViewLite2.this.instructionListener);
                        }

                    }
                });
            }

            /**
             * PDF placeholder: while loading it shows progress text, or an offline message, with
             * the button INVISIBLE (4, still taking space); in any other state it shows an error
             * with retry. Instruction placeholder: state 1 shows loading or offline text; any
             * other state shows a retry prompt.
             */
            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                if (item.pdfLoading) {
                    if (DrugFormInfoViewLite2.this.pdfLoader.pdfState.state == PdfState.LOADING) {
                        if (App.instance.get().dataManager.isOnline()) {
                            this.view.getContentView().setText("Загрузка информации о PDF…");
                        } else {
                            this.view.getContentView().setText(2131820818);
                        }

                        this.view.getRetryButton().setVisibility(4);
                    } else {
                        this.view.getContentView().setText("Ошибка загрузки информации о PDF");
                        this.view.getRetryButton().setVisibility(0);
                    }
                } else if (DrugFormInfoViewLite2.this.instructionState.state == 1) {
                    if (App.instance.get().dataManager.isOnline()) {
                        this.view.getContentView().setText(2131820678);
                    } else {
                        this.view.getContentView().setText(2131820818);
                    }

                    this.view.getRetryButton().setVisibility(4);
                } else {
                    this.view.getContentView().setText(2131820651);
                    this.view.getRetryButton().setVisibility(0);
                }

            }

            final DrugFormInfoViewLite2.DrugsAdapter adapter() {
                return DrugFormInfoViewLite2.DrugsAdapter.this;
            }
        }

        /**
         * Styled subtitle row at the app text size.
         */
        class SubtitleHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            SubtitleItemView view;
            DrugFormInfoViewLite2.ListItem item;

            SubtitleHolder(SubtitleItemView v) {
                super(v);
                this.view = v;
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.getTitleView().setStyledText(item.text, Dimens.getTextSize(), true);
            }
        }

        /**
         * Top header row. Tapping it logs the event and opens the premium screen with a fixed
         * reason text.
         */
        class PremiumHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            PremiumHeaderView view;

            PremiumHolder(PremiumHeaderView view) {
                super(view);
                this.view = view;
                view.setClickable(true);
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logGoPremium();
                        DrugFormInfoViewLite2.this.callback.openPremium("drug_go_premium", "Отключение рекламы доступно по подписке");
                    }
                });
                // The label is wrapped in sparkles, and the underline skips the first two chars
                // ("✨ ") and the last two (" ✨"). For example, "✨ Premium ✨" has length 11, and
                // the span covers indices 2 to 9, exactly "Premium".
                String premiumString = "✨ " + DrugFormInfoViewLite2.this.getContext().getString(2131820792) + " ✨";
                SpannableString spannable = new SpannableString(premiumString);
                // underline the text between the sparkles
                spannable.setSpan(new UnderlineSpan(), 2, premiumString.length() - 2, 0);
                this.view.getTitleView().setStyledText(spannable, Dimens.getTextSize(), true);
            }

            /**
             * Applies the top inset margin from showDrugForm and keeps the title view GONE.
             */
            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.setExtraTopMargin(item.extraTopMargin);
                this.view.getTitleView().setVisibility(8);
            }
        }

        /**
         * The footer keeps its row but has nothing to bind.
         */
        class EmptyHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            FooterView view;

            EmptyHolder(FooterView v) {
                super(v);
                this.view = v;
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
            }
        }

        class BlockHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            BlockView view;

            BlockHolder(BlockView v) {
                super(v);
                this.view = v;
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
            }
        }

        /**
         * Section title row. The size from textSize is applied first, then the emphasized branch
         * overrides it: 22 with the highlight color when emphasized, otherwise 24 with the normal
         * color.
         */
        class HeaderHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            TitleTextView view;

            HeaderHolder(TitleTextView v) {
                super(v);
                this.view = v;
            }

            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.view.getTitleView().setTextSize((float) item.textSize);
                if (item.bold) {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-normal", 1));
                } else {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-medium", 0));
                }

                if (item.emphasized) {
                    this.view.getTitleView().setTextColor(ThemeColors.getHighlightColor());
                    this.view.getTitleView().setTextSize(22.0F);
                } else {
                    this.view.getTitleView().setTextColor(ThemeColors.getTextColor());
                    this.view.getTitleView().setTextSize(24.0F);
                }

                this.view.set(item.text);
            }
        }

        /**
         * Common base so onBindViewHolder can call bindItem on any holder. The default bindItem
         * does nothing.
         */
        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View v) {
                super(v);
            }

            void bindItem(DrugFormInfoViewLite2.ListItem item) {
            }
        }

        /**
         * Header of a collapsible section: instruction (kind 4), production (27) or substance
         * manufacturers (32). A tap flips the owner's flag. Collapsing removes the children by
         * their viewType tag, and the instruction collapse also removes the kind-43 file rows
         * (viewType 41). Expanding inserts freshly built rows right after the header. The header
         * keeps viewType 0, so its position stays the same for the expanded update that follows.
         */
        class SectionHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            GroupHeaderView view;
            DrugFormInfoViewLite2.ListItem item;

            SectionHolder(GroupHeaderView v) {
                super(v);
                this.view = v;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position;
                        ArrayList items;
                        if (SectionHolder.this.item.itemKind == 4) {
                            SectionHolder.this.adapter().owner().instructionExpanded = !SectionHolder.this.adapter().owner().instructionExpanded;
                            if (!DrugFormInfoViewLite2.this.instructionExpanded) {
                                DrugFormInfoViewLite2.this.removeItemsOfType(4);
                                DrugFormInfoViewLite2.this.removeItemsOfType(41);
                            } else {
                                position = SectionHolder.this.getAdapterPosition();
                                items = DrugFormInfoViewLite2.this.buildInstructionItems(true);
                                DrugFormInfoViewLite2.this.adapter.mItems.addAll(position + 1, items);
                                DrugFormInfoViewLite2.this.adapter.notifyItemRangeInserted(position + 1, items.size());
                            }

                            ((DrugFormInfoViewLite2.ListItem) DrugFormInfoViewLite2.this.adapter.mItems.get(SectionHolder.this.getAdapterPosition())).expanded = DrugFormInfoViewLite2.this.instructionExpanded;
                            SectionHolder.this.view.setContentVisible(SectionHolder.this.adapter().owner().instructionExpanded);
                        } else if (SectionHolder.this.item.itemKind == 27) {
                            SectionHolder.this.adapter().owner().formExpanded = !SectionHolder.this.adapter().owner().formExpanded;
                            if (!DrugFormInfoViewLite2.this.formExpanded) {
                                DrugFormInfoViewLite2.this.removeItemsOfType(27);
                            } else {
                                position = SectionHolder.this.getAdapterPosition();
                                items = DrugFormInfoViewLite2.this.buildFormDataItems();
                                DrugFormInfoViewLite2.this.adapter.mItems.addAll(position + 1, items);
                                DrugFormInfoViewLite2.this.adapter.notifyItemRangeInserted(position + 1, items.size());
                            }

                            ((DrugFormInfoViewLite2.ListItem) DrugFormInfoViewLite2.this.adapter.mItems.get(SectionHolder.this.getAdapterPosition())).expanded = DrugFormInfoViewLite2.this.formExpanded;
                            SectionHolder.this.view.setContentVisible(SectionHolder.this.adapter().owner().formExpanded);
                        } else if (SectionHolder.this.item.itemKind == 32) {
                            SectionHolder.this.adapter().owner().manufacturerExpanded = !SectionHolder.this.adapter().owner().manufacturerExpanded;
                            if (!DrugFormInfoViewLite2.this.manufacturerExpanded) {
                                DrugFormInfoViewLite2.this.removeItemsOfType(32);
                            } else {
                                position = SectionHolder.this.getAdapterPosition();
                                items = DrugFormInfoViewLite2.this.buildFsManufacturerItems();
                                DrugFormInfoViewLite2.this.adapter.mItems.addAll(position + 1, items);
                                DrugFormInfoViewLite2.this.adapter.notifyItemRangeInserted(position + 1, items.size());
                            }

                            ((DrugFormInfoViewLite2.ListItem) DrugFormInfoViewLite2.this.adapter.mItems.get(SectionHolder.this.getAdapterPosition())).expanded = DrugFormInfoViewLite2.this.manufacturerExpanded;
                            SectionHolder.this.view.setContentVisible(SectionHolder.this.adapter().owner().manufacturerExpanded);
                        }

                    }
                });
            }

            /**
             * The indicator follows the owner's flag rather than the row's expanded field, so
             * recycled headers always show the current state.
             */
            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.bind(item.text, false);
                if (this.item.itemKind == 4) {
                    this.view.setContentVisible(DrugFormInfoViewLite2.this.instructionExpanded);
                } else if (this.item.itemKind == 27) {
                    this.view.setContentVisible(DrugFormInfoViewLite2.this.formExpanded);
                } else if (this.item.itemKind == 32) {
                    this.view.setContentVisible(DrugFormInfoViewLite2.this.manufacturerExpanded);
                }

            }

            final DrugFormInfoViewLite2.DrugsAdapter adapter() {
                return DrugFormInfoViewLite2.DrugsAdapter.this;
            }
        }

        /**
         * Link row. A tap dispatches on linkType: molecule, FTG and ATC links go to the callback
         * as "name_id=" plus moleculeId; 37 opens reference info; 48 opens the brand site only if
         * an app can handle the intent. Taps do nothing while callback is null.
         */
        class LinkHolder extends DrugFormInfoViewLite2.DrugsAdapter.BaseHolder {
            DrugFormInfoViewLite2.ListItem item;
            LinkItemView view;

            LinkHolder(LinkItemView v) {
                super(v);
                this.view = v;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrugFormInfoViewLite2.this.callback != null) {
                            if (LinkHolder.this.item.linkType == 2) {
                                DrugFormInfoViewLite2.this.callback.openLink(DrugFormInfoViewLite2.this.drugForm, "molecule_id=" + LinkHolder.this.item.moleculeId);
                            } else if (LinkHolder.this.item.linkType == 29) {
                                DrugFormInfoViewLite2.this.callback.openLink(DrugFormInfoViewLite2.this.drugForm, "ftg_id=" + LinkHolder.this.item.moleculeId);
                            } else if (LinkHolder.this.item.linkType == 28) {
                                DrugFormInfoViewLite2.this.callback.openLink(DrugFormInfoViewLite2.this.drugForm, "atc_id=" + LinkHolder.this.item.moleculeId);
                            } else if (LinkHolder.this.item.linkType == 37) {
                                DrugFormInfoViewLite2.this.callback.openReferenceInfo();
                            } else if (LinkHolder.this.item.linkType == 48) {
                                Uri webpage = Uri.parse(LinkHolder.this.adapter().owner().instructionState.instruction.brand_site);
                                Intent intent = new Intent("android.intent.action.VIEW", webpage);
                                if (intent.resolveActivity(DrugFormInfoViewLite2.this.getContext().getPackageManager()) != null) {
                                    DrugFormInfoViewLite2.this.getContext().startActivity(intent);
                                }
                            }
                        }

                    }
                });
            }

            /**
             * Colors and the extra icon are set or cleared on each bind, because recycled views
             * keep the previous row's state. Molecule, FTG and ATC links use one size step above
             * the app font size.
             */
            @Override
            void bindItem(DrugFormInfoViewLite2.ListItem item) {
                this.item = item;
                this.view.bind(false, this.item.value, true, this.item.showIcon);
                if (this.item.linkType == 48) {
                    this.view.getContentView().setTextColor(ThemeColors.getAccentColor());
                }

                if (this.item.linkType == 37 && item.linkType == 37) {
                    this.view.getContentView().setTextColor(ThemeColors.getAccentColor());
                    this.view.setAdditionalIcon(DrugFormInfoViewLite2.this.additionalIcon);
                } else {
                    this.view.setAdditionalIcon((Drawable) null);
                }

                if (this.item.linkType == 2 || this.item.linkType == 29 || this.item.linkType == 28) {
                    this.view.getContentView().setTextSize((float) (AppSettings.getFontSize() + 1));
                }

            }

            final DrugFormInfoViewLite2.DrugsAdapter adapter() {
                return DrugFormInfoViewLite2.DrugsAdapter.this;
            }
        }

        /**
         * Gives holders a path to the outer view's fields.
         */
        final DrugFormInfoViewLite2 owner() {
            return DrugFormInfoViewLite2.this;
        }
    }
}
