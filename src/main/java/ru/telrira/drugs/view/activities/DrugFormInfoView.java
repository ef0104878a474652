/*
 * Builds and maintains a scrollable detail screen for one drug form inside a FrameLayout that
 * holds a single RecyclerView. The screen shows names, an ad slot, composition, reference marker,
 * substance and classification links, three collapsible sections (production, substance
 * manufacturers, instruction), analogs and a footer. showDrugForm must run first. It stores drug
 * and drugForm, starts a PdfLoader for the form's registration numbers and an InstructionLoader
 * for its instruction key, and fills the adapter's ListItem rows. The loaders report back through
 * pdfListener and onInstructionStateChanged, which swap placeholder rows (types 49 and 5) for
 * content rows. The expand flags, instructionState and pdfLoader are shared by the row builders
 * and the view holders.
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
import android.view.Gravity;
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
import core.AdConfig;
import core.AdConfig2;
import core.AdConstants;
import core.Analytics;
import core.InstructionLoader;
import core.PdfLoader;
import core.UserSession;
import ru.telrira.drugs.App;
import ru.telrira.drugs.AppSettings;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.InstructionCache;
import ru.telrira.drugs.R;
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
import ru.telrira.drugs.view.AddInstructionView;
import ru.telrira.drugs.view.AdContainerView;
import ru.telrira.drugs.view.BoldTextView;
import ru.telrira.drugs.view.DrugItemView2;
import ru.telrira.drugs.view.ExpandableView2;
import ru.telrira.drugs.view.FileItemView;
import ru.telrira.drugs.view.FlowLayout;
import ru.telrira.drugs.view.FooterView;
import ru.telrira.drugs.view.GrlsReportView;
import ru.telrira.drugs.view.GroupHeaderView;
import ru.telrira.drugs.view.HeaderTextView;
import ru.telrira.drugs.view.LinkView;
import ru.telrira.drugs.view.NotActiveTitleView;
import ru.telrira.drugs.view.PdfDataView;
import ru.telrira.drugs.view.PremiumBannerView;
import ru.telrira.drugs.view.RetryView;
import ru.telrira.drugs.view.SpacerView;
import ru.telrira.drugs.view.TextItemView;
import ru.telrira.drugs.view.ThirdPartyAdView;
import ru.telrira.drugs.view.TitleTextView;
import utils.PriceFormatter;
import utils.ThemeColors;

/**
 * Every row of the list is a ListItem whose itemType picks the holder. All row lists are built by
 * the private get*Items helpers, and the header and link holders mutate the list in place with
 * matching notify calls so RecyclerView animations stay in step with mItems.
 */
public class DrugFormInfoView extends FrameLayout {
    /**
     * Receives navigation requests (links, premium screen, analog drugs, reference info, URLs);
     * several click handlers check it for null before use.
     */
    private DrugFormScreen.DrugFormCallback callback;
    /**
     * Set by showDrugForm; read by ad tracking, logging, the registry search button and the
     * instruction and PDF requests.
     */
    private Drug drug;
    /**
     * The form being shown; its instruction_key decides which instruction and PDF events this view
     * reacts to.
     */
    private DrugForm drugForm;
    /**
     * Holds mItems, which the outer class edits directly; each edit is paired with a notify call
     * on this adapter.
     */
    private DrugsAdapter adapter;
    /**
     * Kept as a field so AddInstructionHolder can scroll to a row with an offset.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Current instruction load result. showDrugForm replaces it with a fresh object in state 1,
     * and onInstructionStateChanged copies later states and the instruction into it.
     */
    private InstructionState instructionState;
    /**
     * The three expand flags decide whether getFormDataItems, getFsManufacturerItems and
     * getInstructionItems return rows; HeaderHolder toggles them and re-reads them on bind.
     */
    private boolean formDataExpanded = false;
    /**
     * Reset to false by showDrugForm whenever the form has substance manufacturers, like
     * formDataExpanded for production data.
     */
    private boolean manufacturersExpanded = false;
    /**
     * Not reset by showDrugForm, so the instruction section keeps its open or closed state when
     * the same view shows another form.
     */
    private boolean instructionExpanded = false;
    /**
     * Trailing icon that LinkHolder attaches only to the reference row (actionType 37).
     */
    private Drawable additionalIcon;
    private boolean unusedFlag = false;
    /**
     * Inflated in the constructor only when self ads are enabled; AdViewHolder stacks it on top of
     * the ad view inside the ad container.
     */
    private View selfAdView;
    /**
     * Created lazily in lite mode by AdViewHolder and reused on every later bind, so it is moved
     * between containers rather than recreated.
     */
    private View nativeAdView;
    /**
     * Set after the first logInstructionShown call and not cleared anywhere in this class, so the
     * event is logged once per view instance.
     */
    boolean instructionLogged = false;

    /**
     * Ignores the key argument; onInstructionStateChanged compares the state's own instruction_key
     * with drugForm before touching any row.
     */
    private InstructionLoader.InstructionLoadListener instructionListener = new InstructionLoader.InstructionLoadListener() {
        @Override
        public void onInstructionStateChanged(String instructionKey, InstructionState state) {
            DrugFormInfoView.this.onInstructionStateChanged(state);
        }
    };

    /**
     * Runs on every PdfLoader change. Once the loader reaches LOADED it replaces the first PDF
     * placeholder row with the real PDF rows, then re-binds the type 26 row and the type 49 row so
     * their text follows the new loader state.
     */
    private PdfLoader.PdfLoadListener pdfListener = new PdfLoader.PdfLoadListener() {
        @Override
        public void onPdfDataChanged() {
            // For LOADING or FAILED_TO_LOAD nothing is replaced here; the placeholder stays and
            // the re-bind below lets RetryHolder switch between its progress text and its error
            // text with retry button.
            if (pdfLoader.status.state == PdfState.LOADED) {
                int i = 0;
                for (Object item : adapter.mItems) {
                    // replace the pdf loading placeholder with the loaded pdf items
                    if (((ListItem) item).itemType == 49) {
                        // The loop breaks right after changing mItems; continuing a for-each over
                        // the list after remove or addAll would throw
                        // ConcurrentModificationException.
                        adapter.mItems.remove(i);
                        adapter.notifyItemRemoved(i);

                        ArrayList<ListItem> list;
                        // getPdfItems rebuilds the rows from the loaded data, for example one type
                        // 41 row per registry entry, or instruction-based PDF rows when the
                        // registry list is empty.
                        list = (ArrayList) getPdfItems();

                        adapter.mItems.addAll(i, list);
                        adapter.notifyItemRangeInserted(i, list.size());
                        // Re-binds the row that now follows the inserted block so its divider and
                        // content match its new neighbour.
                        adapter.notifyItemChanged(i + list.size());
                        break;
                    }
                    i++;
                }
            }
            // The type 26 row's bind reads pdfLoader.status and pdfDataList, so it is re-bound
            // after every PDF change, loaded or not.
            int i = 0;
            for (ListItem item : adapter.mItems) {
                if (item.itemType == 26) {
                    break;
                }
                i++;
            }
            adapter.notifyItemChanged(i);

            // A second pass finds the placeholder again because the first block may have removed
            // it; when it still exists its RetryHolder re-reads the loader state.
            i = 0;
            for (ListItem item : adapter.mItems) {
                if (item.itemType == 49) {
                    break;
                }
                i++;
            }
            adapter.notifyItemChanged(i);

        }
    };

    /**
     * Replaced by RetryHolder on a PDF retry; pdfListener and the row builders read this field, so
     * they always see the newest loader.
     */
    private PdfLoader pdfLoader = new PdfLoader();
    /**
     * Replaced on each showDrugForm call and on an instruction retry from RetryHolder.
     */
    private InstructionLoader instructionLoader = new InstructionLoader();
    /**
     * Created by loadBannerAd, which destroys any previous instance before building a new one.
     */
    private BannerAdView bannerAdView;

    /**
     * Passed to every ExpandableView2 so links inside instruction text reach callback.openLink
     * together with the current drugForm.
     */
    private ExpandableView2.LinkListener linkListener = new ExpandableView2.LinkListener() {
        @Override
        public void onLinkClick(String link) {
            if (callback != null) {
                callback.openLink(drugForm, link);
            }
        }
    };

    /**
     * The list stays empty until showDrugForm fills it. setupRecyclerView has to run before the
     * layout manager and adapter are attached because it creates recyclerView.
     */
    public DrugFormInfoView(Context context, DrugFormScreen.DrugFormCallback cb) {
        super(context);

        this.callback = cb;

        // The self ad layout is picked by night mode, starts as GONE and opens the premium screen
        // when tapped.
        if (AdConfig2.isSelfAdEnabled()) {

            if (AppSettings.getInstance().isNightMode()) {
                this.selfAdView = LayoutInflater.from(this.getContext()).inflate(R.layout.twin_drug_form_info_view_ad_night, null);
            } else {
                this.selfAdView = LayoutInflater.from(this.getContext()).inflate(R.layout.twin_drug_form_info_view_ad, null);
            }

            this.selfAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.openPremium("drug_form_self_ad", "");
                }
            });

            this.selfAdView.setVisibility(GONE);
        }

        // Placeholder state so holders that read instructionState do not meet null before
        // showDrugForm replaces it.
        this.instructionState = new InstructionState();

        this.setupRecyclerView();

        this.layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Created with showHeaders false.
        this.adapter = new DrugsAdapter(false);
        this.recyclerView.setAdapter(this.adapter);
        // Turns off nested scrolling so the list does not pass scroll gestures to a scrolling
        // parent.
        this.recyclerView.setNestedScrollingEnabled(false);

        // Loaded once here and shared by every LinkHolder that shows the reference row.
        additionalIcon =
                getContext().getResources().getDrawable(R.drawable.ic_arrow_forward_gray_18dp);
    }

    /**
     * Returns an empty list when the section is collapsed or the form has no manufacturer array,
     * so callers can always addAll the result. Each manufacturer string becomes a section 32 row
     * of type 33 with an empty title; empty strings are skipped by addTextItem.
     */
    private ArrayList<ListItem> getFsManufacturerItems() {
        ArrayList<ListItem> list = new ArrayList<>();

        if (!manufacturersExpanded || this.drugForm.fsManufacturersArray == null) {
            return list;
        }

        for (String fsMf : this.drugForm.fsManufacturersArray) {
            addTextItem(list, 32, 33, "", fsMf);
        }

        return list;
    }

    /**
     * Builds the rows that belong under the instruction header. PDF rows are included when
     * loadInstruction is true (first build and expanding the header), or when the PDF loader
     * finished with an empty registry list. onInstructionStateChanged passes false so PDF rows
     * already in the list are not added twice.
     */
    private ArrayList<ListItem> getInstructionItems(boolean loadInstruction) {
        ArrayList<ListItem> list = new ArrayList<>();


        // notFound is true only for a LOADED loader with zero registry entries. In that case
        // getPdfItems returns instruction-based PDF rows, which could not exist before the
        // instruction arrived.
        boolean notFound = false;
        if (this.pdfLoader != null) {
            if (this.pdfLoader.status.state == PdfState.LOADED) {
                if (this.pdfLoader.pdfDataList.size() == 0) {
                    notFound = true;
                }
            }
        }

        if (loadInstruction || notFound) {
            list.addAll(getPdfItems());
        }

        // Touches the cache entry for this instruction key on every call, whether or not the
        // section is expanded.
        InstructionCache.getInstance().touch(drugForm.instruction_key);

        // A collapsed section yields no text rows here; only the PDF rows added above can be
        // returned.
        if (instructionExpanded) {
            if (instructionState.instruction != null) {
                Log.d("DrugsList1", "mInstructionState.instruction != null");
                // Logs the instruction as shown the first time expanded content is built with a
                // loaded instruction.
                if (!instructionLogged) {
                    AdConstants.logInstructionShown(drug.nameRu, drugForm.composition_name_ru,
                            instructionState.instruction.sha1,
                            instructionState.instruction.source);

                    instructionLogged = true;
                }

                // Rows are built only for an existing instruction. Each addTextItem skips an empty
                // field, so a missing section leaves no row. Types 6 to 24 and 47 later get the
                // true flag in ExpandableHolder's setData call.
                if (instructionState.instruction.exists) {
                    // Reported shown on every build of the expanded rows.
                    App.instance.get().dataManager.markInstructionShown(drugForm.instruction_key);

                    addTextItem(list, 4, 47, "Изменения в названии препарата", instructionState.instruction.changing_drug_name);
                    addTextItem(list, 4, 6, "Лекарственная форма", instructionState.instruction.pharmaceutical_form);
                    addTextItem(list, 4, 7, "Состав", instructionState.instruction.what_contains);
                    addTextItem(list, 4, 8, "Описание", instructionState.instruction.description);
                    addTextItem(list, 4, 9, "Фармакодинамика", instructionState.instruction.pharmacodynamics);
                    addTextItem(list, 4, 10, "Фармакокинетика", instructionState.instruction.pharmacokinetics);
                    addTextItem(list, 4, 11, "Показания к применению", instructionState.instruction.indications_for_use);
                    addTextItem(list, 4, 12, "Противопоказания", instructionState.instruction.contraindications);
                    addTextItem(list, 4, 13, "С осторожностью", instructionState.instruction.precautions);
                    addTextItem(list, 4, 14, "Применение при беременности и в период грудного вскармливания", instructionState.instruction.use_in_pregnancy_and_lactation);
                    addTextItem(list, 4, 15, "Способ применения и дозы", instructionState.instruction.dosage_and_administration);
                    addTextItem(list, 4, 16, "Побочное действие", instructionState.instruction.adverse_effects);
                    addTextItem(list, 4, 17, "Передозировка", instructionState.instruction.overdosage);
                    addTextItem(list, 4, 18, "Взаимодействие с другими лекарственными средствами", instructionState.instruction.interactions_with_other_medicines);
                    addTextItem(list, 4, 19, "Особые указания", instructionState.instruction.special_warnings);
                    addTextItem(list, 4, 20, "Влияние на способность управлять транспортными средствами, механизмами", instructionState.instruction.effects_on_the_ability_to_drive_and_use_machines);
                    addTextItem(list, 4, 21, "Форма выпуска", instructionState.instruction.presentation);
                    addTextItem(list, 4, 22, "Срок годности", instructionState.instruction.shelf_life);
                    addTextItem(list, 4, 23, "Условия хранения", instructionState.instruction.storage_conditions);
                    addTextItem(list, 4, 24, "Условия отпуска из аптек", instructionState.instruction.conditions_of_leave_from_pharmacies);

                    // A non-empty brand site adds a section title row and a link row. actionType
                    // 48 makes LinkHolder colour it as a link and open the address with
                    // ACTION_VIEW.
                    if (!TextUtils.isEmpty(instructionState.instruction.brand_site)) {
                        {
                            ListItem listItem = new ListItem();
                            listItem.itemType = 30;
                            listItem.sectionType = 4;
                            listItem.text = "Ссылка на продуктовую страницу";
                            listItem.textSize = 20;
                            list.add(listItem);
                        }

                        {
                            ListItem listItem = new ListItem();
                            listItem.itemType = 31;
                            listItem.value = instructionState.instruction.brand_site;
                            listItem.collapsible = false;
                            listItem.actionType = 48;
                            listItem.sectionType = 4;
                            list.add(listItem);
                        }
                    }
                }
            } else {
                Log.d("InstructionsLoader", "state = " + instructionState.state);
                // loading or failed: show the retry placeholder
                if (instructionState.state == 1 || instructionState.state == 3) {
                    // pdfLoading false routes RetryHolder to its instruction branch, both for the
                    // displayed text and for the retry button, which starts a new
                    // InstructionLoader.
                    ListItem listItem = new ListItem();
                    listItem.sectionType = 4;
                    listItem.itemType = 5;
                    // The placeholder carries the form, although RetryHolder reads the outer
                    // drugForm when it retries.
                    listItem.drugFormItem = drugForm;
                    listItem.pdfLoading = false;
                    list.add(listItem);
                }
            }
        }

        return list;
    }

    /**
     * Appends one expandable text row, or nothing when value is empty. An empty title marks the
     * row contentVisible so its body shows without a tap, as for manufacturer (type 33) and form
     * data (type 34) rows. A titled row such as the instruction's dosage section starts closed.
     */
    private void addTextItem(ArrayList<ListItem> list, int section, int itemType, String title, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        ListItem listItem = new ListItem();
        listItem.sectionType = section;
        listItem.itemType = itemType;
        listItem.text = title;
        listItem.value = value;

        if (TextUtils.isEmpty(title)) {
            listItem.contentVisible = true;
        }

        list.add(listItem);
    }

    /**
     * Same contract as getFsManufacturerItems: empty when collapsed or formData is null, else one
     * section 27 row of type 34 per FormData, holding that entry's toHtml output.
     */
    private ArrayList<ListItem> getFormDataItems() {

        ArrayList<ListItem> list = new ArrayList<>();

        if (!formDataExpanded || this.drugForm.formData == null) {
            return list;
        }

        for (FormData fd : this.drugForm.formData) {
            addTextItem(list, 27, 34, "", fd.toHtml());
        }

        return list;
    }

    /**
     * Builds the PDF rows under the instruction header, empty while the section is collapsed.
     * Registry data comes first: a LOADED loader with entries gives one type 41 row each, and
     * LOADING or FAILED_TO_LOAD gives one type 49 placeholder. Either case sets hasPdfFromGrls,
     * which suppresses the instruction-based PDF rows and the PDF request row further down.
     */
    private ArrayList<ListItem> getPdfItems() {
        ArrayList<ListItem> list = new ArrayList<>();

        if (!instructionExpanded) {
            return list;
        }

        boolean hasPdfFromGrls = false;
        if (this.pdfLoader.status.state == PdfState.LOADED) {
            if (this.pdfLoader.pdfDataList.size() > 0) {
                hasPdfFromGrls = true;
                for (PdfData pdfData : this.pdfLoader.pdfDataList) {
                    ListItem listItem = new ListItem();
                    listItem.sectionType = 4;
                    listItem.itemType = 41;
                    // Registration number, holder and dosage are joined with <br> so the entry
                    // shows them on three lines.
                    listItem.text =
                            pdfData.registration_number + "<br>" + pdfData.holder_str + "<br>" + pdfData.dosage;
                    listItem.pdfData = pdfData;
                    list.add(listItem);
                }
            }
        } else if (this.pdfLoader.status.state == PdfState.LOADING || this.pdfLoader.status.state == PdfState.FAILED_TO_LOAD) {
            ListItem listItem = new ListItem();
            listItem.sectionType = 4;
            listItem.itemType = 49;
            listItem.pdfLoading = true;
            list.add(listItem);
            hasPdfFromGrls = true;
        }

        // Without a loaded instruction there is nothing to offer besides the registry rows.
        if (this.instructionState.instruction != null) {
            String prefixText = "Оригинал инструкции в формате PDF - ";
            if (instructionState.instruction.pdf != null) {
                // The PDF is reported shown whenever the instruction has one, even when registry
                // rows hide its row.
                App.instance.get().dataManager.markPdfShown(drugForm.instruction_key);
            }
            PdfFile localPdf = this.instructionState.instruction.local_pdf;
            // Starts true and is cleared only when a local copy already matches the remote file's
            // md5, so an unchanged PDF is not offered twice.
            boolean hasDownloadingPdf = true;

            // Example: local md5 equal to remote md5 gives one row with the original prefix. Local
            // md5 different from remote gives the local row plus a second row with the update
            // prefix. No local copy gives one row for the remote PDF with the original prefix.
            if (localPdf != null && !hasPdfFromGrls) {
                list.add(createPdfItem(localPdf, prefixText));

                // local_pdf is known to be non-null here because this block is entered only when
                // localPdf is set.
                if (this.instructionState.instruction.pdf != null && this.instructionState.instruction.local_pdf.md5.equals(this.instructionState.instruction.pdf.md5)) {
                    hasDownloadingPdf = false;
                }
            }

            if (hasDownloadingPdf) {
                if (this.instructionState.instruction.pdf != null && !hasPdfFromGrls) {
                    if (this.instructionState.instruction.local_pdf != null) {
                        prefixText = "Обновление инструкции в формате PDF - ";
                    }
                    list.add(createPdfItem(this.instructionState.instruction.pdf, prefixText));
                } else {
                    Log.d("pdf_file", "pdf not exists");
                }
            } else {
                Log.d("pdf_file", "pdf not exists");
            }

            // An existing instruction without a PDF gets a type 44 request row. Its text switches
            // to the waiting label once the instruction's sha1 is in requestedPdfs.
            if (this.instructionState.instruction.exists && this.instructionState.instruction.pdf == null && !hasPdfFromGrls) {
                ListItem listItem = new ListItem();
                listItem.sectionType = 4;
                listItem.itemType = 44;
                listItem.showDivider = false;
                if (App.instance.get().dataManager.requestedPdfs.contains(this.instructionState.instruction.sha1)) {
                    listItem.text = "Ожидание PDF";
                } else {
                    listItem.text = "Запросить PDF";
                }
                list.add(listItem);
            }
        }

        return list;
    }

    /**
     * Does nothing for premium users. Otherwise it destroys any previous banner, then builds a new
     * one sized as a sticky banner for the screen width in dp and starts loading it. The listener
     * only logs events. Called from showDrugForm and from AdViewHolder when no banner exists yet.
     */
    private void loadBannerAd() {
        if (!UserSession.getInstance().isPremium()) {
            if (bannerAdView != null) {
                bannerAdView.destroy();
            }
            bannerAdView = new BannerAdView(getContext());
            bannerAdView.setAdUnitId(AdConfig2.getBannerUnitId());
            bannerAdView.setAdSize(BannerAdSize.stickySize(getContext(), Dimens.screenWidthDp));
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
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
                public void onImpression(@Nullable ImpressionData impressionData) {
                    Log.d("YANDEX_AD", "impressionData");
                }

                @Override
                public void onLeftApplication() {
                    Log.d("YANDEX_AD", "onLeftApplication");
                }

                @Override
                public void onReturnedToApplication() {
                    Log.d("YANDEX_AD", "onReturnedToApplication");
                }
            });
            bannerAdView.loadAd(adRequest);
        }
    }

    /**
     * Builds a type 42 row for an instruction PDF: the bold prefix followed by the size in the
     * largest unit that fits. Example: 1,572,864 bytes gives 1.50 Мб, 2,048 gives 2.00 Кб, and 500
     * gives 500 б. String.format uses the default locale, so the decimal separator can be a comma.
     */
    private ListItem createPdfItem(PdfFile pdfFile, String prefixText) {
        ListItem item = new ListItem();
        item.sectionType = 4;
        item.itemType = 42;
        item.text = "<b>" + prefixText + "</b>";

        if (pdfFile.size >= 1024 * 1024) {
            item.text += String.format("%.2f Мб",
                    pdfFile.size / (1024.0 * 1024.0));
        } else if (pdfFile.size >= 1024) {
            item.text += String.format("%.2f Кб", pdfFile.size / 1024.0);
        } else {
            item.text += String.format("%d б", pdfFile.size);
        }
        item.pdfFile = pdfFile;
        item.showDivider = false;
        return item;
    }

    /**
     * Builds a type 43 row for one file of a registry entry. sectionType 41 lets collapsing the
     * instruction remove these rows with removeItemsOfType(41). registration_number keeps the same
     * String instance as the registry entry, which PdfDataHolder compares by reference. Sizes
     * follow the same thresholds as createPdfItem.
     */
    private ListItem createFileItem(String registration_number, FileData fileData, String fileTitle) {
        ListItem item = new ListItem();
        item.sectionType = 41;
        item.itemType = 43;
        item.text = "<b>" + fileTitle + "</b><br>";
        item.registrationNumber = registration_number;

        if (fileData.size >= 1024 * 1024) {
            item.text += String.format("%.2f Мб",
                    fileData.size / (1024.0 * 1024.0));
        } else if (fileData.size >= 1024) {
            item.text += String.format("%.2f Кб", fileData.size / 1024.0);
        } else {
            item.text += String.format("%d б", fileData.size);
        }

        item.fileData = fileData;
        item.showDivider = false;

        return item;
    }

    /**
     * Clickable so touches on empty areas are consumed by this view and do not reach views behind
     * it; the RecyclerView fills the whole frame.
     */
    private void setupRecyclerView() {
        this.setClickable(true);
        this.setFitsSystemWindows(true);

        this.recyclerView = new RecyclerView(this.getContext());
        FrameLayout.LayoutParams recyclerLayoutParams
                = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.recyclerView.setLayoutParams(recyclerLayoutParams);
        this.addView(this.recyclerView);
    }

    /**
     * Removes every row whose sectionType equals type and reports each removal at its own
     * position, so the matching rows need not sit next to each other. Header rows keep
     * sectionType 0, so collapsing a section never removes its own header.
     */
    private void removeItemsOfType(int type) {
        int pos = 0;

        Iterator<ListItem> iterator = adapter.mItems.iterator();
        while (iterator.hasNext()) {
            ListItem item = iterator.next();

            // Example: sections [4, 0, 4] remove the first row at position 0, the kept header
            // moves pos to 1, and the last row is reported removed at 1, its index after the first
            // removal.
            if (item.sectionType == type) {
                iterator.remove();
                adapter.notifyItemRemoved(pos);
            } else {
                pos++;
            }
        }
    }

    /**
     * Wraps the file in a content URI from the FileProvider registered under this authority,
     * grants the chosen viewer read access and shows a chooser. A failure to start any activity is
     * caught and only logged.
     */
    private void openFile(File file) {
        Uri path =
                FileProvider.getUriForFile(getContext(), "ru.telrira.drugs.provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent openIntent = Intent.createChooser(intent, "Open File");
        try {
            getContext().startActivity(openIntent);
        } catch (Exception e) {
            Log.e("pdf_file", e.getLocalizedMessage());
        }
    }

    /**
     * File rows exist only while the instruction section is expanded, so a collapsed section needs
     * no refresh. Rows match on fileName and are only re-bound, never removed, so iterating the
     * list while notifying is fine.
     */
    private void refreshFileItem(FileData fileData) {
        if (!instructionExpanded) {
            return;
        }

        for (ListItem item : this.adapter.mItems) {
            if (item.itemType != 43) {
                continue;
            }

            if (item.fileData == null) {
                continue;
            }

            if (item.fileData.fileName.equals(fileData.fileName)) {
                adapter.notifyItemChanged(this.adapter.mItems.indexOf(item));
            }
        }
    }

    /**
     * Handles download events for PDFs of this form's instruction only, and only while the section
     * shows. A row with the same md5 is re-bound. A row with another md5 while the event's file
     * now exists locally is the superseded local copy: the new file becomes local_pdf and that row
     * is removed after the loop, since removing inside a for-each would throw.
     */
    private void refreshPdfItem(PdfFile pdfFile) {
        ListItem findItem = null;
        if (!this.drugForm.instruction_key.equals(pdfFile.key)) {
            return;
        }

        if (!instructionExpanded) {
            return;
        }

        for (ListItem item : this.adapter.mItems) {
            if (item.itemType != 42) {
                continue;
            }

            if (item.pdfFile == null) {
                continue;
            }

            // Example: rows for a local md5 a and an update md5 b; finishing b re-binds the b row,
            // stores b as local_pdf and removes the a row. When several rows differ, only the last
            // one seen is removed.
            if (item.pdfFile.md5.equals(pdfFile.md5)) {
                adapter.notifyItemChanged(this.adapter.mItems.indexOf(item));
            } else if (pdfFile.isLocalFileExists) {
                this.instructionState.instruction.local_pdf = pdfFile;
                findItem = item;
            }
        }

        if (findItem != null) {
            int position = this.adapter.mItems.indexOf(findItem);
            this.adapter.mItems.remove(findItem);
            this.adapter.notifyItemRemoved(position);
        }

    }

    /**
     * Returns instruction-based PDF rows only when the instruction is loaded, the PDF loader is
     * LOADED and the registry list is empty. The row choice matches the second half of
     * getPdfItems, but this version adds no request row and does not check whether the section is
     * expanded.
     */
    private ArrayList<ListItem> getOldPdfItems() {
        ArrayList<ListItem> list = new ArrayList<>();

        if (this.instructionState.instruction == null || this.pdfLoader == null || this.pdfLoader.status.state != PdfState.LOADED) {
            Log.d("DrugsList1", "getOldPdfItems cancel1");
            return list;
        }

        if (this.pdfLoader.pdfDataList.size() > 0) {
            Log.d("DrugsList1", "getOldPdfItems cancel2");
            return list;
        }

        String prefixText = "Оригинал инструкции в формате PDF - ";
        if (instructionState.instruction.pdf != null) {
            App.instance.get().dataManager.markPdfShown(drugForm.instruction_key);
        }
        PdfFile localPdf = this.instructionState.instruction.local_pdf;
        // Set on every branch below: false only when the local copy's md5 matches the remote PDF.
        boolean hasDownloadingPdf = false;

        if (localPdf != null) {
            Log.d("pdf_file", "getOldPdfItems local pdf exists");
            list.add(createPdfItem(this.instructionState.instruction.local_pdf, prefixText));

            if (this.instructionState.instruction.pdf != null && this.instructionState.instruction.local_pdf.md5.equals(this.instructionState.instruction.pdf.md5)) {
                hasDownloadingPdf = false;
            } else {
                hasDownloadingPdf = true;
            }

        } else {
            hasDownloadingPdf = true;
        }

        if (hasDownloadingPdf && this.instructionState.instruction.pdf != null) {
            Log.d("pdf_file", "getOldPdfItems pdf exists");
            if (this.instructionState.instruction.local_pdf != null) {
                prefixText = "Обновление инструкции в формате PDF - ";
            }
            list.add(createPdfItem(this.instructionState.instruction.pdf, prefixText));

        } else {
            Log.d("pdf_file", "getOldPdfItems pdf not exists " +
                    hasDownloadingPdf + " " + (this.instructionState.instruction.pdf != null));
        }

        return list;
    }

    /**
     * Entry point that replaces the whole screen content for a drug and one of its forms. It
     * starts a fresh banner load, the registry PDF load and the instruction load, then rebuilds
     * mItems in display order and refreshes everything with notifyDataSetChanged. Loader results
     * arrive later through pdfListener and onInstructionStateChanged, which patch the list in
     * place.
     */
    public void showDrugForm(Drug _drug, DrugForm _drugForm) {
        loadBannerAd();

        this.drug = _drug;
        this.drugForm = _drugForm;

        // A set, so forms sharing a registration number request it once.
        HashSet<String> regNumbers = new HashSet<>();

        for (FormData formData : this.drugForm.formData) {
            regNumbers.add(formData.reg_number);
        }

        // The listener is attached before load so a state change reported during load is not
        // missed.
        pdfLoader.setListener(this.pdfListener);
        pdfLoader.load(getContext(), regNumbers);

        // State 1 makes the expanded instruction section show the type 5 placeholder, and
        // RetryHolder show loading text, until the loader reports back.
        this.instructionState = new InstructionState();
        this.instructionState.state = 1;
        // The loader gets its own state object; results are copied into instructionState by
        // onInstructionStateChanged.
        InstructionState instState = new InstructionState();
        instState.drug_str_id = this.drugForm.drug_str_id;
        instState.instruction_key = this.drugForm.instruction_key;

        this.instructionLoader = new InstructionLoader();
        this.instructionLoader.load(instState, instructionListener);

        this.instructionState.drug_str_id = this.drugForm.drug_str_id;
        this.instructionState.instruction_key = this.drugForm.instruction_key;

        // A new list makes every earlier position meaningless, hence the full notifyDataSetChanged
        // at the end instead of ranged notifications.
        this.adapter.mItems = new ArrayList<>();

        int topMargin = Dimens.topInset;

        {
            // Type 0 binds to PremiumHolder, which applies the top inset as extra top margin so
            // the first row clears the status bar.
            ListItem header = new ListItem();
            header.itemType = 0;
            header.extraTopMargin = topMargin;
            adapter.mItems.add(header);
        }

        {
            ListItem item = new ListItem();
            item.itemType = 45;
            item.text = _drug.nameRu;
            item.textSize = 30;
            item.bold = true;
            adapter.mItems.add(item);
        }

        // The English name is shown only when present, as bold HTML in a plain text row.
        if (!TextUtils.isEmpty(_drug.nameEn)) {
            String en = "<b>" + _drug.nameEn + "</b>";
            ListItem item = new ListItem();
            item.itemType = 46;
            item.text = en;
            adapter.mItems.add(item);
        }

        // Premium users get no ad row. Others get the third-party ad row (type 50) when one is
        // configured, else the banner container row (type 39) that removeAdItemDelayed can later
        // take out.
        if (!UserSession.getInstance().isPremium()) {
            if (AdConfig.getInstance().getThirdPartyAd() != null) {
                ListItem item = new ListItem();
                item.itemType = 50;
                adapter.mItems.add(item);
            } else {
                ListItem item = new ListItem();
                item.itemType = 39;
                adapter.mItems.add(item);
            }
        }
        {
            ListItem item = new ListItem();
            item.itemType = 45;
            item.text = _drugForm.composition_name_ru;
            item.textSize = 22;
            item.collapsible = false;
            item.bold = true;
            adapter.mItems.add(item);
        }

        // An inactive form gets the type 38 marker row right under its composition title.
        if (!this.drugForm.is_active) {
            ListItem item = new ListItem();
            item.itemType = 38;
            adapter.mItems.add(item);
        }

        // actionType 37 makes LinkHolder show the trailing icon and call openReference on tap;
        // refId is not used for this action.
        if (_drugForm.is_reference) {
            ListItem item = new ListItem();
            item.itemType = 31;
            item.value = "Референтный";
            item.refId = 1;
            item.collapsible = false;
            item.actionType = 37;
            adapter.mItems.add(item);
        }

        // One section title, then one link row per non-null molecule. The href inside the text is
        // for display; a tap on the row builds molecule_id= from refId instead.
        if (_drugForm.molecules != null &&
                _drugForm.molecules.size() > 0) {
            {
                ListItem item = new ListItem();
                item.itemType = 30;
                item.text = "Активное вещество";
                item.textSize = 22;
                adapter.mItems.add(item);
            }
            for (Molecule molecule : _drugForm.molecules) {
                if (molecule == null) {
                    continue;
                }
                String text = "<a href=\"molecule_id=" + molecule.molecule_id + "\">"
                        + molecule.molecule_ru;
                if (!TextUtils.isEmpty(molecule.molecule_en)) {
                    text += "<br><small>" + molecule.molecule_en + "</small>";
                }
                text += "</a>";

                ListItem item = new ListItem();
                item.itemType = 31;
                item.value = text;
                item.refId = molecule.molecule_id;
                item.collapsible = false;
                item.actionType = 2;
                adapter.mItems.add(item);
            }
        }

        // The section appears only when atc_info is non-empty, but its rows come from the atc
        // list. Example text: id, Russian name and the English name in small type, or id and the
        // English name when no Russian name exists.
        if (!TextUtils.isEmpty(_drugForm.atc_info)) {
            {
                ListItem item = new ListItem();
                item.itemType = 30;
                item.text = "АТХ";
                item.textSize = 22;
                adapter.mItems.add(item);
            }
            for (RefBookItem refBookItem : _drugForm.atc) {
                if (refBookItem == null) {
                    continue;
                }
                String text = null;
                if (!TextUtils.isEmpty(refBookItem.ru)) {
                    text = refBookItem.id + " " + refBookItem.ru + " <small>(" + refBookItem.en + ")</small>";
                } else {
                    text = refBookItem.id + " " + refBookItem.en;
                }

                ListItem item = new ListItem();
                // Lite mode shows plain, non-highlighted text rows, which TextHolder binds without
                // any click handling, so actionType 28 only matters for link rows.
                if (AppSettings.isLiteMode()) {
                    item.itemType = 46;
                    item.text = text;
                    item.highlighted = false;
                } else {
                    item.itemType = 31;
                    item.value = text;
                }
                item.refId = refBookItem._id;
                item.collapsible = false;
                item.actionType = 28;
                adapter.mItems.add(item);
            }
        }

        // Same pattern as the ATC block, gated on ftg_info and filled from the ftg list; taps open
        // ftg_id= with the row's refId.
        if (!TextUtils.isEmpty(_drugForm.ftg_info)) {
            {
                ListItem item = new ListItem();
                item.itemType = 30;
                item.text = "Фармакотерапевтическая группа";
                item.textSize = 22;
                adapter.mItems.add(item);
            }
            for (RefBookItem refBookItem : _drugForm.ftg) {
                if (refBookItem == null) {
                    continue;
                }
                String text = "<a href=\"ftg_id=" + refBookItem._id + "\">"
                        + refBookItem.ru;
                if (!TextUtils.isEmpty(refBookItem.en)) {
                    text += "<br><small>" + refBookItem.en + "</small>";
                }
                text += "</a>";

                ListItem item = new ListItem();
                // Lite mode shows only the Russian group name as plain text.
                if (AppSettings.isLiteMode()) {
                    item.itemType = 46;
                    item.text = refBookItem.ru;
                    item.highlighted = false;
                } else {
                    item.itemType = 31;
                    item.value = text;
                }
                item.refId = refBookItem._id;
                item.collapsible = false;
                item.actionType = 29;

                adapter.mItems.add(item);
            }
        }

        {
            // Spacer row (type 35) separating the classification block from the collapsible
            // sections.
            ListItem item = new ListItem();
            item.itemType = 35;
            adapter.mItems.add(item);
        }

        // The production header is added only when form data exists. Resetting the flag makes
        // getFormDataItems return nothing here, so the section starts collapsed.
        if (_drugForm.formData != null && _drugForm.formData.size() > 0) {
            formDataExpanded = false;
            {
                ListItem item = new ListItem();
                item.itemType = 27;
                item.text = "Производство";
                item.contentVisible = this.formDataExpanded;
                item.value = "";
                adapter.mItems.add(item);
            }
            ArrayList<ListItem> list = this.getFormDataItems();
            adapter.mItems.addAll(list);
        }

        // Same as production: the substance manufacturer section starts collapsed, so only its
        // header is added.
        if (_drugForm.fsManufacturersArray != null &&
                _drugForm.fsManufacturersArray.size() > 0) {
            manufacturersExpanded = false;
            {
                ListItem item = new ListItem();
                item.itemType = 32;
                item.text = "Производство субстанции";
                item.contentVisible = this.manufacturersExpanded;
                item.value = "";
                adapter.mItems.add(item);
            }

            ArrayList<ListItem> list = this.getFsManufacturerItems();
            adapter.mItems.addAll(list);
        }

        {
            // The instruction header reflects the current flag; when it is open,
            // getInstructionItems adds the PDF rows and either the placeholder or the text rows
            // straight away.
            ListItem item = new ListItem();
            item.itemType = 4;
            item.text = getContext().getString(R.string.instruction);
            item.contentVisible = this.instructionExpanded;
            item.value = "";
            adapter.mItems.add(item);
        }
        ArrayList<ListItem> list = this.getInstructionItems(true);
        adapter.mItems.addAll(list);

        // Each analog becomes a type 25 row. A section title is set only on the first analog and
        // where the active state changes. Example: [active, active, inactive] gives the
        // active-analogs title, then null, then the withdrawn-analogs title.
        if (_drugForm.analogs != null) {
            for (Drug d : _drugForm.analogs) {

                String section = "Аналоги, выведенные из продажи";
                int index = _drugForm.analogs.indexOf(d);
                if (index == 0) {
                    if (d.is_active) {
                        section = "Аналоги";
                    } else {
                        section = "Аналоги, выведенные из продажи";
                    }
                } else {
                    // a section title only where the active state changes
                    if (_drugForm.analogs.get(_drugForm.analogs.indexOf(d)-1).is_active == d.is_active) {
                        section = null;
                    }
                }
                ListItem item = new ListItem();
                item.itemType = 25;
                item.text = section;
                item.value = d.nameRu;
                item.analogDrug = d;
                // Only the last analog row draws a divider.
                item.showDivider = _drugForm.analogs.size() - 1 == _drugForm.analogs.indexOf(d);
                adapter.mItems.add(item);
            }
        }

        // Without analogs, an emphasized title and an explanation are shown; outside lite mode a
        // highlighted hint about other classifications follows.
        if (_drugForm.analogs == null || _drugForm.analogs.size() == 0) {
            {
                ListItem item = new ListItem();
                item.itemType = 30;
                item.text = "Аналоги";
                item.emphasized = true;
                item.bold = true;
                item.value = "";
                adapter.mItems.add(item);
            }

            {
                ListItem item = new ListItem();
                item.itemType = 46;
                item.text =
                        "У данного лекарственного средства отсутствуют полные аналоги по форме выпуска и активному веществу.\n\n";
                item.highlighted = false;

                adapter.mItems.add(item);
            }

            if (!AppSettings.isLiteMode()) {
                {
                    ListItem item = new ListItem();
                    item.itemType = 46;
                    item.text =
                            "Смотрите аналоги по Анатомо-терапевтическо-химической классификации (АТХ) и фармакотерапевтическим группам.<br><br>" +
                                "Информация не должна использоваться вами для принятия самостоятельного решения о применении лекарственных средств и не может служить заменой очной консультации врача.\n\n\n\n";
                    item.highlighted = true;

                    adapter.mItems.add(item);
                }
            }
        }

        {
            // Footer row (type 36), always the last row added.
            ListItem item = new ListItem();
            item.itemType = 36;
            adapter.mItems.add(item);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Applies an instruction load result for this form's key. Once state 2 is reached, later non-2
     * states are ignored. States 1 and 3 only re-bind the type 5 placeholder so it shows loading
     * or retry. Any other state replaces the first type 5 row with getInstructionItems(false). If
     * the section is collapsed, no placeholder exists and nothing is inserted; expanding later
     * builds rows from the stored state.
     */
    public void onInstructionStateChanged(InstructionState state) {
        if (this.drugForm.instruction_key.equals(state.instruction_key)) {
            // a loaded instruction is not replaced by a later non-loaded state
            if (this.instructionState.state == 2 && state.state != 2) {
                return;
            }

            if (state.state == 2) {
                this.instructionState.instruction = state.instruction;
            }

            this.instructionState.instruction = state.instruction;
            this.instructionState.state = state.state;

            if (state.state == 1 || state.state == 3) {
                int position = 0;
                for (ListItem listItem : this.adapter.mItems) {
                    if (listItem.itemType == 5) {
                        this.adapter.notifyItemChanged(position);
                        break;
                    }
                    position++;
                }
            } else {

                int position = 0;
                for (Object item : adapter.mItems) {
                    if (((ListItem) item).itemType == 5) {
                        adapter.mItems.remove(position);
                        adapter.notifyItemRemoved(position);
                        ArrayList<ListItem> list;

                        // false keeps PDF rows already placed by the first build from being added
                        // again, except when the registry list is empty and instruction-based PDF
                        // rows can appear for the first time.
                        list = this.getInstructionItems(false);

                        adapter.mItems.addAll(position, list);
                        adapter.notifyItemRangeInserted(position, list.size());
                        // Re-binds the row after the inserted block, as pdfListener does.
                        adapter.notifyItemChanged(position + list.size());
                        break;
                    }
                    position++;
                }
            }
        }

        // Runs for every event, including other keys, because the type 26 row's bind reads
        // instructionState.
        int position = 0;
        for (ListItem listItem : this.adapter.mItems) {
            if (listItem.itemType == 26) {
                break;
            }
            position++;
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * The file and PDF event entry points all re-bind rows. File events match rows by fileName;
     * PDF events match by instruction key and md5, and may drop a superseded local PDF row.
     */
    public void onFileUpdated(FileData fileData) {
        this.refreshFileItem(fileData);
    }

    public void onPdfUpdated(PdfFile pdfFile) {
        this.refreshPdfItem(pdfFile);
    }

    public void onFileStateUpdated(FileData fileData) {
        this.refreshFileItem(fileData);
    }

    public void onPdfStateUpdated(PdfFile pdfFile) {
        this.refreshPdfItem(pdfFile);
    }

    public void onFileRefreshed(FileData fileData) {
        this.refreshFileItem(fileData);
    }

    public void onPdfRefreshed(PdfFile pdfFile) {
        this.refreshPdfItem(pdfFile);
    }

    /**
     * After 300 ms on a Handler for the calling thread's looper, re-binds the header row and, when
     * self ads are disabled, removes the first banner container row (type 39). Any exception in
     * that work is caught and dropped.
     */
    public void removeAdItemDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyItemChanged(0);

                    if (!AdConfig2.isSelfAdEnabled()) {
                        int position = -1;
                        int rawPosition = 0;
                        for (ListItem listItem : adapter.mItems) {
                            if (listItem.itemType == 39) {
                                position = rawPosition;
                                break;
                            }
                            rawPosition++;
                        }
                        if (position != -1) {
                            adapter.mItems.remove(position);
                            adapter.notifyItemRemoved(position);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, 300);
    }

    /**
     * Returns the composition name, or an empty string before showDrugForm has run.
     */
    public CharSequence getTitle() {
        if (this.drugForm != null) {
            return this.drugForm.composition_name_ru;
        }
        return "";
    }

    /**
     * A row of the list. itemType selects the view holder, sectionType groups the rows
     * that are removed together when a section is collapsed.
     */
    private class ListItem {
        /**
         * Collapsing a section removes every row with this value, so header rows keep the default
         * 0 and survive.
         */
        int sectionType;
        int itemType;
        String text;
        String value;
        Drug analogDrug;
        DrugForm drugFormItem;
        boolean showDivider;
        /**
         * For type 43 rows; FileDownloadHolder replaces it with the manager's live object when one
         * exists.
         */
        public FileData fileData;
        /**
         * For type 42 rows; swapped for the manager's live download object by md5 on bind.
         */
        public PdfFile pdfFile;
        public PdfData pdfData;
        /**
         * Distinguishes the PDF placeholder (true, type 49) from the instruction placeholder
         * (false, type 5) inside RetryHolder.
         */
        public boolean pdfLoading;
        /**
         * Shares the registry entry's String instance, so PdfDataHolder can compare it with ==.
         */
        public String registrationNumber;
        /**
         * Id appended to molecule_id=, ftg_id= or atc_id= when a link row is tapped.
         */
        int refId;
        /**
         * Selects LinkHolder's colour, icon, text size and click target: 2 molecule, 28 ATC, 29
         * group, 37 reference, 48 brand site.
         */
        int actionType;
        public int extraTopMargin = 0;
        public boolean bold = false;
        public boolean highlighted = false;
        public boolean emphasized = false;
        /**
         * For expandable rows, whether the body is open; for section headers, mirrors the
         * section's expand flag.
         */
        public boolean contentVisible = false;
        public boolean collapsible = true;
        /**
         * Defaults to 24; titles set 30 or 22, although TitleTextHolder applies its own final
         * size.
         */
        int textSize = 24;

    }

    /**
     * Adapter over the outer view's rows; it has no data of its own beyond mItems. View types
     * equal ListItem.itemType, and each holder reads the outer class's fields for state shared
     * across rows.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.ItemHolder> {

        /**
         * Replaced wholesale by showDrugForm and edited in place by the outer class and the
         * holders.
         */
        private ArrayList<ListItem> mItems = new ArrayList<>();
        private boolean mShowHeaders;

        public DrugsAdapter(boolean showHeaders) {
            this.mShowHeaders = showHeaders;
        }

        @Override
        public int getItemCount() {
            // A null list is reported as empty instead of throwing.
            return (this.mItems == null) ? 0 : this.mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning itemType lets onCreateViewHolder dispatch on the same numbers the row
            // builders use.
            return this.mItems.get(position).itemType;
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, final int position) {

            ListItem listItem = this.mItems.get(position);
            holder.bindItem(listItem);
        }

        /**
         * Maps each itemType to a view and holder. Several types share one: 42 and 43 use
         * FileDownloadHolder, 5 and 49 use RetryHolder, and 4, 27 and 32 use HeaderHolder. Every
         * type not listed, such as the instruction text types and 33 and 34, falls through to
         * ExpandableHolder.
         */
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 0) {
                PremiumBannerView premiumBannerView = new PremiumBannerView(getContext());
                return new PremiumHolder(premiumBannerView);
            } else if (viewType == 45) {
                BoldTextView formDetailLayout = new BoldTextView(getContext());
                formDetailLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams
                        .MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new TitleHolder(formDetailLayout);
            } else if (viewType == 46) {
                TextItemView formDetailLayout = new TextItemView(getContext());
                formDetailLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams
                        .MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new TextHolder(formDetailLayout);
            } else if (viewType == 40) {
                HeaderTextView headerTextView = new HeaderTextView(getContext());
                return new HeaderTextHolder(headerTextView);
            } else if (viewType == 38) {
                NotActiveTitleView notActiveTitleView = new NotActiveTitleView(getContext());
                return new NotActiveTitleHolder(notActiveTitleView);
            } else if (viewType == 35) {
                SpacerView spacerView = new SpacerView(getContext(), true);
                return new SpacerHolder(spacerView);
            } else if (viewType == 36) {
                FooterView spacerView = new FooterView(getContext());
                return new EmptyHolder(spacerView);
            } else if (viewType == 39) {
                // Container with a starting height of 70; AdViewHolder later sets its size from
                // the actual ad.
                AdContainerView mRecyclerViewFrame = new AdContainerView(getContext(), 70);

                return new AdViewHolder(mRecyclerViewFrame);
            } else if (viewType == 50) {
                // If the third-party layout cannot be inflated or cast, a plain banner container
                // of height 50 is used instead, and AdViewHolder then fills it with the banner.
                try {
                    View adContainer = LayoutInflater.from(getContext()).inflate(R.layout.third_party_ad, null);

                    ThirdPartyAdView thirdPartyAdView = (ThirdPartyAdView) adContainer;
                    // Reads drug and drugForm, which showDrugForm sets before any type 50 row
                    // exists.
                    thirdPartyAdView.setTrackingData(AdConstants.adSource, drug.nameRu,
                            drugForm.composition_name_ru,"");

                    return new SelfAdViewHolder(adContainer);
                } catch (Exception e) {
                    AdContainerView mRecyclerViewFrame = new AdContainerView(getContext(), 50);

                    return new AdViewHolder(mRecyclerViewFrame);
                }
            } else if (viewType == 26) {
                GrlsReportView grlsReportView = new GrlsReportView(getContext());
                return new GrlsReportHolder(grlsReportView);
            } else if (viewType == 25) {
                DrugItemView2 itemView = new DrugItemView2(getContext());
                itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams
                        .MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new AnalogHolder(itemView);
            } else if (viewType == 41) {
                PdfDataView expandableView = new PdfDataView(getContext());
                return new PdfDataHolder(expandableView);
            } else if (viewType == 42) {
                FileItemView pdfItemView = new FileItemView(getContext());
                return new FileDownloadHolder(pdfItemView);
            } else if (viewType == 43) {
                FileItemView pdfItemView = new FileItemView(getContext());
                return new FileDownloadHolder(pdfItemView);
            } else if (viewType == 44) {
                AddInstructionView addInstructionView = new AddInstructionView(getContext());
                addInstructionView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams
                        .MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new AddInstructionHolder(addInstructionView);
            } else if (viewType == 30) {
                TitleTextView titleTextView = new TitleTextView(getContext());
                titleTextView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams
                        .MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new TitleTextHolder(titleTextView);
            } else if (viewType == 4 || viewType == 27 || viewType == 32) {
                // collapsible section headers
                GroupHeaderView headerView = new GroupHeaderView(getContext());
                HeaderHolder holder = new HeaderHolder(headerView);
                headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams
                        .MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return holder;
            } else if (viewType == 31) {
                LinkView linkView = new LinkView(getContext(), false, null);
                return new LinkHolder(linkView);
            } else if (viewType == 5 || viewType == 49) {
                RetryView expandableView = new RetryView(getContext());
                expandableView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams
                        .MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new RetryHolder(expandableView);
            } else {
                ExpandableView2 expandableView = new ExpandableView2(getContext(), linkListener);
                return new ExpandableHolder(expandableView);
            }
        }

        /**
         * Base holder; bindItem does nothing, so holders that need no data skip overriding it.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            public ItemHolder(View itemView) {
                super(itemView);
            }

            void bindItem(ListItem item) {
            }
        }

        class EmptyHolder extends ItemHolder {
            FooterView view;
            ListItem item;

            EmptyHolder(FooterView itemView) {
                super(itemView);
                this.view = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
            }
        }

        class SpacerHolder extends ItemHolder {
            SpacerView view;
            ListItem item;

            SpacerHolder(SpacerView itemView) {
                super(itemView);
                this.view = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
            }
        }

        /**
         * Generic expandable text row used for instruction sections, form data and manufacturer
         * rows.
         */
        class ExpandableHolder extends ItemHolder {
            ListItem item;
            ExpandableView2 view;

            ExpandableHolder(ExpandableView2 itemView) {
                super(itemView);
                this.view = itemView;

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping flips contentVisible and re-binds after 100 ms when opening or
                        // 200 ms when closing. The position is read when the delayed runnable
                        // runs, so it stays current if rows moved meanwhile.
                        if (item != null && ExpandableHolder.this.view.isCollapsible()) {
                            item.contentVisible ^= true;
                            ExpandableHolder.this.view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DrugsAdapter.this.notifyItemChanged(getAdapterPosition());
                                }
                            }, item.contentVisible ? 100L : 200L);
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                int type = item.itemType;
                // Types 1, 2, 3, 28, 29, 33 and 34 are shown without a title; all others pass
                // their text as title.
                boolean hasTitle = type != 1 && type != 2 && type != 28 && type != 29 && type != 3
                        && type != 34 && type != 33;
                this.view.setData(hasTitle, item.text, item.value,
                        type >= 6 && type <= 24 || type == 47, item.collapsible, false);
                this.view.setContentVisible(item.contentVisible);
            }
        }

        /**
         * Shared by the instruction placeholder (type 5) and the PDF placeholder (type 49);
         * pdfLoading on the bound item decides which loader the text and the retry button refer
         * to.
         */
        class RetryHolder extends ItemHolder {

            ListItem item;
            RetryView view;

            RetryHolder(RetryView itemView) {
                super(itemView);

                view = itemView;

                view.getContentView().setTextColor(ThemeColors.getPrimaryTextColor());
                view.getRetryButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retrying PDFs detaches the old loader's listener so its late results
                        // cannot reach pdfListener, then starts a new loader for the same
                        // registration numbers.
                        if (item.pdfLoading) {

                            if (pdfLoader != null) {
                                pdfLoader.setListener(null);
                            }

                            HashSet<String> regNumbers = new HashSet<>();

                            for (FormData formData : drugForm.formData) {
                                regNumbers.add(formData.reg_number);
                            }

                            pdfLoader = new PdfLoader();
                            pdfLoader.setListener(pdfListener);
                            pdfLoader.load(getContext(), regNumbers);

                        } else {
                            // Retrying the instruction likewise detaches the old loader and starts
                            // a new one with a fresh state for this form's key.
                            if (instructionLoader != null) {
                                instructionLoader.setListener(null);
                            }

                            InstructionState state = new InstructionState();
                            state.instruction_key = drugForm.instruction_key;
                            state.drug_str_id = drugForm.drug_str_id;

                            instructionLoader = new InstructionLoader();
                            instructionLoader.load(state, instructionListener);
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {

                this.item = item;

                // The PDF placeholder shows progress text with the button hidden while loading,
                // with separate wording when offline; any other loader state shows the error text
                // and the retry button.
                if (item.pdfLoading) {
                    if (pdfLoader.status.state == PdfState.LOADING) {
                        if (App.instance.get().dataManager.isOnline()) {
                            view.getContentView().setText("Загрузка информации о PDF…");
                        } else {
                            view.getContentView().setText(R.string.downloading_in_progress);
                        }
                        view.getRetryButton().setVisibility(View.INVISIBLE);
                    } else {
                        view.getContentView().setText("Ошибка загрузки информации о PDF");
                        view.getRetryButton().setVisibility(View.VISIBLE);
                    }
                } else {
                    // The instruction placeholder shows downloading text in state 1 and the
                    // no-internet text with the retry button in any other state, such as 3.
                    if (instructionState.state == 1) {
                        if (App.instance.get().dataManager.isOnline()) {
                            view.getContentView().setText(R.string.downloading);
                        } else {
                            view.getContentView().setText(R.string.downloading_in_progress);
                        }
                        view.getRetryButton().setVisibility(View.INVISIBLE);
                    } else {
                        view.getContentView().setText(R.string.no_internet);
                        view.getRetryButton().setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        class HeaderTextHolder extends ItemHolder {
            HeaderTextView view;
            ListItem item;

            HeaderTextHolder(HeaderTextView itemView) {
                super(itemView);
                this.view = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                this.view.getTitleView().setFormattedText(item.text, Dimens.getTextSize(), true);
            }
        }

        class TextHolder extends ItemHolder {
            TextItemView view;
            ListItem item;

            TextHolder(TextItemView itemView) {
                super(itemView);
                this.view = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                this.view.set(item.text);
                // Highlighted rows use the highlight colour; others are reset to the primary
                // colour, since a recycled view may carry the previous row's colour.
                if (this.item.highlighted) {
                    this.view.textView.setTextColor(ThemeColors.getHighlightTextColor());
                } else {
                    this.view.textView.setTextColor(ThemeColors.getPrimaryTextColor());
                }
            }
        }

        class TitleHolder extends ItemHolder {
            BoldTextView view;
            ListItem item;

            TitleHolder(BoldTextView itemView) {
                super(itemView);
                this.view = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                this.view.set(item.text);
                // Size, top margin and typeface are set on every bind because holders are recycled
                // between title rows.
                this.view.getTitleView().setTextSize(item.textSize);
                view.setExtraTopMargin(item.extraTopMargin);
                if (item.bold) {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                } else {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
            }
        }

        class TitleTextHolder extends ItemHolder {
            TitleTextView view;

            TitleTextHolder(TitleTextView itemView) {
                super(itemView);
                this.view = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.view.getTitleView().setTextSize(item.textSize);
                if (item.bold) {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                } else {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }

                // This branch sets the final size, replacing the textSize applied above: 22 for
                // emphasized titles, 24 otherwise.
                if (item.emphasized) {
                    this.view.getTitleView().setTextColor(ThemeColors.getSecondaryTextColor());
                    this.view.getTitleView().setTextSize(22);
                } else {
                    this.view.getTitleView().setTextColor(ThemeColors.getPrimaryTextColor());
                    this.view.getTitleView().setTextSize(24);
                }

                this.view.set(item.text);
            }
        }

        class NotActiveTitleHolder extends ItemHolder {
            NotActiveTitleView view;
            ListItem item;
            boolean hidden;

            NotActiveTitleHolder(NotActiveTitleView itemView) {
                super(itemView);
                this.view = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;

                // hidden is false unless set elsewhere, so the marker is visible.
                view.getNotActiveTitleView().setVisibility(hidden ? GONE : VISIBLE);

                // Fresh layout params with 16dp side margins are applied on each bind.
                ViewGroup.MarginLayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup
                        .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(Dimens.dp(16), Dimens.dp(0),
                        Dimens.dp(16), Dimens.dp(0));

                view.getNotActiveTitleView().setLayoutParams(layoutParams);
            }
        }

        class HeaderHolder extends ItemHolder {
            GroupHeaderView view;
            ListItem item;

            HeaderHolder(GroupHeaderView itemView) {
                super(itemView);
                this.view = itemView;

                // Tapping a section header flips its expand flag. Collapsing removes that
                // section's rows by sectionType; the instruction header also removes file rows
                // (section 41). Expanding inserts freshly built rows right below the header, then
                // the header row and its view record the new state.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.itemType == 4) {
                            instructionExpanded = !instructionExpanded;
                            if (!instructionExpanded) {
                                removeItemsOfType(4);
                                removeItemsOfType(41);
                            } else {
                                int position = getAdapterPosition();
                                ArrayList<ListItem> list = getInstructionItems(true);
                                // Example: a header at position 12 with three rows built inserts
                                // them at 13 to 15 and reports that range.
                                adapter.mItems.addAll(position + 1, list);
                                adapter.notifyItemRangeInserted(position + 1, list.size());
                            }
                            // Collapsing removes only rows from other sections, which sit below
                            // the header, so the header's adapter position is still valid here.
                            adapter.mItems.get(getAdapterPosition()).contentVisible = instructionExpanded;
                            HeaderHolder.this.view.setContentVisible(instructionExpanded);
                        } else if (item.itemType == 27) {
                            formDataExpanded = !formDataExpanded;

                            if (!formDataExpanded) {
                                removeItemsOfType(27);
                            } else {
                                int position = getAdapterPosition();
                                ArrayList<ListItem> list = getFormDataItems();
                                adapter.mItems.addAll(position + 1, list);
                                adapter.notifyItemRangeInserted(position + 1, list.size());
                            }

                            adapter.mItems.get(getAdapterPosition()).contentVisible = formDataExpanded;
                            HeaderHolder.this.view.setContentVisible(formDataExpanded);
                        } else if (item.itemType == 32) {
                            manufacturersExpanded = !manufacturersExpanded;
                            if (!manufacturersExpanded) {
                                removeItemsOfType(32);
                            } else {
                                int position = getAdapterPosition();
                                ArrayList<ListItem> list = getFsManufacturerItems();
                                adapter.mItems.addAll(position + 1, list);
                                adapter.notifyItemRangeInserted(position + 1, list.size());
                            }

                            adapter.mItems.get(getAdapterPosition()).contentVisible = manufacturersExpanded;
                            HeaderHolder.this.view.setContentVisible(manufacturersExpanded);
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                this.view.setTitle(item.text, false);

                // The expand arrow follows the outer flags rather than the row's own
                // contentVisible.
                if (this.item.itemType == 4) {
                    view.setContentVisible(instructionExpanded);
                } else if (this.item.itemType == 27) {
                    view.setContentVisible(formDataExpanded);
                } else if (this.item.itemType == 32) {
                    view.setContentVisible(manufacturersExpanded);
                }
            }
        }

        /**
         * Holds the inflated third-party ad view; it is set up when created, so there is nothing
         * to bind.
         */
        public class SelfAdViewHolder extends ItemHolder {
            ThirdPartyAdView mFrameLayout;

            SelfAdViewHolder(View itemView) {
                super(itemView);

                mFrameLayout = (ThirdPartyAdView) itemView;
            }

            @Override
            void bindItem(ListItem item) {
            }
        }

        public class AdViewHolder extends ItemHolder {
            AdContainerView mFrameLayout;

            AdViewHolder(View itemView) {
                super(itemView);

                mFrameLayout = (AdContainerView) itemView;
            }

            /**
             * Puts the shared ad view into this container. Lite mode uses one native view created
             * on first need; otherwise the banner, loaded here if missing. A view can have only
             * one parent, so the ad view and the self ad view are first detached from any
             * container that held them before.
             */
            @Override
            void bindItem(ListItem item) {
                View adView;

                if (AppSettings.isLiteMode()) {
                    if (nativeAdView == null) {
                        nativeAdView = AdViewFactory.createView(itemView.getContext());
                    }
                    adView = nativeAdView;
                } else {
                    if (bannerAdView == null) {
                        loadBannerAd();
                    }
                    adView = bannerAdView;
                }

                if (mFrameLayout.getChildCount() > 0) {
                    mFrameLayout.removeAllViews();
                }

                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                if (selfAdView != null && selfAdView.getParent() != null) {
                    ((ViewGroup) selfAdView.getParent()).removeView(selfAdView);
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                adView.setLayoutParams(layoutParams);

                // The container height follows the banner's ad size, or 70 when the size is
                // unknown; the native view uses the factory's height.
                if (!AppSettings.isLiteMode() && bannerAdView != null) {
                    if (bannerAdView.getAdSize() != null) {
                        mFrameLayout.setMSize(bannerAdView.getAdSize().getHeight());
                    } else {
                        mFrameLayout.setMSize(70);
                    }
                } else if (nativeAdView != null) {
                    mFrameLayout.setMSize(AdViewFactory.getHeight());
                }

                mFrameLayout.addView(adView);
                // Added after the ad view so it is drawn on top inside the frame.
                if (selfAdView != null) {
                    selfAdView.setLayoutParams(layoutParams);
                    mFrameLayout.addView(selfAdView);
                }

            }
        }

        class AddInstructionHolder extends ItemHolder {
            AddInstructionView view;
            ListItem item;

            AddInstructionHolder(AddInstructionView itemView) {
                super(itemView);
                this.view = itemView;

                // The button scrolls so the first type 26 row sits 160dp below the top of the
                // list.
                view.getReportAddingInstructionButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = 0;
                        for (ListItem listItem : adapter.mItems) {
                            if (listItem.itemType == 26) {
                                break;
                            }
                            position++;
                        }
                        layoutManager.scrollToPositionWithOffset(position, Dimens.dp(160));
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                // The label is the request or waiting text chosen in getPdfItems.
                view.getReportAddingInstructionButton().setText(item.text);
            }
        }

        class PdfDataHolder extends ItemHolder {
            PdfDataView view;
            ListItem item;

            PdfDataHolder(PdfDataView itemView) {
                super(itemView);
                this.view = itemView;

                // Toggles the file rows of one registry entry. If any file row with this
                // registration number exists, all of them are removed; otherwise one row per
                // listed file is inserted directly after the entry.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();

                        if (item.pdfData != null) {

                            // file rows share the registration number instance of their pdf entry
                            boolean observed = false;
                            for (ListItem listItem : adapter.mItems) {

                                if (listItem.itemType == 43 &&
                                        listItem.registrationNumber == item.pdfData.registration_number) {
                                    observed = true;
                                    break;
                                }
                            }

                            // The removal is reported as one range from the first match, which
                            // holds because the file rows were inserted next to each other.
                            if (observed) {
                                int pos = -1;
                                int count = 0;

                                Iterator<ListItem> iterator = adapter.mItems.iterator();
                                while (iterator.hasNext()) {
                                    ListItem listItem = iterator.next();

                                    if (listItem.itemType == 43 &&
                                            listItem.registrationNumber == item.pdfData.registration_number) {
                                        if (pos == -1) {
                                            pos = adapter.mItems.indexOf(listItem);
                                        }

                                        count++;
                                        iterator.remove();
                                    }
                                }

                                adapter.notifyItemRangeRemoved(pos, count);
                                return;
                            }

                            // Files without a files_data entry are skipped. A missing title falls
                            // back to the file name, and fileName is written onto the FileData so
                            // refreshFileItem and FileDownloadHolder can find it later. Example:
                            // the entry at 10 with files a and b inserts rows at 11 and 12.
                            for (String fileName : item.pdfData.files) {
                                if (item.pdfData.files_data.containsKey(fileName)) {

                                    if (TextUtils.isEmpty(item.pdfData.files_data.get(fileName).title)) {
                                        item.pdfData.files_data.get(fileName).title = fileName;
                                    }
                                    FileData file = item.pdfData.files_data.get(fileName);
                                    file.fileName = fileName;
                                    ListItem listItem =
                                            createFileItem(item.pdfData.registration_number, file,
                                                    item.pdfData.files_data.get(fileName).title);
                                    position++;
                                    adapter.mItems.add(position, listItem);
                                    adapter.notifyItemRangeInserted(position, 1);
                                }
                            }
                        }
                    }
                });


            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                this.view.setData(item.text, false, false, 0, false);
            }
        }

        class FileDownloadHolder extends ItemHolder {
            FileItemView view;
            ListItem item;

            FileDownloadHolder(FileItemView itemView) {
                super(itemView);
                this.view = itemView;

                // A tap opens the file when it exists locally, cancels a running download, or
                // starts one. File rows live under the external files directory by file name;
                // instruction PDFs by md5 plus .pdf. Nothing happens when callback is null.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            if (item.itemType == 43) {
                                if (item.fileData.isLocalFileExists) {
                                    File file =
                                            new File(DrugFormInfoView.this.getContext().getExternalFilesDir("files"), FileDownloadHolder.this.item.fileData.fileName);

                                    openFile(file);
                                } else if (item.fileData.isDownloading) {
                                    App.instance.get().dataManager.cancelFileDownload(FileDownloadHolder.this.item.fileData);
                                } else {
                                    App.instance.get().dataManager.downloadFile(FileDownloadHolder.this.item.fileData);
                                }
                            } else {
                                if (item.pdfFile.isLocalFileExists) {

                                    File file =
                                            new File(DrugFormInfoView.this.getContext().getExternalFilesDir("files"), FileDownloadHolder.this.item.pdfFile.md5 + ".pdf");

                                    openFile(file);
                                } else if (item.pdfFile.isDownloading) {
                                    App.instance.get().dataManager.cancelPdfDownload(FileDownloadHolder.this.item.pdfFile);
                                } else {
                                    App.instance.get().dataManager.downloadPdf(FileDownloadHolder.this.item.pdfFile);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;

                if (this.item.itemType == 43) {

                    // The manager's download map holds the current state object for a file;
                    // swapping it in makes the row show the latest progress and local-file state.
                    if (App.instance.get().dataManager.fileDownloads.containsKey(this.item.fileData.fileName)) {
                        this.item.fileData = App.instance.get().dataManager.fileDownloads.get(this.item.fileData.fileName);
                    }

                    view.setData(this.item.text,
                            this.item.fileData.isLocalFileExists,
                            this.item.fileData.isDownloading,
                            this.item.fileData.progress,
                            this.item.showDivider);
                } else {
                    // Same swap for instruction PDFs, keyed by md5.
                    if (App.instance.get().dataManager.pdfDownloads.containsKey(this.item.pdfFile.md5)) {
                        this.item.pdfFile = App.instance.get().dataManager.pdfDownloads.get(this.item.pdfFile.md5);
                    }

                    view.setData(this.item.text,
                            this.item.pdfFile.isLocalFileExists,
                            this.item.pdfFile.isDownloading,
                            this.item.pdfFile.progress,
                            this.item.showDivider);
                }


            }
        }

        class PremiumHolder extends ItemHolder {
            PremiumBannerView view;
            ListItem item;

            /**
             * The premium text is built once per holder, as it does not depend on the row.
             */
            PremiumHolder(final PremiumBannerView itemView) {
                super(itemView);
                this.view = itemView;

                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logPremiumClick();
                        callback.openPremium("drug_go_premium", "Отключение рекламы доступно по подписке");
                    }
                });

                String emojiStar = "✨";

                String premiumText = emojiStar + " " + getContext().getString(R.string.go_premium) + " " + emojiStar;
                SpannableString ss = new SpannableString(premiumText);
                // The underline runs from index 2 to length minus 2, covering the text but not the
                // star and space at either end.
                ss.setSpan(new UnderlineSpan(), 2, premiumText.length() - 2, 0);

                this.view.getTitleView().setFormattedText(ss, Dimens.getTextSize(), true);
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                this.view.setExtraTopMargin(item.extraTopMargin);
                // The title is hidden on each bind, so only the view's other content and the top
                // margin apply.
                this.view.getTitleView().setVisibility(GONE);
            }
        }

        class GrlsReportHolder extends ItemHolder {
            GrlsReportView view;
            ListItem item;

            /**
             * The title and the registry button start hidden; the button opens a registry search
             * with the drug's Russian name URL-encoded.
             */
            GrlsReportHolder(GrlsReportView itemView) {
                super(itemView);

                this.view = itemView;
                this.view.getTitleView().setTextColor(ThemeColors.getPrimaryTextColor());
                this.view.getTitleView().setVisibility(View.GONE);
                this.view.getGrlsButton().setVisibility(View.GONE);

                view.getGrlsButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = "https://grls.rosminzdrav.ru/GRLS.aspx?RegNumber=&MnnR=&lf=&TradeNmR=" + Uri.encode(drug.nameRu) +
                                "&OwnerName=&MnfOrg=&MnfOrgCountry=&isfs=0&isND=-1&regtype=&pageSize=10&order=RegDate&orderType=desc&pageNum=1";
                        callback.openUrl(url);
                    }
                });

                // Requests a PDF when the instruction has none and the full instruction when it
                // does not exist, logging each request, then re-binds this row so it shows the
                // waiting state.
                view.getReportAddingInstructionButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (instructionState.instruction.pdf == null) {
                            Analytics.logPdfRequest(drug.str_id, drug.nameRu,
                                    drugForm.composition_name_ru, drugForm.instruction_key);
                            App.instance.get().dataManager.requestPdf(drugForm.instruction_key);
                        }
                        if (!instructionState.instruction.exists) {
                            Analytics.logInstructionRequest(drug.str_id, drug.nameRu,
                                    drugForm.composition_name_ru, drugForm.instruction_key);
                            App.instance.get().dataManager.requestInstruction(drugForm.instruction_key);
                        }
                        adapter.notifyItemChanged(getAdapterPosition());
                    }
                });
            }

            /**
             * Report title, subtitle and button start hidden on each bind. A missing instruction
             * shows only the main text. A missing structured instruction shows a waiting or
             * pending message, with the button only until it has been requested. An existing
             * instruction without a PDF, whose registry lookup came back empty, shows the same
             * flow for the PDF.
             */
            @Override
            void bindItem(ListItem item) {
                this.item = item;
                view.getReportTitleView().setVisibility(GONE);
                view.getReportSubtitleView().setVisibility(View.GONE);
                view.getReportAddingInstructionButton().setVisibility(View.GONE);
                if (instructionState == null || instructionState.instruction == null) {
                    view.getTitleView().setText(R.string.grls_main_text);
                } else {
                    if (!instructionState.instruction.exists) {
                        if (App.instance.get().dataManager.requestedInstructions.contains(instructionState.instruction.sha1)) {
                            view.getReportTitleView().setText("Ожидание инструкции");
                            view.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                        } else {
                            if (instructionState.instruction.pdf != null) {
                                view.getReportTitleView().setText("Инструкция с разбивкой по разделам ожидает добавления");
                            } else {
                                view.getReportTitleView().setText("Инструкция ожидает добавления");
                            }
                            view.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                        }

                        view.getReportSubtitleView().setVisibility(View.VISIBLE);
                        view.getReportTitleView().setVisibility(View.VISIBLE);
                        view.getReportAddingInstructionButton()
                                .setText("Хочу раньше");
                        view.getReportAddingInstructionButton()
                                .setVisibility(App.instance.get().dataManager.requestedInstructions.contains(instructionState.instruction.sha1) ? View.GONE : View.VISIBLE);

                    } else {
                        if (instructionState.instruction.pdf == null && pdfLoader != null &&
                                pdfLoader.status.state == PdfState.LOADED && pdfLoader.pdfDataList.size() == 0) {
                            view.getReportSubtitleView().setVisibility(View.VISIBLE);
                            view.getReportTitleView().setVisibility(View.VISIBLE);
                            if (App.instance.get().dataManager.requestedPdfs.contains(instructionState.instruction.sha1)) {
                                view.getReportTitleView().setText("Ожидание PDF инструкции");
                                view.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                            } else {
                                view.getReportTitleView().setText("Инструкция в формате PDF ожидает добавления");
                                view.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                            }
                            view.getReportAddingInstructionButton()
                                    .setText("Хочу PDF раньше");
                            view.getReportAddingInstructionButton()
                                    .setVisibility(App.instance.get().dataManager.requestedPdfs.contains(instructionState.instruction.sha1) ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            }
        }

        class LinkHolder extends ItemHolder {
            LinkView view;
            ListItem item;

            LinkHolder(LinkView itemView) {
                super(itemView);
                this.view = itemView;
            }

            @Override
            void bindItem(final ListItem item) {
                this.item = item;

                // Colour and icon are set per actionType on each bind; other action types have the
                // icon cleared so a recycled view does not keep it.
                view.setContent(false, item.value, true, item.collapsible);
                if (this.item.actionType == 48) {
                    this.view.getContentView().setTextColor(ThemeColors.getLinkColor());
                }

                if (this.item.actionType == 37) {
                    if (item.actionType == 37) {
                        this.view.getContentView().setTextColor(ThemeColors.getLinkColor());
                        view.setAdditionalIcon(additionalIcon);
                    }

                } else {
                    view.setAdditionalIcon(null);
                }

                // Molecule, group and ATC links are drawn one point larger than the user's font
                // size.
                if (this.item.actionType == 2 ||
                        this.item.actionType == 29 ||
                        this.item.actionType == 28) {
                    this.view.getContentView().setTextSize(AppSettings.getFontSize() + 1);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {

                            // Navigation targets are built from refId, for example refId 7 on a
                            // molecule row opens molecule_id=7.
                            if (LinkHolder.this.item.actionType == 2) {
                                callback.openLink(drugForm, "molecule_id=" + LinkHolder.this.item.refId);
                            } else if (LinkHolder.this.item.actionType == 29) {
                                callback.openLink(drugForm, "ftg_id=" + LinkHolder.this.item.refId);
                            } else if (LinkHolder.this.item.actionType == 28) {
                                callback.openLink(drugForm, "atc_id=" + LinkHolder.this.item.refId);
                            } else if (LinkHolder.this.item.actionType == 37) {
                                callback.openReference();
                            } else if (LinkHolder.this.item.actionType == 48) {
                                // The brand site opens only when some activity can handle the
                                // address, so a missing browser does not throw.
                                Uri address = Uri.parse(instructionState.instruction.brand_site);
                                Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
                                if (openLinkIntent.resolveActivity(DrugFormInfoView.this.getContext().getPackageManager()) != null) {
                                    DrugFormInfoView.this.getContext().startActivity(openLinkIntent);
                                }
                            }
                        }
                    }
                });
            }
        }

        class AnalogHolder extends ItemHolder {
            DrugItemView2 view;
            ListItem item;

            AnalogHolder(final DrugItemView2 itemView) {
                super(itemView);
                this.view = itemView;
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            callback.openDrug(item.analogDrug);
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;

                String text = "";
                String drugName = "";
                if (item.analogDrug != null) {
                    drugName = item.analogDrug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                // A price is shown only for an active analog with at least one non-zero bound. A
                // missing bound is copied from the other on the shared Drug object. Example:
                // priceFrom 0 and priceTo 350 become 350 and 350 before formatting, with the
                // currency suffix appended.
                if (this.item.analogDrug != null &&
                        (this.item.analogDrug.priceFrom > 0 || this.item.analogDrug.priceTo > 0)) {
                    if (this.item.analogDrug.is_active) {
                        if (this.item.analogDrug.priceFrom == 0) {
                            this.item.analogDrug.priceFrom = this.item.analogDrug.priceTo;
                        }
                        if (this.item.analogDrug.priceTo == 0) {
                            this.item.analogDrug.priceTo = this.item.analogDrug.priceFrom;
                        }

                        text = PriceFormatter.formatRange(this.item.analogDrug) + " руб.";
                    }
                }

                // The row's section title (null when the active state did not change), name, price
                // text, reference flag and divider go to the view together.
                this.view.setData(this.item.text, drugName,
                        this.item.value, text, this.item.analogDrug != null &&
                                this.item.analogDrug.is_reference, item.showDivider);
            }
        }
    }
}
