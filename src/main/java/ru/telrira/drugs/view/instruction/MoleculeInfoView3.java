/*
 * Shows the drugs for one molecule as four swipeable pages under a tab strip: one flat list and
 * three grouped lists. The constructor first builds the toolbar, tabs, pager and divider in
 * setupViews, then creates the page views, registers a repository listener and asks pushManager to
 * load the molecule's drugs. Repository callbacks carry a request id, and only those matching this
 * view's requestId are passed to the matching page. An optional loading overlay is added last, and
 * reload refreshes the flat list after a short delay.
 */
package ru.telrira.drugs.view.instruction;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import com.google.android.material.tabs.TabLayout;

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
import ru.telrira.drugs.view.LoadingView;
import ru.telrira.drugs.view.ViewHelper;

/**
 * Full-screen frame stacked over other content; its children are placed by top margins inside the
 * FrameLayout, not by a linear layout.
 */
public class MoleculeInfoView3 extends DrugFrame {

    private DrugFrame.DrugActionListener closeListener;
    private Toolbar               toolbar;
    private TabLayout             tabLayout;
    private ViewPager             viewPager;
    private View                  divider;
    private PageAdapter           pagerAdapter;
    private MoleculeDrugsView     allDrugsView;
    private GroupedDrugList       drugsByMolecule;
    private GroupedDrugList       drugsByForm;
    private GroupedDrugList       drugsByFtg;
    private LoadingView           overlay;

    /**
     * Id passed to loadMoleculeDrugs and compared with every incoming list callback; a callback
     * carrying id 7 while this view holds 5 is dropped, so results of another request never reach
     * these pages.
     */
    private int requestId;
    private String moleculeName;

    /**
     * Only four callbacks act (molecule, form, FTG grouping and the flat molecule list) and
     * onSearchResult only logs; every other callback is left empty.
     */
    private DrugRepository.DrugsListener resultListener = new DrugRepository.DrugsListener() {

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
        public void onBookmarksGroupsLoaded() {

        }

        @Override
        public void onBookmarksGroupChanged(String groupId, String groupName) {

        }

        @Override
        public void onSearchResult(SearchResult result) {
            // Logs the item count only; the pages are not changed by a search result.
            Log.d("MoleculeInfoView", "search result - " + result.items.size());
        }

        @Override
        public void onInstructionChanged(InstructionState state) {

        }

        @Override
        public void onDrugInfo(Drug drug) {

        }

        @Override
        public void onDrugsByMolecule(int requestId, LinkedHashMap<String, ArrayList<Drug>> items) {
            // Each grouped callback follows the same rule: the id must equal this view's requestId
            // and the target page must exist before its groups are replaced.
            if(MoleculeInfoView3.this.requestId==requestId && drugsByMolecule!=null){
                drugsByMolecule.setGroups(requestId,items);
            }
        }

        @Override
        public void onDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> items) {
            if(MoleculeInfoView3.this.requestId==requestId && drugsByForm!=null){
                drugsByForm.setGroups(requestId,items);
            }
        }

        @Override
        public void onDrugsByFtg(int requestId, LinkedHashMap<String, ArrayList<Drug>> items) {
            if(MoleculeInfoView3.this.requestId==requestId && drugsByFtg!=null){
                drugsByFtg.setGroups(requestId,items);
            }
        }

        @Override
        public void onFtgDrugsByMolecule(int requestId, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onFtgDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onAtcDrugsByForm(int requestId, LinkedHashMap<String, ArrayList<Drug>> items) {

        }

        @Override
        public void onMoleculeDrugs(int requestId, ArrayList<Drug> items) {
            // The flat list page gets the ungrouped result the same way, keyed by the same request
            // id.
            if(MoleculeInfoView3.this.requestId==requestId && allDrugsView!=null){
                allDrugsView.setDrugs(requestId,items);
            }
        }

        @Override
        public void onFtgDrugs(int requestId, ArrayList<Drug> items) {

        }

        @Override
        public void onAtcDrugs(int requestId, ArrayList<Drug> items) {

        }

        @Override
        public void onMkb10Items(String searchKey, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onAtcItems(String searchKey, ArrayList<RefBookItem> items) {

        }

        @Override
        public void onFtgItems(ArrayList<RefBookItem> items) {

        }

        @Override
        public void onHomeopathySearchResult(SearchResult result) {

        }

        @Override
        public void onHomeopathyDrugs(ArrayList<Drug> items) {

        }

        @Override
        public void onPdfDownloadProgress(PdfFile model) {

        }

        @Override
        public void onPdfDownloadFailed(PdfFile model) {

        }

        @Override
        public void onPdfDownloadSuccess(PdfFile model) {

        }

        @Override
        public void onSearchHistoryLoaded() {

        }

        @Override
        public void onFtgSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onAtcSearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onMkb102017SearchResult(RefItemsSearchResult result) {

        }

        @Override
        public void onSearchResultUpdated() {

        }

    };

    /**
     * setupViews must run first because it creates the toolbar that the next lines configure.
     * Tapping the navigation arrow calls closeListener with this view, so closeListener must be
     * non-null by the time the arrow is tapped.
     */
    public MoleculeInfoView3(Context context, int requestId, String title, String moleculeName, boolean showOverlay, DrugFrame.DrugActionListener closeListener) {
        super(context);

        this.requestId = requestId;
        this.moleculeName = moleculeName;
        this.closeListener = closeListener;

        setupViews();
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        toolbar.setSubtitleTextColor(ThemeResources.getHeaderColor());
        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                MoleculeInfoView3.this.closeListener.onViewClicked(MoleculeInfoView3.this);
            }
        });

        // The adapter starts with an empty list, so the pager shows zero pages until setViews
        // supplies them below.
        pagerAdapter = new MoleculeInfoView3.PageAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        // page listener, all callbacks are no-ops
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });


        // The order these pages are added to the list further down decides their tab titles: index
        // 0 gets "Все", 1 "Группы по МНН", 2 "По ФТГ" and 3 "По форме выпуска".
        allDrugsView = new MoleculeDrugsView(getContext(),requestId, title, moleculeName, this.closeListener);
        drugsByMolecule = new GroupedDrugList(getContext(),"Препараты выведенные из продажи","molecule_drugs_by_molecule", this.closeListener);
        drugsByFtg = new GroupedDrugList(getContext(),"Препараты выведенные из продажи","molecule_drugs_by_ftg", this.closeListener);
        drugsByForm = new GroupedDrugList(getContext(),"Формы выведенные из продажи","molecule_drugs_by_form", this.closeListener);

        // The listener is added before the load request, so callbacks delivered for this requestId
        // already find it registered.
        App.instance.get().pushManager.addListener(resultListener);
        App.instance.get().pushManager.loadMoleculeDrugs(requestId,moleculeName);

        ArrayList<View> views = new ArrayList<>();
        views.add(allDrugsView);
        views.add(drugsByMolecule);
        views.add(drugsByFtg);
        views.add(drugsByForm);
        pagerAdapter.setViews(views);

        // Added after all other children, so the FrameLayout draws the overlay on top of the
        // toolbar, tabs and pager; -1 by -1 is MATCH_PARENT in both directions.
        if (showOverlay) {
            overlay = new LoadingView(getContext());
            overlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            addView(overlay);
        }

    }

    /**
     * Builds four stacked children whose top margins add up. With toolbarHeight 56,
     * statusBarHeight 24 on API 21+, and 40 dp converted by dpToPx, the toolbar sits at 24, the
     * tabs at 80, and the pager and divider at 80 plus the converted 40.
     */
    @SuppressWarnings("deprecation")
    private void setupViews() {
        // A clickable root consumes touches, so taps on empty areas do not fall through to views
        // beneath this frame.
        setClickable(true);
        setBackgroundColor(ThemeResources.getBorderColor());
        setFitsSystemWindows(true);

        // toolbar
        toolbar = new Toolbar(getContext());
        // The toolbar popup overlay is dark only when defaultTheme is 2; any other value picks the
        // light overlay.
        toolbar.setPopupTheme(ScreenMetrics.defaultTheme == 2 ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(ScreenMetrics.dpToPx(80));
        toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        toolbar.setSubtitleTextColor(-13070788);
        toolbar.setTitleMarginEnd(ScreenMetrics.dpToPx(48));
        FrameLayout.LayoutParams toolbarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenMetrics.toolbarHeight);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            toolbarLayoutParams.topMargin = ScreenMetrics.statusBarHeight;
        }
        toolbar.setLayoutParams(toolbarLayoutParams);
        addView(toolbar);

        // tab layout
        tabLayout = new TabLayout(getContext());
        tabLayout.setTabTextColors(ThemeResources.getStrokeColor(),ThemeResources.getShadowColor());
        tabLayout.setSelectedTabIndicatorColor(ThemeResources.getPrimaryColor());
        // 0 is TabLayout.MODE_SCROLLABLE, so the four titles keep their natural width and scroll
        // sideways instead of being squeezed.
        tabLayout.setTabMode(0);
        FrameLayout.LayoutParams tabLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScreenMetrics.dpToPx(40));
        tabLayoutParams.topMargin = ScreenMetrics.toolbarHeight;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            tabLayoutParams.topMargin += ScreenMetrics.statusBarHeight;
        }
        tabLayout.setLayoutParams(tabLayoutParams);
        addView(tabLayout);

        // view pager below the tabs
        viewPager = new ViewPager(getContext());
        FrameLayout.LayoutParams viewPagerLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        // The pager starts below both the toolbar and the 40 dp tab strip, so it never sits under
        // either.
        viewPagerLayoutParams.topMargin = ScreenMetrics.toolbarHeight + ScreenMetrics.dpToPx(40);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            viewPagerLayoutParams.topMargin += ScreenMetrics.statusBarHeight;
        }
        viewPager.setLayoutParams(viewPagerLayoutParams);
        addView(viewPager);

        // Attach the view pager to the tab strip
        // note - tabs populated by page adapter titles
        tabLayout.setupWithViewPager(viewPager);

        // four dp gradient divider under the tabs
        divider = new FrameLayout(getContext());
        FrameLayout.LayoutParams dividerLayoutParams = new FrameLayout.LayoutParams(-1, ScreenMetrics.dpToPx(4));
        // Same top margin as the pager and added after it, so the 4 dp gradient is drawn over the
        // pager's top edge rather than pushing it down.
        dividerLayoutParams.topMargin = ScreenMetrics.toolbarHeight + ScreenMetrics.dpToPx(40);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            dividerLayoutParams.topMargin += ScreenMetrics.statusBarHeight;
        }
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackground(ViewHelper.createBottomGradient());
        addView(divider);

    }

    /**
     * Runs 300 ms later on the looper of the calling thread. Any exception from
     * allDrugsView.refresh is ignored.
     */
    public void reload() {
        // A Handler built without a Looper binds to the calling thread, so reload must be called
        // from a thread that has a prepared Looper, normally the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    allDrugsView.refresh();
                } catch (Exception ex) {

                }
            }
        }, 300);
    }

    /**
     * Keeps the four page views alive for the whole life of this frame and wraps each one in a
     * fresh FrameLayout holder whenever the pager asks for that position.
     */
    private class PageAdapter extends PagerAdapter {

        private ArrayList<View> views = new ArrayList<>();
        private HashMap<Integer, FrameLayout> layouts = new HashMap<>();

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the holder it added to the container, so identity with that
            // holder is the correct match.
            return o==view;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles depend only on position; any position past 3 gets an empty title.
            if(0 == position) {
                return "Все";
            }else if(1 == position){
                return "Группы по МНН";
            }else if(2 == position){
                return "По ФТГ";
            }else if(3 == position){
                return "По форме выпуска";
            }
            return  "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A View can have only one parent, so the old holder for this position is emptied
            // first; otherwise adding the same page view to the new holder would throw
            // IllegalStateException.
            if(layouts.containsKey(position)){
                FrameLayout view = layouts.get(position);
                view.removeAllViews();
            }
            FrameLayout newHolder = new FrameLayout(getContext());
            container.addView(newHolder);
            layouts.put(position,newHolder);
            // The page view is taken from the list rather than created here, so its loaded data
            // survives pages being destroyed and recreated while swiping.
            View view = views.get(position);
            view.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
            newHolder.addView(view);
            return newHolder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // Only the holder leaves the container; the page view stays inside it until the next
            // instantiateItem for that position empties the holder.
            container.removeView((View) obj);
        }

        public void setViews(ArrayList<View> views){
            // The given list is kept as is, and notifyDataSetChanged is needed so the pager and
            // the tab strip pick up the new page count.
            this.views = views;
            notifyDataSetChanged();
        }

    }

}
