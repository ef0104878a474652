/*
 * Shows one drug form's details as a RecyclerView list of typed rows: collapsible groups for
 * instruction sections, form data and manufacturers, plus PDF file rows, instruction-status,
 * retry, price, link, premium and ad rows. The build methods turn the drug form and the current
 * InstructionState into DrugItem lists. Each returns nothing while its group's show flag is off.
 * Header clicks in ExpandableHeaderViewHolder flip those flags, then insert freshly built rows
 * just below the header or remove rows by group type. The adapter maps each item's viewType to a
 * view and holder. Holders read the outer view's shared fields (drugForm, instructionState,
 * listener, flags) and call the app-wide instructionsLoader.
 */
package ru.telrira.drugs.view.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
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
import java.util.Iterator;

import ru.telrira.drugs.App;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.InstructionCache;
import ru.telrira.drugs.R;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FormData;
import ru.telrira.drugs.model.Instruction;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.view.AddInstructionView;
import ru.telrira.drugs.view.AdContainerView;
import ru.telrira.drugs.view.BoldTextView;
import ru.telrira.drugs.view.DrugItemView;
import ru.telrira.drugs.view.ExpandableView;
import ru.telrira.drugs.view.FileItemView;
import ru.telrira.drugs.view.FlowLayout;
import ru.telrira.drugs.view.FooterView;
import ru.telrira.drugs.view.GrlsReportView;
import ru.telrira.drugs.view.GroupHeaderView;
import ru.telrira.drugs.view.HeaderTextView;
import ru.telrira.drugs.view.LinkView;
import ru.telrira.drugs.view.NotActiveTitleView;
import ru.telrira.drugs.view.PremiumBannerView;
import ru.telrira.drugs.view.RetryView;
import ru.telrira.drugs.view.SpacerView;
import ru.telrira.drugs.view.TextItemView;
import ru.telrira.drugs.view.TitleTextView;
import services.AdConfig;
import services.Analytics;
import services.InstructionAnalytics;
import services.UserSession;
import utils.PriceFormatter;
import utils.ThemeColors;

/**
 * FrameLayout that owns the list state. The inner adapter and its holders reach these fields
 * directly, so changing a field's meaning affects both the build methods and the click handlers.
 */
public class DrugFormInfoViewLite extends FrameLayout  {

    /**
     * Drug the shown form belongs to. Its Russian name and string id go into analytics events, the
     * registry search and the instruction/PDF requests.
     */
    private Drug drug;
    private DrugForm drugForm;
    /**
     * Receives navigation requests from rows (open drug, URL, search, full instruction, premium).
     * Several handlers skip their work when it is null, but the status, premium and link-registry
     * handlers call it directly.
     */
    private DrugFormScreen.DrugFormCallback listener;
    /**
     * Whether the form-data group is expanded. buildFormDataItems returns an empty list while this
     * is false.
     */
    private boolean showFormData;
    /**
     * Whether the manufacturers group is expanded. It is set to true whenever the form-data group
     * is opened, so both groups appear together.
     */
    private boolean showManufacturers;

    /**
     * Despite its name, this gates the whole instruction group (itemType TYPE_DRUG_DESCRIPTION),
     * not only the FTG row. buildInstructionItems adds nothing while it is false.
     */
    private boolean showFtg;

    /**
     * Optional view placed under the banner inside the ad row. AdViewHolder detaches it from any
     * earlier parent before re-adding it.
     */
    private View footerView;

    private DrugsAdapter adapter;
    /**
     * Used by ReportViewHolder to scroll the status row into view with an offset.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Created lazily by loadAd on the first ad-row bind, then reused: each ad bind moves this same
     * instance into the current container.
     */
    private BannerAdView bannerAdView;

    /**
     * Extra icon shown only on link rows whose linkType is TYPE_PDF_SHOW_INSTRUCTION.
     */
    private Drawable icon;

    /**
     * Current instruction load result. A null instruction means nothing is loaded yet, and its
     * state field then picks between the retry variants. Many holders read it during bind and
     * click handling.
     */
    private InstructionState instructionState;

    /**
     * Passed into every ExpandableView made by the fallback branch of onCreateViewHolder.
     */
    private ExpandableView.Listener clickListener;

    /**
     * Builds a PDF file row inside the instruction group, so collapsing that group removes it too.
     * The size suffix uses binary units: 3145728 bytes gives 3145728/1048576 = 3.00 "Мб", 1536
     * gives 1536/1024 = 1.50 "Кб", 500 gives "500 б". String.format uses the default locale, so
     * the decimal separator may be a comma.
     */
    private DrugItem createPdfItem(PdfFile pdfFile, String title) {
        DrugItem item = new DrugItem();
        item.itemType = DrugItem.TYPE_DRUG_DESCRIPTION;
        item.viewType = DrugItem.TYPE_FILE_INFO_BUTTON;
        item.title = title;
        // Checked largest first, so a value of exactly 1048576 bytes is shown as 1.00 in the
        // megabyte unit, not as 1024 in the kilobyte unit.
        if (pdfFile.size >= 1024*1024) {
            item.title += String.format("%.2f Мб", pdfFile.size/(1024.0 * 1024.0));
        } else if (pdfFile.size >= 1024) {
            item.title += String.format("%.2f Кб", pdfFile.size/(1024.0));
        } else {
            item.title += String.format("%d б", pdfFile.size);
        }
        item.pdfFile = pdfFile;
        item.highlighted = false;
        return item;
    }

    /**
     * Removes every adapter item whose itemType (group), not viewType, equals the argument. The
     * iterator's own remove avoids a ConcurrentModificationException during the scan. Only one
     * notifyItemRangeRemoved is sent, starting at the first match and covering the count, so the
     * group's rows must sit next to each other, as the header-click inserts place them.
     */
    private void removeItemsOfType(int viewType) {
        int firstRemovedPos = -1;
        int number = 0;
        Iterator<DrugItem> iterator = adapter.mItems.iterator();
        while (iterator.hasNext()) {
            DrugItem item = iterator.next();
            if (item.itemType == viewType) {
                if (firstRemovedPos == -1) {
                    // Taken before any removal in this pass, so indexOf returns the row's current
                    // adapter position. No earlier element matched, so none has been removed yet.
                    firstRemovedPos = adapter.mItems.indexOf(item);
                }
                number++;
                iterator.remove();
            }
        }
        adapter.notifyItemRangeRemoved(firstRemovedPos, number);
    }

    /**
     * One untitled row per manufacturer name in group TYPE_MANUFACTURERS. It returns an empty list
     * when the group is collapsed or the array is null, and addItem drops empty names.
     */
    private ArrayList<DrugItem> buildManufacturerItems() {
        ArrayList<DrugItem> items = new ArrayList<>();
        if (showManufacturers) {
            if (drugForm.fsManufacturersArray != null) {
                for (String name : drugForm.fsManufacturersArray) {
                    addItem(items, DrugItem.TYPE_MANUFACTURERS, DrugItem.TYPE_MANUFACTURER, "", name);
                }
            }
        }
        return items;
    }

    /**
     * Makes the "instruction shown" analytics event fire at most once per view instance, even
     * though buildInstructionItems runs again on every expand.
     */
    boolean instructionLogged;

    /**
     * Builds the instruction group in display order: the FTG row, PDF rows, the waiting-PDF row,
     * then the section rows. When no instruction is loaded, it builds a retry row instead, but
     * only for states 1 and 3. It returns an empty list when showFtg is false.
     */
    private ArrayList<DrugItem> buildInstructionItems(final boolean reload) {
        ArrayList<DrugItem> items = new ArrayList<>();
        // Asks the cache to load this instruction key before the flag check, so the load is
        // requested even when the group stays collapsed.
        InstructionCache.getIns().load(drugForm.instruction_key);

        if (showFtg) {
            // The FTG row appears only when ftg_info has text, but its contents come from the ftg
            // array. Null entries are skipped, and i counts only appended names, so a skipped
            // entry never leaves a stray separator: [A, null, B] gives the prefix followed by
            // "A,<br>B".
            if (!TextUtils.isEmpty(drugForm.ftg_info)) {
                int i = 0;
                String ftgItem = "<b><small>ФТГ</small>&nbsp;</b> - ";
                for (RefBookItem ftg : drugForm.ftg) {
                    if (ftg == null) {
                        continue;
                    }
                    if (i > 0) ftgItem += ",<br>";
                    ftgItem += ftg.ru;
                    i++;
                }

                // Disabled HTML row, rendered by HtmlViewHolder through TYPE_FTG_BUTTON.
                DrugItem item = new DrugItem();
                item.itemType = DrugItem.TYPE_DRUG_DESCRIPTION;
                item.viewType = DrugItem.TYPE_FTG_BUTTON;
                item.title = ftgItem;
                item.enabled = false;

                items.add(item);
            }

            final Instruction instruction = instructionState.instruction;
            if (instruction != null) {
                // Logs the name, composition and the instruction's sha1 and source once, then sets
                // the flag so later rebuilds stay silent.
                if (!instructionLogged) {
                    InstructionAnalytics.logInstructionShown(drug.nameRu, drugForm.composition_name_ru, instruction.sha1, instruction.source);
                    instructionLogged = true;
                }
                // Tells the loader that this key has a server PDF to show.
                if (instructionState.instruction.pdf != null) {
                    App.instance.get().instructionsLoader.setPdfShowInstruction(drugForm.instruction_key);
                }
                // the server PDF is offered unless the local copy is the same file
                boolean pdfChanged = true;
                // The local copy is listed first. pdfChanged turns false only when both copies
                // exist with equal md5. Same md5 gives a single row; differing md5 gives a second
                // row titled as an update. No local copy leaves pdfChanged true, so the server PDF
                // gets the "original" title.
                if (instructionState.instruction.local_pdf != null) {
                    items.add(createPdfItem(instructionState.instruction.local_pdf, "Оригинал инструкции в формате PDF - "));
                    pdfChanged = instructionState.instruction.pdf == null || !instructionState.instruction.local_pdf.md5.equals(instructionState.instruction.pdf.md5);
                }
                if (pdfChanged) {
                    if (instructionState.instruction.pdf != null) {
                        items.add(createPdfItem(instructionState.instruction.pdf,
                                instructionState.instruction.local_pdf!=null?
                                "Обновление инструкции в формате PDF - ": "Оригинал инструкции в формате PDF - "));
                    } else {
                        Log.d("pdf_file", "pdf not exists");
                    }
                } else {
                    Log.d("pdf_file", "pdf not exists");
                }

                // Section rows are added only for an instruction marked as existing. Without a
                // server PDF, a button row is added whose label depends on whether this sha1 is
                // already in the loader's waitingPdfs set.
                if (instructionState.instruction.exists) {
                    if (instructionState.instruction.pdf == null) {
                        DrugItem item = new DrugItem();
                        item.itemType = DrugItem.TYPE_DRUG_DESCRIPTION;
                        item.viewType = DrugItem.TYPE_WAITING_PDF_BUTTON;
                        item.highlighted = false;
                        if (App.instance.get().instructionsLoader.waitingPdfs.contains(instructionState.instruction.sha1)) {
                            item.title = "Ожидание PDF";
                        } else {
                            item.title = "Запросить PDF";
                        }
                        items.add(item);
                    }

                    // Registers the key with the loader as needed.
                    App.instance.get().instructionsLoader.setNeedInstruction(drugForm.instruction_key);

                    // addItem skips empty sections, and the call order here is the on-screen
                    // order. Every section has a title, so each starts collapsed until tapped.
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_PHARMACEUTICAL_FORM, "Лекарственная форма", instructionState.instruction.pharmaceutical_form);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_WHAT_CONTAINS, "Состав", instructionState.instruction.what_contains);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_DESCRIPTION, "Описание", instructionState.instruction.description);

                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_PHARMACODYNAMICS, "Фармакодинамика", instructionState.instruction.pharmacodynamics);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_PHARMACOKINETICS, "Фармакокинетика", instructionState.instruction.pharmacokinetics);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_INDICATIONS_FOR_USE, "Показания к применению", instructionState.instruction.indications_for_use);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_CONTRAINDICATIONS, "Противопоказания", instructionState.instruction.contraindications);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_PRECAUTIONS, "С осторожностью", instructionState.instruction.precautions);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_USE_IN_PREGNANCY_AND_LACTATION, "Применение при беременности и в период грудного вскармливания", instructionState.instruction.use_in_pregnancy_and_lactation);

                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_DOSAGE_AND_ADMINISTRATION, "Способ применения и дозы", instructionState.instruction.dosage_and_administration);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_ADVERSE_EFFECTS, "Побочное действие", instructionState.instruction.adverse_effects);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_OVERDOSAGE, "Передозировка", instructionState.instruction.overdosage);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_INTERACTIONS_WITH_OTHER_MEDICINES, "Взаимодействие с другими лекарственными средствами", instructionState.instruction.interactions_with_other_medicines);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_SPECIAL_WARNINGS, "Особые указания", instructionState.instruction.special_warnings);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_EFFECTS_ON_THE_ABILITY_TO_DRIVE_AND_USE_MACHINES, "Влияние на способность управлять транспортными средствами, механизмами", instructionState.instruction.effects_on_the_ability_to_drive_and_use_machines);

                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_PRESENTATION, "Форма выпуска", instructionState.instruction.presentation);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_SHELF_LIFE, "Срок годности", instructionState.instruction.shelf_life);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_STORAGE_CONDITIONS, "Условия хранения", instructionState.instruction.storage_conditions);
                    addItem(items, DrugItem.TYPE_DRUG_DESCRIPTION, DrugItem.TYPE_DRUG_DESCRIPTION_CONDITIONS_OF_LEAVE_FROM_PHARMACIES, "Условия отпуска из аптек", instructionState.instruction.conditions_of_leave_from_pharmacies);
                }
            } else {
                // No instruction object yet. State 1 and state 3 both get a retry row carrying the
                // drug form; any other state adds nothing to the group.
                Log.d("InstructionsLoader","state = " + instructionState.state);
                if (instructionState.state == 1 || instructionState.state == 3) {
                    DrugItem item = new DrugItem();
                    item.itemType = DrugItem.TYPE_DRUG_DESCRIPTION;
                    item.viewType = DrugItem.TYPE_RETRY;
                    item.drugForm = drugForm;
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Adds a row only when value is non-empty; null and "" are both dropped. expanded is true
     * exactly when title is empty, so untitled rows (form data, manufacturers) show their content
     * at once, while titled sections start closed.
     */
    private void addItem(ArrayList<DrugItem> items, int groupType, int viewType, String title, String value) {
        if (!TextUtils.isEmpty(value)) {
            DrugItem item = new DrugItem();
            item.itemType = groupType;
            item.viewType = viewType;
            item.title = title;
            item.value = value;
            item.expanded = TextUtils.isEmpty(title);
            items.add(item);
        }
    }

    /**
     * One untitled row per FormData, holding that entry's toHtml output. It is empty when the
     * group is collapsed or formData is null.
     */
    private ArrayList<DrugItem> buildFormDataItems() {
        ArrayList<DrugItem> items = new ArrayList<>();

        if (showFormData) {
            if (drugForm.formData != null) {
                for (FormData data : drugForm.formData) {
                    addItem(items, DrugItem.TYPE_FORM_DATA, DrugItem.TYPE_FORM_DATA_ITEM, "", data.toHtml());
                }
            }
        }
        return items;
    }

    /**
     * Creates and starts loading the shared banner only when ads are enabled. The sticky size uses
     * the screen width in dp. The listener only logs events, and loadAd returns before the ad
     * arrives.
     */
    private void loadAd() {
        if (AdConfig.isAdEnabled()) {
            bannerAdView = new BannerAdView(getContext());
            bannerAdView.setAdUnitId(AdConfig.getBannerAdUnitId());
            bannerAdView.setAdSize(BannerAdSize.stickySize(getContext(), Dimens.screenWidthDp));
            final AdRequest adRequest = new AdRequest.Builder().build();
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
            bannerAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("lifetime", "lifetime formInfo onAttachedToWindow");
    }

    /**
     * Used as the screen title. It gives an empty string until a drug form is set.
     */
    public CharSequence getTitle() {
        return drugForm != null ? drugForm.composition_name_ru : "";
    }

    /**
     * One list row. itemType names the group it belongs to and is what removeItemsOfType matches.
     * viewType is what getItemViewType returns and what onCreateViewHolder switches on. Group
     * headers use their group constant as viewType.
     */
    private class DrugItem {
        final static int TYPE_BANNER = 0;
        final static int TYPE_DRUG_DESCRIPTION = 4;
        final static int TYPE_RETRY = 5;

        /**
         * Section types occupy the contiguous range 6 to 24. DrugViewHolder tests that range to
         * decide needLink, so a new section constant must stay inside it to get the same
         * rendering.
         */
        final static int TYPE_DRUG_DESCRIPTION_PHARMACEUTICAL_FORM = 6;
        final static int TYPE_DRUG_DESCRIPTION_WHAT_CONTAINS = 7;
        final static int TYPE_DRUG_DESCRIPTION_DESCRIPTION = 8;
        final static int TYPE_DRUG_DESCRIPTION_PHARMACODYNAMICS = 9;
        final static int TYPE_DRUG_DESCRIPTION_PHARMACOKINETICS = 10;

        final static int TYPE_DRUG_DESCRIPTION_INDICATIONS_FOR_USE = 11;
        final static int TYPE_DRUG_DESCRIPTION_CONTRAINDICATIONS = 12;
        final static int TYPE_DRUG_DESCRIPTION_PRECAUTIONS = 13;
        final static int TYPE_DRUG_DESCRIPTION_USE_IN_PREGNANCY_AND_LACTATION = 14;
        final static int TYPE_DRUG_DESCRIPTION_DOSAGE_AND_ADMINISTRATION = 15;
        final static int TYPE_DRUG_DESCRIPTION_ADVERSE_EFFECTS = 16;
        final static int TYPE_DRUG_DESCRIPTION_OVERDOSAGE = 17;
        final static int TYPE_DRUG_DESCRIPTION_INTERACTIONS_WITH_OTHER_MEDICINES = 18;
        final static int TYPE_DRUG_DESCRIPTION_SPECIAL_WARNINGS = 19;
        final static int TYPE_DRUG_DESCRIPTION_EFFECTS_ON_THE_ABILITY_TO_DRIVE_AND_USE_MACHINES = 20;
        final static int TYPE_DRUG_DESCRIPTION_PRESENTATION = 21;
        final static int TYPE_DRUG_DESCRIPTION_SHELF_LIFE = 22;
        final static int TYPE_DRUG_DESCRIPTION_STORAGE_CONDITIONS = 23;
        final static int TYPE_DRUG_DESCRIPTION_CONDITIONS_OF_LEAVE_FROM_PHARMACIES = 24;

        /**
         * TYPE_FORM_DATA, TYPE_MANUFACTURERS and TYPE_DRUG_DESCRIPTION serve both as group ids on
         * rows and as viewTypes that get a GroupHeaderView.
         */
        final static int TYPE_FORM_DATA = 27;
        final static int TYPE_MANUFACTURERS = 32;
        final static int TYPE_LINK = 31;

        final static int TYPE_FORM_DATA_ITEM = 34;
        final static int TYPE_MANUFACTURER = 33;

        // link types
        final static int TYPE_MOLECULES = 2;
        final static int TYPE_ATC = 28;
        final static int TYPE_FTG = 29;
        final static int TYPE_PDF_SHOW_INSTRUCTION = 37;

        final static int TYPE_DRUG_PRICE = 25;
        // тип кнопки с фтг
        final static int TYPE_FTG_BUTTON = 44;
        // типы кнопок для отображения информации - ошибка, инструкция найдена
        final static int TYPE_INSTRUCTION_BUTTON_STATUS = 26;
        // кнопка информации о файле PDF
        final static int TYPE_FILE_INFO_BUTTON = 42;
        // кнопка добавления PDF в список ожидаемых
        final static int TYPE_WAITING_PDF_BUTTON = 43;

        final static int TYPE_LIST_HEADER_INSTRUCTION_DESCRIPTION = 30;

        final static int TYPE_TITLE = 40;
        final static int TYPE_BOLD_TITLE = 41;
        final static int TYPE_NOT_ACTIVE_TITLE = 38;
        final static int TYPE_FOOTER = 36;
        final static int TYPE_AD = 39;

        final static int TYPE_HEADER_SEPARATOR = 35;


        int itemType;
        int viewType;

        /**
         * Text size passed to TextView.setTextSize by TitleViewHolder, which interprets it in sp.
         */
        int textSize = 24;

        Drug drug;
        DrugForm drugForm;

        String title;
        String value;
        public boolean bold = false;
        boolean highlighted;
        public boolean expanded = false;
        public PdfFile pdfFile;
        /**
         * Extra spacing applied above premium and title rows.
         */
        public int extraTopMargin = 0;

        /**
         * Read by LinkViewHolder: linkType picks the search field, and linkId is appended to it,
         * for example "ftg_id=" + 12 gives "ftg_id=12".
         */
        int linkType;
        int linkId;
        public boolean enabled = true;
    }

    /**
     * mItems is mutated directly by both this adapter's holders and the outer view. Every change
     * must be followed by the matching notify call, or RecyclerView positions drift from the list.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {

        private ArrayList<DrugItem> mItems = new ArrayList<>();
        private boolean mShowHeaders;

        public DrugsAdapter(boolean showHeaders) {
            this.mShowHeaders = showHeaders;
        }

        /**
         * Checks view types one by one. Anything unmatched, including section rows, form-data
         * items and manufacturer rows, falls through to an ExpandableView bound by DrugViewHolder.
         * Some views get explicit RecyclerView LayoutParams so they fill the list's width.
         */
        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == DrugItem.TYPE_BANNER) {
                PremiumBannerView view = new PremiumBannerView(getContext());
                return new PremiumViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_BOLD_TITLE) {
                BoldTextView view = new BoldTextView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new TitleViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_FTG_BUTTON) {
                TextItemView view = new TextItemView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new HtmlViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_TITLE) {
                HeaderTextView view = new HeaderTextView(getContext());
                return new TitleTextViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_NOT_ACTIVE_TITLE) {
                NotActiveTitleView view = new NotActiveTitleView(getContext());
                return new NotActiveViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_HEADER_SEPARATOR) {
                SpacerView view = new SpacerView(getContext(), true);
                return new SeparatorViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_FOOTER) {
                FooterView view = new FooterView(getContext());
                return new BlankViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_AD) {
                AdContainerView view = new AdContainerView(getContext(), 50);
                return new AdViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_INSTRUCTION_BUTTON_STATUS) {
                GrlsReportView view = new GrlsReportView(getContext());
                return new InstructionStatusViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_DRUG_PRICE) {
                DrugItemView view = new DrugItemView(getContext());
                return new PriceViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_FILE_INFO_BUTTON) {
                FileItemView view = new FileItemView(getContext());
                return new PdfViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_WAITING_PDF_BUTTON) {
                AddInstructionView view = new AddInstructionView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new ReportViewHolder(view);
            }
            // All three group ids share one header view. The holder tells them apart on click
            // through item.viewType.
            if (viewType == DrugItem.TYPE_FORM_DATA ||
                    viewType == DrugItem.TYPE_MANUFACTURERS ||
                    viewType == DrugItem.TYPE_DRUG_DESCRIPTION) {
                GroupHeaderView groupHeaderView = new GroupHeaderView(getContext());
                groupHeaderView.setLayoutParams(
                        new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new ExpandableHeaderViewHolder(groupHeaderView);
            }
            if (viewType == DrugItem.TYPE_LIST_HEADER_INSTRUCTION_DESCRIPTION) {
                TitleTextView view = new TitleTextView(getContext());
                return new TextViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_LINK) {
                LinkView view = new LinkView(getContext(), false, null);
                return new LinkViewHolder(view);
            }
            if (viewType == DrugItem.TYPE_RETRY) {
                RetryView view = new RetryView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new RetryViewHolder(view);
            }
            ExpandableView view = new ExpandableView(getContext(), clickListener);
            return new DrugViewHolder(view);
        }

        final DrugFormInfoViewLite getOuterView() {
            return DrugFormInfoViewLite.this;
        }

        /**
         * Common base so onBindViewHolder can call bindItem without knowing the subtype. The
         * default does nothing, which is enough for rows with fixed content.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {

            BaseViewHolder(View view) {
                super(view);
            }

            void bindItem(DrugFormInfoViewLite.DrugItem item) {
            }
        }

        /**
         * Row for a titled or untitled text item whose body can be shown or hidden.
         */
        class DrugViewHolder extends BaseViewHolder {
            DrugItem item;
            ExpandableView view;

            DrugViewHolder(ExpandableView view) {
                super(view);
                this.view = view;
                // A tap flips expanded only when the view reports itself expandable. It then
                // rebinds this row after 100 ms when opening or 200 ms when closing, and the
                // rebind applies the new visibility. The null check covers taps before the first
                // bind.
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item != null) {
                            if (DrugViewHolder.this.view.isExpandable()) {
                                item.expanded = !item.expanded;
                                DrugViewHolder.this.view.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getOuterAdapter().notifyItemChanged(getAdapterPosition());
                                    }
                                }, item.expanded?100:200);
                            }
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                // Titles are hidden for view types 1, 2, 3, 28, 29, form-data items and
                // manufacturer rows. A manufacturer row therefore shows just the name held in
                // value.
                boolean showTitle = !(
                        item.viewType == 1 ||
                                item.viewType == 2 ||
                                item.viewType == 28 ||
                                item.viewType == 29 ||
                                item.viewType == 3 ||
                                item.viewType == DrugItem.TYPE_FORM_DATA_ITEM ||
                                item.viewType == DrugItem.TYPE_MANUFACTURER);
                // True only for instruction sections: viewType 15 (dosage) gives true, 34 (form
                // data item) gives false.
                boolean needLink = (item.viewType>=DrugItem.TYPE_DRUG_DESCRIPTION_PHARMACEUTICAL_FORM && item.viewType<=DrugItem.TYPE_DRUG_DESCRIPTION_CONDITIONS_OF_LEAVE_FROM_PHARMACIES);
                this.view.bind(showTitle, item.title, item.value, needLink, item.enabled, false);
                // Applies the per-item expanded flag. That flag is what makes untitled rows open
                // and titled sections closed on first display.
                this.view.setContentVisible(item.expanded);
            }

            final DrugsAdapter getOuterAdapter() {
                return DrugsAdapter.this;
            }
        }

        /**
         * Renders the HTML title built for the FTG row.
         */
        class HtmlViewHolder extends BaseViewHolder {
            DrugItem item;
            TextItemView view;

            HtmlViewHolder(TextItemView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                this.view.set(item.title);
            }
        }

        /**
         * Waiting-PDF button row. Its button scrolls the list to the status row rather than
         * sending a request itself.
         */
        class ReportViewHolder extends BaseViewHolder {
            DrugItem item;
            AddInstructionView view;

            ReportViewHolder(AddInstructionView view) {
                super(view);
                this.view = view;
                this.view.getReportAddingInstructionButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts to the first TYPE_INSTRUCTION_BUTTON_STATUS row. With no such
                        // row, position ends equal to the list size.
                        int position = 0;
                        for (DrugItem innerItem : adapter.mItems) {
                            if (innerItem.viewType == DrugItem.TYPE_INSTRUCTION_BUTTON_STATUS) {
                                break;
                            }
                            position++;
                        }
                        // Scrolls with a 160 dp offset, since Dimens.dp converts 2*80.
                        layoutManager.scrollToPositionWithOffset(position, Dimens.dp(2*80));
                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                this.view.getReportAddingInstructionButton().setText(item.title);
            }
        }

        /**
         * PDF file row. A tap opens the file when it is on disk; otherwise it starts the download,
         * or cancels one that is already running.
         */
        class PdfViewHolder extends BaseViewHolder {
            DrugItem item;
            FileItemView view;

            PdfViewHolder(FileItemView view) {
                super(view);
                this.view = view;

                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens without a listener, even though the branches below do
                        // not use it.
                        if (listener != null) {
                            PdfFile pdfFile = item.pdfFile;
                            if (pdfFile.isLocalFileExists) {
                                // The local file is named by its md5 inside the app's external
                                // "files" directory. It must match where the loader saves
                                // downloads, or the viewer gets a missing file.
                                File file = new File(getContext().getExternalFilesDir("files"),
                                        item.pdfFile.md5 + ".pdf");

                                // FileProvider turns the file into a content URI for the given
                                // authority. The read-permission flag lets the chosen PDF app open
                                // it. The authority must be declared in the app manifest, or
                                // getUriForFile throws.
                                Uri path = FileProvider.getUriForFile(getContext(), "ru.telrira.drugs.provider", file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(path, "application/pdf");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                // A chooser lets the user pick the PDF app. startActivity
                                // failures, for example when no app handles PDFs, are caught and
                                // only logged.
                                Intent intent2 = Intent.createChooser(intent, "Open File");
                                try
                                {
                                    getContext().startActivity(intent2);
                                }
                                catch (Exception e)
                                {
                                    Log.e("pdf_file", e.getLocalizedMessage());
                                }
                            } else {
                                if (pdfFile.isDownloading) {
                                    App.instance.get().instructionsLoader.cancelPdfDownload(item.pdfFile);
                                } else {
                                    App.instance.get().instructionsLoader.downloadPdf(item.pdfFile);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                // Swaps in the loader's PdfFile with the same md5 when one exists. Download state
                // and progress then come from the object the loader updates, and a rebind after a
                // loader change shows the latest progress.
                this.item = item;
                if (App.instance.get().instructionsLoader.pdfFiles.containsKey(this.item.pdfFile.md5)) {
                    this.item.pdfFile = App.instance.get().instructionsLoader.pdfFiles.get(this.item.pdfFile.md5);
                }
                this.view.bind(this.item.title, this.item.pdfFile.isLocalFileExists, this.item.pdfFile.isDownloading, this.item.pdfFile.progress, item.highlighted);
            }
        }

        /**
         * Row for a related drug with its price range. A tap opens that drug through the listener.
         */
        class PriceViewHolder extends BaseViewHolder {
            DrugItem item;
            DrugItemView view;

            PriceViewHolder(DrugItemView view) {
                super(view);
                this.view = view;
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.openDrug(item.drug);
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                String drugName = "";
                if (this.item.drug!=null) {
                    drugName = this.item.drug.nameRu;
                }
                else {
                    Log.e("info", "mItem.drug.isNull");
                }
                String priceStr = "";
                // A price is shown only for an active drug with at least one positive bound. A
                // missing bound is filled from the other, on the drug object itself: priceFrom 0
                // and priceTo 350 become 350 and 350 before formatting, followed by " руб.".
                if (this.item.drug != null && (this.item.drug.priceFrom > 0 || this.item.drug.priceTo > 0) && this.item.drug.is_active) {
                    if (this.item.drug.priceFrom == 0) {
                        this.item.drug.priceFrom = this.item.drug.priceTo;
                    }
                    if (this.item.drug.priceTo == 0) {
                        this.item.drug.priceTo = this.item.drug.priceFrom;
                    }
                    priceStr = PriceFormatter.formatPrice(this.item.drug) + " руб.";
                }
                this.view.bind(this.item.title, drugName, this.item.value, priceStr,
                        item.drug != null && item.drug.is_reference, item.highlighted);
            }
        }

        /**
         * Instruction status row. It can open a registry search and request an instruction or PDF
         * sooner.
         */
        class InstructionStatusViewHolder extends BaseViewHolder {
            DrugItem item;
            GrlsReportView view;

            InstructionStatusViewHolder(GrlsReportView view) {
                super(view);
                this.view = view;
                // The plain title and the registry button start hidden; bind only toggles the
                // report title, subtitle and button.
                view.getTitleView().setTextColor(ThemeColors.getSecondaryTextColor());
                this.view.getTitleView().setVisibility(View.GONE);
                this.view.getGrlsButton().setVisibility(View.GONE);
                this.view.getGrlsButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Searches the public drug registry by trade name. The Russian drug name
                        // is URL-encoded with Uri.encode so spaces and Cyrillic survive in the
                        // query.
                        String url = "https://grls.rosminzdrav.ru/GRLS.aspx?RegNumber=&MnnR=&lf=&TradeNmR=" + Uri.encode(drug.nameRu) + "&OwnerName=&MnfOrg=&MnfOrgCountry=&isfs=0&isND=-1&regtype=&pageSize=10&order=RegDate&orderType=desc&pageNum=1";
                        listener.openUrl(url);
                    }
                });
                this.view.getReportAddingInstructionButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inactive forms need premium before requests are sent. Otherwise a PDF
                        // request goes out when no server PDF exists and an instruction request
                        // when none exists, each logged first. The row is then rebound so its
                        // texts reflect the loader's waiting sets.
                        if (!drugForm.is_active && !UserSession.getInstance().isPremium()) {
                            listener.showPremiumRequired();
                        } else {
                            if (instructionState.instruction.pdf == null) {
                                Analytics.logPdfRequest(drug.str_id, drug.nameRu, drugForm.composition_name_ru, drugForm.instruction_key);
                                App.instance.get().instructionsLoader.requestPdf(drugForm.instruction_key);

                            }
                            if (!instructionState.instruction.exists) {
                                Analytics.logInstructionRequest(drug.str_id, drug.nameRu, drugForm.composition_name_ru, drugForm.instruction_key);
                                App.instance.get().instructionsLoader.requestInstruction(drugForm.instruction_key);
                            }
                            adapter.notifyItemChanged(InstructionStatusViewHolder.this.getAdapterPosition());
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                this.view.getReportTitleView().setVisibility(View.GONE);
                this.view.getReportSubtitleView().setVisibility(View.GONE);
                this.view.getReportAddingInstructionButton().setVisibility(View.GONE);

                if (instructionState != null && instructionState.instruction != null) {
                    if (!instructionState.instruction.exists) {
                        if (App.instance.get().instructionsLoader.waitingInstructions.contains(instructionState.instruction.sha1)) {
                            this.view.getReportTitleView().setText("Ожидание инструкции");
                            this.view.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                        } else {
                            if (instructionState.instruction.pdf != null) {
                                this.view.getReportTitleView().setText("Инструкция с разбивкой по разделам ожидает добавления");
                            } else {
                                this.view.getReportTitleView().setText("Инструкция ожидает добавления");
                            }

                            this.view.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                        }
                        this.view.getReportSubtitleView().setVisibility(View.VISIBLE);
                        this.view.getReportTitleView().setVisibility(View.VISIBLE);
                        this.view.getReportAddingInstructionButton().setText("Хочу раньше");
                        this.view.getReportAddingInstructionButton().setVisibility(
                                ((App.instance.get().instructionsLoader.waitingInstructions.contains(instructionState.instruction.sha1)) ? View.GONE : View.VISIBLE));
                    } else if (instructionState.instruction.pdf == null) {
                        this.view.getReportSubtitleView().setVisibility(View.VISIBLE);
                        this.view.getReportTitleView().setVisibility(View.VISIBLE);
                        if (App.instance.get().instructionsLoader.waitingPdfs.contains(instructionState.instruction.sha1)) {
                            this.view.getReportTitleView().setText("Ожидание PDF инструкции");
                            this.view.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                        } else {
                            this.view.getReportTitleView().setText("Инструкция в формате PDF ожидает добавления");
                            this.view.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                        }
                        this.view.getReportAddingInstructionButton().setText("Хочу PDF раньше");
                        this.view.getReportAddingInstructionButton().setVisibility(
                                ((App.instance.get().instructionsLoader.waitingPdfs.contains(instructionState.instruction.sha1)) ? View.GONE : View.VISIBLE));
                    }
                } else {
                    // With no loaded instruction, only the plain title's text is set, from the
                    // not_share_price resource.
                    this.view.getTitleView().setText(R.string.not_share_price);
                }
            }
        }

        /**
         * Error and retry row built for instruction states 1 and 3.
         */
        class RetryViewHolder extends BaseViewHolder {
            DrugItem item;
            RetryView view;

            RetryViewHolder(RetryView view) {
                super(view);
                this.view = view;
                this.view.getContentView().setTextColor(ThemeColors.getSecondaryTextColor());
                // Retry sends a fresh InstructionState carrying only the key and drug id to the
                // loader. The outcome arrives through the loader, not here.
                this.view.getRetryButton().setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             InstructionState instructionState = new InstructionState();
                                             instructionState.instruction_key = drugForm.instruction_key;
                                             instructionState.drug_str_id = drugForm.drug_str_id;
                                             App.instance.get().instructionsLoader.loadInstruction(instructionState);
                                         }
                                     });
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                // State 1 shows an error text: the connection variant when the loader reports a
                // connection error, otherwise the general one. Its button is INVISIBLE, so it
                // keeps its space. Any other state (3 here) shows the retry description with a
                // visible button.
                if (instructionState.state == 1) {
                    if (App.instance.get().instructionsLoader.hasConnectionError()) {
                        view.getContentView().setText(R.string.instruction_connection_error);
                    } else {
                        view.getContentView().setText(R.string.instruction_error);
                    }
                    view.getRetryButton().setVisibility(View.INVISIBLE);
                } else {
                    view.getContentView().setText(R.string.retry_dscription);
                    view.getRetryButton().setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Link row that either starts a filtered search or opens the full instruction.
         */
        class LinkViewHolder extends BaseViewHolder {
            DrugItem item;
            LinkView view;

            LinkViewHolder(LinkView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                // The full-instruction link is wrapped in <u> for underlining and gets the link
                // color and icon. Other links get a null icon, which clears an icon left from a
                // recycled holder.
                if (item.linkType == DrugItem.TYPE_PDF_SHOW_INSTRUCTION) {
                    this.view.bind(false, "<u>"+item.value+"</u>", false, item.enabled);
                    this.view.getContentView().setTextColor(ThemeColors.getLinkColor());
                    this.view.setAdditionalIcon(icon);
                } else {
                    this.view.bind(false, item.value, false, item.enabled);
                    this.view.setAdditionalIcon(null);
                }
                // The listener is replaced on every bind so the click uses this item's linkType
                // and linkId: TYPE_MOLECULES with id 7 searches "molecule_id=7".
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            if (item.linkType == DrugItem.TYPE_MOLECULES) {
                                getOuterAdapter().getOuterView().listener.openSearch(drugForm, "molecule_id=" + item.linkId);
                            } else if (item.linkType == DrugItem.TYPE_FTG) {
                                getOuterAdapter().getOuterView().listener.openSearch(drugForm, "ftg_id=" + item.linkId);
                            } else if (item.linkType == DrugItem.TYPE_ATC) {
                                getOuterAdapter().getOuterView().listener.openSearch(drugForm, "atc_id=" + item.linkId);
                            } else if (item.linkType == DrugItem.TYPE_PDF_SHOW_INSTRUCTION) {
                                // инструкция на всю
                                getOuterAdapter().getOuterView().listener.openFullInstruction();
                            }
                        }
                    }
                });
            }

            final DrugsAdapter getOuterAdapter() {
                return DrugsAdapter.this;
            }
        }

        /**
         * Premium offer row. A tap logs the event and opens the subscription screen with a source
         * key and message.
         */
        class PremiumViewHolder extends BaseViewHolder {
            DrugItem item;
            PremiumBannerView view;

            PremiumViewHolder(PremiumBannerView view) {
                super(view);
                this.view = view;
                this.view.setClickable(true);
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       Analytics.logGoPremium();
                       listener.openPremium("drug_go_premium", "Отключение рекламы доступно по подписке");
                    }
                });
                // Wraps the go_premium text in sparkles. Each sparkle is one UTF-16 char, so "✨ "
                // is 2 chars, and the underline span from 2 to length-2 covers only the text: for
                // a 10-char text the title is 14 long and the span is [2, 12).
                String fullTitle = "✨" + " " + getContext().getString(R.string.go_premium) + " " + "✨";
                SpannableString ss=  new SpannableString(fullTitle);
                ss.setSpan(new UnderlineSpan(), 2, fullTitle.length() - 2, 0);
                this.view.getTitleView().setStyledText(ss, Dimens.titleTextSize(), true);
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                // Bind applies the item's top margin and hides the title view.
                this.view.setExtraTopMargin(item.extraTopMargin);
                view.getTitleView().setVisibility(View.GONE);
            }
        }

        /**
         * Plain title row with per-item text size, margin and weight.
         */
        class TitleViewHolder extends BaseViewHolder {
            DrugItem item;
            BoldTextView view;

            TitleViewHolder(BoldTextView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                this.view.set(item.title);
                this.view.getTitleView().setTextSize(this.item.textSize);
                this.view.setExtraTopMargin(this.item.extraTopMargin);
                // Bold items use a bold sans-serif face; others use the medium face at normal
                // weight.
                if (this.item.bold) {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                } else {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
            }
        }


        class TitleTextViewHolder extends BaseViewHolder {
            DrugItem item;
            HeaderTextView view;

            TitleTextViewHolder(HeaderTextView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                // Styled header using the shared title text size.
                this.view.getTitleView().setStyledText(this.item.title, Dimens.titleTextSize(), true);
            }
        }

        class NotActiveViewHolder extends BaseViewHolder {
            boolean hideTitle;
            DrugItem item;
            NotActiveTitleView view;

            NotActiveViewHolder(NotActiveTitleView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                // Title visibility follows hideTitle. The title gets fresh layout params with 16
                // dp side margins on each bind; FlowLayout.LayoutParams is used as a
                // MarginLayoutParams so the margins can be set.
                this.view.getNotActiveTitleView().setVisibility(hideTitle ? View.GONE : View.VISIBLE);
                ViewGroup.MarginLayoutParams params = new FlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(Dimens.dp(16), Dimens.dp(0), Dimens.dp(16), Dimens.dp(0));
                this.view.getNotActiveTitleView().setLayoutParams(params);
            }
        }

        class TextViewHolder extends BaseViewHolder {
            TitleTextView view;

            TextViewHolder(TitleTextView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.view.set(item.title);
            }
        }

        /**
         * Header of a collapsible group. A tap branches on the header's viewType to toggle that
         * group's flag and change its rows below it.
         */
        class ExpandableHeaderViewHolder extends BaseViewHolder {
            DrugItem item;
            GroupHeaderView view;

            ExpandableHeaderViewHolder(GroupHeaderView view) {
                super(view);
                this.view = view;
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int viewType = item.viewType;
                        // Instruction group: collapsing removes every item in group
                        // TYPE_DRUG_DESCRIPTION. Expanding rebuilds those rows from the current
                        // instructionState and inserts them right after the header.
                        if (viewType == DrugItem.TYPE_DRUG_DESCRIPTION) {
                            DrugFormInfoViewLite outerView = getOuterAdapter().getOuterView();
                            outerView.showFtg = !outerView.showFtg;
                            if (!showFtg) {
                                removeItemsOfType(DrugItem.TYPE_DRUG_DESCRIPTION);
                            } else {
                                int insertPosition = getAdapterPosition() + 1;
                                ArrayList<DrugItem> items = buildInstructionItems(true);
                                adapter.mItems.addAll(insertPosition, items);
                                adapter.notifyItemRangeInserted(insertPosition, items.size());
                            }
                            // Saves the new state on the header item, then updates the header's
                            // open/closed look.
                            adapter.mItems.get(getAdapterPosition()).expanded = showFtg;
                            ExpandableHeaderViewHolder.this.view.setContentVisible(getOuterAdapter().getOuterView().showFtg);
                        } else if (viewType == DrugItem.TYPE_FORM_DATA) {
                            DrugFormInfoViewLite outerView = getOuterAdapter().getOuterView();
                            outerView.showFormData = !outerView.showFormData;
                            if (!showFormData) {
                                removeItemsOfType(DrugItem.TYPE_FORM_DATA);
                                removeItemsOfType(DrugItem.TYPE_MANUFACTURERS);
                            } else {
                                showManufacturers = true;
                                int insertPosition = getAdapterPosition() + 1;
                                ArrayList<DrugItem> items = buildFormDataItems();
                                adapter.mItems.addAll(insertPosition, items);
                                adapter.notifyItemRangeInserted(insertPosition, items.size());
                                // Finds the first manufacturers header and inserts its rows only
                                // if the next item is not already a manufacturer row. This keeps a
                                // second open from adding the names twice.
                                for (int i = 0; i < adapter.mItems.size(); i++) {
                                    if (adapter.mItems.get(i).viewType == DrugItem.TYPE_MANUFACTURERS) {
                                        boolean hasRows = i + 1 < adapter.mItems.size()
                                                && adapter.mItems.get(i + 1).viewType == DrugItem.TYPE_MANUFACTURER;
                                        if (!hasRows) {
                                            ArrayList<DrugItem> manufacturers = buildManufacturerItems();
                                            adapter.mItems.addAll(i + 1, manufacturers);
                                            adapter.notifyItemRangeInserted(i + 1, manufacturers.size());
                                        }
                                        break;
                                    }
                                }
                            }
                            adapter.mItems.get(getAdapterPosition()).expanded = showFormData;
                            ExpandableHeaderViewHolder.this.view.setContentVisible(getOuterAdapter().getOuterView().showFormData);
                        } else if (viewType == DrugItem.TYPE_MANUFACTURERS) {
                            DrugFormInfoViewLite outerView = getOuterAdapter().getOuterView();
                            outerView.showManufacturers = !outerView.showManufacturers;
                            if (!showManufacturers) {
                                removeItemsOfType(DrugItem.TYPE_MANUFACTURERS);
                            } else {
                                int insertPosition = getAdapterPosition() + 1;
                                ArrayList<DrugItem> items = buildManufacturerItems();
                                adapter.mItems.addAll(insertPosition, items);
                                adapter.notifyItemRangeInserted(insertPosition, items.size());
                            }
                            adapter.mItems.get(getAdapterPosition()).expanded = showManufacturers;
                            ExpandableHeaderViewHolder.this.view.setContentVisible(getOuterAdapter().getOuterView().showManufacturers);
                        }
                    }
                });
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
                this.view.bind(item.title, item.viewType == DrugItem.TYPE_MANUFACTURERS);
                if (this.item.viewType == DrugItem.TYPE_DRUG_DESCRIPTION) {
                    this.view.setContentVisible(showFtg);
                } else if (this.item.viewType == DrugItem.TYPE_FORM_DATA) {
                    this.view.setContentVisible(showFormData);
                } else if (this.item.viewType == DrugItem.TYPE_MANUFACTURERS) {
                    this.view.setContentVisible(showManufacturers);
                }
            }

            final DrugsAdapter getOuterAdapter() {
                return DrugsAdapter.this;
            }
        }

        /**
         * Footer and separator rows have fixed content, so binding only stores the item.
         */
        class BlankViewHolder extends BaseViewHolder {
            DrugItem item;
            FooterView view;

            BlankViewHolder(FooterView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
            }
        }

        class SeparatorViewHolder extends BaseViewHolder {
            DrugItem item;
            SpacerView view;

            SeparatorViewHolder(SpacerView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                this.item = item;
            }
        }

        /**
         * Ad row that hosts the single shared banner, and the footer when one is set.
         */
        public class AdViewHolder extends BaseViewHolder {
            AdContainerView mFrameLayout;

            AdViewHolder(View view) {
                super(view);
                this.mFrameLayout = (AdContainerView) view;
            }

            @Override
            void bindItem(DrugFormInfoViewLite.DrugItem item) {
                // The banner is created on the first ad bind.
                if (bannerAdView == null) {
                    loadAd();
                }
                if (mFrameLayout.getChildCount() > 0) {
                    mFrameLayout.removeAllViews();
                }
                // A View can have only one parent, and addView throws IllegalStateException
                // otherwise. So the banner and footer are detached from any earlier container,
                // such as a recycled ad row, before being re-added here.
                if (bannerAdView.getParent() != null) {
                    ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
                }
                if (footerView != null && footerView.getParent() != null) {
                    ((ViewGroup) footerView.getParent()).removeView(footerView);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                bannerAdView.setLayoutParams(params);
                // Sizes the container from the banner's ad height. The banner goes in first,
                // centered, then the footer with the same params.
                mFrameLayout.setMSize(bannerAdView.getAdSize().getHeight());
                mFrameLayout.addView(bannerAdView);
                if (footerView != null) {
                    footerView.setLayoutParams(params);
                    mFrameLayout.addView(footerView);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports 0 items if mItems is null.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the item's viewType, which is what onCreateViewHolder receives for this row.
            return mItems.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Dispatches to the holder's own bindItem. Holders created for a view type always
            // receive items of that type, because the type came from the same item.
            DrugItem item = mItems.get(position);
            holder.bindItem(item);
        }
    }

    protected DrugFormInfoViewLite() {
        super(null);
    }
}
