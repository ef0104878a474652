/*
 * Shows one ATC group as a screen with a toolbar title and two tabbed pages in a ViewPager. The
 * first page is an AtcDrugsView with every drug, and the second is a GroupedDrugList grouped by
 * release form. The constructor lays out the views, registers eventListener with the app's
 * pushManager and then requests the group with loadAtcInfo. Results return through onAtcDrugs and
 * onAtcDrugsByForm, which drop other groups' ids and forward the data to the matching page.
 * refreshDelayed lets the owner re-run the first page's purchase check.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.telrira.drugs.App;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.RefItemsSearchResult;
import ru.telrira.drugs.model.SearchResult;
import ru.telrira.drugs.support.DrugRepository;
import ru.telrira.drugs.util.ThemeResources;
import ru.telrira.drugs.view.ViewHelper;

public class MoleculeInfoView extends DrugFrame {
    private DrugFrame.DrugActionListener listener;
    /**
     * Id requested from pushManager, also used to ignore callbacks that carry another group's id.
     */
    private int groupId;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AtcDrugsView atcView;
    private GroupedDrugList formView;
    private View bottomShadow;

    private InfoPagerAdapter pagerAdapter;

    /**
     * The title is groupName and atcName joined by a space, and it can wrap to at most two lines.
     */
    public MoleculeInfoView(@NonNull Context context, int groupId, String groupName, String atcName, final DrugFrame.DrugActionListener listener) {
        super(context);

        this.groupId = groupId;
        this.listener = listener;

        // Must run before any use of toolbar or viewPager below, because it creates them.
        initViews();

        TextView title = createTitleView();
        title.setText(groupName + " " + atcName);

        // The custom TextView is added as a child of the toolbar instead of using setTitle, so the
        // title colours set below do not style it.
        toolbar.addView(title);

        toolbar.setTitleTextColor(ThemeResources.getPrimaryColor());
        toolbar.setSubtitleTextColor(ThemeResources.getHeaderColor());

        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        // Back navigation reports this view through onViewClicked. The listener is used here
        // without a null check, unlike in AtcDrugsView.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onViewClicked(MoleculeInfoView.this);
            }
        });

        // The adapter starts with no pages; setPages supplies both pages once they exist.
        pagerAdapter = new InfoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // Both pages share this screen's listener, so drug taps and link opens reach the same
        // receiver.
        atcView = new AtcDrugsView(getContext(), listener);
        formView = new GroupedDrugList(getContext(), "Формы выведенные из продажи", "atc_drugs_by_form", listener);

        // Registered before loadAtcInfo so that results delivered by that load are not missed.
        App.instance.get().pushManager.addListener(eventListener);
        App.instance.get().pushManager.loadAtcInfo(this.groupId);

        // The order must match getPageTitle: index 0 is the list of all drugs and index 1 is the
        // by-form grouping.
        ArrayList<View> pages = new ArrayList<>();
        pages.add(atcView);
        pages.add(formView);
        pagerAdapter.setPages(pages);

    }

    private TextView createTitleView() {
        // Two-line title ending in an ellipsis, placed at the left and centred vertically inside
        // the toolbar.
        TextView view = new TextView(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        view.setLayoutParams(lp);
        view.setPadding(ScreenMetrics.dpToPx(0), ScreenMetrics.dpToPx(4), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(4));
        view.setSingleLine(false);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);

        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setTextColor(ThemeResources.getShadowColor());
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        return view;
    }

    /**
     * The children are stacked by top margins inside a FrameLayout: the toolbar at the top, the
     * 40dp tabs below it, and the pager and bottom shadow below the tabs. Example: toolbarHeight
     * 168px and 40dp = 120px give the pager a top margin of 288px, plus the status bar height on
     * API 21 and later.
     */
    private void initViews() {
        setClickable(true);
        setBackgroundColor(ThemeResources.getBorderColor());
        setFitsSystemWindows(true);
        toolbar = new Toolbar(getContext());
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));

        toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        toolbar.setSubtitleTextColor(0xff388e3c);

        toolbar.setTitleMarginEnd(ScreenMetrics.dpToPx(48));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenMetrics.toolbarHeight);

        // All four top-margin checks add statusBarHeight under the same API condition; they must
        // change together or the layers will overlap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lp.topMargin = ScreenMetrics.statusBarHeight;
        }

        toolbar.setLayoutParams(lp);

        addView(toolbar);

        tabLayout = new TabLayout(getContext());
        tabLayout.setTabTextColors(ThemeResources.getStrokeColor(), ThemeResources.getShadowColor());
        tabLayout.setSelectedTabIndicatorColor(ThemeResources.getPrimaryColor());

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        FrameLayout.LayoutParams tabLayoutLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                ScreenMetrics.dpToPx(40));

        tabLayoutLp.topMargin = ScreenMetrics.toolbarHeight;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tabLayoutLp.topMargin += ScreenMetrics.statusBarHeight;
        }

        tabLayout.setLayoutParams(tabLayoutLp);
        addView(tabLayout);

        viewPager = new ViewPager(getContext());

        FrameLayout.LayoutParams viewPagerLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        viewPagerLp.topMargin = ScreenMetrics.toolbarHeight + ScreenMetrics.dpToPx(40);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPagerLp.topMargin += ScreenMetrics.statusBarHeight;
        }

        viewPager.setLayoutParams(viewPagerLp);

        addView(viewPager);

        // Creates one tab per adapter page, with labels taken from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // 4dp gradient strip at the pager's top edge. It is added last, so it is drawn over the
        // pager content.
        bottomShadow = new FrameLayout(getContext());
        FrameLayout.LayoutParams bottomShadowLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ScreenMetrics.dpToPx(4));

        bottomShadowLp.topMargin = ScreenMetrics.toolbarHeight + ScreenMetrics.dpToPx(40);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bottomShadowLp.topMargin += ScreenMetrics.statusBarHeight;
        }
        bottomShadow.setLayoutParams(bottomShadowLp);

        bottomShadow.setBackground(ViewHelper.createBottomGradient());

        addView(bottomShadow);

    }

    public void refreshDelayed() {
        // new Handler() binds to the calling thread's Looper, so refresh runs on that thread after
        // 300 ms. Any exception from refresh is caught and ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    atcView.refresh();
                } catch (Exception e) {
                }
            }
        }, 300);
    }


    /**
     * Wraps each page in a new FrameLayout on every instantiation. containers remembers the last
     * wrapper per position, so the old wrapper can release the page before it is added again.
     */
    private class InfoPagerAdapter extends PagerAdapter {

        private HashMap<Integer, FrameLayout> containers = new HashMap<>();
        private ArrayList<View> pages = new ArrayList<>();

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by identity against the wrapper returned from instantiateItem, not against
            // the page itself.
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles: "Все" (all) for position 0, "По форме выпуска" (by release form) for
            // position 1, and empty for any other position.
            if(0 == position)
                return "Все";
            else if(1 == position)
                return "По форме выпуска";
            else
                return "";
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            // A View can have only one parent, so re-adding the page without detaching it from the
            // previous wrapper would throw.
            if (containers.containsKey(position)) {
                containers.get(position).removeAllViews();
            }

            FrameLayout containerItem = new FrameLayout(getContext());

            container.addView(containerItem);
            containers.put(position, containerItem);

            View page = pages.get(position);
            page.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            containerItem.addView(page);

            return containerItem;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes only the wrapper; the page stays inside it until the next instantiateItem
            // for that position clears it.
            container.removeView((View) object);
        }

        public void setPages(ArrayList<View> pages) {
            // The adapter holds the caller's list reference; notifyDataSetChanged makes the pager
            // and tabs read the new count.
            this.pages = pages;
            notifyDataSetChanged();
        }
    }

        /**
         * Instance initializers run before the constructor body, so this listener already exists
         * when the constructor passes it to addListener. Only the ATC drug callbacks forward data;
         * onSearchResult just logs a count, and the other callbacks are empty.
         */
        private DrugRepository.DrugsListener eventListener = new DrugRepository.DrugsListener() {

            @Override
            public void onInitialized() {

            }

            @Override
            public void onRecentLoaded() {

            }

            @Override
            public void onBookmarksLoaded() {

            }

            @Override
            public void onSearchHistoryLoaded() {

            }

            @Override
            public void onBookmarksGroupsLoaded() {

            }

            @Override
            public void onBookmarksGroupChanged(String key, String value) {

            }

            @Override
            public void onSearchResult(SearchResult searchResult) {
                Log.d("MoleculeInfoView", "search result - " + searchResult.items.size());
            }

            @Override
            public void onSearchResultUpdated() {

            }

            @Override
            public void onHomeopathySearchResult(SearchResult searchResult) {

            }

            @Override
            public void onFtgSearchResult(RefItemsSearchResult searchResult) {

            }

            @Override
            public void onMkb102017SearchResult(RefItemsSearchResult searchResult) {

            }

            @Override
            public void onAtcSearchResult(RefItemsSearchResult searchResult) {

            }

            @Override
            public void onDrugInfo(Drug drug) {

            }

            @Override
            public void onInstructionChanged(InstructionState state) {

            }

            @Override
            public void onPdfDownloadProgress(PdfFile pdfFile) {

            }

            @Override
            public void onPdfDownloadFailed(PdfFile pdfFile) {

            }

            @Override
            public void onPdfDownloadSuccess(PdfFile pdfFile) {

            }

            @Override
            public void onMkb10Items(String refName, ArrayList<RefBookItem> items) {

            }

            @Override
            public void onFtgItems(ArrayList<RefBookItem> items) {

            }

            @Override
            public void onAtcItems(String refName, ArrayList<RefBookItem> items) {

            }

            @Override
            public void onHomeopathyDrugs(ArrayList<Drug> drugs) {

            }

            @Override
            public void onMoleculeDrugs(int group_id, ArrayList<Drug> drugs) {

            }

            @Override
            public void onDrugsByMolecule(int group_id, LinkedHashMap<String, ArrayList<Drug>> items) {

            }

            @Override
            public void onDrugsByFtg(int group_id, LinkedHashMap<String, ArrayList<Drug>> items) {

            }

            @Override
            public void onDrugsByForm(int group_id, LinkedHashMap<String, ArrayList<Drug>> items) {

            }

            @Override
            public void onFtgDrugs(int group_id, ArrayList<Drug> drugs) {

            }

            @Override
            public void onFtgDrugsByMolecule(int group_id, LinkedHashMap<String, ArrayList<Drug>> items) {

            }

            @Override
            public void onFtgDrugsByForm(int group_id, LinkedHashMap<String, ArrayList<Drug>> items) {

            }

            @Override
            public void onAtcDrugs(int group_id, ArrayList<Drug> drugs) {
                // drugs by atc
                if (groupId == group_id) {
                    if (atcView != null) {
                        atcView.onDrugsLoaded(group_id, drugs);
                    }
                }
            }

            @Override
            public void onAtcDrugsByForm(int group_id, LinkedHashMap<String, ArrayList<Drug>> items) {
                // The form-grouped map is passed whole to the second page together with its group
                // id.
                if (groupId == group_id) {
                    if (formView != null) {
                        formView.setGroups(group_id, items);
                    }
                }
            }
        };
    }
