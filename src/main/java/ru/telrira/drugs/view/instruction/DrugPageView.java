/*
 * Builds a page for one drug form: a DrugFormView content area filling the frame, with a toolbar,
 * a gradient divider and two bookmark buttons layered over its top. The constructor bumps the
 * feedback counter, creates the children in initViews and wires the click handlers. It then calls
 * updateBookmarkState, which picks the visible bookmark button and hands the drug and form to the
 * content view. Bookmark taps go out through the listener, while later instruction-state and PDF
 * events arrive through public methods that forward them to the content view.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashSet;

import ru.telrira.drugs.App;
import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.ViewHelper;

public class DrugPageView extends FrameLayout {
    private DrugForm form;
    private Drug drug;
    private View parentView;
    private ImageView addBookmarkButton;
    private ImageView removeBookmarkButton;
    private DrugFrame.DrugActionListener listener;
    private Toolbar toolbar;
    private View divider;

    private DrugFormView contentView;

    /**
     * The field assignments must come before initViews, because it passes listener to the
     * DrugFormView it creates. The button setup below must come after it, because the buttons do
     * not exist before then.
     */
    public DrugPageView(Context context, View parent, Drug drug, DrugForm form, DrugFrame.DrugActionListener listener) {
        super(context);
        this.listener = listener;
        PrefsManager.getInstance().incrementFeedbackCounter();

        this.listener = listener;
        this.drug = drug;
        this.form = form;
        this.parentView = parent;

        initViews();

        // Remove starts hidden so only one button shows until updateBookmarkState, run at the end
        // of the constructor, sets the real state.
        removeBookmarkButton.setVisibility(GONE);
        addBookmarkButton.setClickable(true);
        addBookmarkButton.setBackgroundResource(ScreenMetrics.rippleResourceId);
        removeBookmarkButton.setClickable(true);
        removeBookmarkButton.setBackgroundResource(ScreenMetrics.rippleResourceId);

        // Both buttons report the same onBookmarkToggled with this page's drug, leaving the
        // add-or-remove decision to the listener. The buttons swap only when updateBookmarkButtons
        // is called.
        addBookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DrugPageView.this.listener != null) {
                    DrugPageView.this.listener.onBookmarkToggled(drug);
                }
            }
        });
        removeBookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DrugPageView.this.listener != null) {
                    DrugPageView.this.listener.onBookmarkToggled(drug);
                }
            }
        });

        toolbar.setTitleTextColor(ThemeResources.getPrimaryColor());
        toolbar.setNavigationIcon(ThemeResources.getCloseIconRes());

        // Close only acts when the parent passed in is a DrugFormView2; with any other parent the
        // tap does nothing here.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DrugPageView.this.parentView instanceof DrugFormView2) {
                    ((DrugFormView2) DrugPageView.this.parentView).closeFormDetails();
                }
            }
        });
        updateBookmarkState();
    }

    /**
     * Searches the bookmark records for one whose objectId equals the drug id, first in every
     * group from getBookmarksGroups, stopping at the first hit. If none matched, it searches the
     * list returned for an empty key. Null record lists are skipped.
     */
    private void updateBookmarkState() {
        boolean found = false;

        for (BookmarksGroup group : App.instance.get().pushManager.getBookmarksGroups()) {
            ArrayList<BookmarkRecord> groupRecords = App.instance.get().pushManager.getBookmarkRecords(group.key);
            if (groupRecords != null) {
                for (BookmarkRecord item1 : groupRecords) {
                    if (item1.objectId == drug.id) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                break;
            }
        }
        if (!found) {
            ArrayList<BookmarkRecord> groupRecords = App.instance.get().pushManager.getBookmarkRecords("");
            if (groupRecords != null) {
                for (BookmarkRecord item1 : groupRecords) {
                    if (item1.objectId == drug.id) {
                        found = true;
                        break;
                    }
                }
            }
        }

        // Exactly one of the two overlapping buttons is visible: remove when the drug is
        // bookmarked, add otherwise.
        addBookmarkButton.setVisibility(found ? GONE : VISIBLE);
        removeBookmarkButton.setVisibility(found ? VISIBLE : GONE);

        toolbar.setTitle("");
        // The content view gets its drug and form only through this call, which the constructor
        // makes once.
        contentView.setDrugForm(drug, form);
    }

    /**
     * Builds the child views and adds them in drawing order. On API 21 and above the toolbar,
     * content, divider and buttons all get an extra 24dp in their top margins.
     */
    private void initViews() {
        this.setClickable(true);
        this.setBackgroundColor(ThemeResources.getBorderColor());
        this.setFitsSystemWindows(true);

        toolbar = new Toolbar(this.getContext());

        toolbar.setClickable(true);
        // Uses the dark popup overlay when ScreenMetrics.defaultTheme is 2 and the light one for
        // any other value.
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        toolbar.setSubtitleTextColor(0xFF388E3C);
        toolbar.setTitleMarginEnd(ScreenMetrics.dpToPx(48));
        LayoutParams toolbarLP = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
            toolbarLP.topMargin = ScreenMetrics.dpToPx(24);
        toolbar.setLayoutParams(toolbarLP);
        toolbar.setBackgroundColor(ThemeResources.getHintColor());

        addBookmarkButton = new ImageView(this.getContext());
        addBookmarkButton.setContentDescription(this.getContext().getString(R.string.add_to_bookmarks));
        addBookmarkButton.setImageResource(R.drawable.vector_outline_bookmark_border_24px);
        // A 48dp touch target with 12dp padding on each side leaves a 24dp icon area. Both buttons
        // share the same size, right-top gravity and top margin (24 + 4 = 28dp on API 21+), so
        // they sit exactly on top of each other.
        LayoutParams addBookmarkButtonLP = new LayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        addBookmarkButtonLP.rightMargin=ScreenMetrics.dpToPx(0);
        addBookmarkButtonLP.gravity=Gravity.RIGHT|Gravity.TOP;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            addBookmarkButtonLP.topMargin = ScreenMetrics.dpToPx(24) + ScreenMetrics.dpToPx(4);
        }
        addBookmarkButton.setLayoutParams(addBookmarkButtonLP);
        addBookmarkButton.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));

        removeBookmarkButton = new ImageView(this.getContext());
        removeBookmarkButton.setContentDescription(this.getContext().getString(R.string.remove_from_bookmarks));
        removeBookmarkButton.setImageResource(R.drawable.vector_outline_bookmark_24px);
        LayoutParams removeBookmarkButtonLP = new LayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        removeBookmarkButtonLP.rightMargin=ScreenMetrics.dpToPx(0);
        removeBookmarkButtonLP.gravity=Gravity.RIGHT|Gravity.TOP;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            removeBookmarkButtonLP.topMargin = ScreenMetrics.dpToPx(28);
        }
        removeBookmarkButton.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));
        removeBookmarkButton.setLayoutParams(removeBookmarkButtonLP);

        contentView = new DrugFormView(this.getContext(), listener);
        LayoutParams contentLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
            contentLP.topMargin += ScreenMetrics.dpToPx(24);
        // the toolbar offset is computed but not applied to the content
        int toolbarOffset = ScreenMetrics.toolbarHeight;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
            toolbarOffset += ScreenMetrics.dpToPx(24);
        contentView.setLayoutParams(contentLP);

        // FrameLayout draws later children on top, so the toolbar, the divider and then the
        // bookmark buttons cover the top of the full-size content.
        addView(contentView);
        addView(toolbar);

        // A 4dp strip drawn with a bottom gradient, placed right under the toolbar by a top margin
        // of toolbarHeight, plus 24dp on API 21+.
        divider = new FrameLayout(this.getContext());
        LayoutParams dividerLP = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        dividerLP.topMargin=ScreenMetrics.toolbarHeight;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
            dividerLP.topMargin += ScreenMetrics.dpToPx(24);
        divider.setLayoutParams(dividerLP);
        divider.setBackground(ViewHelper.createBottomGradient());
        addView(divider);

        // The buttons are added last, so they are drawn above the toolbar and receive taps at its
        // right edge first.
        addView(addBookmarkButton);
        addView(removeBookmarkButton);
    }

    /**
     * Forwards to the content view's refreshAdVisibility; the log line records the call.
     */
    public void refreshPremium() {
        Log.d("lifetime", "lifetime form updateGoPremiumVisibility");
        if (contentView != null) {
            contentView.refreshAdVisibility();
        }
    }

    /**
     * A non-empty set shows the remove button and an empty one shows add; only the size is read,
     * never the contents.
     */
    public void updateBookmarkButtons(HashSet<String> found) {

        removeBookmarkButton.setVisibility(found.size() > 0 ? VISIBLE : GONE);
        addBookmarkButton.setVisibility(found.size() > 0 ? GONE : VISIBLE);
    }

    public Drug getDrug() {
        return drug;
    }

    /**
     * This and the three PDF methods below each forward to one content-view callback: showPdf to
     * onPdfDownloaded, updatePdf to onPdfRemoved and cachePdf to onPdfDeleted.
     */
    public void setInstructionState(InstructionState state) {
        if (contentView != null) {
            contentView.onInstructionStateChanged(state);
        }
    }

    public void showPdf(PdfFile file) {
        if (contentView != null) {
            contentView.onPdfDownloaded(file);
        }
    }

    public void updatePdf(PdfFile file) {
        if (contentView != null) {
            contentView.onPdfRemoved(file);
        }
    }

    public void cachePdf(PdfFile file) {
        if (contentView != null) {
            contentView.onPdfDeleted(file);
        }
    }
}
