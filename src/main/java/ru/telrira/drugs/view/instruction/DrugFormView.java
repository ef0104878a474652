/*
 * Renders one drug form as a single scrolling RecyclerView. The rows are a title header, the drug
 * and composition names, an optional banner ad, an active-ingredient line, a collapsible
 * manufacturer block, a collapsible instruction block with PDF and request rows, and an analog
 * list. setDrugForm builds a flat list of FormItem rows, and FormAdapter picks a holder class for
 * each row from its viewType. The expandable headers splice rows into or out of that same list,
 * matching rows by their section tag. The holders read the outer view's fields directly: drug,
 * drugForm, the three expansion flags, instructionState and the ad views. Because
 * onInstructionStateChanged, the PDF callbacks and every click handler dereference drugForm,
 * setDrugForm must have run before any of them fires.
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
import ru.telrira.drugs.view.DrugInfoItemView;
import ru.telrira.drugs.view.DrugListItemView;
import ru.telrira.drugs.view.DownloadItemView;
import ru.telrira.drugs.view.HtmlTextView;
import ru.telrira.drugs.view.InstructionTitleView;
import ru.telrira.drugs.view.InstructionsHeader;
import ru.telrira.drugs.view.InstructionsHeaderView;
import ru.telrira.drugs.view.InstructionsSection;
import ru.telrira.drugs.view.InstructionReportView;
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
 * A FrameLayout that holds one full-size RecyclerView. All visible content is rows of FormAdapter,
 * and the inner holder classes reach into this class's private fields instead of receiving that
 * state through the FormItem.
 */
public class DrugFormView extends FrameLayout {

    /**
     * Adapter over a flat list of FormItem rows. The viewType of each row selects both the view
     * class created in onCreateViewHolder and the holder whose bind fills it.
     */
    public class FormAdapter extends RecyclerView.Adapter<FormAdapter.BaseHolder> {
        /**
         * setDrugForm replaces this list wholesale. The header clicks, removeSection,
         * updatePdfItem, refreshAdVisibility and onInstructionStateChanged then edit it in place,
         * each edit paired with the matching notify call so adapter positions stay in step with
         * the list.
         */
        private java.util.ArrayList<DrugFormView.FormItem> items = new ArrayList<>();

        /**
         * The boolean argument is ignored; all state lives in the items field and in the outer
         * view.
         */
        public FormAdapter(boolean b) {

        }

        @Override
        public int getItemCount() {
            // Reports zero rows when the list reference is null, so the RecyclerView can lay out
            // before any data is set.
            if (this.items == null)
                return 0;

            return this.items.size();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Each holder subclass overrides bind and reads only the FormItem fields it needs.
            // BaseHolder's default bind does nothing.
            holder.bind(this.items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // The row's own viewType is the RecyclerView view type, so the numbers used by the
            // builders in the outer class and by the branches below must stay in agreement.
            return this.items.get(position).viewType;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Creates a fresh view and wraps it in the matching holder. Any type not listed here,
            // including the instruction section types 6 to 24 and the manufacturer row types 33
            // and 34, falls through to the final branch and gets an InstructionsSection with a
            // TextBlockHolder.
            if (viewType == 0) {
                InstructionsHeader headerView = new InstructionsHeader(getContext());
                return new FormAdapter.PremiumHolder(headerView);
            } else if (viewType == 41) {
                TitleLayout titleLayout = new TitleLayout(getContext());
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title spans the full width
                // and its height fits the text.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
                titleLayout.setLayoutParams(params);
                return new FormAdapter.TitleHolder(titleLayout);
            } else if (viewType == 44) {
                HtmlTextView subtitleLayout = new HtmlTextView(getContext());
                RecyclerView.LayoutParams subtitleParams = new RecyclerView.LayoutParams(-1, -2);
                subtitleLayout.setLayoutParams(subtitleParams);
                return new FormAdapter.SubtitleHolder(subtitleLayout);
            } else if (viewType == 40) {
                TitledLayout headerLayout = new TitledLayout(getContext());
                return new FormAdapter.HeaderHolder(headerLayout);
            } else if (viewType == ListView.NOT_ACTIVE) {
                NotActiveView notActiveView = new NotActiveView(getContext());
                return new FormAdapter.NotActiveHolder(notActiveView);
            } else if (viewType == 35) {
                DividerView dividerView = new DividerView(getContext(), true);
                return new FormAdapter.DividerHolder(dividerView);
            } else if (viewType == ListView.SPACE) {
                SectionDivider sectionDivider = new SectionDivider(getContext());
                return new FormAdapter.SpaceHolder(sectionDivider);
            } else if (viewType == ListView.AD) {
                // The size argument given here is overwritten in AdHolder.bind, which calls
                // setMSize with the banner's actual ad height.
                SizedFrameLayout frameLayout = new SizedFrameLayout(getContext(), 50);
                return new FormAdapter.AdHolder(frameLayout);
            } else if (viewType == ListView.REPORT) {
                InstructionReportView grlsView = new InstructionReportView(DrugFormView.this.getContext());
                return new FormAdapter.GrlsHolder(grlsView);
            } else if (viewType == 25) {
                DrugListItemView itemView = new DrugListItemView(getContext());
                return new FormAdapter.DrugHolder(itemView);
            } else if (viewType == ListView.PDF_FILE) {
                DownloadItemView itemView = new DownloadItemView(getContext());
                return new FormAdapter.PdfHolder(itemView);
            } else if (viewType == ListView.REPORT_BUTTON) {
                ReportWaitingView waitingView = new ReportWaitingView(getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
                waitingView.setLayoutParams(params);
                return new FormAdapter.ReportButtonHolder(waitingView);
            } else if (viewType == 30) {
                InstructionTitleView titleView = new InstructionTitleView(getContext());
                return new FormAdapter.LabelHolder(titleView);
            } else if (viewType == ListView.FORM || viewType == ListView.MANUFACTURER || viewType == ListView.FS_MANUFACTURER) {
                InstructionsHeaderView headerView = new InstructionsHeaderView(getContext());
                RecyclerView.LayoutParams headerParams = new RecyclerView.LayoutParams(-1, -2);
                headerView.setLayoutParams(headerParams);
                return new FormAdapter.ExpandableHeaderHolder(headerView);
            } else if (viewType == 31) {
                return new FormAdapter.LinkHolder(new DrugInfoItemView(getContext(), false, null));
            } else if (viewType == 5) {
                // viewType 5 equals ListView.RETRY, the row that buildItems and
                // onInstructionStateChanged use while the instruction text is not available.
                LoadErrorView loadErrorView = new LoadErrorView(getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
                loadErrorView.setLayoutParams(params);
                return new FormAdapter.RetryHolder(loadErrorView);
            } else {
                // searchListener forwards link taps inside section text to callback.onFormSelected
                // with the tapped query.
                InstructionsSection view = new InstructionsSection(getContext(), searchListener);
                return new FormAdapter.TextBlockHolder(view);
            }
        }

        /**
         * Binds the large drug-name and composition titles. Text size comes from item.textSize: 24
         * by default, and 30 or 22 as set in setDrugForm.
         */
        class TitleHolder extends BaseHolder {
            TitleLayout view;
            FormItem item;

            TitleHolder(TitleLayout view) {
                super(view);
                this.view = view;
            }

            @Override
            void bind(FormItem item) {
                this.item = item;
                this.view.set(item.title);
                this.view.getTitleView().setTextSize(this.item.textSize);
                this.view.setExtraTopMargin(this.item.extraTopMargin);
                // Bold rows use the normal sans-serif family in bold; other rows use the medium
                // sans-serif family at normal weight.
                if (this.item.bold) {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD));
                } else {
                    this.view.getTitleView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                }
            }
        }

        /**
         * Shows the HTML one-liners built with b and small tags, such as the active-ingredient
         * line from setDrugForm and the pharmacological-group line from buildItems.
         */
        class SubtitleHolder extends BaseHolder {
            HtmlTextView view;
            FormItem item;

            SubtitleHolder(HtmlTextView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bind(FormItem item) {
                this.item = item;
                this.view.set(this.item.title);
            }
        }

        class HeaderHolder extends BaseHolder {
            TitledLayout view;
            FormItem item;

            HeaderHolder(TitledLayout view) {
                super(view);
                this.view = view;
            }

            @Override
            void bind(FormItem item) {
                this.item = item;
                // The title is aligned against the smaller screen dimension, so the result does
                // not change with orientation.
                this.view.getTitleView().setTextAligned(this.item.title, ScreenMetrics.getMinScreenSize(), true);
            }
        }

        /**
         * Holder for expandable text blocks: instruction sections and manufacturer names. The open
         * or closed state is stored on the FormItem, not on the holder, so it survives recycling.
         */
        class TextBlockHolder extends BaseHolder {
            InstructionsSection view;
            FormItem item;

            TextBlockHolder(InstructionsSection view) {
                super(view);
                this.view = view;
                // A tap toggles item.expanded only while the view reports isExpanded(). The rebind
                // is posted with a delay, 100 ms when opening and 200 ms when closing, and goes
                // through notifyItemChanged so that bind re-applies setContentVisible with the new
                // flag.
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item != null && view.isExpanded()) {

                            item.expanded = !item.expanded;
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // getAdapterPosition is read when the delayed task runs, not
                                    // when the tap happens, so the row is found even if rows above
                                    // it moved in the meantime.
                                    getAdapter().notifyItemChanged(getAdapterPosition());
                                }
                            }, item.expanded ? 100 : 200);

                        }
                    }
                });
            }

            @Override
            void bind(FormItem item) {
                this.item = item;

                // Text is rendered as HTML for every type except 1, 2, 3, 28, 29, 33 and 34. For
                // example, a composition section (type 7) is HTML, while manufacturer rows (34)
                // and substance-manufacturer rows (33) are plain text.
                boolean html = item.viewType != 1
                        && item.viewType != 2
                        && item.viewType != 28
                        && item.viewType != 29
                        && item.viewType != 3
                        && item.viewType != 34
                        && item.viewType != 33;

                // The fourth argument is true only for the instruction section types 6 to 24 that
                // buildItems adds. The last argument is true only for the manufacturer rows, types
                // 33 and 34.
                this.view.setContent(
                        html,
                        this.item.title,
                        this.item.value,
                        item.viewType >= 6 && item.viewType <= 24,
                        this.item.showDivider,
                        this.item.viewType == 34 || this.item.viewType == 33);

                // addItem sets expanded to true when the title is empty. Untitled manufacturer
                // rows therefore show their text at once, while titled instruction sections start
                // collapsed.
                this.view.setContentVisible(this.item.expanded);
            }

            /**
             * Gives the delayed Runnable inside the click listener a reference to this adapter for
             * notifyItemChanged.
             */
            final FormAdapter getAdapter() {
                return FormAdapter.this;
            }
        }

        class SpaceHolder extends BaseHolder {
            SectionDivider view;

            SpaceHolder(SectionDivider view) {
                super(view);
                this.view = view;
            }

            @Override
            void bind(FormItem item) {

            }
        }

        /**
         * Placeholder row shown in the instruction block while no instruction object is available.
         * It offers a retry button.
         */
        class RetryHolder extends BaseHolder {
            LoadErrorView view;

            RetryHolder(LoadErrorView view) {
                super(view);
                this.view = view;
                this.view.getContentView().setTextColor(ThemeResources.getShadowColor());
                // A retry builds a fresh InstructionState that carries only this form's
                // instruction key and drug id, and passes it to pushManager.getInstruction.
                this.view.getRetryButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InstructionState instructionState = new InstructionState();
                        instructionState.instruction_key = drugForm.instruction_key;
                        instructionState.drug_str_id = drugForm.drug_str_id;
                        App.instance.get().pushManager.getInstruction(instructionState);
                    }
                });
            }

            @Override
            void bind(FormItem item) {
                // The text comes from the outer instructionState. In state 1 it reads as loading
                // when the network is online and as waiting for network when it is not, and the
                // retry button is INVISIBLE, which keeps its space. Any other state shows the
                // failure text with the button visible. buildItems adds this row only in states 1
                // and 3, so state 3 is what reaches the else branch.
                if (instructionState.state == 1) {
                    if (App.instance.get().pushManager.isNetworkOnline())
                        this.view.getContentView().setText(R.string.loading_instruction);
                    else
                        this.view.getContentView().setText(R.string.waiting_for_network);
                    this.view.getRetryButton().setVisibility(INVISIBLE);
                } else {
                    this.view.getContentView().setText(R.string.failed_to_load_instruction);
                    this.view.getRetryButton().setVisibility(VISIBLE);
                }
            }
        }

        /**
         * Report row at the end of an expanded instruction block. It lets the user ask for a
         * missing instruction or a missing PDF, and it tells them when such a request is already
         * pending.
         */
        class GrlsHolder extends BaseHolder {
            InstructionReportView view;

            GrlsHolder(InstructionReportView view) {
                super(view);
                this.view = view;
                // The title and the registry-search button start hidden when the holder is
                // created.
                this.view.getTitleView().setTextColor(ThemeResources.getShadowColor());
                this.view.getTitleView().setVisibility(GONE);
                this.view.getGrlsButton().setVisibility(GONE);
                this.view.getGrlsButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Builds a search query for the public drug register, with drug.nameRu as
                        // the trade-name filter, and hands it to callback.onSearchRequested.
                        String grls = "https://grls.rosminzdrav.ru/GRLS.aspx?RegNumber=&MnnR=&lf=&TradeNmR=" + drug.nameRu + "&OwnerName=&MnfOrg=&MnfOrgCountry=&isfs=0&isND=-1&regtype=&pageSize=10&order=RegDate&orderType=desc&pageNum=1";

                        callback.onSearchRequested(grls);
                    }
                });

                this.view.getReportAddingInstructionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request acts only for an active form or for a user with a purchase.
                        // Otherwise it calls callback.onScrollTop instead.
                        if (drugForm.is_active || SubscriptionManager.getInstance().hasPurchase()) {
                            // One tap can send both requests: a missing PDF and a missing
                            // instruction are checked on their own, and each is logged to
                            // analytics before pushManager sends it.
                            if (instructionState.instruction.pdf == null) {
                                AnalyticsLogger.reportNewPdfInstruction(drug.str_id, drug.nameRu, drugForm.composition_name_ru, drugForm.instruction_key);
                                App.instance.get().pushManager.sendReportAddingPdf(drugForm.instruction_key);
                            }

                            if (!instructionState.instruction.exists) {
                                AnalyticsLogger.reportNewInstruction(drug.str_id, drug.nameRu, drugForm.composition_name_ru, drugForm.instruction_key);
                                App.instance.get().pushManager.sendReportAddingInstruction(drugForm.instruction_key);
                            }

                            // Rebinds this row so that bind re-reads pushManager's reporting sets
                            // and updates the texts and the button.
                            adapter.notifyItemChanged(getAdapterPosition());
                        } else {
                            callback.onScrollTop();
                        }
                    }
                });
            }

            /**
             * All report views are reset to GONE first, so a recycled holder never keeps the
             * previous row's state. Three cases follow. If the instruction does not exist, the
             * texts depend on whether its key is in reportingInstructions and whether a PDF
             * exists. If the instruction exists but has no PDF, reportingPdfs decides the texts.
             * If both exist, nothing is shown.
             */
            @Override
            void bind(FormItem item) {
                this.view.getReportTitleView().setVisibility(GONE);
                this.view.getReportSubtitleView().setVisibility(GONE);
                this.view.getReportAddingInstructionButton().setVisibility(GONE);

                if (instructionState != null && instructionState.instruction != null) {
                    if (!instructionState.instruction.exists) {
                        if (App.instance.get().pushManager.reportingInstructions.contains(drugForm.instruction_key)) {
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
                        this.view.getReportSubtitleView().setVisibility(VISIBLE);
                        this.view.getReportTitleView().setVisibility(VISIBLE);
                        this.view.getReportAddingInstructionButton().setText("Хочу раньше");
                        // The button disappears once this instruction key is in the requested set, so
                        // the same instruction cannot be requested twice from here.
                        this.view.getReportAddingInstructionButton().setVisibility(App.instance.get().pushManager.reportingInstructions.contains(drugForm.instruction_key) ? GONE : VISIBLE);
                    } else {
                        if (instructionState.instruction.pdf == null) {
                            this.view.getReportSubtitleView().setVisibility(VISIBLE);
                            this.view.getReportTitleView().setVisibility(VISIBLE);
                            if (App.instance.get().pushManager.reportingPdfs.contains(drugForm.instruction_key)) {
                                this.view.getReportTitleView().setText("Ожидание PDF инструкции");
                                this.view.getReportSubtitleView().setText("Вам придет push-уведомление о добавлении");
                            } else {
                                this.view.getReportTitleView().setText("Инструкция в формате PDF ожидает добавления");
                                this.view.getReportSubtitleView().setText("Если хотите раньше - нажмите на кнопку и вам придет push-уведомление о добавлении");
                            }
                            this.view.getReportAddingInstructionButton().setText("Хочу PDF раньше");
                            this.view.getReportAddingInstructionButton().setVisibility(App.instance.get().pushManager.reportingPdfs.contains(drugForm.instruction_key) ? GONE : VISIBLE);
                        }
                    }
                } else {
                    // With no instruction state or no instruction, only the title text is set; its
                    // visibility is left unchanged.
                    this.view.getTitleView().setText(R.string.show_instruction_on_site);
                }

            }
        }

        /**
         * Row for one PDF file: the local copy or the server copy. It shows the file size, the
         * download flags and the progress.
         */
        class PdfHolder extends BaseHolder {
            DownloadItemView view;
            FormItem item;

            PdfHolder(DownloadItemView view) {
                super(view);
                this.view = view;
                // A tap acts on the PDF's current state. A file already on disk is opened, a
                // running download is cancelled, and anything else starts a download. Nothing
                // happens when the outer callback is null.
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrugFormView.this.callback != null) {

                            PdfFile pdfFile = item.pdf;
                            if (pdfFile.isLocalFileExists) {

                                // The path must match where the downloaded PDF is stored: the
                                // "files" external directory, with the file named after its md5
                                // plus ".pdf". The authority string must match the FileProvider
                                // declared for the app, or getUriForFile throws.
                                File pdf = new File(DrugFormView.this.getContext().getExternalFilesDir("files"), item.pdf.md5 + ".pdf");
                                Uri path = FileProvider.getUriForFile(DrugFormView.this.getContext(), "ru.telrira.drugs", pdf);
                                Intent openFile = new Intent(Intent.ACTION_VIEW);
                                openFile.setDataAndType(path, "application/pdf");
                                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the
                                // content URI. If no activity can handle the chooser, the
                                // exception is caught and only logged.
                                openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                openFile = Intent.createChooser(openFile, "Open File");
                                try {
                                    DrugFormView.this.getContext().startActivity(openFile);
                                } catch (Exception ex) {
                                    Log.e("pdf_file", ex.getLocalizedMessage());
                                }
                            } else if (pdfFile.isDownloading) {
                                App.instance.get().pushManager.cancelPdfDownload(item.pdf);
                            } else {
                                App.instance.get().pushManager.downloadPdf(item.pdf);
                            }
                        }

                    }
                });
            }

            @Override
            void bind(FormItem item) {
                this.item = item;

                // Swaps item.pdf for the live object that pushManager.pdfFiles holds under the
                // same md5. Both the row and the click handler then see current download flags and
                // progress instead of the copy stored when the row was built.
                if (App.instance.get().pushManager.pdfFiles.containsKey(this.item.pdf.md5))
                    this.item.pdf = App.instance.get().pushManager.pdfFiles.get(this.item.pdf.md5);

                this.view.bind(
                        this.item.title,
                        this.item.pdf.isLocalFileExists,
                        this.item.pdf.isDownloading,
                        this.item.pdf.progress,
                        this.item.isLast);
            }
        }

        /**
         * Row for one analog drug. A tap passes the analog's Drug to callback.onDrugSelected.
         */
        class DrugHolder extends BaseHolder {
            DrugListItemView view;
            FormItem item;

            DrugHolder(DrugListItemView view) {
                super(view);
                this.view = view;
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrugFormView.this.callback != null)
                            DrugFormView.this.callback.onDrugSelected(item.drug);
                    }


                });
            }

            @Override
            void bind(FormItem item) {
                this.item = item;

                String name = "";
                String subtitle = "";

                if (this.item.drug != null) {
                    name = this.item.drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }

                // A price subtitle appears only for active drugs with at least one positive bound.
                // A missing bound is filled from the other: priceFrom 0 and priceTo 350 both
                // become 350 before formatPriceRange runs. This writes back into the Drug object,
                // so the filled value persists.
                if (this.item.drug.priceFrom > 0 || this.item.drug.priceTo > 0) {
                    if (this.item.drug.is_active) {
                        if (this.item.drug.priceFrom == 0) {
                            this.item.drug.priceFrom = this.item.drug.priceTo;
                        }
                        if (this.item.drug.priceTo == 0) {
                            this.item.drug.priceTo = item.drug.priceFrom;
                        }
                        subtitle = AppUtils.formatPriceRange(this.item.drug) + " руб.";
                    }
                }

                // item.title holds the group heading. setDrugForm sets it only on the first analog
                // of a run of the same active status and leaves it null otherwise.
                this.view.bind(
                        this.item.title,
                        name,
                        this.item.value,
                        subtitle,
                        this.item.drug.is_reference,
                        item.isLast);
            }
        }

        /**
         * Clickable information row. In setDrugForm it is used for the reference-drug marker.
         */
        class LinkHolder extends BaseHolder {
            DrugInfoItemView view;
            FormItem item;

            LinkHolder(DrugInfoItemView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bind(FormItem item) {
                this.item = item;

                // actionId 37 shows the value underlined, in the primary theme color, with
                // vectorIcon beside it. Every other actionId shows plain text and clears the icon,
                // which matters because holders are recycled between rows.
                if (this.item.actionId == 37) {
                    this.view.setData(
                            false,
                            "<u>" + this.item.value + "</u>",
                            false,
                            this.item.showDivider);
                    this.view.getContentView().setTextColor(ThemeResources.getPrimaryColor());
                    this.view.setAdditionalIcon(vectorIcon);
                } else {
                    this.view.setData(
                            false,
                            this.item.value,
                            false,
                            this.item.showDivider);

                    this.view.setAdditionalIcon(null);
                }

                // The listener is replaced on each bind so that it reads the current item.
                // actionIds 2, 29 and 28 send a "key=refId" query to callback.onFormSelected; for
                // example, actionId 28 with refId 15 sends "atc_id=15". actionId 37 calls
                // callback.onBack.
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrugFormView.this.callback != null) {
                            if (item.actionId == 2)
                                getAdapter().getFormView().callback.onFormSelected(drugForm, "molecule_id=" + item.refId);
                            else if (item.actionId == 29)
                                getAdapter().getFormView().callback.onFormSelected(drugForm, "ftg_id=" + item.refId);
                            else if (item.actionId == 28)
                                getAdapter().getFormView().callback.onFormSelected(drugForm, "atc_id=" + item.refId);
                            else if (item.actionId == 37)
                                getAdapter().getFormView().callback.onBack();
                        }
                    }
                });
            }

            final FormAdapter getAdapter() {
                return FormAdapter.this;
            }
        }

        /**
         * Collapsible header for three blocks: the instruction (FORM), the manufacturers
         * (MANUFACTURER) and the nested substance manufacturers (FS_MANUFACTURER).
         */
        class ExpandableHeaderHolder extends BaseHolder {
            FormItem item;
            InstructionsHeaderView view;

            ExpandableHeaderHolder(InstructionsHeaderView view) {
                super(view);
                this.view = view;
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For the instruction, the click flips instructionExpanded on the outer
                        // view. Collapsing deletes every row tagged section FORM. Expanding
                        // inserts buildItems(true) right below this header. The header's own
                        // section stays 0, so removeSection never removes it.
                        if (item.viewType == ListView.FORM) {
                            getAdapter().getFormView().instructionExpanded = !getAdapter().getFormView().instructionExpanded;
                            if (!instructionExpanded) {
                                removeSection(ListView.FORM);
                            } else {
                                int position = getAdapterPosition();
                                java.util.ArrayList<FormItem> instructionItems = buildItems(true);
                                adapter.items.addAll(position + 1, instructionItems);
                                adapter.notifyItemRangeInserted(position + 1, instructionItems.size());
                            }
                            // Only rows below the header are inserted or removed, so
                            // getAdapterPosition still points at this header. Its flag and arrow
                            // are updated directly instead of through a rebind.
                            adapter.items.get(getAdapterPosition()).expanded = instructionExpanded;
                            view.setContentVisible(getAdapter().getFormView().instructionExpanded);
                        } else if (item.viewType == ListView.MANUFACTURER) {
                            // Collapsing the manufacturers also clears the substance block, whose
                            // header is tagged section MANUFACTURER and whose rows are tagged
                            // FS_MANUFACTURER. Expanding forces fsManufacturersExpanded to true
                            // first, so buildManufacturerItems returns the nested block already
                            // open.
                            getAdapter().getFormView().manufacturersExpanded = !getAdapter().getFormView().manufacturersExpanded;
                            if (!manufacturersExpanded) {
                                removeSection(ListView.MANUFACTURER);
                                removeSection(ListView.FS_MANUFACTURER);
                            } else {
                                fsManufacturersExpanded = true;

                                int position = getAdapterPosition();
                                java.util.ArrayList<FormItem> instructionItems = buildManufacturerItems();
                                adapter.items.addAll(position + 1, instructionItems);
                                adapter.notifyItemRangeInserted(position + 1, instructionItems.size());
                            }
                            adapter.items.get(getAdapterPosition()).expanded = manufacturersExpanded;
                            view.setContentVisible(getAdapter().getFormView().manufacturersExpanded);
                        } else if (item.viewType == ListView.FS_MANUFACTURER) {
                            // Toggles only the rows tagged FS_MANUFACTURER. The nested header
                            // belongs to section MANUFACTURER, so it stays in place.
                            getAdapter().getFormView().fsManufacturersExpanded = !getAdapter().getFormView().fsManufacturersExpanded;
                            if (!fsManufacturersExpanded) {
                                removeSection(ListView.FS_MANUFACTURER);
                            } else {
                                int position = getAdapterPosition();
                                java.util.ArrayList<FormItem> instructionItems = buildFsManufacturerItems();
                                adapter.items.addAll(position + 1, instructionItems);
                                adapter.notifyItemRangeInserted(position + 1, instructionItems.size());
                            }
                            adapter.items.get(getAdapterPosition()).expanded = fsManufacturersExpanded;
                            view.setContentVisible(getAdapter().getFormView().fsManufacturersExpanded);
                        }
                    }
                });
            }

            /**
             * Arrow state is taken from the outer expansion flags, not from item.expanded. The
             * second argument of setContent is true only for the nested substance header.
             */
            @Override
            void bind(FormItem item) {
                this.item = item;
                this.view.setContent(this.item.title, this.item.viewType == ListView.FS_MANUFACTURER);

                if (this.item.viewType == ListView.FORM)
                    this.view.setContentVisible(instructionExpanded);
                else if (this.item.viewType == ListView.MANUFACTURER)
                    this.view.setContentVisible(manufacturersExpanded);
                else if (this.item.viewType == ListView.FS_MANUFACTURER)
                    this.view.setContentVisible(fsManufacturersExpanded);
            }

            final FormAdapter getAdapter() {
                return FormAdapter.this;
            }
        }

        class DividerHolder extends BaseHolder {
            DividerView view;

            DividerHolder(DividerView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bind(FormItem item) {

            }
        }

        /**
         * Hosts the one shared banner AdView and the optional fallback selfAdView inside a
         * fixed-height frame.
         */
        public class AdHolder extends BaseHolder {
            SizedFrameLayout view;

            AdHolder(View view) {
                super(view);
                this.view = (SizedFrameLayout) view;
            }

            @Override
            void bind(FormItem item) {
                // adView is created lazily if setDrugForm did not already create one. Both shared
                // views are detached from any earlier parent before being added here, because
                // Android throws IllegalStateException when a View is given a second parent.
                if (adView == null)
                    initAd();

                if (this.view.getChildCount() > 0)
                    this.view.removeAllViews();

                if (adView.getParent() != null)
                    ((ViewGroup) adView.getParent()).removeView(adView);

                if (selfAdView != null && selfAdView.getParent() != null)
                    ((ViewGroup) selfAdView.getParent()).removeView(selfAdView);


                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                adView.setLayoutParams(params);

                // Sets the frame height to the banner's ad size height, so the row keeps its space
                // while the banner is GONE before loading.
                this.view.setMSize(adView.getAdSize().getHeight());

                this.view.addView(adView);

                // Both views share the same centered layout params. adListener then makes only one
                // of them visible: the banner after a load, or the self ad after a failure with no
                // prior load.
                if (selfAdView != null) {
                    selfAdView.setLayoutParams(params);
                    this.view.addView(selfAdView);
                }
            }
        }

        /**
         * First row of the list. It is pushed down by the toolbar height and offers ad removal
         * through a subscription.
         */
        class PremiumHolder extends BaseHolder {
            InstructionsHeader view;
            FormItem item;

            PremiumHolder(InstructionsHeader view) {
                super(view);
                this.view = view;
                this.view.setClickable(true);
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsLogger.logGoPremiumClick();
                        DrugFormView.this.callback.onPairSelected("drug_go_premium", "Отключение рекламы доступно по подписке");
                    }
                });
                // The underline runs from index 2 to length minus 2. This skips the sparkle and
                // its space on each side, which are two chars at each end, so only the label text
                // is underlined.
                String title = "✨ " + DrugFormView.this.getContext().getString(R.string.remove_ads) + " ✨";
                SpannableString spannable = new SpannableString(title);
                spannable.setSpan(new UnderlineSpan(), 2, title.length() - 2, 0);
                this.view.getTitleView().setTextAligned(
                        spannable,
                        ScreenMetrics.getMinScreenSize(),
                        true);
            }

            @Override
            void bind(FormItem item) {
                this.item = item;
                this.view.setExtraTopMargin(item.extraTopMargin);
                // Visibility is re-evaluated on every bind. refreshAdVisibility triggers this by
                // notifying position 0 after the ad setting changes.
                if (AdsConfig.shouldShowAds())
                    this.view.getTitleView().setVisibility(VISIBLE);
                else
                    this.view.getTitleView().setVisibility(GONE);
            }
        }

        class NotActiveHolder extends BaseHolder {
            NotActiveView view;
            boolean hideTitle;

            NotActiveHolder(NotActiveView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bind(FormItem item) {
                this.view.getNotActiveTitleView().setVisibility(this.hideTitle ? GONE : VISIBLE);

                LayoutHelperView.OffsetLayoutParams params = new LayoutHelperView.OffsetLayoutParams(LayoutHelperView.OffsetLayoutParams.MATCH_PARENT, LayoutHelperView.OffsetLayoutParams.WRAP_CONTENT);
                // The title gets 16 dp margins on the left and right and none on the top or
                // bottom.
                params.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(0));
                this.view.getNotActiveTitleView().setLayoutParams(params);
            }
        }

        class LabelHolder extends BaseHolder {
            InstructionTitleView view;

            LabelHolder(InstructionTitleView view) {
                super(view);
                this.view = view;
            }

            @Override
            void bind(FormItem item) {
                this.view.set(item.title);
            }
        }

        /**
         * Request-PDF button row inside the instruction block. Its title says whether the PDF was
         * already requested.
         */
        class ReportButtonHolder extends BaseHolder {
            ReportWaitingView view;
            FormItem item;

            ReportButtonHolder(ReportWaitingView view) {
                super(view);
                this.view = view;

                this.view.getReportAddingInstructionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finds the first REPORT row by linear scan and scrolls so that it sits
                        // 160 dp below the top of the list, bringing the full report controls into
                        // view.
                        Iterator it = adapter.items.iterator();
                        int i = 0;
                        while (it.hasNext()) {
                            FormItem formItem = (FormItem) it.next();
                            if (formItem.viewType == ListView.REPORT)
                                break;
                            i++;
                        }
                        layoutManager.scrollToPositionWithOffset(i, ru.telrira.drugs.ScreenMetrics.dpToPx(160));
                    }
                });
            }

            @Override
            void bind(FormItem item) {
                this.item = item;
                this.view.getReportAddingInstructionButton().setText(this.item.title);
            }
        }

        /**
         * Common base class. Holders with nothing to fill, such as the space and divider rows,
         * keep this empty bind.
         */
        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View view) {
                super(view);
            }

            void bind(FormItem item) {
            }
        }

        /**
         * Gives holder code an explicit reference to the outer view, for example
         * getFormView().callback.
         */
        final DrugFormView getFormView() {
            return DrugFormView.this;
        }
    }

    /**
     * One row of the flat list. viewType selects the holder. section tags which collapsible block
     * the row belongs to; it is 0 for top-level rows, which removeSection is never asked to
     * remove. Each holder uses only some of the remaining fields.
     */
    private class FormItem {
        int section;
        int viewType;
        String title;
        String value;
        Drug drug;
        boolean isLast;
        public PdfFile pdf;
        int refId;
        int actionId;
        /**
         * Pixel offset added above the row. It is set to the toolbar height for the first row.
         */
        public int extraTopMargin = 0;
        public boolean bold = false;
        /**
         * Open state of a text block, toggled by TextBlockHolder. addItem presets it from whether
         * the title is empty.
         */
        public boolean expanded = false;
        public boolean showDivider = true;
        int textSize = 24;
    }

    /**
     * drug and drugForm are set only by setDrugForm. Until then, most handlers that touch drugForm
     * would fail.
     */
    private Drug drug;
    private DrugForm drugForm;
    /**
     * Receives navigation, search, premium and back requests from the rows.
     */
    private DrugFrame.DrugActionListener callback;
    private RecyclerView recyclerView;
    private FormAdapter adapter;
    private LinearLayoutManager layoutManager;

    private View selfAdView;
    /**
     * The three expansion flags are the source of truth. Header arrows bind from them, and the
     * section builders return an empty list while their flag is false.
     */
    private boolean manufacturersExpanded = false;
    private boolean fsManufacturersExpanded = false;
    private boolean instructionExpanded = false;
    /**
     * This view's own instruction state. setDrugForm copies values into it from pushManager's
     * cache, onInstructionStateChanged updates it, and the retry, report and PDF logic read it.
     */
    private InstructionState instructionState;

    /**
     * Loaded once in the constructor and shared by every reference-link row.
     */
    private Drawable vectorIcon;

    /**
     * Link taps inside instruction text become a callback.onFormSelected call for this form with
     * the tapped query.
     */
    private InstructionsSection.LinkListener searchListener = new InstructionsSection.LinkListener() {
        @Override
        public void onLinkClick(String query) {
            if (callback != null) {
                callback.onFormSelected(drugForm, query);
            }
        }
    };

    /**
     * Order matters. The self-ad view is inflated first, using the lite layout when PrefsManager
     * is already initialized, and kept GONE until a banner load fails. Then callback and a fresh
     * instructionState are stored, and only after initViews has created the RecyclerView are the
     * layout manager and adapter attached to it.
     */
    public DrugFormView(Context context, DrugFrame.DrugActionListener callback) {
        super(context);

        if (AdsConfig.shouldShowAds()) {
            if (PrefsManager.getInstance().isInitialized())
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_lite_view, null);
            else
                selfAdView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_view, null);
            selfAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DrugFormView.this.callback.onPairSelected("drug_form_self_ad", "");
                }
            });

            selfAdView.setVisibility(GONE);
        }

        this.callback = callback;
        this.instructionState = new InstructionState();

        initViews();

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(this.layoutManager);

        adapter = new FormAdapter(false);
        recyclerView.setAdapter(adapter);
        // Nested scrolling is turned off on the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);

        vectorIcon = getContext().getResources().getDrawable(R.drawable.vector_is_reference_24px);
    }

    /**
     * Builds the rows of the instruction block, each tagged section FORM, and returns an empty
     * list while instructionExpanded is false. Even so, it always dismisses any notification for
     * this instruction key. isExpand adds the trailing REPORT row; the retry replacement in
     * onInstructionStateChanged passes false because that REPORT row is already in place.
     */
    private ArrayList<FormItem> buildItems(boolean isExpand) {
        ArrayList<FormItem> items = new ArrayList<>();

        NotificationHelper.peekInstance().dismissNotification(drugForm.instruction_key);

        if (instructionExpanded) {

            // The pharmacological-group list is read only when ftg_info is non-empty. Null entries
            // are skipped, and names are joined with ",<br>": the names A and B give the prefix
            // followed by "A,<br>B".
            if (!TextUtils.isEmpty(drugForm.ftg_info)) {
                String ftg = "<b><small>ФТГ</small>&nbsp;</b> - ";
                int i = 0;
                for (RefBookItem item : drugForm.ftg) {
                    if (item == null) continue;
                    if (i > 0) ftg += ",<br>";
                    ftg += item.ru;
                    i++;
                }

                FormItem space = new FormItem();
                space.section = ListView.FORM;
                space.viewType = 44;
                space.title = ftg;
                space.showDivider = false;
                items.add(space);
            }

            // true when the downloaded PDF is the same file as the one on the server
            boolean sameAsLocal = false;

            if (instructionState.instruction != null) {
                if (instructionState.instruction.pdf != null) {
                    // A server-side PDF queues a PDF report for this key, and an existing
                    // instruction queues an instruction report further down. Both calls happen
                    // each time the expanded block is built.
                    App.instance.get().pushManager.queueReportAddingPdf(drugForm.instruction_key);
                }

                PdfFile local = instructionState.instruction.local_pdf;
                String title = "Оригинал инструкции в формате PDF - ";

                // The local PDF row comes first. The server PDF gets a second row only when its
                // md5 differs from the local one, and it is titled as an update when a local copy
                // exists. For example, local md5 X with server md5 Y gives two rows, while X with
                // X gives one.
                if (local != null) {
                    items.add(createPdfItem(local, "Оригинал инструкции в формате PDF - "));
                    sameAsLocal = instructionState.instruction.pdf != null
                            && instructionState.instruction.local_pdf.md5.equals(instructionState.instruction.pdf.md5);
                }

                if (!sameAsLocal && instructionState.instruction.pdf != null) {
                    if (instructionState.instruction.local_pdf != null)
                        title = "Обновление инструкции в формате PDF - ";
                    items.add(createPdfItem(instructionState.instruction.pdf, title));
                } else
                    Log.d("pdf_file", "pdf not exists");

                if (instructionState.instruction.exists) {
                    // The "request PDF" row appears only for an instruction that exists but has no
                    // PDF on the server. Its title shows whether this instruction key was already
                    // requested.
                    if (instructionState.instruction.pdf == null) {
                        FormItem reportPdf = new FormItem();
                        reportPdf.section = ListView.FORM;
                        reportPdf.viewType = DrugFormView.ListView.REPORT_BUTTON;
                        reportPdf.isLast = false;

                        if (App.instance.get().pushManager.reportingPdfs.contains(drugForm.instruction_key))
                            reportPdf.title = "Ожидание PDF";
                        else
                            reportPdf.title = "Запросить PDF";

                        items.add(reportPdf);
                    }

                    App.instance.get().pushManager.queueReportAddingInstruction(drugForm.instruction_key);

                    // Each section is added only when its text is non-empty, which addItem checks.
                    // Types 6 to 24 mark these rows as instruction sections for TextBlockHolder,
                    // and because they have titles they start collapsed.
                    addItem(items, ListView.FORM, 6, "Лекарственная форма", instructionState.instruction.pharmaceutical_form);
                    addItem(items, ListView.FORM, 7, "Состав", instructionState.instruction.what_contains);
                    addItem(items, ListView.FORM, 8, "Описание", instructionState.instruction.description);
                    addItem(items, ListView.FORM, 9, "Фармакодинамика", instructionState.instruction.pharmacodynamics);
                    addItem(items, ListView.FORM, 10, "Фармакокинетика", instructionState.instruction.pharmacokinetics);
                    addItem(items, ListView.FORM, 11, "Показания к применению", instructionState.instruction.indications_for_use);
                    addItem(items, ListView.FORM, 12, "Противопоказания", instructionState.instruction.contraindications);
                    addItem(items, ListView.FORM, 13, "С осторожностью", instructionState.instruction.precautions);
                    addItem(items, ListView.FORM, 14, "Применение при беременности и в период грудного вскармливания",
                            instructionState.instruction.use_in_pregnancy_and_lactation);
                    addItem(items, ListView.FORM, 15, "Способ применения и дозы", instructionState.instruction.dosage_and_administration);
                    addItem(items, ListView.FORM, 16, "Побочное действие", instructionState.instruction.adverse_effects);
                    addItem(items, ListView.FORM, 17, "Передозировка", instructionState.instruction.overdosage);
                    addItem(items, ListView.FORM, 18, "Взаимодействие с другими лекарственными средствами", instructionState.instruction.interactions_with_other_medicines);
                    addItem(items, ListView.FORM, 19, "Особые указания", instructionState.instruction.special_warnings);
                    addItem(items, ListView.FORM, 20, "Влияние на способность управлять транспортными средствами, механизмами", instructionState.instruction.effects_on_the_ability_to_drive_and_use_machines);
                    addItem(items, ListView.FORM, 21, "Форма выпуска", instructionState.instruction.presentation);
                    addItem(items, ListView.FORM, 22, "Срок годности", instructionState.instruction.shelf_life);
                    addItem(items, ListView.FORM, 23, "Условия хранения", instructionState.instruction.storage_conditions);
                    addItem(items, ListView.FORM, 24, "Условия отпуска из аптек", instructionState.instruction.conditions_of_leave_from_pharmacies);
                }
            } else {
                // With no instruction object, the retry row is added only in states 1 and 3. In
                // any other state the block holds just the REPORT row, if requested.
                Log.d("InstructionsLoader", "state = " + instructionState.state);
                if (instructionState.state == 1 ||
                        instructionState.state == 3) {
                    FormItem retry = new FormItem();
                    retry.section = ListView.FORM;
                    retry.viewType = ListView.RETRY;
                    items.add(retry);
                }
            }

            if (isExpand) {
                FormItem space = new FormItem();
                space.viewType = ListView.REPORT;
                space.section = ListView.FORM;
                items.add(space);
            }
        }

        return items;
    }

    /**
     * Builds a PDF row whose title ends with the file size. Sizes of at least 1048576 bytes show
     * in megabytes with two decimals: 2621440 gives 2.50. Sizes of at least 1024 show in
     * kilobytes, and smaller sizes show as whole bytes. String.format uses the default locale, so
     * the decimal separator may be a comma.
     */
    private FormItem createPdfItem(PdfFile pdf, String title) {
        FormItem item = new FormItem();
        item.section = ListView.FORM;
        item.viewType = ListView.PDF_FILE;

        item.title = title;
        if (pdf.size >= 1048576)
            item.title += String.format("%.2f Мб", (double) pdf.size / (1024 * 1024));
        else if (pdf.size >= 1024)
            item.title += String.format("%.2f Кб", (double) pdf.size / 1024);
        else
            item.title += String.format("%d б", pdf.size);
        item.pdf = pdf;
        item.isLast = false;
        return item;
    }

    /**
     * Removes every row tagged with the given section and sends one range removal. This relies on
     * a section's rows forming one contiguous run, which holds because each block is inserted as a
     * whole right after its header.
     */
    private void removeSection(int section) {

        Iterator it = adapter.items.iterator();
        int i = -1;
        int count = 0;
        while (it.hasNext()) {
            FormItem item = (FormItem) it.next();
            if (item.section == section) {
                if (i == -1)
                    i = adapter.items.indexOf(item);
                count++;
                it.remove();
            }
        }
        adapter.notifyItemRangeRemoved(i, count);
    }

    /**
     * Skips empty content, so a missing instruction section or a blank manufacturer name produces
     * no row. Rows without a title start expanded.
     */
    private void addItem(ArrayList<FormItem> items, int section, int type, String title, String content) {
        if (!TextUtils.isEmpty(content)) {
            FormItem instruction = new FormItem();
            instruction.section = section;
            instruction.viewType = type;
            instruction.title = title;
            instruction.value = content;
            instruction.expanded = TextUtils.isEmpty(title);
            items.add(instruction);
        }
    }

    /**
     * Rows for substance manufacturers, one per string with type 33 and section FS_MANUFACTURER.
     * Returns an empty list unless that block is expanded and the array is present.
     */
    private java.util.ArrayList<FormItem> buildFsManufacturerItems() {
        java.util.ArrayList<FormItem> items = new ArrayList<>();
        if (fsManufacturersExpanded && drugForm.fsManufacturersArray != null) {
            for (String fsManufacturer : drugForm.fsManufacturersArray) {
                addItem(items, ListView.FS_MANUFACTURER, 33, "", fsManufacturer);
            }
        }
        return items;
    }

    /**
     * Manufacturer rows come first. If any substance manufacturers exist, a nested header follows;
     * it is tagged section MANUFACTURER, so collapsing the parent removes it too. Its rows follow
     * it when that block is open. Everything is empty while manufacturersExpanded is false, which
     * setDrugForm guarantees on the initial build.
     */
    private java.util.ArrayList<FormItem> buildManufacturerItems() {
        java.util.ArrayList<FormItem> items = new ArrayList<>();

        if (manufacturersExpanded && drugForm.manufacturersArray != null) {
            for (String manufacturer : drugForm.manufacturersArray) {
                addItem(items, ListView.MANUFACTURER, 34, "", manufacturer);
            }
        }

        if (manufacturersExpanded)
            if (drugForm.fsManufacturersArray != null && drugForm.fsManufacturersArray.size() > 0) {
                FormItem fsHeader = new FormItem();
                fsHeader.viewType = ListView.FS_MANUFACTURER;
                fsHeader.title = "Производство субстанции";
                fsHeader.expanded = fsManufacturersExpanded;
                fsHeader.value = "";
                fsHeader.section = ListView.MANUFACTURER;
                items.add(fsHeader);

                if (fsManufacturersExpanded)
                    items.addAll(buildFsManufacturerItems());
            }
        return items;
    }

    private AdView adView;
    /**
     * Set on the first successful load, so a failure that comes later does not switch to the self
     * ad.
     */
    private boolean adLoaded = false;

    /**
     * One listener shared by every AdView this view creates. It switches between the banner and
     * the fallback self ad and reports banner clicks to analytics.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("Ad", "onAdFailedToLoad");
            // The fallback self ad is shown only if no ad has loaded yet. adLoaded is set in
            // onAdLoaded(), so a failure after a successful load leaves the banner visible.
            if (!adLoaded) {
                DrugFormView.this.adView.setVisibility(View.GONE);
                if (selfAdView != null) {
                    DrugFormView.this.selfAdView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLoaded() {
            // Marks the banner as loaded, hides the fallback self ad and shows the banner in its
            // place.
            adLoaded = true;
            if (selfAdView != null) {
                DrugFormView.this.selfAdView.setVisibility(View.GONE);
            }
            DrugFormView.this.adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked() {
            AnalyticsLogger.logFormBanner();
        }
    };


    /**
     * Creates a new AdView, with its size and unit id from config, whenever ads are enabled.
     * setDrugForm calls this on every form, while AdHolder calls it only when none exists yet.
     * Loading is deferred by 100 ms, ads are re-checked at that point, and the banner is kept GONE
     * until adListener reports a result.
     */
    private void initAd() {

        if (AdsConfig.shouldShowAds()) {
            adView = new AdView(getContext());
            adView.setAdSize(ViewHelper.getAdSize(getContext()));
            adView.setAdUnitId(AdsConfig.getBannerAdUnitId());

            Log.d("Ad", "height " + adView.getAdSize().getHeight());

            if (adView != null) adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AdsConfig.shouldShowAds()) {
                        adView.setVisibility(GONE);
                        adView.loadAd(getAdRequest());
                        adView.setAdListener(adListener);
                        Log.d("Ad", "onAdFailedToLoad");
                    }
                }
            }, 100);
        }
    }

    /**
     * Reacts to PDF events only for this form's instruction key, and only while the instruction
     * block is open. A row whose md5 matches the event rebinds. If the event file exists locally,
     * a row with a different md5 is removed and the event file becomes local_pdf. For example,
     * with a local row X and an update row Y, downloading Y removes X and rebinds Y.
     */
    private void updatePdfItem(PdfFile pdf) {
        if (drugForm.instruction_key.equals(pdf.key) && instructionExpanded) {

            FormItem itemToReplace = null;
            for (FormItem item : adapter.items) {
                if (item.viewType == ListView.PDF_FILE && item.pdf != null) {
                    if (item.pdf.md5.equals(pdf.md5))
                        adapter.notifyItemChanged(adapter.items.indexOf(item));
                    else if (pdf.isLocalFileExists) {
                        instructionState.instruction.local_pdf = pdf;
                        itemToReplace = item;
                    }
                }
            }

            if (itemToReplace != null) {
                int i = adapter.items.indexOf(itemToReplace);
                adapter.items.remove(itemToReplace);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    /**
     * Makes the view clickable and fitting system windows, and adds the RecyclerView at full size
     * as its only child.
     */
    private void initViews() {
        setClickable(true);
        setFitsSystemWindows(true);

        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams recyclerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(recyclerParams);
        addView(recyclerView);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * After 300 ms, rebinds row 0 so that the premium header follows the current ad setting. If
     * ads are now off, it detaches the banner listener and removes the first AD row. Any exception
     * in this task is caught and ignored.
     */
    public void refreshAdVisibility() {
        Log.d("lifetime", "lifetime formInfo updateGoPremiumVisibility");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.notifyItemChanged(0);
                    if (!AdsConfig.shouldShowAds()) {
                        if (adView != null)
                            adView.setAdListener(null);

                        Iterator it = adapter.items.iterator();
                        int position = 0;
                        while (it.hasNext()) {
                            FormItem item = (FormItem) it.next();

                            if (item.viewType == ListView.AD) {
                                adapter.items.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            }
                            position++;
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }, 300);
    }

    /**
     * Rebuilds the whole list for a form, in this order: premium header, drug name, optional ad,
     * composition, active ingredients, inactive notice, reference link, manufacturers,
     * instruction, analogs, and a trailing space. It calls notifyDataSetChanged once at the end.
     */
    public void setDrugForm(Drug drug, DrugForm drugForm) {
        initAd();


        this.drug = drug;
        this.drugForm = drugForm;

        this.instructionState.drug_str_id = this.drugForm.drug_str_id;
        this.instructionState.instruction_key = this.drugForm.instruction_key;

        // Seeds the instruction and state from pushManager's cache when this key is already known.
        // The request below passes a separate InstructionState object, not this.instructionState.
        if (App.instance.get().pushManager.instructionStates.containsKey(drugForm.instruction_key)) {
            this.instructionState.instruction = App.instance.get().pushManager.instructionStates.get(drugForm.instruction_key).instruction;
            this.instructionState.state = App.instance.get().pushManager.instructionStates.get(drugForm.instruction_key).state;
        }

        InstructionState instructionState = new InstructionState();
        instructionState.drug_str_id = this.drugForm.drug_str_id;
        instructionState.instruction_key = this.drugForm.instruction_key;
        App.instance.get().pushManager.getInstruction(instructionState);

        adapter.items = new ArrayList<>();

        // The first row is offset by the toolbar height so that the list content starts below the
        // toolbar.
        int top = ScreenMetrics.toolbarHeight;
        FormItem header = new FormItem();
        header.viewType = 0;
        header.extraTopMargin = top;
        adapter.items.add(header);

        FormItem headerForm = new FormItem();
        headerForm.viewType = 41;
        headerForm.title = drug.nameRu;
        headerForm.textSize = 30;
        headerForm.bold = true;
        adapter.items.add(headerForm);

        // The ad row exists only if ads are enabled at build time. refreshAdVisibility can remove
        // it later.
        if (AdsConfig.shouldShowAds()) {
            FormItem adItem = new FormItem();
            adItem.viewType = ListView.AD;
            adapter.items.add(adItem);
        }

        FormItem nameItem = new FormItem();
        nameItem.viewType = 41;
        nameItem.title = this.drugForm.composition_name_ru;
        nameItem.textSize = 22;
        nameItem.showDivider = false;
        nameItem.bold = true;
        adapter.items.add(nameItem);

        // Joins the molecule names with ", ", using the English name when the Russian one is empty
        // and skipping null entries. Two molecules give "<prefix> - A, B".
        String mnn = "";
        if (this.drugForm.molecules != null && this.drugForm.molecules.size() > 0) {

            String molecules = "";
            int i = 0;
            for (Molecule item : this.drugForm.molecules) {
                if (item == null) continue;
                String molecule = item.molecule_ru;
                if (TextUtils.isEmpty(molecule) && !TextUtils.isEmpty(item.molecule_en)) {
                    molecule = item.molecule_en;
                }
                if (i > 0) molecules += ", ";
                molecules += molecule;

                i++;
            }

            mnn += "<b><small>МНН</small></b> - " + molecules;
        }

        if (!TextUtils.isEmpty(mnn)) {
            FormItem mmnItem = new FormItem();
            mmnItem.viewType = 44;
            mmnItem.title = mnn;
            adapter.items.add(mmnItem);
        }

        if (!this.drugForm.is_active) {
            FormItem categories = new FormItem();
            categories.viewType = ListView.NOT_ACTIVE;
            adapter.items.add(categories);
        }

        // Reference-drug marker. actionId 37 makes LinkHolder underline it and show vectorIcon,
        // and a tap on it calls callback.onBack.
        if (drugForm.is_reference) {
            FormItem item = new FormItem();
            item.viewType = 31;
            item.value = "Референтный";
            item.refId = 1;
            item.showDivider = false;
            item.actionId = 37;
            adapter.items.add(item);
        }

        if (this.drugForm.manufacturersArray != null && this.drugForm.manufacturersArray.size() > 0) {
            // Each new form starts with manufacturers collapsed, so buildManufacturerItems below
            // contributes nothing.
            manufacturersExpanded = false;
            FormItem manufacturers = new FormItem();
            manufacturers.viewType = ListView.MANUFACTURER;
            manufacturers.title = "Производство";
            manufacturers.expanded = manufacturersExpanded;
            this.drugForm.manufacturersArray.size();
            manufacturers.value = "";
            adapter.items.add(manufacturers);

            java.util.ArrayList<FormItem> manufacturerItems = buildManufacturerItems();
            adapter.items.addAll(manufacturerItems);
        }

        FormItem instructionHeader = new FormItem();
        instructionHeader.viewType = ListView.FORM;
        instructionHeader.title = getContext().getString(R.string.instructions_for_use);
        // instructionExpanded is not reset here, so the instruction block keeps its open or closed
        // state from the previous form. The header's section stays 0, so collapsing never removes
        // it.
        instructionHeader.expanded = instructionExpanded;
        instructionHeader.value = "";
        adapter.items.add(instructionHeader);

        // Returns an empty list while instructionExpanded is false.
        ArrayList<FormItem> instructionItems = buildItems(true);
        adapter.items.addAll(instructionItems);

        // A divider row comes first, then one row per analog. A heading appears only where the
        // active flag differs from the previous analog. For [active, active, inactive], the first
        // row gets the analogs heading, the second gets none, and the third gets the withdrawn
        // heading.
        if (drugForm.analogs != null && drugForm.analogs.size() > 0) {
            FormItem analogsHeader = new FormItem();
            analogsHeader.viewType = 35;
            adapter.items.add(analogsHeader);

            for (Drug analog : drugForm.analogs) {
                int i = drugForm.analogs.indexOf(analog);
                String title = "Аналоги, выведенные из продажи";
                if (i == 0) {
                    if (analog.is_active)
                        title = "Аналоги";
                } else if (drugForm.analogs.get(drugForm.analogs.indexOf(analog) - 1).is_active == analog.is_active)
                    title = null;

                FormItem analogItem = new FormItem();
                analogItem.viewType = 25;
                analogItem.title = title;
                analogItem.value = analog.nameRu;
                analogItem.drug = analog;
                // Marks only the final analog as last.
                analogItem.isLast = drugForm.analogs.size() - 1 == drugForm.analogs.indexOf(analog);
                adapter.items.add(analogItem);
            }
        }

        FormItem space = new FormItem();
        space.viewType = ListView.SPACE;
        adapter.items.add(space);

        // A full refresh is used because the list reference was replaced.
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignores states for other instruction keys. Once the local state is 2, only an incoming state
     * 2 is applied, and it replaces just the instruction object without touching the rows. Before
     * that, the new instruction and state are copied in and the retry row is refreshed or
     * replaced.
     */
    public void onInstructionStateChanged(InstructionState instructionState) {
        if (this.drugForm.instruction_key.equals(instructionState.instruction_key)) {
            if (this.instructionState.state != 2) {
                this.instructionState.instruction = instructionState.instruction;
                this.instructionState.state = instructionState.state;

                // states 1 and 3 keep the retry row, any other state replaces it with the instruction
                if (instructionState.state == 1 ||
                        instructionState.state == 3) {
                    // Rebinds the retry row so that it shows the loading, waiting or failure text
                    // for the new state.
                    int i = 0;

                    Iterator it = adapter.items.iterator();
                    while (it.hasNext()) {
                        FormItem item = (FormItem) it.next();
                        if (item.viewType == ListView.RETRY) {

                            adapter.notifyItemChanged(i);
                            break;

                        }
                        i++;
                    }
                } else {
                    // Replaces the retry row in place with the instruction rows built by
                    // buildItems(false), then rebinds the row after them, which is the existing
                    // REPORT row. For example, a retry row at 9 with 5 new rows fills positions 9
                    // to 13 and rebinds 14. With no retry row, for instance while collapsed,
                    // nothing changes.
                    int position = 0;
                    Iterator it = adapter.items.iterator();
                    while (it.hasNext()) {
                        FormItem item = (FormItem) it.next();
                        if (item.viewType == ListView.RETRY) {
                            adapter.items.remove(position);
                            adapter.notifyItemRemoved(position);

                            java.util.ArrayList<FormItem> instructionItems = buildItems(false);
                            adapter.items.addAll(position, instructionItems);
                            adapter.notifyItemRangeInserted(position, instructionItems.size());

                            int oldSize = instructionItems.size();
                            adapter.notifyItemChanged(position + oldSize);
                            break;
                        }
                        position++;
                    }
                }
            } else if (instructionState.state == 2) {
                this.instructionState.instruction = instructionState.instruction;
            }
        }
    }

    /**
     * Downloaded, removed and deleted PDF events all go to updatePdfItem, which reconciles the PDF
     * rows with the event file.
     */
    public void onPdfDownloaded(PdfFile pdf) {
        updatePdfItem(pdf);
    }

    public void onPdfRemoved(PdfFile pdf) {
        updatePdfItem(pdf);
    }

    public void onPdfDeleted(PdfFile pdf) {
        updatePdfItem(pdf);
    }

    public CharSequence getTitle() {
        // Returns an empty title before setDrugForm has run.
        return this.drugForm != null ? this.drugForm.composition_name_ru : "";
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Log.d("lifetime", "lifetime formInfo onAttachedToWindow");
    }

    /**
     * Integer codes used as row view types. FORM, MANUFACTURER and FS_MANUFACTURER also serve as
     * section tags for removeSection. RETRY matches the literal 5 in onCreateViewHolder.
     */
    private static class ListView {

        public static final int SPACE = 36;

        public static final int FORM = 4;
        public static final int MANUFACTURER = 27;
        public static final int FS_MANUFACTURER = 32;
        public static final int PDF_FILE = 42;
        public static final int NOT_ACTIVE = 38;
        public static final int REPORT = 26;
        public static final int REPORT_BUTTON = 43;
        public static final int RETRY = 5;
        public static final int AD = 39;
    }
}
