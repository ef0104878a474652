/*
 * Builds a full-screen panel that shows one drug's instruction under a toolbar with a close button
 * and a pair of bookmark icons. The constructor stores the drug, form and parent view, builds the
 * children in initViews and wires the clicks. It then calls updateBookmarkState, which looks up
 * the drug's id among the bookmark records held by the app's pushManager, shows the matching icon
 * and binds the drug to the InstructionView. Both icons report the same onBookmarkToggled call,
 * and the owner can later flip them through updateButtons. The other public methods forward
 * instruction-state and PDF events to the InstructionView.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.os.Build;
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

public class BookmarkView extends FrameLayout {
    private Toolbar toolbar;
    private ImageView addButton;
    private ImageView removeButton;
    private View bottomBar;
    private InstructionView instructionView;
    private DrugFrame.DrugActionListener listener;

    private Drug drug;
    private DrugForm drugForm;
    /**
     * Used only by the close button: when it is a DrugFormView2, closeFormDetails is called on it;
     * with any other parent the close button does nothing.
     */
    private View parentView;

    public BookmarkView(Context context, View parentView, Drug drug, DrugForm form, DrugFrame.DrugActionListener listener) {
        super(context);

        this.listener = listener;
        // Each construction of this view increments the PrefsManager feedback counter once.
        PrefsManager.getInstance().incrementFeedbackCounter();
        this.listener = listener;
        this.drug = drug;
        this.drugForm = form;
        this.parentView = parentView;


        // Must run first, because the lines below use addButton, removeButton and toolbar, and
        // these stay null until initViews creates them.
        initViews();
        // The remove icon starts hidden; updateBookmarkState at the end of the constructor sets
        // the final visibility of both icons.
        removeButton.setVisibility(View.GONE);
        addButton.setClickable(true);
        addButton.setBackgroundResource(ScreenMetrics.rippleResourceId);
        removeButton.setClickable(true);
        removeButton.setBackgroundResource(ScreenMetrics.rippleResourceId);

        // Both icons send the same onBookmarkToggled call with this drug. The click does not
        // change either icon here; icon state changes only through updateBookmarkState or
        // updateButtons.
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BookmarkView.this.listener != null) {
                    BookmarkView.this.listener.onBookmarkToggled(drug);
                }
            }
        });

        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BookmarkView.this.listener != null) {
                    BookmarkView.this.listener.onBookmarkToggled(drug);
                }
            }
        });

        // Runs after initViews, so this primary color replaces the shadow color that initViews set
        // on the title.
        toolbar.setTitleTextColor(ThemeResources.getPrimaryColor());
        toolbar.setNavigationIcon(ThemeResources.getCloseIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookmarkView.this.parentView instanceof DrugFormView2) {
                    ((DrugFormView2) BookmarkView.this.parentView).closeFormDetails();
                }
            }
        });

        updateBookmarkState();
    }

    /**
     * For each group from getBookmarksGroups, it compares the objectId of every record under
     * group.key with drug.id and stops at the first match. If no group holds the drug, the records
     * fetched with an empty key are checked the same way. A null record list is skipped. Found
     * means only the remove icon is visible, otherwise only the add icon. Binding the drug and
     * form at the end is what fills the instruction content when the view is constructed.
     */
    private void updateBookmarkState() {
        boolean foundInGroup = false;
        ArrayList<BookmarksGroup> bookmarksGroups = App.instance.get().pushManager.getBookmarksGroups();
        for (BookmarksGroup group : bookmarksGroups) {
            ArrayList<BookmarkRecord> groupBookmarks = App.instance.get().pushManager.getBookmarkRecords(group.key);
            if (groupBookmarks != null) {
                for (BookmarkRecord record : groupBookmarks) {
                    if (record.objectId == this.drug.id) {
                        foundInGroup = true;
                        break;
                    }
                }
            }
            // The inner break only leaves the record loop, so this check is needed to stop the
            // group loop as well.
            if (foundInGroup)
                break;
        }
        if (!foundInGroup) {
            ArrayList<BookmarkRecord> groupBookmarks = App.instance.get().pushManager.getBookmarkRecords("");
            if (groupBookmarks != null) {
                for (BookmarkRecord record : groupBookmarks) {
                    if (record.objectId == this.drug.id) {
                        foundInGroup = true;
                        break;
                    }
                }
            }
        }
        addButton.setVisibility(foundInGroup ? View.GONE : View.VISIBLE);
        removeButton.setVisibility(foundInGroup ? View.VISIBLE : View.GONE);
        instructionView.bindDrug(drug, drugForm);
    }

    private void initViews() {
        setClickable(true);
        setBackgroundColor(ThemeResources.getBorderColor());
        setFitsSystemWindows(true);
        toolbar = new Toolbar(getContext());
        toolbar.setClickable(true);
        // The popup theme follows ScreenMetrics.defaultTheme: 2 selects the dark overlay and any
        // other value selects the light one.
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        toolbar.setSubtitleTextColor(0xFF388E3C);
        toolbar.setTitleMarginEnd(ScreenMetrics.dpToPx(48));
        FrameLayout.LayoutParams toolbarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        // On API 21 and above the toolbar moves down 24dp, and every other child below uses the
        // same offset so they stay lined up with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarLayoutParams.topMargin = ScreenMetrics.dpToPx(24);
        }
        toolbar.setLayoutParams(toolbarLayoutParams);
        toolbar.setBackgroundColor(ThemeResources.getHintColor());

        addButton = new ImageView(getContext());
        addButton.setContentDescription(getContext().getString(R.string.add_to_bookmarks));
        addButton.setImageResource(R.drawable.vector_outline_bookmark_border_24px);
        // A 48dp square with 12dp of padding on each side leaves a 24dp area for the icon.
        LayoutParams addButtonLayoutParams = new LayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        addButtonLayoutParams.rightMargin = ScreenMetrics.dpToPx(0);
        addButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 24dp + 4dp = 28dp, the same top margin the remove icon gets, so both icons sit at
            // the same top-right spot and only one of them is visible at a time.
            addButtonLayoutParams.topMargin = ScreenMetrics.dpToPx(24) + ScreenMetrics.dpToPx(4);
        }
        addButton.setLayoutParams(addButtonLayoutParams);
        addButton.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));

        removeButton = new ImageView(getContext());
        removeButton.setContentDescription(getContext().getString(R.string.remove_from_bookmarks));
        removeButton.setImageResource(R.drawable.vector_outline_bookmark_24px);
        LayoutParams removeButtonLayoutParams = new LayoutParams(ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(48));
        removeButtonLayoutParams.rightMargin = ScreenMetrics.dpToPx(0);
        removeButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            removeButtonLayoutParams.topMargin = ScreenMetrics.dpToPx(28);
        }
        removeButton.setPadding(ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12), ScreenMetrics.dpToPx(12));
        removeButton.setLayoutParams(removeButtonLayoutParams);

        // The instruction view is added first, then the toolbar, the gradient and the bookmark
        // buttons, so FrameLayout draws those over the content.
        instructionView = new InstructionView(getContext(), this.listener);
        LayoutParams screenPadding = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Uses the same 24dp offset as the toolbar, so the content starts at the toolbar's top and
        // the toolbar is drawn over it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            screenPadding.topMargin += ScreenMetrics.dpToPx(24);
        int toolbarOffset = ScreenMetrics.toolbarHeight + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ScreenMetrics.dpToPx(24) : 0);
        instructionView.setLayoutParams(screenPadding);
        addView(instructionView);
        addView(toolbar);

        // A 4dp strip with the bottom gradient sits exactly at the toolbar's lower edge:
        // toolbarHeight, plus 24dp on API 21 and above.
        bottomBar = new FrameLayout(getContext());
        FrameLayout.LayoutParams bottomBarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(4));
        bottomBarLayoutParams.topMargin = ScreenMetrics.toolbarHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bottomBarLayoutParams.topMargin += ScreenMetrics.dpToPx(24);
        }
        bottomBar.setLayoutParams(bottomBarLayoutParams);
        bottomBar.setBackground(ViewHelper.createBottomGradient());
        addView(bottomBar);

        // The icons are added last, so FrameLayout draws them above the toolbar and offers touches
        // to them before the toolbar.
        addView(addButton);
        addView(removeButton);


    }

    /**
     * Only asks the instruction view to remove its ad item after a delay; the bookmark icons are
     * not touched.
     */
    public void refresh() {
        if (this.instructionView != null)
            this.instructionView.removeAdItemDelayed();
    }

    /**
     * A non-empty set shows only the remove icon and an empty set shows only the add icon. Passing
     * null throws a NullPointerException on size().
     */
    public void updateButtons(HashSet<String> parentIds) {
        removeButton.setVisibility(parentIds.size() > 0 ? View.VISIBLE : View.GONE);
        addButton.setVisibility(parentIds.size() > 0 ? View.GONE : View.VISIBLE);

    }


    /**
     * The null checks in this and the PDF methods only matter before initViews has run; after
     * construction, instructionView is always set.
     */
    public void setState(InstructionState state) {
        if (this.instructionView != null) {
            this.instructionView.onInstructionStateChanged(state);
        }
    }

    public void setPdf(PdfFile pdf) {
        if (this.instructionView != null) {
            this.instructionView.onPdfDownloaded(pdf);
        }
    }

    /**
     * Forwards the file to the instruction view's onPdfFailed.
     */
    public void updatePdf(PdfFile pdf) {
        if (this.instructionView != null) {
            this.instructionView.onPdfFailed(pdf);
        }
    }

    /**
     * Forwards the file to the instruction view's onPdfUpdated.
     */
    public void removePdf(PdfFile pdf) {
        if (this.instructionView != null) {
            this.instructionView.onPdfUpdated(pdf);
        }
    }

    public Drug getDrug() {
        return drug;
    }
}
