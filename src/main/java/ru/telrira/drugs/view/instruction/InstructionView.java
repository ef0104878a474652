/*
 * Shows one drug form as one scrolling list: a RecyclerView whose InstructionAdapter renders a
 * flat list of ListItem rows, with each row's type choosing its holder. bindDrug rebuilds the list
 * from a Drug and DrugForm. Three expandable headers (instruction, GLRS, MANUFACTURERS_FS) insert
 * rows built on demand, or remove rows whose group equals the header's type, driven by three
 * expand flags. Instruction and PDF data come from App.instance's pushManager;
 * onInstructionStateChanged and the onPdf methods patch rows in place, and like the holders they
 * read mDrugForm, so bindDrug must run first. User actions go out through the DrugActionListener.
 */
package ru.telrira.drugs.view.instruction;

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

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import ru.telrira.drugs.App;
import ru.telrira.drugs.NotificationHelper;
import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.Molecule;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.util.AppUtils;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.DividerView;
import ru.telrira.drugs.view.DownloadItemView;
import ru.telrira.drugs.view.DrugInfoItemView;
import ru.telrira.drugs.view.DrugListItemView;
import ru.telrira.drugs.view.HtmlTextView;
import ru.telrira.drugs.view.InstructionReportView;
import ru.telrira.drugs.view.InstructionTitleView;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.InstructionsHeaderView;
import ru.telrira.drugs.view.InstructionsSection;
import ru.telrira.drugs.view.LayoutHelperView;
import ru.telrira.drugs.view.LoadErrorView;
import ru.telrira.drugs.view.NotActiveView;
import ru.telrira.drugs.view.ReportWaitingView;
import ru.telrira.drugs.view.SectionDivider;
import ru.telrira.drugs.view.SizedFrameLayout;
import ru.telrira.drugs.view.TitleLayout;
import ru.telrira.drugs.view.TitledLayout;
import ru.telrira.drugs.view.ViewHelper;

/**
 * Show drug info and instruction
 */
public class InstructionView extends FrameLayout {
    /**
     * Loaded once in the constructor and reused by every MoleculeHolder whose row has the BACK
     * action, which is the reference row.
     */
    private final Drawable arrowDrawable;
    /**
     * Created once in the constructor. bindDrug swaps its items list for a new one, and the
     * expand, update and removal methods edit that list in place and send the matching notify
     * calls.
     */
    private final InstructionAdapter adapter;
    /**
     * Set by bindDrug. Only ReportHolder reads it, for the drug's id and Russian name in analytics
     * and the search URL.
     */
    private Drug mDrug;
    /**
     * Set by bindDrug and read almost everywhere, including the PDF and state callbacks, so
     * calling them before any bind fails on a null form.
     */
    private DrugForm mDrugForm;
    /**
     * A new instance is made by initAdView on every bindDrug while ads are shown. AdHolder moves
     * this single view into whichever AD row is bound.
     */
    private AdView mAdView;
    private DrugFrame.DrugActionListener mCallback;
    private RecyclerView mRecyclerView;

    /**
     * Inflated only when ads should show. It stays GONE until a banner load fails before any
     * success, and AdHolder places it on top of mAdView in the same container.
     */
    private View mSelfAdView;
    /**
     * Reset to false by bindDrug only when the form has substance manufacturers, so each such form
     * starts collapsed.
     */
    private boolean mExpandFsManufacturers = false;
    /**
     * Unlike the manufacturer flags, bindDrug never resets this one, so an open instruction
     * section stays open when another form is bound.
     */
    private boolean mExpandInstruction = false;
    /**
     * Set in onAdLoaded() and cleared when initAdView() creates a new AdView.
     */
    private boolean mAdLoaded = false;
    /**
     * Shared by every AdView that initAdView creates, so its callbacks act on whatever mAdView
     * currently refers to.
     */
    private AdListener mAdLoadListener = new AdListener() {
        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("Ad", "onAdFailedToLoad");
            // A failure after a successful load of the same AdView leaves the banner showing and
            // the self-ad hidden.
            if (!mAdLoaded) {
                mAdView.setVisibility(View.GONE);
                if (mSelfAdView != null) {
                    mSelfAdView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLoaded() {
            // shows the banner instead of the self-ad placeholder
            mAdLoaded = true;
            if (mSelfAdView != null) {
                mSelfAdView.setVisibility(View.GONE);
            }
            mAdView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked() {
            // Only banner clicks are logged. Opening and closing the ad do nothing here.
            AnalyticsLogger.logFormBanner();
        }
    };
    /**
     * Replaced by a fresh object on every bindDrug. The constructor's copy only keeps the field
     * non-null before the first bind.
     */
    private InstructionState mInstructionState;
    /**
     * Kept as a field so that ReportButtonHolder can scroll to a row with an offset.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Passed to every InstructionsSection. A link tapped inside a section's text goes to
     * onFormSelected together with the currently bound form.
     */
    private InstructionsSection.LinkListener toggleListener = new InstructionsSection.LinkListener() {
        @Override
        public void onLinkClick(String link) {
            if (mCallback != null) {
                mCallback.onFormSelected(mDrugForm, link);
            }
        }
    };
    /**
     * Expand flag for the GLRS manufacturers header, reset by bindDrug like the substance flag.
     */
    private boolean mExpandInstructionManufacturers = false;

    /**
     * Builds the empty list machinery only. Rows appear once bindDrug fills the adapter. The
     * listener is stored before anything can call it.
     */
    public InstructionView(Context context, DrugFrame.DrugActionListener callback) {
        super(context);
        mCallback = callback;
        // The self-ad exists only if ads are shown at construction time. Later checks test
        // mSelfAdView for null rather than asking AdsConfig again.
        if (AdsConfig.shouldShowAds()) {
            if (PrefsManager.getInstance().isInitialized()) {
                mSelfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_lite_view, null);
            } else {
                mSelfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_view, null);
            }
            mSelfAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click goes to onPairSelected with a fixed key and no text, the same
                    // route the remove-ads header uses with its own key.
                    mCallback.onPairSelected("drug_form_self_ad", "");
                }
            });
            mSelfAdView.setVisibility(GONE);
        }

        mInstructionState = new InstructionState();
        // Must run before the layout manager and adapter are set, because it creates
        // mRecyclerView.
        setupRecyclerView();
        layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new InstructionAdapter(false);
        mRecyclerView.setAdapter(adapter);
        // With nested scrolling off, the list does not hand its scroll over to a parent that
        // supports nested scrolling.
        mRecyclerView.setNestedScrollingEnabled(false);

        arrowDrawable = getContext().getResources().getDrawable(R.drawable.vector_is_reference_24px);

    }

    /**
     * Builds the rows under the instruction header, all with group INSTRUCTION_TOGGLE so that
     * removeItemsOfType can collapse them as one block. When collapsed it returns an empty list.
     * When expanded it adds PDF rows, then the request row and the section rows if the text
     * exists, or a RETRY row if there is no data yet, and finally the report row when addReport is
     * true.
     */
    private ArrayList<ListItem> buildInstructionItems(boolean addReport) {
        ArrayList<ListItem> items = new ArrayList<>();
        // Runs on every call, even with the section collapsed, so each bind or expand clears any
        // notification for this instruction key.
        NotificationHelper.peekInstance().dismissNotification(mDrugForm.instruction_key);
        if (mExpandInstruction) {
            if (mInstructionState.instruction != null) {
                if (mInstructionState.instruction.pdf != null) {
                    // A remote PDF in the data queues the key with pushManager each time the rows
                    // are built while expanded.
                    App.instance.get().pushManager.queueReportAddingPdf(mDrugForm.instruction_key);
                }
                // addRemotePdf decides whether the remote PDF row is added. With no local copy it
                // always is.
                // With a local copy it is added only when the md5 differs, and then it is labelled
                // as an update.
                boolean addRemotePdf = true;
                final String TITLE_DOWNLOAD_PDF = "Оригинал инструкции в формате PDF - ";
                // Trace: local md5 "a" and remote "b" give the local row first, then a second row
                // with the update label. Local "a" and remote "a" give only the local row. No
                // local copy gives one row with the download label.
                if (mInstructionState.instruction.local_pdf != null) {
                    items.add(createPdfItem(mInstructionState.instruction.local_pdf, TITLE_DOWNLOAD_PDF));
                    addRemotePdf = mInstructionState.instruction.pdf != null && !mInstructionState.instruction.local_pdf.md5.equals(mInstructionState.instruction.pdf.md5);
                }

                if (addRemotePdf && mInstructionState.instruction.pdf != null) {
                    String s = TITLE_DOWNLOAD_PDF;
                    if (mInstructionState.instruction.local_pdf != null) {
                        s = "Обновление инструкции в формате PDF - ";
                    }
                    items.add(createPdfItem(mInstructionState.instruction.pdf, s));
                } else {
                    Log.d("pdf_file", "pdf not exists");
                }
                // The request row, the section rows and the brand link all depend on exists. PDF
                // rows above do not, so a PDF-only instruction shows just its files and the report
                // row.
                if (mInstructionState.instruction.exists) {
                    // Text without a PDF gets a request row instead. Its label switches to the
                    // waiting text once the instruction key is in reportingPdfs.
                    if (mInstructionState.instruction.pdf == null) {
                        final ListItem item = new ListItem();
                        item.group = TypeItems.INSTRUCTION_TOGGLE;
                        item.type = TypeItems.ADD_PDF_REPORT;
                        item.expandable = false;
                        if (App.instance.get().pushManager.reportingPdfs.contains(mDrugForm.instruction_key)) {
                            item.text = "Ожидание PDF";
                        } else {
                            item.text = "Запросить PDF";
                        }
                        items.add(item);
                    }
                    App.instance.get().pushManager.queueReportAddingInstruction(mDrugForm.instruction_key);
                    // addItem drops empty fields, so only filled sections become rows, always in
                    // this fixed order. Their non-empty titles make each one start collapsed.
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.IS_CHANGE_DRUG_NAME, "Изменения в названии препарата", mInstructionState.instruction.changing_drug_name);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.PHARMACEUTICAL_FORM, "Лекарственная форма", mInstructionState.instruction.pharmaceutical_form);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.WHAT_CONTAINS, "Состав", mInstructionState.instruction.what_contains);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.DESCRIPTION, "Описание", mInstructionState.instruction.description);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.PHARMACODYNAMICS, "Фармакодинамика", mInstructionState.instruction.pharmacodynamics);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.PHARMACOKINETICS, "Фармакокинетика", mInstructionState.instruction.pharmacokinetics);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.INDICATIONS_FOR_USE, "Показания к применению", mInstructionState.instruction.indications_for_use);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.CONTRAINDICATIONS, "Противопоказания", mInstructionState.instruction.contraindications);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.PRECAUTIONS, "С осторожностью", mInstructionState.instruction.precautions);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.USE_IN_PREGNANCY_AND_LACTATION, "Применение при беременности и в период грудного вскармливания", mInstructionState.instruction.use_in_pregnancy_and_lactation);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.DOSAGE_AND_ADMINISTRATION, "Способ применения и дозы", mInstructionState.instruction.dosage_and_administration);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.ADVERSE_EFFECTS, "Побочное действие", mInstructionState.instruction.adverse_effects);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.DOSE, "Передозировка", mInstructionState.instruction.overdosage);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.INTERACTIONS_WITH_OTHER_MEDICINES, "Взаимодействие с другими лекарственными средствами", mInstructionState.instruction.interactions_with_other_medicines);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.SPECIAL_WARNINGS, "Особые указания", mInstructionState.instruction.special_warnings);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.EFFECTS_ON_THE_ABILITY_TO_DRIVE_AND_USE_MACHINES, "Влияние на способность управлять транспортными средствами, механизмами", mInstructionState.instruction.effects_on_the_ability_to_drive_and_use_machines);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.PRESENTATION, "Форма выпуска", mInstructionState.instruction.presentation);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.SHELF_LIFE, "Срок годности", mInstructionState.instruction.shelf_life);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.STORAGE_CONDITIONS, "Условия хранения", mInstructionState.instruction.storage_conditions);
                    addItem(items, TypeItems.INSTRUCTION_TOGGLE, TypeItems.CONDITIONS_OF_LEAVE_FROM_PHARMACIES, "Условия отпуска из аптек", mInstructionState.instruction.conditions_of_leave_from_pharmacies);


                        // A brand site adds two rows: a size 20 section title, then a link row
                        // whose OPEN_SITE_BRAND action opens the URL in MoleculeHolder. Both carry
                        // the toggle group, so collapsing removes them.
                        if (!TextUtils.isEmpty(mInstructionState.instruction.brand_site)) {
                            final ListItem itemName = new ListItem();
                            itemName.type = TypeItems.SECTION_NAME;
                            itemName.group = TypeItems.INSTRUCTION_TOGGLE;
                            itemName.text = "Ссылка на продуктовую страницу";
                            itemName.titleTextSize = 20;
                            items.add(itemName);

                            final ListItem item = new ListItem();
                            item.type = TypeItems.MOLECULE_INFO;
                            item.link = mInstructionState.instruction.brand_site;
                            item.showDivider = false;
                            item.actionType = TypeItems.OPEN_SITE_BRAND;
                            item.group = TypeItems.INSTRUCTION_TOGGLE;
                            items.add(item);
                        }
                }
            } else {
                // With no instruction object, state 1 or 3 adds the RETRY row, which
                // onInstructionStateChanged later swaps for real rows. Any other state adds
                // nothing here.
                Log.d("InstructionsLoader", "state = " + mInstructionState.state);
                if (mInstructionState.state == 1 || mInstructionState.state == 3) {
                    final ListItem item = new ListItem();
                    item.group = TypeItems.INSTRUCTION_TOGGLE;
                    item.type = TypeItems.RETRY;
                    items.add(item);
                }
            }
            // Added after everything else, so the report row is always the last row of the block.
            // onInstructionStateChanged relies on this position.
            if (addReport) {
                final ListItem item = new ListItem();
                item.type = TypeItems.REQUEST_PDF_REPORT;
                item.group = TypeItems.INSTRUCTION_TOGGLE;
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Appends a size suffix to the label, using 1024-based steps. 3145728 bytes gives "3.00" with
     * the megabyte unit, 1536 gives "1.50" with the kilobyte unit, and 512 gives "512" with the
     * byte unit. The decimal separator follows the default locale, since no Locale is passed to
     * String.format.
     */
    private ListItem createPdfItem(PdfFile pdfFile, String s) {
        final ListItem item = new ListItem();
        item.group = TypeItems.INSTRUCTION_TOGGLE;
        item.type = TypeItems.PDF_FILE_LINK;
        item.text = s;
        if (pdfFile.size >= 1024 * 1024) {
            item.text += String.format("%.2f Мб", (double) pdfFile.size / (1024 * 1024));
        } else if (pdfFile.size >= 1024) {
            item.text += String.format("%.2f Кб", (double) pdfFile.size / 1024);
        } else {
            item.text += String.format("%d б", pdfFile.size);
        }
        item.pdf = pdfFile;
        item.expandable = false;
        return item;
    }

    /**
     * Removes every row whose group equals the given header type (4, 27 or 32). Rows of a group
     * are inserted as one block right after their header, so the first index and the count
     * describe one range for notifyItemRangeRemoved. With no match, index stays -1 and counter 0.
     */
    private void removeItemsOfType(int type) {
        ArrayList<ListItem> items = adapter.items;
        Iterator<ListItem> it = items.iterator();
        int index = -1;
        int counter = 0;
        while (it.hasNext()) {
            ListItem item = it.next();
            if (item.group == type) {
                if (index == -1) {
                    // indexOf runs before this first match is removed, so it gives the
                    // header-relative start of the block.
                    index = items.indexOf(item);
                }
                counter++;
                // Removing through the iterator keeps the loop valid. Calling items.remove inside
                // the for-each would throw ConcurrentModificationException.
                it.remove();
            }
        }
        adapter.notifyItemRangeRemoved(index, counter);
    }

    /**
     * Null or empty values add no row. A row starts expanded only when its title is empty:
     * manufacturer rows pass "" and show their content at once, while titled instruction sections
     * start folded.
     */
    private void addItem(ArrayList<ListItem> items, int group, int type, String s, String value) {
        if (!TextUtils.isEmpty(value)) {
            final ListItem item = new ListItem();
            item.group = group;
            item.type = type;
            item.text = s;
            item.link = value;
            item.expanded = TextUtils.isEmpty(s);
            items.add(item);
        }
    }

    /**
     * One row per non-empty string, grouped under MANUFACTURERS_FS so that the header's collapse
     * removes them. It returns an empty list while the flag is false, which is how bindDrug gets
     * no rows for a fresh form.
     */
    private ArrayList<ListItem> buildFsManufacturerItems() {
        ArrayList<ListItem> items = new ArrayList<>();
        if (mExpandFsManufacturers && mDrugForm.fsManufacturersArray != null) {
            for (String s: mDrugForm.fsManufacturersArray) {
                addItem(items, TypeItems.MANUFACTURERS_FS, TypeItems.MANUFACTURERS_FS_ITEM, "", s);
            }
        }
        return items;
    }

    /**
     * Same as the substance list, but with GLRS as group and MANUFACTURERS_ITEM as type, read from
     * manufacturersArray.
     */
    private ArrayList<ListItem> buildManufacturerItems() {
        ArrayList<ListItem> items = new ArrayList<>();
        if (mExpandInstructionManufacturers && mDrugForm.manufacturersArray != null) {
            for (String s: mDrugForm.manufacturersArray) {
                addItem(items, TypeItems.GLRS, TypeItems.MANUFACTURERS_ITEM, "", s);
            }
        }
        return items;
    }

    /**
     * Each call makes a new AdView and clears mAdLoaded, so the shared listener judges failures
     * against this instance alone. The load is posted 100 ms later and rechecks shouldShowAds, so
     * ads switched off in that window are never requested. The banner stays GONE until onAdLoaded
     * makes it visible.
     */
    private void initAdView() {
        if (AdsConfig.shouldShowAds()) {
            mAdView = new AdView(getContext());
            mAdLoaded = false;
            mAdView.setAdSize(ViewHelper.getAdSize(getContext()));
            mAdView.setAdUnitId(AdsConfig.getBannerAdUnitId());
            if (mAdView == null) {
                return;
            }
            mAdView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AdsConfig.shouldShowAds()) {
                        mAdView.setVisibility(View.GONE);
                        mAdView.loadAd(getAdRequest());
                        mAdView.setAdListener(mAdLoadListener);
                        Log.d("Ad", "onAdFailedToLoad");
                    }
                }
            }, 100);
        }
    }

    /**
     * Serves downloaded, failed and updated PDFs alike. It is ignored unless the file belongs to
     * the bound instruction and the section is expanded, since only then do PDF rows exist. The
     * row with the same md5 is passed to notifyItemChanged. A row with another md5 counts as
     * superseded once this file is on disk: the file becomes local_pdf and that row is removed.
     * Only the last such row found is removed.
     */
    private void updatePdfItem(PdfFile pdfFile) {
        if (mDrugForm.instruction_key.equals(pdfFile.key) && mExpandInstruction) {
            ListItem current = null;
            for (ListItem item: adapter.items) {
                if (item.type == TypeItems.PDF_FILE_LINK) {
                    if (item.pdf != null) {
                        // A row for the same file is redrawn, and PdfFileHolder.bindItem then
                        // pulls the latest PdfFile for that md5 from pushManager.pdfFiles, with
                        // progress and download flags.
                        if (item.pdf.md5.equals(pdfFile.md5)) {
                            adapter.notifyItemChanged(adapter.items.indexOf(item));
                        } else {
                            // Trace: local row md5 A, update row md5 B, file B is now on disk. Row
                            // B is redrawn, row A becomes current, local_pdf turns into B, and row
                            // A is removed after the loop, so the list is not changed while it is
                            // being iterated.
                            if (pdfFile.isLocalFileExists) {
                                mInstructionState.instruction.local_pdf = pdfFile;
                                current = item;
                            }
                        }
                    }
                }
            }
            if (current != null) {
                int index = adapter.items.indexOf(current);
                adapter.items.remove(current);
                adapter.notifyItemRemoved(index);
            }
        }
    }

    /**
     * Creates the RecyclerView filling this layout. Being clickable makes this view take the
     * touches its children leave unhandled.
     */
    private void setupRecyclerView() {
        setClickable(true);
        setFitsSystemWindows(true);

        mRecyclerView = new RecyclerView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRecyclerView.setLayoutParams(params);
        addView(mRecyclerView);
    }

    /**
     * A default request with no targeting or extras added.
     */
    private AdRequest getAdRequest() {
        AdRequest request;
        request = new AdRequest.Builder()
                .build();
        return request;
    }

    /**
     * After 300 ms, row 0, the header, is redrawn so RemoveAdsHolder hides its title once ads are
     * off. Then the banner listener is detached and the first AD row is removed. It returns right
     * after removing, so the for-each never continues over the changed list. Any exception in
     * these steps is dropped.
     */
    public void removeAdItemDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyItemChanged(0);
                    if (!AdsConfig.shouldShowAds()) {
                        if (mAdView != null) {
                            mAdView.setAdListener(null);
                        }
                        int count = 0;
                        for (ListItem item: adapter.items) {
                            if (TypeItems.AD == item.type) {
                                adapter.items.remove(count);
                                adapter.notifyItemRemoved(count);
                                return;
                            }
                            count++;
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        }, 300);
    }

    /**
     * Rebuilds the whole list for one form and ends with notifyDataSetChanged. The order is:
     * header, names, optional ad, composition, inactive note, reference link, substances, ATC,
     * FTG, spacer, the two manufacturer headers, the instruction block, analogs, end.
     */
    public void bindDrug(Drug drug, DrugForm form) {
        initAdView();
        mDrug = drug;
        mDrugForm = form;
        mInstructionState = new InstructionState();
        mInstructionState.drug_str_id = mDrugForm.drug_str_id;
        mInstructionState.instruction_key = mDrugForm.instruction_key;
        // Cached data lets an already loaded instruction show at once. Without a cached entry,
        // instruction stays null and the block shows a RETRY row or nothing.
        if (App.instance.get().pushManager.instructionStates.containsKey(mDrugForm.instruction_key)) {
            mInstructionState.instruction = App.instance.get().pushManager.instructionStates.get(mDrugForm.instruction_key).instruction;
            mInstructionState.state = App.instance.get().pushManager.instructionStates.get(mDrugForm.instruction_key).state;
        }
        // The request gets its own state object, so mInstructionState changes only through
        // onInstructionStateChanged and not through the request.
        InstructionState instructionState = new InstructionState();
        instructionState.drug_str_id = mDrugForm.drug_str_id;
        instructionState.instruction_key = mDrugForm.instruction_key;
        App.instance.get().pushManager.getInstruction(instructionState);
        adapter.items = new ArrayList<>();
        // The header row carries the toolbar height as its extra top margin, so the first content
        // starts below the toolbar.
        int top = ScreenMetrics.toolbarHeight;
        final ListItem headerItem = new ListItem();
        headerItem.type = TypeItems.HEADER;
        headerItem.extraTopMargin = top;
        adapter.items.add(headerItem);

        final ListItem nameRuItem = new ListItem();
        nameRuItem.type = TypeItems.TITLE;
        nameRuItem.text = drug.nameRu;
        nameRuItem.titleTextSize = 30;
        nameRuItem.boldTitle = true;
        adapter.items.add(nameRuItem);

        if (!TextUtils.isEmpty(drug.nameEn)) {
            // Bold tags are added because HtmlTextView renders the text as HTML markup.
            String nameText = "<b>" + drug.nameEn + "</b>";
            final ListItem nameEnItem = new ListItem();
            nameEnItem.type = TypeItems.DRUG_NAME_EN;
            nameEnItem.text = nameText;
            adapter.items.add(nameEnItem);
        }

        // The AD row depends on ads being on at bind time. removeAdItemDelayed can drop it later
        // without a rebind.
        if (AdsConfig.shouldShowAds()) {
            final ListItem ad = new ListItem();
            ad.type = TypeItems.AD;
            adapter.items.add(ad);
        }

        final ListItem compositionName = new ListItem();
        compositionName.type = TypeItems.TITLE;
        compositionName.text = form.composition_name_ru;
        compositionName.titleTextSize = 22;
        compositionName.showDivider = false;
        compositionName.boldTitle = true;
        adapter.items.add(compositionName);
        if (!mDrugForm.is_active) {
            final ListItem item = new ListItem();
            item.type = TypeItems.NOT_ACTIVE_TITLE;
            adapter.items.add(item);
        }

        // The reference marker is a MOLECULE_INFO row with the BACK action and linkId 1.
        // MoleculeHolder gives it the primary color and arrow icon, and a tap calls onBack.
        if (form.is_reference) {
            final ListItem compositionNameItem = new ListItem();
            compositionNameItem.type = TypeItems.MOLECULE_INFO;
            compositionNameItem.link = "Референтный";
            compositionNameItem.linkId = 1;
            compositionNameItem.showDivider = false;
            compositionNameItem.actionType = TypeItems.BACK;
            adapter.items.add(compositionNameItem);
        }
        if (form.molecules != null && form.molecules.size() > 0) {
            final ListItem actionSubstance = new ListItem();
            actionSubstance.type = TypeItems.SECTION_NAME;
            actionSubstance.text = "Активное вещество";
            actionSubstance.titleTextSize = 22;
            adapter.items.add(actionSubstance);

            for (Molecule molecule: form.molecules) {
                if (molecule == null) {
                    continue;
                }
                // Trace: id 12, Russian name X, English name Y give <a
                // href="molecule_id=12">X<br><small>Y</small></a>. A tap on the row sends
                // "molecule_id=12" through onFormSelected.
                String s = "<a href=\"molecule_id=" + molecule.molecule_id + "\">" + molecule.molecule_ru;
                if (!TextUtils.isEmpty(molecule.molecule_en)) {
                    s += ("<br><small>" + molecule.molecule_en + "</small>");
                }
                s += "</a>";

                final ListItem moleculeInfo = new ListItem();
                moleculeInfo.type = TypeItems.MOLECULE_INFO;
                moleculeInfo.link = s;
                moleculeInfo.linkId = molecule.molecule_id;
                moleculeInfo.showDivider = false;
                moleculeInfo.actionType = TypeItems.MOLECULE;
                adapter.items.add(moleculeInfo);
            }
        }

        // Shown only if atc_info is non-empty, but the rows come from form.atc. Trace: id A01, ru
        // R, en E give "A01 R <small>(E)</small>". Without ru it gives "A01 E". A tap sends
        // "atc_id=" plus the _id.
        if (!TextUtils.isEmpty(form.atc_info)) {
            final ListItem atcTitle = new ListItem();
            atcTitle.type = TypeItems.SECTION_NAME;
            atcTitle.text = "АТХ";
            atcTitle.titleTextSize = 22;
            adapter.items.add(atcTitle);

            for (RefBookItem atc: form.atc) {
                if (atc == null) {
                    continue;
                }
                String s = atc.id + " ";
                if (!TextUtils.isEmpty(atc.ru)) {
                    s += (atc.ru + " <small>(" + atc.en + ")</small>");
                } else {
                    s += atc.en;
                }

                final ListItem moleculeInfo = new ListItem();
                moleculeInfo.type = TypeItems.MOLECULE_INFO;
                moleculeInfo.link = s;
                moleculeInfo.linkId = atc._id;
                moleculeInfo.showDivider = false;
                moleculeInfo.actionType = TypeItems.ATC;
                adapter.items.add(moleculeInfo);
            }
        }

        // Same shape as the substances, but the anchor uses ftg_id with _id, and a tap sends
        // "ftg_id=" plus that id.
        if (!TextUtils.isEmpty(form.ftg_info)) {
            final ListItem ftgTitle = new ListItem();
            ftgTitle.type = TypeItems.SECTION_NAME;
            ftgTitle.text = "Фармакотерапевтическая группа";
            ftgTitle.titleTextSize = 22;
            adapter.items.add(ftgTitle);

            for (RefBookItem ftg: form.ftg) {
                if (ftg == null) {
                    continue;
                }
                String s = "<a href=\"ftg_id=" + ftg._id + "\">" + ftg.ru;
                if (!TextUtils.isEmpty(ftg.en)) {
                    s += ("<br><small>" + ftg.en + "</small>");
                }
                s += "</a>";

                final ListItem moleculeInfo = new ListItem();
                moleculeInfo.type = TypeItems.MOLECULE_INFO;
                moleculeInfo.link = s;
                moleculeInfo.linkId = ftg._id;
                moleculeInfo.showDivider = false;
                moleculeInfo.actionType = TypeItems.FTG;
                adapter.items.add(moleculeInfo);
            }
        }

        final ListItem dividerItem10 = new ListItem();
        dividerItem10.type = TypeItems.SPACER;
        adapter.items.add(dividerItem10);

        // The header's link is "" and its flag is reset to false, so buildManufacturerItems
        // returns no rows here and the list opens on the first tap.
        if (mDrugForm.manufacturersArray != null && mDrugForm.manufacturersArray.size() > 0) {
            mExpandInstructionManufacturers = false;
            final ListItem manufacturersHeader = new ListItem();
            manufacturersHeader.type = TypeItems.GLRS;
            manufacturersHeader.text = "Производство";
            manufacturersHeader.expanded = mExpandInstructionManufacturers;
            manufacturersHeader.link = "";
            adapter.items.add(manufacturersHeader);
            ArrayList<ListItem> moleculeInfoList = buildManufacturerItems();
            adapter.items.addAll(moleculeInfoList);
        }

        if (mDrugForm.fsManufacturersArray != null && mDrugForm.fsManufacturersArray.size() > 0) {
            mExpandFsManufacturers = false;
            final ListItem fsManufacturersHeader = new ListItem();
            fsManufacturersHeader.type = TypeItems.MANUFACTURERS_FS;
            fsManufacturersHeader.text = "Производство субстанции";
            fsManufacturersHeader.expanded = mExpandFsManufacturers;
            fsManufacturersHeader.link = "";
            adapter.items.add(fsManufacturersHeader);
            ArrayList<ListItem> moleculeInfoList = buildFsManufacturerItems();
            adapter.items.addAll(moleculeInfoList);
        }
        // The header copies mExpandInstruction, which survives from an earlier form. If it is
        // true, buildInstructionItems(true) fills the block right away, including the report row.
        final ListItem instructionListItem = new ListItem();
        instructionListItem.type = TypeItems.INSTRUCTION_TOGGLE;
        instructionListItem.text = getContext().getString(R.string.instructions_for_use);
        instructionListItem.expanded = mExpandInstruction;
        instructionListItem.link = "";
        adapter.items.add(instructionListItem);
        ArrayList<ListItem> instructionItems = buildInstructionItems(true);
        adapter.items.addAll(instructionItems);
        // Only the first analog, or one whose is_active differs from the previous analog, gets a
        // heading text. Trace: active, active, inactive gives the first heading, none, then the
        // withdrawn heading. An inactive first analog starts with the withdrawn heading.
        if (form.analogs != null) {
            for (Drug drugItem: form.analogs) {
                int position = mDrugForm.analogs.indexOf(drugItem);
                String analogText;
                if (position == 0) {
                    if (drugItem.is_active) {
                        analogText = "Аналоги";
                    } else {
                        analogText = "Аналоги, выведенные из продажи";
                    }
                } else if (form.analogs.get(mDrugForm.analogs.indexOf(drugItem) - 1).is_active == drugItem.is_active) {
                    analogText = null;
                } else {
                    analogText = "Аналоги, выведенные из продажи";
                }
                ListItem analogItem = new ListItem();
                analogItem.type = TypeItems.ANALOG_ITEM;
                analogItem.text = analogText;
                analogItem.link = drugItem.nameRu;
                analogItem.drug = drugItem;
                // Only the last analog gets expandable true, which DrugHolder hands to
                // DrugListItemView.bind.
                analogItem.expandable = mDrugForm.analogs.size() - 1 == mDrugForm.analogs.indexOf(drugItem);
                adapter.items.add(analogItem);
            }
        }
        // The END row closes the list with a SectionDivider.
        final ListItem endItem = new ListItem();
        endItem.type = TypeItems.END;
        adapter.items.add(endItem);
        adapter.notifyDataSetChanged();
    }

    /**
     * Updates for other keys are ignored. Once this view's state is 2, later updates only replace
     * the instruction object and leave the rows as they are.
     */
    public void onInstructionStateChanged(InstructionState state) {
        if (mDrugForm.instruction_key.equals(state.instruction_key)) {
            if (mInstructionState.state != 2) {
                mInstructionState.instruction = state.instruction;
                mInstructionState.state = state.state;
                // Still loading or failed: the RETRY row stays in place and its index is passed to
                // notifyItemChanged.
                if (state.state == 1 || state.state == 3) {
                    // A missing RETRY row, because the section is collapsed or was built with
                    // data, means no row is touched. Fresh data then shows on the next expand.
                    int count = 0;
                    for (ListItem item: adapter.items) {
                        if (item.type == TypeItems.RETRY) {
                            adapter.notifyItemChanged(count);
                            break;
                        }
                        count++;
                    }
                } else {
                    // Loaded: the RETRY row is swapped for the section rows. false stops a second
                    // report row from being built, since the one from the earlier build still
                    // follows. That row's new index, count + size, is passed to notifyItemChanged.
                    int count = 0;
                    for (ListItem item: adapter.items) {
                        if (item.type == TypeItems.RETRY) {
                            adapter.items.remove(count);
                            adapter.notifyItemRemoved(count);
                            ArrayList<ListItem> instructionItems = buildInstructionItems(false);
                            adapter.items.addAll(count, instructionItems);
                            adapter.notifyItemRangeInserted(count, instructionItems.size());
                            adapter.notifyItemChanged(count + instructionItems.size());
                            break;
                        }
                        count++;
                    }
                }

            } else if (state.state == 2) {
                mInstructionState.instruction = state.instruction;
            }
        }
    }

    /**
     * All three PDF callbacks route to updatePdfItem, which treats download, failure and update
     * the same way.
     */
    public void onPdfDownloaded(PdfFile pdfFile) {
        updatePdfItem(pdfFile);
    }

    public void onPdfFailed(PdfFile pdfFile) {
        updatePdfItem(pdfFile);
    }

    public void onPdfUpdated(PdfFile pdfFile) {
        updatePdfItem(pdfFile);
    }

    /**
     * Returns the composition name of the bound form, and an empty string before the first
     * bindDrug.
     */
    public CharSequence getTitle() {
        if (mDrugForm != null) {
            return mDrugForm.composition_name_ru;
        } else {
            return "";
        }
    }

    /**
     * Each value is at once a RecyclerView view type, since getItemViewType returns ListItem.type,
     * a group key tying child rows to a header of that type, and an actionType for MoleculeHolder.
     * ToggleHolder treats 6 to 24 as one range of instruction sections, so a new constant placed
     * inside that range joins it.
     */
    private static class TypeItems {

        public static final int HEADER = 0;
        public static final int MOLECULE = 2;
        public static final int INSTRUCTION_TOGGLE = 4;
        public static final int RETRY = 5;
        public static final int PHARMACEUTICAL_FORM = 6; //Лекарственная форма
        public static final int WHAT_CONTAINS = 7; //Состав
        public static final int DESCRIPTION = 8; //Описание
        public static final int PHARMACODYNAMICS = 9; //Фармакодинамика
        public static final int PHARMACOKINETICS = 10; //Фармакокинетика
        public static final int INDICATIONS_FOR_USE = 11; //Показания к применению
        public static final int CONTRAINDICATIONS = 12; //Противопоказания
        public static final int PRECAUTIONS = 13; //С осторожностью
        public static final int USE_IN_PREGNANCY_AND_LACTATION = 14; //Применение при беременности и в период грудного вскармливания
        public static final int DOSAGE_AND_ADMINISTRATION = 15; //Способ применения и дозы
        public static final int ADVERSE_EFFECTS = 16; //Побочное действие
        public static final int DOSE = 17; //Передозировка
        public static final int INTERACTIONS_WITH_OTHER_MEDICINES = 18; //Взаимодействие с другими лекарственными средствами
        public static final int SPECIAL_WARNINGS = 19; //Особые указания
        public static final int EFFECTS_ON_THE_ABILITY_TO_DRIVE_AND_USE_MACHINES = 20; //Влияние на способность управлять транспортными средствами, механизмами
        public static final int PRESENTATION = 21; //Форма выпуска
        public static final int SHELF_LIFE = 22; //Срок годности
        public static final int STORAGE_CONDITIONS = 23; //Условия хранения
        public static final int CONDITIONS_OF_LEAVE_FROM_PHARMACIES = 24; //Условия отпуска из аптек
        public static final int ANALOG_ITEM = 25;
        public static final int REQUEST_PDF_REPORT = 26;
        public static final int GLRS = 27;
        public static final int ATC = 28;
        public static final int FTG = 29;
        public static final int SECTION_NAME = 30;
        public static final int MOLECULE_INFO = 31;
        public static final int MANUFACTURERS_FS = 32;
        public static final int MANUFACTURERS_FS_ITEM = 33;
        public static final int MANUFACTURERS_ITEM = 34;
        public static final int SPACER = 35;
        public static final int END = 36;
        public static final int BACK = 37;
        public static final int NOT_ACTIVE_TITLE = 38;
        public static final int AD = 39;
        public static final int CATEGORY_TITLE = 40;
        public static final int PDF_FILE_LINK = 41;
        public static final int ADD_PDF_REPORT = 42;
        public static final int TITLE = 43;
        public static final int DRUG_NAME_EN = 44;
        public static final int IS_CHANGE_DRUG_NAME = 45; //Изменения в названии препарата
        public static final int OPEN_SITE_BRAND = 46;
    }

    /**
     * One list row. type picks the holder, group links a child row to its expandable header, and
     * text and link hold the title and body, HTML or URL depending on the type. expandable is
     * reused as a flag by PDF and analog rows.
     */
    private class ListItem {
        int group;
        int type;
        String text;
        String link;
        Drug drug;
        boolean expandable;
        public PdfFile pdf;
        int linkId;
        int actionType;
        public int extraTopMargin = 0;
        public boolean boldTitle = false;
        public boolean expanded = false;
        public boolean showDivider = true;
        /**
         * The default of 24 applies unless a builder sets a size. Values go to
         * TextView.setTextSize, so they are in scaled pixels.
         */
        int titleTextSize = 24;

    }

    public class InstructionAdapter extends RecyclerView.Adapter<InstructionAdapter.BaseHolder> {

        /**
         * Reassigned by bindDrug and edited directly by the enclosing view, so every change must
         * be followed by a matching notify call.
         */
        private ArrayList<ListItem> items = new ArrayList<>();

        public InstructionAdapter(boolean hasStableIds) {
        }

        private InstructionView getInstructionView() {
            return InstructionView.this;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty instead of failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == TypeItems.HEADER) {
                InstructionsHeader view = new InstructionsHeader(getContext());
                return new RemoveAdsHolder(view);
            } else if (type == TypeItems.TITLE) {
                TitleLayout view = new TitleLayout(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new SectionTitleHolder(view);
            } else if (type == TypeItems.DRUG_NAME_EN) {
                HtmlTextView nameView = new HtmlTextView(getContext());
                nameView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new TextHolder(nameView);
            } else if (type == TypeItems.CATEGORY_TITLE) {
                TitledLayout view = new TitledLayout(getContext());
                return new CategoryHolder(view);
            } else if (type == TypeItems.NOT_ACTIVE_TITLE) {
                NotActiveView itemView = new NotActiveView(getContext());
                return new NotActiveTitleHolder(itemView);
            } else if (type == TypeItems.SPACER) {
                DividerView divider = new DividerView(getContext(), true);
                return new SpacerHolder(divider);
            } else if (type == TypeItems.END) {
                SectionDivider divider = new SectionDivider(getContext());
                return new PlaceholderHolder(divider);
            } else if (type == TypeItems.AD) {
                SizedFrameLayout adHolderView = new SizedFrameLayout(getContext(), 50);
                return new AdHolder(adHolderView);
            } else if (type == TypeItems.REQUEST_PDF_REPORT) {
                InstructionReportView view = new InstructionReportView(getContext());
                return new ReportHolder(view);
            } else if (type == TypeItems.ANALOG_ITEM) {
                DrugListItemView view = new DrugListItemView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new DrugHolder(view);
            } else if (type == TypeItems.PDF_FILE_LINK) {
                DownloadItemView view = new DownloadItemView(getContext());
                return new PdfFileHolder(view);
            } else if (type == TypeItems.ADD_PDF_REPORT) {
                ReportWaitingView view = new ReportWaitingView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new ReportButtonHolder(view);
            } else if (type == TypeItems.SECTION_NAME) {
                InstructionTitleView view = new InstructionTitleView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new TitleHolder(view);
            } else if (type == TypeItems.INSTRUCTION_TOGGLE || type == TypeItems.GLRS || type == TypeItems.MANUFACTURERS_FS) {
                InstructionsHeaderView view = new InstructionsHeaderView(getContext());
                ExpandHolder header = new ExpandHolder(view);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return header;
            } else if (type == TypeItems.MOLECULE_INFO) {
                DrugInfoItemView view = new DrugInfoItemView(getContext(), false, null);
                return new MoleculeHolder(view);
            } else if (type == TypeItems.RETRY) {
                LoadErrorView view = new LoadErrorView(getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new RetryHolder(view);
            } else {
                InstructionsSection view = new InstructionsSection(getContext(), toggleListener);
                return new ToggleHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            holder.bindItem(items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // The row type itself is the view type, so recycled holders are only reused for rows
            // of the same type.
            return items.get(position).type;
        }

        /**
         * Shows the inactive-form notice with 16 dp margins left and right. New layout params are
         * set on every bind.
         */
        class NotActiveTitleHolder extends BaseHolder {
            boolean titleHidden;
            NotActiveView view;

            NotActiveTitleHolder(NotActiveView itemView) {
                super(itemView);
                view = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                view.getNotActiveTitleView().setVisibility(titleHidden ? GONE : VISIBLE);
                ViewGroup.MarginLayoutParams layoutParams = new LayoutHelperView
                        .OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0),
                        ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
                view.getNotActiveTitleView().setLayoutParams(layoutParams);
            }
        }

        /**
         * Renders the row text as HTML, used for the bold English drug name.
         */
        class TextHolder extends BaseHolder {
            ListItem item;
            HtmlTextView textView;

            TextHolder(HtmlTextView itemView) {
                super(itemView);
                textView = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                textView.set(this.item.text);
            }
        }

        /**
         * Bold rows get a bold sans-serif-normal face, others a normal sans-serif-medium face. The
         * size comes from the row: 30 for the drug name and 22 for the composition name.
         */
        class SectionTitleHolder extends BaseHolder {
            ListItem item;
            TitleLayout sectionView;

            SectionTitleHolder(TitleLayout itemView) {
                super(itemView);
                sectionView = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                sectionView.set(this.item.text);
                sectionView.getTitleView().setTextSize(this.item.titleTextSize);
                sectionView.setExtraTopMargin(this.item.extraTopMargin);
                if (this.item.boldTitle) {
                    sectionView.getTitleView().setTypeface(Typeface
                            .create("sans-serif-normal", Typeface.BOLD));
                } else {
                    sectionView.getTitleView().setTypeface(Typeface
                            .create("sans-serif-medium", Typeface.NORMAL));
                }
            }
        }

        /**
         * A tap flips item.expanded only when the section view reports isExpanded. The row is
         * redrawn 100 ms later when opening and 200 ms later when closing, and its position is
         * read when the delayed task runs.
         */
        class ToggleHolder extends BaseHolder {
            ListItem item;
            InstructionsSection sectionView;

            ToggleHolder(InstructionsSection itemView) {
                super(itemView);
                sectionView = itemView;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item != null && sectionView.isExpanded()) {
                            item.expanded ^= true;
                            sectionView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getAdapter().notifyItemChanged(getAdapterPosition());
                                }
                            }, item.expanded ? 100 : 200);
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                int type = item.type;
                // Trace: MANUFACTURERS_ITEM 34 gives collapsible false and the last argument true.
                // PHARMACODYNAMICS 9 gives collapsible true and isInstructionSection true.
                // IS_CHANGE_DRUG_NAME 45 is counted as a section by its own test.
                boolean collapsible = type != 1 && type != 2 && type != TypeItems.ATC && type != TypeItems.FTG
                        && type != 3 && type != TypeItems.MANUFACTURERS_ITEM && type != TypeItems.MANUFACTURERS_FS_ITEM;
                boolean isInstructionSection = (this.item.type >= TypeItems.PHARMACEUTICAL_FORM
                        && this.item.type <= TypeItems.CONDITIONS_OF_LEAVE_FROM_PHARMACIES)
                        || this.item.type == TypeItems.IS_CHANGE_DRUG_NAME;
                sectionView.setContent(collapsible, item.text, item.link, isInstructionSection, item.showDivider,
                        item.type == TypeItems.MANUFACTURERS_ITEM || item.type == TypeItems.MANUFACTURERS_FS_ITEM);
                sectionView.setContentVisible(item.expanded);
            }

            final InstructionAdapter getAdapter() {
                return InstructionAdapter.this;
            }
        }

        /**
         * Request row inside the block. A tap scrolls the list so the REQUEST_PDF_REPORT row sits
         * 160 dp from the top, where its buttons are.
         */
        class ReportButtonHolder extends BaseHolder {
            ListItem item;
            ReportWaitingView reportButtonView;

            ReportButtonHolder(ReportWaitingView itemView) {
                super(itemView);
                reportButtonView = itemView;
                itemView.getReportAddingInstructionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = 0;
                        for (ListItem item: adapter.items) {
                            if (item.type == TypeItems.REQUEST_PDF_REPORT) {
                                break;
                            }
                            ++index;
                        }
                        layoutManager.scrollToPositionWithOffset(index, ScreenMetrics.dpToPx(160));
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                reportButtonView.getReportAddingInstructionButton().setText(this.item.text);
            }
        }

        /**
         * A tap on a file on disk opens md5.pdf from the app's external files directory through a
         * FileProvider content URI, with read permission and a chooser, and logs a failure to
         * start. Otherwise it cancels a running download or starts one. Nothing happens while
         * mCallback is null.
         */
        class PdfFileHolder extends BaseHolder {
            ListItem item;
            DownloadItemView pdfView;

            PdfFileHolder(DownloadItemView itemView) {
                super(itemView);
                pdfView = itemView;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            PdfFile pdfFile = item.pdf;
                            if (pdfFile.isLocalFileExists) {
                                File file = new File(getContext().getExternalFilesDir("files"), item.pdf.md5 + ".pdf");
                                Uri uri = FileProvider.getUriForFile(getContext(), "ru.telrira.drugs", file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "application/pdf");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Intent chooser = Intent.createChooser(intent, "Open File");
                                try {
                                    getContext().startActivity(chooser);
                                } catch (Exception e) {
                                    Log.e("pdf_file", e.getLocalizedMessage());
                                }
                            } else {
                                if (pdfFile.isDownloading) {
                                    App.instance.get().pushManager.cancelPdfDownload(item.pdf);
                                } else {
                                    App.instance.get().pushManager.downloadPdf(item.pdf);
                                }

                            }
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                // Replaces the row's PdfFile with pushManager's entry for the same md5, so the
                // progress, the download flag and later taps use current data.
                if (App.instance.get().pushManager.pdfFiles.containsKey(this.item.pdf.md5)) {
                    this.item.pdf = App.instance.get().pushManager.pdfFiles.get(this.item.pdf.md5);
                }
                PdfFile pdfFile = this.item.pdf;
                pdfView.bind(this.item.text, pdfFile.isLocalFileExists,
                        pdfFile.isDownloading, pdfFile.progress, this.item.expandable);
            }
        }

        /**
         * Analog row. A tap passes the row's Drug to onDrugSelected.
         */
        public class DrugHolder extends BaseHolder {
            ListItem item;
            DrugListItemView drugView;

            public DrugHolder(DrugListItemView itemView) {
                super(itemView);
                drugView = itemView;
                itemView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            mCallback.onDrugSelected(item.drug);
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                String drugName = "";
                if (this.item.drug != null) {
                    drugName = this.item.drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }
                String drugInfo = "";
                // Price is shown only for active drugs with at least one bound. Trace: from 0 and
                // to 500 set both to 500 before formatting. The Drug object itself is changed, so
                // the filled bound stays for every other holder of that instance.
                if (this.item.drug.priceFrom > 0 || this.item.drug.priceTo > 0) {
                    if (this.item.drug.is_active) {
                        if (this.item.drug.priceFrom == 0) {
                            this.item.drug.priceFrom = this.item.drug.priceTo;
                        }
                        if (this.item.drug.priceTo == 0) {
                            this.item.drug.priceTo = this.item.drug.priceFrom;
                        }
                        drugInfo = AppUtils.formatPriceRange(this.item.drug) + " руб.";
                    }
                }
                drugView.bind(this.item.text, drugName, this.item.link, drugInfo, this.item.drug.is_reference,
                        item.expandable);
            }
        }

        /**
         * Report row at the end of the instruction block. The constructor hides the title and GLRS
         * button and wires both buttons once.
         */
        class ReportHolder extends BaseHolder {
            InstructionReportView reportView;

            ReportHolder(InstructionReportView itemView) {
                super(itemView);
                reportView = itemView;
                itemView.getTitleView().setTextColor(ThemeResources.getShadowColor());
                reportView.getTitleView().setVisibility(GONE);
                reportView.getGrlsButton().setVisibility(View.GONE);
                reportView.getGrlsButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a search URL with the drug's Russian name as the trade-name
                        // parameter and passes it to onSearchRequested.
                        String site = "https://grls.rosminzdrav.ru/GRLS.aspx?RegNumber=&MnnR=&lf=&TradeNmR="
                                + mDrug.nameRu + "&OwnerName=&MnfOrg=&MnfOrgCountry=&isfs=0&isND=-1&regtype=&pageSize=10&order=RegDate&orderType=desc&pageNum=1";
                        mCallback.onSearchRequested(site);
                    }
                });
                reportView.getReportAddingInstructionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An inactive form without a purchase sends nothing. The callback scrolls
                        // to the top instead.
                        if (!mDrugForm.is_active && !SubscriptionManager.getInstance().hasPurchase()) {
                            mCallback.onScrollTop();
                            return;
                        }
                        // Both requests can go out in one tap when neither a PDF nor text exists.
                        // The button is shown only in bind branches where instruction is non-null,
                        // so these reads have data.
                        if (mInstructionState.instruction.pdf == null) {
                            // report new pdf file
                            AnalyticsLogger.reportNewPdfInstruction(mDrug.str_id,
                                    mDrug.nameRu,
                                    mDrugForm.composition_name_ru,
                                    mDrugForm.instruction_key);
                            App.instance.get().pushManager.sendReportAddingPdf(mDrugForm.instruction_key);
                        }
                        if (!mInstructionState.instruction.exists) {
                            // report new text file
                            AnalyticsLogger.reportNewInstruction(mDrug.str_id,
                                    mDrug.nameRu,
                                    mDrugForm.composition_name_ru,
                                    mDrugForm.instruction_key);
                            App.instance.get().pushManager.sendReportAddingInstruction(mDrugForm.instruction_key);
                        }
                        // Redraws this row so its labels and button switch to the waiting state
                        // from pushManager's reporting sets.
                        adapter.notifyItemChanged(getAdapterPosition());
                    }
                });
            }

            /**
             * Everything starts hidden, then one case is chosen. No data sets only the title text.
             * Missing text shows the instruction-waiting labels. Text without a PDF shows the PDF
             * labels. Text with a PDF leaves all of it hidden.
             */
            @Override
            void bindItem(ListItem item) {
                reportView.getReportTitleView().setVisibility(GONE);
                reportView.getReportSubtitleView().setVisibility(GONE);
                reportView.getReportAddingInstructionButton().setVisibility(GONE);
                if (mInstructionState == null || mInstructionState.instruction == null) {
                    reportView.getTitleView().setText(R.string.show_instruction_on_site);
                } else if (!mInstructionState.instruction.exists) {
                    if (App.instance.get().pushManager.reportingInstructions.contains(mDrugForm.instruction_key)) {
                        reportView.getReportTitleView().setText("Ожидание инструкции");
                        reportView.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                    } else {
                        if (mInstructionState.instruction.pdf != null) {
                            reportView.getReportTitleView().setText("Инструкция с разбивкой по разделам ожидает добавления");
                        } else {
                            reportView.getReportTitleView().setText("Инструкция ожидает добавления");
                        }
                        reportView.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                    }
                    reportView.getReportSubtitleView().setVisibility(VISIBLE);
                    reportView.getReportTitleView().setVisibility(VISIBLE);
                    reportView.getReportAddingInstructionButton().setText("Хочу раньше");
                    // The button is hidden once the instruction key is waiting, so the same request
                    // cannot be sent again from here.
                    reportView.getReportAddingInstructionButton().setVisibility(App.instance.get().pushManager.reportingInstructions.contains(mDrugForm.instruction_key)
                            ? GONE : VISIBLE);
                } else if (mInstructionState.instruction.pdf == null) {
                    reportView.getReportSubtitleView().setVisibility(VISIBLE);
                    reportView.getReportTitleView().setVisibility(VISIBLE);
                    if (App.instance.get().pushManager.reportingPdfs.contains(mDrugForm.instruction_key)) {
                        reportView.getReportTitleView().setText("Ожидание PDF инструкции");
                        reportView.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                    } else {
                        reportView.getReportTitleView().setText("Инструкция в формате PDF ожидает добавления");
                        reportView.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                    }

                    reportView.getReportAddingInstructionButton().setText("Хочу PDF раньше");
                    // Hidden once the key is in reportingPdfs, so a PDF request already sent
                    // cannot be repeated from this row.
                    reportView.getReportAddingInstructionButton().setVisibility(App.instance.get().pushManager.reportingPdfs.contains(
                            mDrugForm.instruction_key) ? GONE : VISIBLE);
                }
            }
        }

        /**
         * Placeholder for instruction data that has not arrived. Retry sends a new request with a
         * fresh state object, as bindDrug does.
         */
        class RetryHolder extends BaseHolder {
            LoadErrorView retryView;

            RetryHolder(LoadErrorView itemView) {
                super(itemView);
                retryView = itemView;
                itemView.getContentView().setTextColor(ThemeResources.getShadowColor());
                retryView.getRetryButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InstructionState instructionState = new InstructionState();
                        instructionState.instruction_key = mDrugForm.instruction_key;
                        instructionState.drug_str_id = mDrugForm.drug_str_id;
                        App.instance.get().pushManager.getInstruction(instructionState);
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                // State 1 shows the loading or waiting-for-network text, and the retry button is
                // INVISIBLE so it keeps its space. Any other state shows the failure text with the
                // button.
                if (mInstructionState.state == 1) {
                    if (App.instance.get().pushManager.isNetworkOnline()) {
                        retryView.getContentView().setText(R.string.loading_instruction);
                    } else {
                        retryView.getContentView().setText(R.string.waiting_for_network);
                    }
                    retryView.getRetryButton().setVisibility(INVISIBLE);
                } else {
                    retryView.getContentView().setText(R.string.failed_to_load_instruction);
                    retryView.getRetryButton().setVisibility(VISIBLE);
                }
            }
        }

        /**
         * Link row for substances, ATC, FTG, the reference marker and the brand site.
         */
        class MoleculeHolder extends BaseHolder {
            ListItem item;
            DrugInfoItemView moleculeView;

            MoleculeHolder(DrugInfoItemView itemView) {
                super(itemView);
                moleculeView = itemView;
            }

            @Override
            void bindItem(final ListItem item) {
                this.item = item;
                // The row text is set on every bind, and a new click listener is made each time so
                // it acts on the row just bound.
                moleculeView.setData(false, item.link, true, item.showDivider);
                if (this.item.actionType == TypeItems.OPEN_SITE_BRAND) {
                    moleculeView.getContentView().setTextColor(ThemeResources.getPrimaryColor());
                }
                if (this.item.actionType == TypeItems.BACK && item.actionType == TypeItems.BACK) {
                    moleculeView.getContentView().setTextColor(ThemeResources.getPrimaryColor());
                    moleculeView.setAdditionalIcon(arrowDrawable);
                } else {
                    moleculeView.setAdditionalIcon(null);
                }
                if (this.item.actionType == TypeItems.MOLECULE ||
                        this.item.actionType == TypeItems.FTG ||
                        this.item.actionType == TypeItems.ATC) {
                    // Substance, ATC and FTG rows use the chat text size plus one.
                    moleculeView.getContentView().setTextSize(PrefsManager.getChatTextSize() + 1);
                }
                moleculeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCallback != null) {
                            if (item.actionType == TypeItems.MOLECULE) {
                                // Substance, FTG and ATC taps send "kind=id" strings through
                                // onFormSelected, the same format the HTML anchors carry.
                                getAdapter().getInstructionView().mCallback.onFormSelected(mDrugForm, "molecule_id=" + item.linkId);
                            } else if (item.actionType == TypeItems.FTG) {
                                getAdapter().getInstructionView().mCallback.onFormSelected(mDrugForm, "ftg_id=" + item.linkId);
                            } else if (item.actionType == TypeItems.ATC) {
                                getAdapter().getInstructionView().mCallback.onFormSelected(mDrugForm, "atc_id=" + item.linkId);
                            } else if (item.actionType == TypeItems.BACK) {
                                getAdapter().getInstructionView().mCallback.onBack();
                            } else if (item.actionType == TypeItems.OPEN_SITE_BRAND) {
                                // The brand site opens only when some activity resolves the view
                                // intent. Otherwise the tap does nothing.
                                Uri webpage = Uri.parse(getAdapter().getInstructionView().mInstructionState.instruction.brand_site);
                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                    getContext().startActivity(intent);
                                }
                            }
                        }
                    }
                });
            }

            final InstructionAdapter getAdapter() {
                return InstructionAdapter.this;
            }
        }

        /**
         * Row for the three expandable headers, which add or remove rows in the shared list.
         */
        class ExpandHolder extends BaseHolder {
            ListItem item;
            InstructionsHeaderView expandView;

            ExpandHolder(InstructionsHeaderView itemView) {
                super(itemView);
                expandView = itemView;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is flipped first, so the branch sees the new value. Closing
                        // removes rows by group, which is this header's type; opening inserts
                        // freshly built rows right after the index from getAdapterPosition(). The
                        // header's expanded field mirrors the flag, but bindItem reads the flag.
                        if (item.type == TypeItems.INSTRUCTION_TOGGLE) {
                            InstructionAdapter adapter = getAdapter();
                            adapter.getInstructionView().mExpandInstruction = !adapter.getInstructionView().mExpandInstruction;
                            if (!mExpandInstruction) {
                                removeItemsOfType(TypeItems.INSTRUCTION_TOGGLE);
                            } else {
                                int position = getAdapterPosition();
                                ArrayList<ListItem> instructionListItems = buildInstructionItems(true);
                                adapter.items.addAll(position + 1, instructionListItems);
                                adapter.notifyItemRangeInserted(position + 1, instructionListItems.size());
                            }
                            // All inserted or removed rows sit after the header, so
                            // getAdapterPosition still points at the header here.
                            adapter.items.get(getAdapterPosition()).expanded = mExpandInstruction;
                            expandView.setContentVisible(getAdapter().getInstructionView().mExpandInstruction);
                        } else if (item.type == TypeItems.GLRS) {
                            InstructionAdapter adapter = getAdapter();
                            adapter.getInstructionView().mExpandInstructionManufacturers = !adapter.getInstructionView().mExpandInstructionManufacturers;
                            if (!mExpandInstructionManufacturers) {
                                removeItemsOfType(TypeItems.GLRS);
                            } else {
                                int position = getAdapterPosition();
                                // Trace: header at 15 with three names gives rows at 16 to 18 and
                                // notifyItemRangeInserted(16, 3).
                                ArrayList<ListItem> instructionListItems = buildManufacturerItems();
                                adapter.items.addAll(position + 1, instructionListItems);
                                adapter.notifyItemRangeInserted(position + 1, instructionListItems.size());
                            }
                            adapter.items.get(getAdapterPosition()).expanded = mExpandInstructionManufacturers;
                            expandView.setContentVisible(getAdapter().getInstructionView().mExpandInstructionManufacturers);
                        } else if (item.type == TypeItems.MANUFACTURERS_FS) {
                            InstructionAdapter adapter = getAdapter();
                            adapter.getInstructionView().mExpandFsManufacturers = !adapter.getInstructionView().mExpandFsManufacturers;
                            if (!mExpandFsManufacturers) {
                                removeItemsOfType(TypeItems.MANUFACTURERS_FS);
                            } else {
                                int position = getAdapterPosition();
                                ArrayList<ListItem> instructionListItems = buildFsManufacturerItems();
                                adapter.items.addAll(position + 1, instructionListItems);
                                adapter.notifyItemRangeInserted(position + 1, instructionListItems.size());
                            }
                            adapter.items.get(getAdapterPosition()).expanded = mExpandFsManufacturers;
                            expandView.setContentVisible(getAdapter().getInstructionView().mExpandFsManufacturers);
                        }
                    }
                });
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                // The arrow state comes from the view's flag for this header type, not from
                // item.expanded.
                expandView.setContent(item.text, false);
                if (this.item.type == TypeItems.INSTRUCTION_TOGGLE) {
                    expandView.setContentVisible(mExpandInstruction);
                } else if (this.item.type == TypeItems.GLRS) {
                    expandView.setContentVisible(mExpandInstructionManufacturers);
                } else if (this.item.type == TypeItems.MANUFACTURERS_FS) {
                    expandView.setContentVisible(mExpandFsManufacturers);
                }
            }

            final InstructionAdapter getAdapter() {
                return InstructionAdapter.this;
            }
        }

        /**
         * Section title such as the substance, ATC, FTG or brand heading. These rows never set
         * boldTitle, so they get the medium face at size 22 or 20.
         */
        class TitleHolder extends BaseHolder {
            InstructionTitleView titleView;

            TitleHolder(InstructionTitleView itemView) {
                super(itemView);
                titleView = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                titleView.getTitleView().setTextSize(item.titleTextSize);
                if (item.boldTitle) {
                    titleView.getTitleView().setTypeface(Typeface
                            .create("sans-serif-normal", Typeface.BOLD));
                } else {
                    titleView.getTitleView().setTypeface(Typeface
                            .create("sans-serif-medium", Typeface.NORMAL));
                }
                titleView.set(item.text);
            }
        }

        /**
         * Ad slot 50 units tall. Each bind moves the single mAdView, and the self-ad if present,
         * out of any former parent, since a View with a parent cannot be added elsewhere.
         */
        public class AdHolder extends BaseHolder {
            SizedFrameLayout adContainer;

            AdHolder(View itemView) {
                super(itemView);
                adContainer = (SizedFrameLayout) itemView;
            }

            @Override
            void bindItem(ListItem item) {
                // A bind before bindDrug's initAdView creates the banner here.
                if (mAdView == null) {
                    initAdView();
                }
                if (adContainer.getChildCount() > 0) {
                    adContainer.removeAllViews();
                }
                if (mAdView.getParent() != null) {
                    ((ViewGroup) mAdView.getParent()).removeView(mAdView);
                }
                if (mSelfAdView != null && mSelfAdView.getParent() != null) {
                    ((ViewGroup) mSelfAdView.getParent()).removeView(mSelfAdView);
                }
                // Both views share these centered params and overlap in the frame. The ad listener
                // decides which one is visible.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                params.topMargin = ScreenMetrics.dpToPx(0);
                params.bottomMargin = ScreenMetrics.dpToPx(0);
                mAdView.setLayoutParams(params);
                adContainer.addView(mAdView);
                if (mSelfAdView != null) {
                    mSelfAdView.setLayoutParams(params);
                    adContainer.addView(mSelfAdView);
                }
            }
        }

        /**
         * END row. The divider needs no data.
         */
        class PlaceholderHolder extends BaseHolder {
            SectionDivider placeholderView;

            PlaceholderHolder(SectionDivider itemView) {
                super(itemView);
                placeholderView = itemView;
            }

            @Override
            void bindItem(ListItem item) {
            }
        }

        /**
         * SPACER row after the FTG list, with nothing to bind.
         */
        class SpacerHolder extends BaseHolder {
            DividerView spacerView;

            SpacerHolder(DividerView itemView) {
                super(itemView);
                spacerView = itemView;
            }

            @Override
            void bindItem(ListItem item) {
            }
        }

        /**
         * Draws the row text aligned to the full screen width.
         */
        class CategoryHolder extends BaseHolder {
            ListItem item;
            TitledLayout categoryView;

            CategoryHolder(TitledLayout itemView) {
                super(itemView);
                categoryView = itemView;
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                categoryView.getTitleView().setTextAligned(this.item.text, ScreenMetrics.screenWidth, true);
            }
        }

        /**
         * Top row. A tap logs the premium click and calls onPairSelected with the premium key and
         * a fixed message.
         */
        class RemoveAdsHolder extends BaseHolder {
            ListItem item;
            InstructionsHeader headerView;

            RemoveAdsHolder(InstructionsHeader itemView) {
                super(itemView);
                headerView = itemView;
                itemView.setClickable(true);
                headerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logGoPremiumClick();
                        mCallback.onPairSelected("drug_go_premium",
                                "Отключение рекламы доступно по подписке");
                    }
                });
                String title = "\u2728 " + getContext().getString(R.string.remove_ads) + " \u2728";
                SpannableString text = new SpannableString(title);
                // underline only the text between the sparkles
                text.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);
                headerView.getTitleView().setTextAligned(text, ScreenMetrics.screenWidth, true);
            }

            @Override
            void bindItem(ListItem item) {
                this.item = item;
                headerView.setExtraTopMargin(item.extraTopMargin);
                // The remove-ads title shows only while ads are on. removeAdItemDelayed redraws
                // row 0 to apply a change.
                if (AdsConfig.shouldShowAds()) {
                    headerView.getTitleView().setVisibility(VISIBLE);
                } else {
                    headerView.getTitleView().setVisibility(GONE);
                }
            }
        }

        /**
         * Common base for every holder. onBindViewHolder hands each one its row through bindItem,
         * which does nothing unless overridden.
         */
        class BaseHolder extends RecyclerView.ViewHolder {

            BaseHolder(View itemView) {
                super(itemView);
            }

            void bindItem(ListItem item) { }
        }
    }
}
