/*
 * Keeps a stack of full-screen pages in stackContainer, where the last child is the visible top
 * page, and a panelHost layer above it that shows one bottom sheet at a time. Pages report user
 * actions through searchListener or homeopathyListener. Many actions start a pushManager load and
 * push the matching page 300 ms later, while others open a sheet or are passed on to the host's
 * StackCallback. Every push follows one pattern: find any page with the same tag, add the new
 * page, slide it in unless it is the only page, and remove the old same-tag page 200 ms later.
 * handleBackPress closes an open sheet first; otherwise it slides out the top page and refreshes
 * the page that becomes the new top.
 */
package ru.telrira.drugs.view.instruction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.HashSet;

import ru.telrira.drugs.App;
import ru.telrira.drugs.BaseActivity;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.Molecule;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.util.SlideAnimations;
import ru.telrira.drugs.view.ATCSearchView;
import ru.telrira.drugs.view.BookmarksView2;
import ru.telrira.drugs.view.BottomSheetContainer;
import ru.telrira.drugs.view.FeedbackView;
import ru.telrira.drugs.view.FtgSearchView;
import ru.telrira.drugs.view.HomeopathySearchView;
import ru.telrira.drugs.view.Mkb102017SearchView;
import ru.telrira.drugs.view.ReferenceNoticeView;

public class SearchStackView extends DrugFrame {

    private static final String TAG = SearchStackView.class.getSimpleName();

    /**
     * Receives searches, item picks and close requests for the host. It is set once in the
     * constructor and is dereferenced without a null check in several listener methods, so it must
     * be non-null.
     */
    private StackCallback callback;

    /**
     * The bottom sheet currently attached to panelHost. It becomes null once the sheet slides
     * fully closed or closePanel runs.
     */
    private BottomSheetContainer slidePanel;
    /**
     * Content of the open sheet. A non-null value is what makes handleBackPress close the sheet
     * instead of popping a page; background clicks, onHidden and closePanel clear it.
     */
    private BottomSheetContainer.BottomSheetContent panelChild;

    /**
     * Child order is stack order: index getChildCount() - 1 is the page on top. Pages are found
     * again by their string tags, for example "drug_" + strId.
     */
    private DrugFrame stackContainer;
    /**
     * Last sheet state reported by the drug-detail sheet; this class only writes it.
     */
    private int slidePosition;
    /**
     * Full-size layer added after stackContainer, so FrameLayout draws it above the pages. It
     * holds at most one sheet, because both sheet openers call removeAllViews before adding
     * theirs.
     */
    private DrugFrame panelHost;
    /**
     * Listener used only by the page that pushHomeopathy creates; every other page gets
     * searchListener.
     */
    private DrugListView2.Listener homeopathyListener = new DrugListView2.Listener() {

        @Override
        public void onPremiumClick() {
            showSubscriptionNotice("homeopathy_go_premium");
        }

        @Override
        public void onNavigationClick(View view) {
            callback.onClose();
        }

        @Override
        public void onDrugClick(final Drug drug) {
            // The load is started before the page exists; the drug page itself is built 300 ms
            // later on a Handler bound to the calling (UI) thread.
            App.instance.get().pushManager.loadDrug(drug.id, drug.str_id);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pushDrug(drug.id, drug.str_id);
                }
            }, 300);
        }

        @Override
        public void onSearchClick() {
            showHomeopathySearch();
        }
    };
    /**
     * Shared listener for every page except the homeopathy list. Each method maps a page event to
     * a push, a sheet, a search or a host callback.
     */
    private DrugFrame.DrugActionListener searchListener = new DrugFrame.DrugActionListener() {

        @Override
        public void onBack() {
            // Back from a page opens the reference notice sheet here; it does not pop the stack.
            openInfoPanel();
        }

        @Override
        public void onSectionSelected(final int id, final String title) {

            // The FTG load starts first, and the FTG page is pushed 300 ms later, so the request
            // is already under way when the page is built.
            App.instance.get().pushManager.loadFtgInfo(id);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pushFtg(id, title);
                }
            }, 300);
        }

        @Override
        public void onSectionItemSelected(int parentId, String id, String label) {
            // The card is tagged from parentId, so a second card with the same parentId replaces
            // the first.
            pushAtcCard(parentId, id, label);
        }

        @Override
        public void onViewClicked(View view) {
            callback.onClose();
        }

        @Override
        public void onQueryChanged(String query) {
            search(query, "\u0414\u0430\u043d\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u043f\u043e \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0435.");
        }

        @Override
        public void onPairSelected(String query, String analytics) {
            search(query, analytics);
        }

        @Override
        public void onTripleSelected(String id, String code, String label) {
            pushAtcDetail(-1, id, code, label);
        }

        @Override
        public void onDrugSelected(final Drug drug) {

            // Any stacked page for the same drug is unsubscribed before loadDrug runs; pushDrug
            // then replaces it with a new page under the same tag.
            View v = stackContainer.findViewWithTag("drug_" + drug.str_id);
            if (v instanceof DrugFrame) {
                ((DrugFrame) v).unsubscribe();
            }

            App.instance.get().pushManager.loadDrug(drug.id, drug.str_id);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pushDrug(drug.id, drug.str_id);
                }
            }, 300);
        }

        @Override
        public void onFormSelected(DrugForm form, String extra) {
            // extra names the target as prefix=number. For example, "atc_id=42" becomes "42" once
            // the prefix is removed, parses to 42, and selects the first entry of form.atc whose
            // _id is 42. An unknown prefix or no matching entry does nothing. A null extra or
            // list, or a non-numeric number, throws into the catch below and is dropped.
            try {
                // Если пришла ссылка на ФТГ
                if (extra.startsWith("ftg_id=")) {
                    int ftgId = Integer.parseInt(extra.replace("ftg_id=", ""));
                    for (RefBookItem item : form.ftg) {
                        if (item._id == ftgId) {
                            final Integer id = ftgId;
                            final String title = item.ru;

                            App.instance.get().pushManager.loadFtgInfo(item._id);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pushFtg(id, title);
                                }
                            }, 300);
                            // Only the first matching entry is opened.
                            break;
                        }
                    }
                // Если пришла ссылка на АТС
                } else if (extra.startsWith("atc_id=")) {
                    int atcId = Integer.parseInt(extra.replace("atc_id=", ""));
                    for (RefBookItem item : form.atc) {
                        if (item._id == atcId) {
                            final Integer id = atcId;
                            final String code = item.id;
                            // The title falls back to the en field when ru is null or empty, since
                            // TextUtils.isEmpty covers both.
                            final String ru = TextUtils.isEmpty(item.ru) ? item.en : item.ru;

                            // As with FTG, the ATC load starts before the card is pushed 300 ms
                            // later.
                            App.instance.get().pushManager.loadAtcInfo(item._id);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pushAtcCard(id, code, ru);
                                }
                            }, 300);
                            break;
                        }
                    }
                } else if (extra.startsWith("molecule_id=")) {
                    int moleculeId = Integer.parseInt(extra.replace("molecule_id=", ""));
                    for (Molecule mlc : form.molecules) {
                        if (mlc.molecule_id == moleculeId) {
                            final Integer id = mlc.molecule_id;
                            final String ru = mlc.molecule_ru;
                            final String strId = mlc.molecule_str_id;

                            // The load uses both the numeric id and str_id; the molecule page
                            // pushed 300 ms later is tagged by str_id.
                            App.instance.get().pushManager.loadMoleculeDrugs(mlc.molecule_id, mlc.molecule_str_id);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pushMolecule(id, ru, strId);
                                }
                            }, 300);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                //ignored
            }
        }

        @Override
        public void onSearchItemSelected(SearchItem item) {
            // The one callback use in this listener that is guarded against a null callback.
            if (callback != null) {
                callback.onItemSelected(item);
            }
        }

        @Override
        public void onRefresh() {
            showFtgSearch();
        }

        @Override
        public void onSearchRequested(String url) {
            openUrl(url);
        }

        @Override
        public void onRecordSaved(String id, String code, String label) {
            // Opens an mkb10 page with parentId -1 and false for gender.
            pushMkb10(-1, id, code, label, false);
        }

        @Override
        public void onBookmarkToggled(Drug drug) {
            // Opens the bookmark-group sheet for the drug. The chosen groups are saved only when
            // that sheet hides.
            showDrugDetail(drug);
        }

        @Override
        public void onHome() {
            showMkb10Search();
        }

        @Override
        public void onTabSelected(final String query) {
            // The search is sent 300 ms later with a fixed source tag, and callback is checked
            // again when the runnable actually runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSearch(query, "plus_2019.09");
                    }
                }
            }, 300);
        }

        @Override
        public void onScrollTop() {
            search("report_adding_instruction_for_non_active", "\u0417\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0438\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u0439 \u0434\u043b\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u043d\u044b\u0445 \u0438\u043b\u0438 \u0432\u044b\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0445 \u0438\u0437 \u043f\u0440\u043e\u0434\u0430\u0436\u0438 \u0444\u043e\u0440\u043c \u0432\u044b\u043f\u0443\u0441\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u043f\u043e \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0435.");
        }

        @Override
        public void onLinkOpened(String ru) {
            search(ru, "\u0414\u0430\u043d\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u043f\u043e \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0435.");
        }

        @Override
        public void onDismiss() {
            showAtcSearch();
        }
    };

    /**
     * Build order matters: setupContainers adds stackContainer first, so panelHost, added
     * afterwards, draws over the pages.
     */
    public SearchStackView(BaseActivity host, StackCallback callback) {
        super(host);

        setupContainers();

        this.callback = callback;
        // Панель для режима отображения листка-вкладыша
        FrameLayout.LayoutParams panelLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.BOTTOM;

        // panelHost fills the whole view and only gains children when a sheet is opened.
        panelHost = new DrugFrame(getContext());
        panelHost.setFitsSystemWindows(true);

        panelHost.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(panelHost);

        // With no pages yet, this call only resets stackContainer's layout params.
        updateChildLayout();

        AdsConfig.shouldShowAds();
    }

    /**
     * Pushes a MoleculeInfoView card for an ATC entry, tagged "atc_" + parentId.
     */
    private void pushAtcCard(Integer parentId, final String code, final String ru) {

        // The lookup runs before the new card is added, so it finds the previous card with this
        // tag, not the one being created.
        final View v = stackContainer.findViewWithTag("atc_" + parentId);

        MoleculeInfoView lv = new MoleculeInfoView(getContext(), parentId, code, ru, searchListener);

        lv.setTag("atc_" + parentId);
        lv.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        stackContainer.addView(lv);

        // The first page simply appears. Any later page starts one screen width to the right and
        // slides in over the page below it.
        if (stackContainer.getChildCount() > 1) {
            lv.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(lv, null);
        }

        // The replaced card stays for 200 ms under the incoming page before it is removed.
        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(v);
                }
            }, 200);
        }
    }

    /**
     * Opens a BookmarksView2 sheet for the drug, seeded with the group ids pushManager currently
     * holds for it.
     */
    private void showDrugDetail(Drug drug) {
        panelHost.removeAllViews();

        panelChild = new BookmarksView2(getContext(), drug, App.instance.get().pushManager.getBookmarkGroupIds(drug), new BookmarksView2.BottomSheetHost() {
        });
        // This copy is needed because panelChild can be nulled by the listeners or by closePanel
        // before the slide reaches 0, and onDismissed must still reach this sheet.
        final BottomSheetContainer.BottomSheetContent sheetChild = panelChild;

        slidePanel = new BottomSheetContainer(getContext());
        FrameLayout.LayoutParams panelLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        slidePanel.setLayoutParams(panelLp);
        panelHost.addView(slidePanel);

        slidePanel.setListener(new BottomSheetContainer.BottomSheetListener() {
            @Override
            public void onBackgroundClick() {
                panelChild = null;
            }

            @Override
            public void onHidden(BottomSheetContainer.BottomSheetContent sheet) {
                BookmarksView2 view;
                Drug drug;
                HashSet<String> selectedGroups;
                // Groups are saved only when the top page is a DrugFormView2 or BookmarkView: that
                // page shows the new selection, and pushManager stores it for that page's drug.
                // With any other page on top, the choice is not saved.
                if (stackContainer.getChildAt(stackContainer.getChildCount() - 1) instanceof DrugFormView2) {
                    DrugFormView2 v = (DrugFormView2) stackContainer.getChildAt(stackContainer.getChildCount() - 1);
                    view = (BookmarksView2) sheet;
                    v.updateSelection(view.getSelectedGroups());

                    drug = ((DrugFormView2) stackContainer.getChildAt(stackContainer.getChildCount() - 1)).getDrug();
                    selectedGroups = view.getSelectedGroups();
                    App.instance.get().pushManager.setDrugBookmarkGroups(drug, selectedGroups);
                } else if (stackContainer.getChildAt(stackContainer.getChildCount() - 1) instanceof BookmarkView) {
                    BookmarkView v = (BookmarkView) stackContainer.getChildAt(stackContainer.getChildCount() - 1);
                    view = (BookmarksView2) sheet;
                    v.updateButtons(view.getSelectedGroups());

                    drug = ((BookmarkView) stackContainer.getChildAt(stackContainer.getChildCount() - 1)).getDrug();
                    selectedGroups = view.getSelectedGroups();
                    App.instance.get().pushManager.setDrugBookmarkGroups(drug, selectedGroups);
                }

                panelChild = null;
            }
        });
        slidePanel.setOnSlideListener(new BottomSheetContainer.SlideListener() {
            @Override
            public void onSlide(float ratio) {
                // A ratio of 0 means the sheet is fully collapsed: it is dropped from panelHost
                // and told that it was dismissed.
                if (ratio == 0) {
                    slidePanel = null;
                    panelHost.removeAllViews();
                    sheetChild.onDismissed();
                }
            }

            @Override
            public void onStateChanged(int state) {
                // Records each state change from the sheet.
                slidePosition = state;
            }
        });
        slidePanel.setChild(panelChild);
        slidePanel.setViewClickable(true);
    }

    /**
     * Routes a premium-only action through search, with the subscription message as the source.
     */
    private void showSubscriptionNotice(String action) {
        search(action, "\u0414\u0430\u043d\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u043f\u043e \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0435.");
    }

    /**
     * Opens the URL with ACTION_VIEW. Any failure is swallowed, such as no app that handles the
     * URI or a null url making Uri.parse throw.
     */
    private void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(i);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Closes the open sheet for handleBackPress. The analytics event is logged even when
     * slidePanel is already null, and clearing panelChild sends the next back press to the stack.
     */
    private void closePanel() {
        if (slidePanel != null) {
            slidePanel.hide();
            slidePanel = null;
        }

        AnalyticsLogger.logNoThanksClick();
        panelChild = null;
    }

    /**
     * Recolours the stacked pages after a theme change. Only the search pages have a theme method;
     * the other pages take their colours when they are built.
     */
    public void onShown() {
        for (int i = 0; i < stackContainer.getChildCount(); ++i) {
            View v = stackContainer.getChildAt(i);
            if (v instanceof ATCSearchView) {
                ((ATCSearchView) v).applyTheme();
            } else if (v instanceof FtgSearchView) {
                ((FtgSearchView) v).applyTheme();
            } else if (v instanceof HomeopathySearchView) {
                ((HomeopathySearchView) v).applyTheme();
            } else if (v instanceof Mkb102017SearchView) {
                ((Mkb102017SearchView) v).applyTheme();
            }
        }
    }

    /**
     * Must run before any push, because every other method dereferences stackContainer.
     */
    private void setupContainers() {
        setFitsSystemWindows(true);

        stackContainer = new DrugFrame(getContext());
        stackContainer.setFitsSystemWindows(true);
        FrameLayout.LayoutParams stackLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        stackContainer.setLayoutParams(stackLp);
        addView(stackContainer);
    }

    /**
     * Needs at least one page in the stack; handleBackPress checks this before calling.
     */
    private void popTopView() {
        Log.d("lifetime", "lifetime removeLastChild");
        // A drug page can consume the back press by closing its open details; in that case nothing
        // is popped.
        if (stackContainer.getChildAt(stackContainer.getChildCount() - 1) instanceof DrugFormView2) {
            if (((DrugFormView2) stackContainer.getChildAt(stackContainer.getChildCount() - 1)).closeFormDetails()) {
                return;
            }
        }
        // The top page is captured now so the same view is removed when the slide ends.
        final View top = stackContainer.getChildAt(stackContainer.getChildCount() - 1);
        SlideAnimations.slideOut(top, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The child removed is the view that slid out, even if a push made during the
                // slide added a view above it.
                View v = top;
                // Before removal, the leaving page is detached from its pushManager subscription
                // or listener.
                if (v instanceof DrugFrame) {
                    ((DrugFrame) v).unsubscribe();
                } else if (v instanceof DrugFormView2) {
                    ((DrugFormView2) v).removeListener();
                }
                stackContainer.removeView(top);
                super.onAnimationEnd(animation);

                // The page now on top is refreshed according to its type. If the stack is now
                // empty, getChildAt(-1) returns null and no branch matches.
                if (stackContainer.getChildAt(stackContainer.getChildCount() - 1) instanceof InstructionView) {
                    InstructionView iv = (InstructionView) stackContainer.getChildAt(stackContainer.getChildCount() - 1);
                    iv.removeAdItemDelayed();
                } else if (stackContainer.getChildAt(stackContainer.getChildCount() - 1) instanceof MoleculeInfoView3) {
                    ((MoleculeInfoView3) stackContainer.getChildAt(stackContainer.getChildCount() - 1)).reload();
                } else if (stackContainer.getChildAt(stackContainer.getChildCount() - 1) instanceof DrugFormView2) {
                    ((DrugFormView2) stackContainer.getChildAt(stackContainer.getChildCount() - 1)).updateGoPremiumVisibility();
                }
            }
        });
    }

    /**
     * Inflates the ATC search page with a null parent, which is why its layout params are set by
     * hand. It replaces any earlier "atc_search" page and is opened by onDismiss.
     */
    private void showAtcSearch() {

        final View v = stackContainer.findViewWithTag("atc_search");

        ATCSearchView refFrame = (ATCSearchView) LayoutInflater.from(getContext()).inflate(R.layout.view_atc_search, null);
        refFrame.setTag("atc_search");
        refFrame.setListener(searchListener);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(-1, -1);
        // The 24 dp top margin is added only on API 21 and later; older versions keep a zero
        // margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lp.topMargin += ScreenMetrics.dpToPx(24);
        }
        refFrame.setLayoutParams(lp);
        stackContainer.addView(refFrame);

        if (stackContainer.getChildCount() > 1) {
            refFrame.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(refFrame, null);
        }

        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(v);
                }
            }, 200);
        }
    }

    /**
     * Same pattern as showAtcSearch for the FTG search page tagged "ftg_search", opened by
     * onRefresh.
     */
    private void showFtgSearch() {

        final View v = stackContainer.findViewWithTag("ftg_search");

        FtgSearchView refFrame = (FtgSearchView) LayoutInflater.from(getContext()).inflate(R.layout.view_ftg_search, null);
        refFrame.setTag("ftg_search");
        refFrame.setListener(searchListener);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(-1, -1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lp.topMargin += ScreenMetrics.dpToPx(24);
        }
        refFrame.setLayoutParams(lp);
        stackContainer.addView(refFrame);

        if (stackContainer.getChildCount() > 1) {
            refFrame.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(refFrame, null);
        }

        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(v);
                }
            }, 200);
        }
    }

    /**
     * Same pattern for the homeopathy search page tagged "homeopathy_search", opened from
     * homeopathyListener's onSearchClick.
     */
    private void showHomeopathySearch() {

        final View v = stackContainer.findViewWithTag("homeopathy_search");

        HomeopathySearchView refFrame = (HomeopathySearchView) LayoutInflater.from(getContext()).inflate(R.layout.view_homeopathy_search, null);
        refFrame.setTag("homeopathy_search");
        refFrame.setListener(searchListener);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(-1, -1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lp.topMargin += ScreenMetrics.dpToPx(24);
        }
        refFrame.setLayoutParams(lp);
        stackContainer.addView(refFrame);

        if (stackContainer.getChildCount() > 1) {
            refFrame.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(refFrame, null);
        }

        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(v);
                }
            }, 200);
        }
    }

    /**
     * Same pattern for the mkb10 search page tagged "mkb10_search", opened by onHome.
     */
    private void showMkb10Search() {

        final View v = stackContainer.findViewWithTag("mkb10_search");

        Mkb102017SearchView refFrame = (Mkb102017SearchView) LayoutInflater.from(getContext()).inflate(R.layout.view_mkb_10_2017_search, null);
        refFrame.setTag("mkb10_search");
        refFrame.setListener(searchListener);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(-1, -1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lp.topMargin += ScreenMetrics.dpToPx(24);
        }
        refFrame.setLayoutParams(lp);
        stackContainer.addView(refFrame);

        if (stackContainer.getChildCount() > 1) {
            refFrame.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(refFrame, null);
        }

        if (v != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(v);
                }
            }, 200);
        }
    }

    /**
     * Resets stackContainer to fill this view with a zero bottom margin, then gives each page one
     * refresh call. The call is chosen by the first type that matches, in the order below.
     */
    private void updateChildLayout() {
        LayoutParams stackLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        stackLp.bottomMargin = 0;
        stackContainer.setLayoutParams(stackLp);

        for (int i = 0; i < stackContainer.getChildCount(); ++i) {
            if (stackContainer.getChildAt(i) instanceof InstructionView) {
                InstructionView iv = (InstructionView) stackContainer.getChildAt(i);
                iv.removeAdItemDelayed();
            } else if (stackContainer.getChildAt(i) instanceof MoleculeInfoView3) {
                ((MoleculeInfoView3) stackContainer.getChildAt(i)).reload();
            } else if (stackContainer.getChildAt(i) instanceof MoleculeInfoView2) {
                ((MoleculeInfoView2) stackContainer.getChildAt(i)).refreshDrugs();
            } else if (stackContainer.getChildAt(i) instanceof MoleculeInfoView) {
                ((MoleculeInfoView) stackContainer.getChildAt(i)).refreshDelayed();
            } else if (stackContainer.getChildAt(i) instanceof DrugFormView2) {
                ((DrugFormView2) stackContainer.getChildAt(i)).updateGoPremiumVisibility();
            }
        }
    }

    /**
     * Pushes a DrugFormView2 tagged "drug_" + strId. An existing page for the same drug has its
     * listener removed at once, and again when it is taken off 200 ms later.
     */
    public void pushDrug(int id, String strId) {

        View v = stackContainer.findViewWithTag("drug_" + strId);
        if (v instanceof DrugFormView2) {
            ((DrugFormView2) v).removeListener();
        }

        DrugFormView2 dv = new DrugFormView2(getContext(), id, strId, false, searchListener);
        dv.setTag("drug_" + strId);
        dv.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        stackContainer.addView(dv);

        if (stackContainer.getChildCount() > 1) {
            dv.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(dv, null);
        }

        // A final copy so the delayed runnable can reach the replaced page.
        final View prev = v;
        if (prev != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(prev);
                    if (prev instanceof DrugFormView2) {
                        ((DrugFormView2) prev).removeListener();
                    }
                }
            }, 200);
        }
    }

    /**
     * Pushes a MoleculeInfoView3 tagged "molecule_" + strId, replacing any earlier page for that
     * molecule.
     */
    public void pushMolecule(int id, String ru, String strId) {
        final View prev = stackContainer.findViewWithTag("molecule_" + strId);

        MoleculeInfoView3 dv = new MoleculeInfoView3(getContext(), id, ru, strId, false, searchListener);
        dv.setTag("molecule_" + strId);
        dv.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        stackContainer.addView(dv);

        if (stackContainer.getChildCount() > 1) {
            dv.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(dv, null);
        }

        if (prev != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(prev);
                }
            }, 200);
        }
    }

    /**
     * Pushes a RefBookView tagged "atc_" + code. This tag shares the "atc_" prefix with
     * pushAtcCard, so a card with parentId 5 and a detail with code "5" both use "atc_5" and
     * replace each other.
     */
    public void pushAtcDetail(int parentId, final String code, final String id, String ru) {
        final View prev = stackContainer.findViewWithTag("atc_" + code);

        final RefBookView page = new RefBookView(getContext(), parentId, code, id, ru, searchListener);
        page.setTag("atc_" + code);
        page.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        stackContainer.addView(page);

        if (stackContainer.getChildCount() > 1) {
            page.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(page, null);
        }

        if (prev != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(prev);
                }
            }, 200);
        }
    }

    /**
     * Pushes a RefBooksLayout tagged "mkb10_" + code; the page is built with false for its boolean
     * argument.
     */
    public void pushMkb10(int parentId, final String code, final String id, String ru, boolean gender) {
        final View prev = stackContainer.findViewWithTag("mkb10_" + code);

        RefBooksLayout page = new RefBooksLayout(getContext(), parentId, code, id, ru, false, searchListener);
        page.setTag("mkb10_" + code);
        page.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        stackContainer.addView(page);

        if (stackContainer.getChildCount() > 1) {
            page.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(page, null);
        }

        if (prev != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(prev);
                }
            }, 200);
        }
    }

    /**
     * Pushes a FeedbackView prefilled with ru. Only one "send_feedback" page is kept once the 200
     * ms removal has run.
     */
    public void pushFeedback(String ru) {
        final View prev = stackContainer.findViewWithTag("send_feedback");

        final FeedbackView page = new FeedbackView(getContext(), searchListener);
        page.setTag("send_feedback");
        page.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        page.setText(ru);
        stackContainer.addView(page);

        if (stackContainer.getChildCount() > 1) {
            page.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(page, null);
        }

        if (prev != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(prev);
                }
            }, 200);
        }
    }

    /**
     * Most search paths in this class end here and reach the host through callback.onSearch.
     */
    public void search(String query, String source) {
        callback.onSearch(query, "");
    }

    /**
     * Pushes the RefBookListView page tagged "ftg_view".
     */
    public void pushFtgView(boolean isFavorites) {
        final View prev = stackContainer.findViewWithTag("ftg_view");

        FrameLayout page = new RefBookListView(getContext(), false, searchListener);
        page.setTag("ftg_view");
        page.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        stackContainer.addView(page);

        if (stackContainer.getChildCount() > 1) {
            page.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(page, null);
        }

        if (prev != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(prev);
                }
            }, 200);
        }
    }

    /**
     * Called when the activity is destroyed: the stacked pages stop listening to pushManager, as
     * popTopView does for the page it removes.
     */
    public void onHidden() {
        for (int i = 0; i < stackContainer.getChildCount(); i++) {
            View v = stackContainer.getChildAt(i);
            if (v instanceof DrugFrame) {
                ((DrugFrame) v).unsubscribe();
            } else if (v instanceof DrugFormView2) {
                ((DrugFormView2) v).removeListener();
            }
        }
    }

    /**
     * Pushes a MoleculeInfoView2 for an FTG group, tagged "ftg_" + id, so reopening the same group
     * replaces the earlier page.
     */
    public void pushFtg(int id, String title) {
        final View prev = stackContainer.findViewWithTag("ftg_" + id);

        FrameLayout page = new MoleculeInfoView2(getContext(), id, title, searchListener);
        page.setTag("ftg_" + id);
        page.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        stackContainer.addView(page);

        if (stackContainer.getChildCount() > 1) {
            page.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(page, null);
        }

        if (prev != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(prev);
                }
            }, 200);
        }
    }

    /**
     * Pushes the homeopathy DrugListView2 page tagged "homeopathy".
     */
    public void pushHomeopathy(boolean isFavorites) {
        final View prev = stackContainer.findViewWithTag("homeopathy");

        // Uses homeopathyListener rather than searchListener.
        FrameLayout page = new DrugListView2(getContext(), false, homeopathyListener);
        page.setTag("homeopathy");
        page.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        stackContainer.addView(page);

        if (stackContainer.getChildCount() > 1) {
            page.setTranslationX(ScreenMetrics.screenWidth);
            SlideAnimations.slideIn(page, null);
        }

        if (prev != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stackContainer.removeView(prev);
                }
            }, 200);
        }
    }

    public void onResumed() {

    }

    /**
     * Re-runs updateChildLayout so every stacked page refreshes; reflow does the same.
     */
    public void refresh() {
        updateChildLayout();
    }

    /**
     * Opens a ReferenceNoticeView sheet. Unlike showDrugDetail, hiding it saves nothing and its
     * slide states are not recorded.
     */
    public void openInfoPanel() {
        panelHost.removeAllViews();
        panelChild = new ReferenceNoticeView(getContext());
        final BottomSheetContainer.BottomSheetContent sheetChild = panelChild;

        slidePanel = new BottomSheetContainer(getContext());
        FrameLayout.LayoutParams panelLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        slidePanel.setLayoutParams(panelLp);
        panelHost.addView(slidePanel);

        slidePanel.setListener(new BottomSheetContainer.BottomSheetListener() {
            @Override
            public void onBackgroundClick() {
                panelChild = null;
            }

            @Override
            public void onHidden(BottomSheetContainer.BottomSheetContent sheet) {
                panelChild = null;
            }
        });
        slidePanel.setOnSlideListener(new BottomSheetContainer.SlideListener() {
            @Override
            public void onSlide(float ratio) {
                if (ratio == 0) {
                    slidePanel = null;
                    panelHost.removeAllViews();
                    sheetChild.onDismissed();
                }
            }

            @Override
            public void onStateChanged(int state) {
            }
        });
        slidePanel.setChild(panelChild);
        slidePanel.setViewClickable(true);
    }

    /**
     * Returns true when the press was used. It returns false only when no sheet is open and the
     * stack is empty, leaving the press to the host.
     */
    public boolean handleBackPress() {
        if (panelChild != null) {
            closePanel();
            return true;
        }

        if (stackContainer.getChildCount() > 0) {
            popTopView();
            return true;
        }
        return false;
    }

    /**
     * Empties the stack at once with no slide animation, unsubscribing each DrugFrame page first.
     */
    public void clearStack() {
        for (int i = 0; i < stackContainer.getChildCount(); i++) {
            View v = stackContainer.getChildAt(i);
            if (v instanceof DrugFrame) {
                ((DrugFrame) v).unsubscribe();
            }
        }

        stackContainer.removeAllViews();
    }

    /**
     * Counts stacked pages only; an open sheet lives in panelHost and is not counted.
     */
    public int getInfoChildCount() {
        return stackContainer.getChildCount();
    }

    /**
     * Every stacked FeedbackView saves its draft; the pages themselves stay in the stack.
     */
    public void dismissFeedbacks() {
        for (int i = 0; i < stackContainer.getChildCount(); ++i) {
            if (stackContainer.getChildAt(i) instanceof FeedbackView) {
                ((FeedbackView) stackContainer.getChildAt(i)).saveDraft();
            }
        }
    }

    public void reflow() {
        updateChildLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Implemented by the host to receive searches, selected search items and close requests from
     * the stack's pages.
     */
    public interface StackCallback {

        void onSearch(String query, String source);

        void onItemSelected(SearchItem item);

        void onClose();

    }
}
