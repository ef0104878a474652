/*
 * Hosts the app's main screen: a bottom-tab layout whose search, recent, bookmarks, optional
 * reference-book and settings pages are switched by tab clicks, with a stack view laid over them
 * that slides in to show drug, molecule, reference and feedback pages. Anonymous listener fields
 * connect the pages, the data repository and the subscription manager to a few private helpers,
 * which push a page onto the stack view, hide the keyboard and post the slide-in 200 ms later. The
 * repository listener is added in onStart and removed in onStop, so list updates reach the pages
 * only while the activity is started, and onStart reloads recent and bookmark data to cover that
 * gap. Back presses unwind in a fixed order: the subscriptions overlay, then the stack view, then
 * an open bookmark group, then the search page. The subscription listener logs the pending
 * purchase source once and, on a real purchase, hides ads and removes the onboarding overlay.
 */
package ru.telrira.drugs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ShareCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.telrira.drugs.bookmarks.BookmarksGroupDialogFragment;
import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RecentRecord;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchItem;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.receiver.ConnectivityReceiver;
import ru.telrira.drugs.support.AdsConfig;
import ru.telrira.drugs.support.AnalyticsLogger;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.util.SlideAnimations;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.BookmarksView;
import ru.telrira.drugs.view.OnBoardingView;
import ru.telrira.drugs.view.RecentView;
import ru.telrira.drugs.view.ReferenceMenuView;
import ru.telrira.drugs.view.SearchView;
import ru.telrira.drugs.view.SettingsView;
import ru.telrira.drugs.view.SubscriptionsView;
import ru.telrira.drugs.view.WhatsNewView;
import ru.telrira.drugs.view.instruction.BottomNavLayout;
import ru.telrira.drugs.view.instruction.SearchStackView;

public class MainActivity extends BaseActivity implements SubscriptionManager.SubscriptionListener {

    /**
     * Held so that opening another group dialog first dismisses this one, keeping at most one
     * open; onDestroy also dismisses it.
     */
    private BookmarksGroupDialogFragment editGroupDialog;
    /**
     * Non-null while the subscriptions overlay is attached; onBackPressed checks it before
     * anything else and removes the view instead of going further back.
     */
    private SubscriptionsView subscriptionsView;
    /**
     * Root content view built in onCreate; it owns every tab page and tab icon and also hosts the
     * overlays that are added to it later with addView.
     */
    private BottomNavLayout mainLayout;
    private WhatsNewView whatsNewView;
    /**
     * Kept after onCreate so a completed purchase in onPurchasesChanged can remove the onboarding
     * overlay while it is still shown.
     */
    private OnBoardingView onBoardingView;
    /**
     * Settings page actions; handed to the layout's constructor in onCreate together with the
     * reference menu listener.
     */
    private SettingsView.SettingsListener shareListener = new SettingsView.SettingsListener() {

        @Override
        public void onRateRequest() {
            String packageName = MainActivity.this.getPackageName();
            // The store app's market scheme is tried first; if no installed activity handles it,
            // the ActivityNotFoundException branch opens the store's web page for the same package
            // id instead.
            try {
                MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }

        @Override
        public void onFeedbackRequest() {
            // The new Handler binds to the calling thread's looper, so the feedback page is pushed
            // on a later turn of that loop; the slide-in is posted 200 ms out, so the page is
            // already on the stack when the stack view starts to move.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    infoView.pushFeedback("");
                }
            });
            infoView.postDelayed(showInfoRunnable, 200L);
        }

        @Override
        public void onThemeChanged() {
            // Rebuilds tab colors, the status bar flag, the shadow and each page's theme from the
            // newly chosen theme.
            refreshTabColors();
        }

        @Override
        public void onShareRequest() {
            try {
                String str;
                // The initialized flag picks between two invite texts, each with a store link to a
                // different package id.
                if (PrefsManager.getInstance().isInitialized()) {
                    str = "Привет! \nАналоги лекарств - все препараты зарегистрированные в России и их аналоги просто и быстро. Примерная цена, из чего сделано. Или найди аналоги лекарственных средств, выведенных из продажи.\nСкачать бесплатно в Google Play - https://play.google.com/store/apps/details?id=ru.telrira.drugs.lite&referrer=utm_source%3Dinvite_friend";
                } else {
                    str = "Привет! \nСправочник лекарств содержит все препараты зарегистрированные в России, ФТГ и ATX с перечнями лекарств, МКБ-10 и аптечку с возможностью группирования избранных лекарств.\nСкачать бесплатно в Google Play - https://play.google.com/store/apps/details?id=ru.telrira.drugs&referrer=utm_source%3Dinvite_friend";
                }
                // Any exception while building or starting the chooser is swallowed by the empty
                // catch, so the share action then leaves the screen unchanged.
                ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(MainActivity.this);
                shareBuilder.setType("text/plain");
                shareBuilder.setText(str);
                shareBuilder.startChooser();
            } catch (Exception e) {
            }
        }

        @Override
        public void onTextSizeChanged() {
            // Rows read the text size when they are built, so all three tabs reload their rows.
            mainLayout.getBookmarksView().reloadGroups();
            mainLayout.getSearchView().reloadHistory();
            mainLayout.getHomeView().reloadData();
        }

        @Override
        public void onAdClick() {
            // The subscriptions overlay is added 300 ms later; the first argument becomes
            // pendingSubscriptionText, the source tag logged if a purchase follows.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSubscriptions("settings_self_ad", "plus_2019.09");
                }
            }, 300L);
        }
    };

    /**
     * Search page actions; set on the search view in onCreate.
     */
    private SearchView.SearchListener searchListener = new SearchView.SearchListener() {
        @Override
        public void onReviewRequested() {
            String packageName = MainActivity.this.getPackageName();
            try {
                // Same market-scheme-then-web fallback as onRateRequest in the settings listener.
                MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }

        @Override
        public void onAskQuestion(final String query) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The unmatched query is quoted into the prefilled feedback text; as with
                    // onFeedbackRequest, the push runs on a later loop turn, before the delayed
                    // slide-in.
                    infoView.pushFeedback("'" + query + "' не найден. Почему?");
                }
            });
            infoView.postDelayed(showInfoRunnable, 200L);
        }

        @Override
        public void onItemClicked(SearchItem item) {
            openSearchItem(item);
        }

        @Override
        public void onSelfAdClicked() {
            // Setting translationX to 0 places the stack view on screen at once, without the slide
            // animation the other actions use.
            infoView.setTranslationX(0);
            infoView.search("search_self_ad", "Данная функция доступна по подписке.");
        }

        @Override
        public void onReviewClosed() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    infoView.pushFeedback("");
                }
            });
            infoView.postDelayed(showInfoRunnable, 200L);
        }

        @Override
        public void onCloseRequested() {
            // Finishing here leaves the activity outright instead of going through the Back order
            // in onBackPressed.
            finish();
        }
    };

    /**
     * Overlay stack above all tabs; built in onCreate after the layout exists, and
     * refreshTabColors depends on it because it calls onShown on it.
     */
    private SearchStackView infoView;
    /**
     * Created in onCreate and used only by logSearchClick.
     */
    private FirebaseAnalytics analytics;
    /**
     * Reference menu actions on the empty search page; each pushes a top-level reference page,
     * hides the keyboard and posts the slide-in, the same three steps the open helpers use.
     */
    private ReferenceMenuView.ReferenceMenuListener searchEmptyListener = new ReferenceMenuView.ReferenceMenuListener() {

        @Override
        public void onMkb10Clicked() {
            infoView.pushMkb10(-1, "", "МКБ-10", "", false);
            mainLayout.getSearchView().hideKeyboard();
            infoView.postDelayed(showInfoRunnable, 200L);
        }

        @Override
        public void onAtcClicked() {
            infoView.pushAtcDetail(-1, "", "\u0410\u0422\u0425", "");
            mainLayout.getSearchView().hideKeyboard();
            infoView.postDelayed(showInfoRunnable, 200L);
        }

        @Override
        public void onHomeopathyClicked() {
            infoView.pushHomeopathy(false);
            mainLayout.getSearchView().hideKeyboard();
            infoView.postDelayed(showInfoRunnable, 200L);
        }

        @Override
        public void onFtgClicked() {
            infoView.pushFtgView(false);
            mainLayout.getSearchView().hideKeyboard();
            infoView.postDelayed(showInfoRunnable, 200L);
        }
    };

    /**
     * Registered in onStart and removed in onStop. Only the search, bookmark, recent and history
     * callbacks change this screen; every other callback here has an empty body.
     */
    private DrugRepository.DrugsListener dataListener = new DrugRepository.DrugsListener() {
        @Override
        public void onHomeopathySearchResult(SearchResult result) {

        }

        @Override
        public void onSearchResult(SearchResult result) {
            // Passes the repository's new result straight to the search page.
            mainLayout.getSearchView().setSearchResult(result);
        }

        @Override
        public void onDrugInfo(Drug result) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile file) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile file) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile file) {

        }

        @Override
        public void onMkb10Items(String key, ArrayList<RefBookItem> result) {

        }

        @Override
        public void onAtcItems(String key, ArrayList<RefBookItem> result) {

        }

        @Override
        public void onFtgItems(ArrayList<RefBookItem> result) {

        }

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> drugs) {

        }

        @Override
        public void onMoleculeDrugs(int requestId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onFtgDrugs(int requestId, ArrayList<Drug> drugs) {

        }

        @Override
        public void onAtcSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onInstructionChanged(InstructionState state) {

        }

        @Override
        public void onInitialized() {

        }

        @Override
        public void onSearchResultUpdated() {
            // Redraws the search page's current results rather than replacing them.
            mainLayout.getSearchView().refreshResults();
        }

        @Override
        public void onBookmarksGroupChanged(String groupKey, String name) {
            mainLayout.getBookmarksView().updateGroup(groupKey, name);
        }

        @Override
        public void onBookmarksLoaded() {
            // An empty group key means the group list is showing, so the groups are reloaded
            // together with the records stored under the empty key; otherwise the open group is
            // set again, which reloads just its records.
            if (TextUtils.isEmpty(mainLayout.getBookmarksView().getBookmarksGroup())) {
                mainLayout.getBookmarksView().setData(App.instance.get().pushManager.getBookmarksGroups(), App.instance.get().pushManager.getBookmarkRecords(""));
            } else {
                mainLayout.getBookmarksView().setBookmarksGroup(mainLayout.getBookmarksView().getBookmarksGroup());
            }
        }

        @Override
        public void onRecentLoaded() {
            // Replaces the recent page's rows with the repository's current list.
            mainLayout.getHomeView().setData(App.instance.get().pushManager.getRecentRecords());
        }

        @Override
        public void onSearchHistoryLoaded() {
            // Replaces the search page's history with the repository's stored list.
            mainLayout.getSearchView().setSearchHistory(App.instance.get().pushManager.getSearchHistory());
        }

        @Override
        public void onAtcDrugs(int requestId, ArrayList<Drug> result) {

        }

        @Override
        public void onAtcDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onFtgDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onFtgDrugsByMolecule(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onDrugsByMolecule(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onDrugsByFtg(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> result) {

        }

        @Override
        public void onBookmarksGroupsLoaded() {
            // Same branch as onBookmarksLoaded, so either load event leaves whichever bookmark
            // level is visible up to date.
            if (TextUtils.isEmpty(mainLayout.getBookmarksView().getBookmarksGroup())) {
                mainLayout.getBookmarksView().setData(App.instance.get().pushManager.getBookmarksGroups(), App.instance.get().pushManager.getBookmarkRecords(""));
            } else {
                mainLayout.getBookmarksView().setBookmarksGroup(mainLayout.getBookmarksView().getBookmarksGroup());
            }
        }
    };
    /**
     * Recent page actions; set in onCreate.
     */
    private RecentView.RecentListener recentListener = new RecentView.RecentListener() {
        @Override
        public void onCloseRequested() {
            finish();
        }

        @Override
        public void onRecordSelected(RecentRecord record) {
            // Goes through openRecent, which both opens the record and records it again as recent.
            openRecent(record);
        }
    };
    /**
     * Bookmarks page actions; set in onCreate.
     */
    private BookmarksView.BookmarksListener bookmarksListener = new BookmarksView.BookmarksListener() {
        @Override
        public void onNavigationClick() {
            finish();
        }

        @Override
        public void onEditGroup(BookmarksGroup group) {
            showEditGroupDialog(group);
        }

        @Override
        public void onRecordClick(BookmarkRecord record) {
            openBookmark(record);
        }

        @Override
        public void onAddGroupClick() {
            showNewGroupDialog();
        }

        @Override
        public void onPremiumFeature(String title) {
            // Matches the search page's self-ad hook: the stack view is placed on screen at once
            // with the given title and the subscription notice.
            infoView.setTranslationX(0);
            infoView.search(title, "Данная функция доступна по подписке.");
        }
    };
    /**
     * Slides the stack view in; each use posts it on infoView with a 200 ms delay after a page has
     * been pushed and the keyboard hidden.
     */
    private Runnable showInfoRunnable = new Runnable() {
        @Override
        public void run() {
            SlideAnimations.slideIn(infoView, null);
        }
    };
    /**
     * Stack view callbacks, passed in when infoView is built in onCreate.
     */
    private SearchStackView.StackCallback stackCallback = new SearchStackView.StackCallback() {

        @Override
        public void onItemSelected(SearchItem item) {
            openSearchItem(item);
        }

        @Override
        public void onSearch(String name, String journal) {
            // A stack page asking for subscriptions opens the same overlay as the settings ad,
            // with its own source tag.
            showSubscriptions(name, journal);
        }

        @Override
        public void onClose() {
            // The stack's own close control runs the full Back order, so it pops a page or slides
            // the stack out just as the Back key does.
            onBackPressed();
        }
    };
    /**
     * Source tag of the last subscriptions overlay opened; onPurchasesChanged logs it once and
     * resets it to empty, so further purchase callbacks log nothing more.
     */
    private String pendingSubscriptionText = "";

    /**
     * Each call inflates a fresh overlay and adds it after the existing children, over the pages;
     * the field then points at the newest one. Example: the settings ad stores "settings_self_ad"
     * as the pending source before the overlay appears.
     */
    private void showSubscriptions(final String name, String journal) {
        pendingSubscriptionText = name;
        subscriptionsView = (SubscriptionsView) LayoutInflater.from(this).inflate(R.layout.view_subscriptions, null);
        subscriptionsView.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subscriptionsView.setListener(new SubscriptionsView.Listener() {
            @Override
            public void onPurchaseRequested(String sku, String type) {
                // No result is read here; this activity learns of purchases through
                // onPurchasesChanged while it is registered as a subscription listener.
                SubscriptionManager.getInstance().launchPurchaseFlow(MainActivity.this, sku, type);
            }

            @Override
            public void onClose(SubscriptionsView subscriptionsView) {
                // The view passed in shadows the field; the field is cleared too when it holds this
                // view, so the next Back goes on to the pages.
                mainLayout.removeView(subscriptionsView);
                if (MainActivity.this.subscriptionsView == subscriptionsView) {
                    MainActivity.this.subscriptionsView = null;
                }
            }

            @Override
            public void onMainButtonClicked() {
                // Unlike onClose, this removes whichever overlay the field currently holds and
                // then clears the field.
                mainLayout.removeView(subscriptionsView);
                subscriptionsView = null;
            }
        });
        mainLayout.addView(subscriptionsView);
    }

    /**
     * objectType 1 opens a drug page by numeric and string id, objectType 2 a molecule page that
     * also gets the title.
     */
    private void openBookmark(BookmarkRecord record) {
        if (record != null) {
            if (record.objectType == 1) {
                infoView.pushDrug(record.objectId, record.objectStrId);
            } else if (record.objectType == 2) {
                infoView.pushMolecule(record.objectId, record.title, record.objectStrId);
            }

            mainLayout.getSearchView().hideKeyboard();
            infoView.postDelayed(showInfoRunnable, 200L);
        }


    }

    /**
     * Any earlier dialog is dismissed first so only one group dialog exists at a time.
     */
    private void showEditGroupDialog(final BookmarksGroup groupToEdit) {
        if (editGroupDialog != null) {
            editGroupDialog.dismiss();
            editGroupDialog = null;
        }

        editGroupDialog = BookmarksGroupDialogFragment.newInstance(getString(R.string.edit_group), getString(R.string.title),
                groupToEdit, new BookmarksGroupDialogFragment.GroupNameListener() {
                    @Override
                    public String onGroupNamed(String name, String text) {
                        // A blank name or text leaves the group unchanged; otherwise the
                        // repository is updated and the title is changed in place on the bookmarks
                        // page without waiting for a reload. The listener's return value is null
                        // in both cases.
                        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(name)) {
                            App.instance.get().pushManager.setBookmarksGroup(name, text);
                            mainLayout.getBookmarksView().updateTitle(name, text);
                        }


                        return null;
                    }
                });

        // The same fragment tag is used for the edit and the new-group dialog.
        editGroupDialog.show(getSupportFragmentManager(), "SimpleEditTextDialog");

    }

    /**
     * Same type dispatch as openBookmark, plus addRecent so the reopened record is written to
     * recent again.
     */
    private void openRecent(RecentRecord record) {
        if (record != null) {
            if (record.objectType == 1) {
                infoView.pushDrug(record.objectId, record.objectStrId);
            } else if (record.objectType == 2) {
                infoView.pushMolecule(record.objectId, record.title, record.objectStrId);
            }

            App.instance.get().pushManager.addRecent(record);
            mainLayout.getSearchView().hideKeyboard();
            infoView.postDelayed(showInfoRunnable, 200L);
        }
    }

    /**
     * Serves both search page and stack view selections. A null item still saves the current
     * search text to history, but opens nothing and skips the keyboard and slide-in steps.
     */
    private void openSearchItem(SearchItem item) {
        if (item != null) {
            // The analytics event fires only when the prefs manager's first-click check returns
            // true; any type other than 1 is logged as "molecule", so type 2 gives "molecule".
            if (PrefsManager.getInstance().consumeFirstClickTracking()) {
                String type = item.objectType == 1 ? "drug" : "molecule";
                logSearchClick(type, item.title);
            }
            if (item.objectType == 1) {
                infoView.pushDrug(item.objectId, item.objectStrId);
            } else if (item.objectType == 2) {
                infoView.pushMolecule(item.objectId, item.title, item.objectStrId);
            }


            // The recent record copies id, string id, title, type and number from the item, enough
            // for openRecent to reopen it later.
            RecentRecord recent = new RecentRecord();
            recent.objectId = item.objectId;
            recent.objectStrId = item.objectStrId;
            recent.title = item.title;
            recent.objectType = item.objectType;
            recent.number = item.number;
            App.instance.get().pushManager.addRecent(recent);
        }


        // History is written on every call and takes the search box text at this moment, not the
        // item's title.
        App.instance.get().pushManager.addSearchHistory(mainLayout.getSearchView().getSearchText());

        if (item != null) {
            mainLayout.getSearchView().hideKeyboard();
            infoView.postDelayed(showInfoRunnable, 200L);
        }
    }

    private void logSearchClick(String itemType, String itemTitle) {
        Bundle params = new Bundle();
        params.putString("type", itemType);
        params.putString("title", itemTitle);
        // Type and title go as string parameters of a single event.
        analytics.logEvent("search_results_first_click", params);
    }

    @Override
    public void onSkuDetails(int responseCode, List<com.android.billingclient.api.SkuDetails> skuDetails) {
        // ignore
    }

    @Override
    public void onPurchasesChanged() {
        // Either check logs the pending source; only hasPurchase goes on to change the interface,
        // so an order id match alone just logs and clears the tag.
        if (SubscriptionManager.getInstance().hasPurchase() || SubscriptionManager.getInstance().isOrderIdMatched()) {
            try {
                Log.d("Subscriptions", "updateUi '" + pendingSubscriptionText + "'");
                // Errors while logging are swallowed so the interface updates below still run.
                if (!TextUtils.isEmpty(pendingSubscriptionText)) {
                    AnalyticsLogger.logSubscription(pendingSubscriptionText);
                    pendingSubscriptionText = "";
                }
            } catch (Exception ignored) {
            }

            if (SubscriptionManager.getInstance().hasPurchase()) {
                // Ads are hidden on the settings page only when that page exists.
                if (mainLayout.getSettingsView() != null) {
                    mainLayout.getSettingsView().hideAds();
                }
                // Ad rows are dropped from the stored search list.
                App.instance.get().pushManager.refreshSearchResult();
                infoView.reflow();
                // The onboarding overlay is removed only if still shown; clearing the field stops
                // a second callback from removing it again.
                if (onBoardingView != null) {
                    mainLayout.removeView(onBoardingView);
                    onBoardingView = null;
                }
            }
        }
    }

    /**
     * Runs at the end of onCreate and on theme change. Only the search and settings branches
     * recolor the tab row; if another page is showing, tab colors stay as they are and only the
     * background, shadow and page themes are refreshed.
     */
    private void refreshTabColors() {

        // Theme value 2 clears the light status bar flag; every other value sets it.
        if (ScreenMetrics.defaultTheme == 2) {
            clearLightStatusBar();
        } else {
            setLightStatusBar();
        }

        if (mainLayout.getSearchView().getVisibility() == View.VISIBLE) {
            mainLayout.getSearchTextLayoutView().setTextColor(ThemeResources.getTabColor(true));
            mainLayout.getRecentTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
            mainLayout.getBookmarksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
            // The reference-book tab only gets a click handler while the prefs manager is not
            // initialized, so its label and icon are recolored only then too.
            if (!PrefsManager.getInstance().isInitialized()) {
                mainLayout.getRefBooksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
            }
            mainLayout.getSettingsTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
            mainLayout.getShowSearchImageView().setColorFilter(ThemeResources.getTabColor(true));
            mainLayout.getShowRecentImageView().setColorFilter(ThemeResources.getTabColor(false));
            mainLayout.getShowBookmarksImageView().setColorFilter(ThemeResources.getTabColor(false));
            if (!PrefsManager.getInstance().isInitialized()) {
                mainLayout.getShowRefBooksImageView().setColorFilter(ThemeResources.getTabColor(false));
            }
            mainLayout.getShowSettingsImageView().setColorFilter(ThemeResources.getTabColor(false));
        } else if (mainLayout.getSettingsView().getVisibility() == View.VISIBLE) {
            mainLayout.getSearchTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
            mainLayout.getRecentTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
            mainLayout.getBookmarksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
            if (!PrefsManager.getInstance().isInitialized()) {
                mainLayout.getRefBooksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
            }
            mainLayout.getSettingsTextLayoutView().setTextColor(ThemeResources.getTabColor(true));
            mainLayout.getShowSearchImageView().setColorFilter(ThemeResources.getTabColor(false));
            mainLayout.getShowRecentImageView().setColorFilter(ThemeResources.getTabColor(false));
            mainLayout.getShowBookmarksImageView().setColorFilter(ThemeResources.getTabColor(false));
            if (!PrefsManager.getInstance().isInitialized()) {
                mainLayout.getShowRefBooksImageView().setColorFilter(ThemeResources.getTabColor(false));
            }
            mainLayout.getShowSettingsImageView().setColorFilter(ThemeResources.getTabColor(true));
        }

        mainLayout.setBackgroundColor(ThemeResources.getBorderColor());
        // Rebuilt rather than reused because the shadow color comes from the current theme.
        mainLayout.getShadowView().setBackground(createShadowDrawable());
        mainLayout.getSearchView().applyTheme();
        mainLayout.getHomeView().refreshTheme();
        mainLayout.getBookmarksView().refreshColors();
        mainLayout.getReferenceBooksView().applyTheme();
        infoView.onShown();
    }


    private void clearLightStatusBar() {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so older versions skip the change;
        // the AND with its complement keeps every other flag.
        if (Build.VERSION.SDK_INT >= 23) {
            View decorView = getWindow().getDecorView();
            // clears the light status bar flag
            int flags = decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * With the initialized flag set and no purchase, a fourth group is refused: three stored
     * groups open the limit alert, whose positive button leads to subscriptions, while two groups
     * go on to the name dialog.
     */
    private void showNewGroupDialog() {
        if (PrefsManager.getInstance().isInitialized()) {
            if (App.instance.get().pushManager.getBookmarksGroups().size() >= 3 && !SubscriptionManager.getInstance().hasPurchase()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Новая группа");
                builder.setMessage("В бесплатной версии можно добавить не более 3 групп.\nТакже Вы можете удалить старые группы, чтобы создать новые.");
                builder.setNegativeButton("Закрыть", null);
                builder.setPositiveButton("Условия", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSubscriptions("bookmarks_add_group", "lifetime_2019.11");
                    }
                });
                builder.show();
                return;
            }
        }
        if (editGroupDialog != null) {
            editGroupDialog.dismiss();
            editGroupDialog = null;
        }

        editGroupDialog = BookmarksGroupDialogFragment.newInstance(getString(R.string.new_group), getString(R.string.title),
                null, new BookmarksGroupDialogFragment.GroupNameListener() {
                    @Override
                    public String onGroupNamed(String groupName, String msg) {
                        // Blank input is ignored; after saving, the bookmarks page scrolls to its
                        // top. The return value is always null.
                        if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(groupName)) {
                            App.instance.get().pushManager.setBookmarksGroup(groupName, msg);
                            mainLayout.getBookmarksView().scrollToTop();
                        }
                        return null;
                    }
                });
        editGroupDialog.show(getSupportFragmentManager(), "SimpleEditTextDialog");
    }

    /**
     * Vertical gradient from the theme's shadow color at the bottom to 0, fully transparent, at
     * the top; a new drawable is built on each call so a theme change shows up.
     */
    public static GradientDrawable createShadowDrawable() {
        int[] shadowColors = new int[]{ThemeResources.getShadowColor(), 0};
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
    }

    @Override
    public void onBackPressed() {
        // Before any branch, the search page scrolls to the top and the settings review block
        // refreshes, so these run even when Back only closes an overlay.
        if (mainLayout != null) {
            Log.d("review", "onBackPressed");
            mainLayout.getSearchView().scrollToTop();
            mainLayout.getSettingsView().refreshReview();
        }
        // A shown subscriptions overlay consumes the Back press before anything else.
        if (subscriptionsView != null) {
            mainLayout.removeView(subscriptionsView);
            subscriptionsView = null;
            return;
        }

        // With stack pages shown, the stack first tries to go back itself; when handleBackPress
        // returns false the whole stack slides out, and it is cleared only once the animation ends
        // so its pages stay visible while sliding.
        if (infoView.getVisibility() == View.VISIBLE && infoView.getInfoChildCount() > 0) {
            if (!infoView.handleBackPress()) {
                SlideAnimations.slideOut(infoView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        infoView.clearStack();
                        super.onAnimationEnd(animation);
                    }
                });
            }
            return;
        }

        if (mainLayout.getBookmarksView().getVisibility() == View.VISIBLE) {
            // A true result means an open group was closed back to the group list, which consumes
            // the press.
            if (mainLayout.getBookmarksView().clearGroup()) {
                return;
            }
        }

        // While the search page is visible, Back toggles search and returns, so the default
        // handling below is reached only from other pages.
        if (mainLayout.getSearchView().getVisibility() == View.VISIBLE) {
            mainLayout.getSearchView().toggleSearch();
            return;
        }

        // Default handling from the base activity.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the layout, then wires listeners and tab handlers, then adds overlays in order:
        // stack view, what's new, onboarding; each later child is drawn over the earlier ones.
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        mainLayout = new BottomNavLayout(this, shareListener, searchEmptyListener);
        setContentView(mainLayout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mainLayout.getShadowView().setBackground(createShadowDrawable());

        mainLayout.getHomeView().setListener(recentListener);
        mainLayout.getBookmarksView().setListener(bookmarksListener);
        mainLayout.getSearchView().setListener(searchListener);
        // Search is the starting tab; recent and bookmarks start hidden.
        mainLayout.getSearchView().setVisibility(View.VISIBLE);
        mainLayout.getHomeView().setVisibility(View.GONE);
        mainLayout.getBookmarksView().setVisibility(View.GONE);

        // These fixed colors are replaced by refreshTabColors at the end of onCreate, since the
        // search page is visible by then.
        mainLayout.getShowSearchImageView().setColorFilter(0xff1a73e8);
        mainLayout.getSearchTextLayoutView().setTextColor(0xff1a73e8);

        // Each tab handler highlights its own label and icon with getTabColor(true), dims the
        // others with false, and shows only its own page.
        mainLayout.getShowSearchImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainLayout.getSearchTextLayoutView().setTextColor(ThemeResources.getTabColor(true));
                mainLayout.getRecentTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getBookmarksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getRefBooksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                }
                mainLayout.getSettingsTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getShowSearchImageView().setColorFilter(ThemeResources.getTabColor(true));
                mainLayout.getShowRecentImageView().setColorFilter(ThemeResources.getTabColor(false));
                mainLayout.getShowBookmarksImageView().setColorFilter(ThemeResources.getTabColor(false));
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getShowRefBooksImageView().setColorFilter(ThemeResources.getTabColor(false));
                }
                mainLayout.getShowSettingsImageView().setColorFilter(ThemeResources.getTabColor(false));

                mainLayout.getHomeView().setVisibility(View.GONE);
                mainLayout.getBookmarksView().setVisibility(View.GONE);
                mainLayout.getSearchView().setVisibility(View.VISIBLE);
                mainLayout.getSearchView().scrollToTop();
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getReferenceBooksView().setVisibility(View.GONE);
                }
                mainLayout.getSettingsView().setVisibility(View.GONE);
            }
        });

        mainLayout.getShowRecentImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainLayout.getSearchTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getRecentTextLayoutView().setTextColor(ThemeResources.getTabColor(true));
                mainLayout.getBookmarksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getRefBooksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                }
                mainLayout.getSettingsTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getShowSearchImageView().setColorFilter(ThemeResources.getTabColor(false));
                mainLayout.getShowRecentImageView().setColorFilter(ThemeResources.getTabColor(true));
                mainLayout.getShowBookmarksImageView().setColorFilter(ThemeResources.getTabColor(false));
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getShowRefBooksImageView().setColorFilter(ThemeResources.getTabColor(false));
                }
                mainLayout.getShowSettingsImageView().setColorFilter(ThemeResources.getTabColor(false));

                mainLayout.getHomeView().setVisibility(View.VISIBLE);
                mainLayout.getBookmarksView().setVisibility(View.GONE);
                mainLayout.getSearchView().setVisibility(View.GONE);
                mainLayout.getReferenceBooksView().setVisibility(View.GONE);
                mainLayout.getSettingsView().setVisibility(View.GONE);
                // The recent list is re-read from the repository on every switch to this tab.
                mainLayout.getHomeView().setData(App.instance.get().pushManager.getRecentRecords());

                mainLayout.getSearchView().hideKeyboard();
            }
        });

        mainLayout.getShowBookmarksImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainLayout.getSearchTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getRecentTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getBookmarksTextLayoutView().setTextColor(ThemeResources.getTabColor(true));
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getRefBooksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                }
                mainLayout.getSettingsTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getShowSearchImageView().setColorFilter(ThemeResources.getTabColor(false));
                mainLayout.getShowRecentImageView().setColorFilter(ThemeResources.getTabColor(false));
                mainLayout.getShowBookmarksImageView().setColorFilter(ThemeResources.getTabColor(true));
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getShowRefBooksImageView().setColorFilter(ThemeResources.getTabColor(false));
                }
                mainLayout.getShowSettingsImageView().setColorFilter(ThemeResources.getTabColor(false));

                mainLayout.getHomeView().setVisibility(View.GONE);
                mainLayout.getBookmarksView().setVisibility(View.VISIBLE);
                mainLayout.getSearchView().setVisibility(View.GONE);
                mainLayout.getReferenceBooksView().setVisibility(View.GONE);
                mainLayout.getSettingsView().setVisibility(View.GONE);

                mainLayout.getSearchView().hideKeyboard();
            }
        });

        // Registered only when not initialized, so the inner initialized check in this handler
        // always passes.
        if (!PrefsManager.getInstance().isInitialized()) {
            mainLayout.getShowRefBooksImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainLayout.getSearchTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                    mainLayout.getRecentTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                    mainLayout.getBookmarksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                    if (!PrefsManager.getInstance().isInitialized()) {
                        mainLayout.getRefBooksTextLayoutView().setTextColor(ThemeResources.getTabColor(true));
                    }
                    mainLayout.getSettingsTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                    mainLayout.getShowSearchImageView().setColorFilter(ThemeResources.getTabColor(false));
                    mainLayout.getShowRecentImageView().setColorFilter(ThemeResources.getTabColor(false));
                    mainLayout.getShowBookmarksImageView().setColorFilter(ThemeResources.getTabColor(false));
                    mainLayout.getShowRefBooksImageView().setColorFilter(ThemeResources.getTabColor(true));
                    mainLayout.getShowSettingsImageView().setColorFilter(ThemeResources.getTabColor(false));

                    mainLayout.getHomeView().setVisibility(View.GONE);
                    mainLayout.getBookmarksView().setVisibility(View.GONE);
                    mainLayout.getSearchView().setVisibility(View.GONE);
                    mainLayout.getReferenceBooksView().setVisibility(View.VISIBLE);
                    mainLayout.getSettingsView().setVisibility(View.GONE);

                    mainLayout.getSearchView().hideKeyboard();
                }
            });
        }
        mainLayout.getShowSettingsImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainLayout.getSearchTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getRecentTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                mainLayout.getBookmarksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getRefBooksTextLayoutView().setTextColor(ThemeResources.getTabColor(false));
                }
                mainLayout.getSettingsTextLayoutView().setTextColor(ThemeResources.getTabColor(true));
                mainLayout.getShowSearchImageView().setColorFilter(ThemeResources.getTabColor(false));
                mainLayout.getShowRecentImageView().setColorFilter(ThemeResources.getTabColor(false));
                mainLayout.getShowBookmarksImageView().setColorFilter(ThemeResources.getTabColor(false));
                if (!PrefsManager.getInstance().isInitialized()) {
                    mainLayout.getShowRefBooksImageView().setColorFilter(ThemeResources.getTabColor(false));
                }
                mainLayout.getShowSettingsImageView().setColorFilter(ThemeResources.getTabColor(true));


                mainLayout.getHomeView().setVisibility(View.GONE);
                mainLayout.getBookmarksView().setVisibility(View.GONE);
                mainLayout.getSearchView().setVisibility(View.GONE);
                mainLayout.getReferenceBooksView().setVisibility(View.GONE);
                mainLayout.getSettingsView().setVisibility(View.VISIBLE);
                // Opening settings also refreshes its review block, as Back does.
                mainLayout.getSettingsView().refreshReview();

                mainLayout.getSearchView().hideKeyboard();
            }
        });


        // Added to the layout after the pages so it lies above them, and built before
        // refreshTabColors, which calls onShown on it.
        infoView = new SearchStackView(this, stackCallback);
        infoView.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.addView(infoView);
        refreshTabColors();

        // Shown when prefs allow it; its button disables it for later launches and removes it.
        if (PrefsManager.canShowWhatsNew()) {
            whatsNewView = (WhatsNewView) LayoutInflater.from(this).inflate(R.layout.view_whatsnew, null);
            whatsNewView.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            whatsNewView.setListener(new WhatsNewView.OnButtonClickListener() {
                @Override
                public void onButtonClick() {
                    PrefsManager.getInstance().disableWhatsNew();
                    mainLayout.removeView(whatsNewView);
                }
            });
            mainLayout.addView(whatsNewView);
        }

        // Shown only when prefs allow it and nothing is purchased; it is added after the what's
        // new overlay, so it lies on top of it.
        if (PrefsManager.canShowOnboarding() && !SubscriptionManager.getInstance().hasPurchase()) {
            onBoardingView = (OnBoardingView) LayoutInflater.from(this).inflate(R.layout.view_onboarding, null);
            onBoardingView.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            onBoardingView.setListener(new OnBoardingView.OnboardingListener() {
                @Override
                public void onStartClicked() {
                    PrefsManager.getInstance().disableOnboarding();
                    mainLayout.removeView(onBoardingView);
                }
            });
            mainLayout.addView(onBoardingView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed so its fragment does not outlive the activity; the field is left
        // set.
        if (editGroupDialog != null) {
            editGroupDialog.dismiss();
        }

        mainLayout.refreshBookmarks();
        infoView.onHidden();
        // Ads are switched off through the shared ads config when this activity is destroyed.
        AdsConfig.setAdsEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the following onResume see a new drug_id extra.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        infoView.onResumed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SubscriptionManager.getInstance().disconnect();
        infoView.refresh();


        // A drug_id extra opens that drug by string id, with -1 as the numeric id; setIntent(null)
        // afterwards stops later resumes from opening it again.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("drug_id")) {
            // Leaves the requested id as a breadcrumb in crash reports.
            Crashlytics.log("onResume drugId " + getIntent().getExtras().getString("drug_id"));
            final String drugId = getIntent().getExtras().getString("drug_id");
            infoView.pushDrug(-1, drugId);
            mainLayout.getSearchView().hideKeyboard();
            infoView.postDelayed(showInfoRunnable, 200L);
            setIntent(null);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        infoView.dismissFeedbacks();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repository updates made while stopped were not delivered, so the recent list and the
        // current bookmark group are reloaded directly here.
        App.instance.get().pushManager.addListener(dataListener);
        mainLayout.getHomeView().setData(App.instance.get().pushManager.getRecentRecords());
        mainLayout.getBookmarksView().setBookmarksGroup(mainLayout.getBookmarksView().getBookmarksGroup());
        SubscriptionManager.getInstance().addListener(this);

        // When offline, the connection state update is posted to the layout and runs on the main
        // thread after this start pass.
        if (!App.instance.get().pushManager.isNetworkOnline()) {
            mainLayout.post(new Runnable() {
                @Override
                public void run() {
                    ConnectivityReceiver.updateConnectionState(MainActivity.this);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart, so neither the repository nor the subscription manager calls back into
        // a stopped activity.
        App.instance.get().pushManager.removeListener(dataListener);
        SubscriptionManager.getInstance().removeListener(this);
    }

    private void setLightStatusBar() {
        if (Build.VERSION.SDK_INT >= 23) {
            View decorView = getWindow().getDecorView();
            // OR adds the light status bar flag and keeps all other flags; like
            // clearLightStatusBar it is skipped before API 23.
            int flags = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
}
