/*
 * Shows a collapsible list of drugs split into named groups, as a RecyclerView whose adapter works
 * from one flat list of rows. onDrugsByMoleculeLoaded fills that list with one header row per
 * group and, for users without a subscription, one ad row. Tapping a header inserts that group's
 * drug rows right after it, or removes them again, taking the drugs from the stored group map. Ad
 * rows show either a single shared banner view on Huawei devices or a native ad that loads in the
 * background and refreshes the list when it arrives. Tapping a drug row passes its Drug to the
 * callback given to the constructor.
 */
package ru.telrira.drugs.view.activities;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import ja.AdConfig;
import ja.AdConfig2;
import ja.UserSession;

import m8.AdViewFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.telrira.drugs.AppSettings;
import ru.telrira.drugs.Dimens;
import ru.telrira.drugs.model.AdProfile;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.view.DrugItemView2;
import ru.telrira.drugs.view.GroupHeaderView;

public class DrugsByGroupsView extends RecyclerView {

    private DrugsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Group name to its drugs, kept in insertion order; header clicks read it to build drug rows,
     * so it must be set before any header can be expanded.
     */
    private LinkedHashMap<String, ArrayList<Drug>> mGroups;
    private String mFrom;
    /**
     * Label given to a drug row where the list switches between active and non-active drugs.
     */
    private String mActiveTitle;

    private NativeAdLoader nativeAdLoader = null;
    /**
     * Stays null until the loader reports success, and ad rows stay invisible until then.
     */
    private NativeAd mNativeAd = null;
    private AdProfile mAdProfile;
    /**
     * One banner view shared by every ad row on Huawei devices.
     */
    private View mHuaweiBannerView;
    private DrugFormView.DrugFormCallback mListener;

    /**
     * Builds the layout manager and adapter before initAdViews, because the ad load listener
     * notifies mAdapter. When there is no token and no login but hasSubscription() is true, the
     * adapter is detached and the list shows nothing, although mAdapter is still filled by later
     * calls.
     */
    public DrugsByGroupsView(@NonNull Context context, String activeTitle, String from, DrugFormView.DrugFormCallback callback) {
        super(context);
        mFrom = from;
        mActiveTitle = activeTitle;
        mLayoutManager = new LinearLayoutManager(getContext());
        this.setLayoutManager(mLayoutManager);
        mAdapter = new DrugsAdapter();
        this.setAdapter(mAdapter);
        if (TextUtils.isEmpty(UserSession.getInstance().token)
                && TextUtils.isEmpty(UserSession.getInstance().login)
                && UserSession.getInstance().hasSubscription()) {
            this.setAdapter(null);
        }

        initAdViews();

        mListener = callback;
    }

    /**
     * Huawei devices get the shared banner, created once. On other devices a native ad is
     * requested only when there is no subscription and no AdConfig ad profile; the result comes
     * back through the listener.
     */
    private void initAdViews() {
        if (AppSettings.isHuaweiDevice()) {
            if (mHuaweiBannerView == null) {
                mHuaweiBannerView = AdViewFactory.createBannerView(getContext());
            }
        }
        else {
            mAdProfile = AdConfig.getInstance().adProfile;
            if (!(UserSession.getInstance().hasSubscription() || (mAdProfile != null))) {
                nativeAdLoader = new NativeAdLoader(getContext());
                nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                    @Override
                    public void onAdLoaded(@NonNull NativeAd nativeAd) {
                        Log.d("yandex", "native.onAdLoaded");
                        // Stores the ad and rebinds all rows so that ad rows waiting with no ad
                        // pick it up.
                        mNativeAd = nativeAd;
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                        Log.d("yandex", "native.onAdFailedToLoad " + adRequestError);
                    }
                });
                final NativeAdRequestConfiguration nativeAdRequestConfiguration =
                        new NativeAdRequestConfiguration.Builder(AdConfig2.getAdUnitId()).build();

                nativeAdLoader.loadAd(nativeAdRequestConfiguration);
            }
        }
    }

    /**
     * Rebuilds the row list from scratch: one collapsed header per group in map order, with title
     * and groupKey both set to the map key, so drug rows from earlier expansions are dropped. A
     * null map leaves the current list as it is.
     */
    public void onDrugsByMoleculeLoaded(int id, LinkedHashMap<String, ArrayList<Drug>> groups){
        if (groups == null) return;
        mGroups = groups;
        mAdapter.mItems.clear();
        for (Map.Entry<String, ArrayList<Drug>> group : groups.entrySet()) {
            ListItem gItem = new ListItem();
            gItem.viewType = 0;
            gItem.title = group.getKey();
            gItem.groupKey = group.getKey();
            mAdapter.mItems.add(gItem);
        }

        if(!UserSession.getInstance().hasSubscription()) {
            ListItem adItem = new ListItem();
            adItem.hasAd = true;
            adItem.viewType = 2;
            // Where the ad row goes depends on the ad profile. With a profile it becomes the
            // fourth row, or is appended when there are fewer than 4 headers. Without a profile it
            // is appended for up to 5 headers and becomes the fifth row otherwise. For example, 7
            // groups with no profile put the ad at index 4, between the fourth and fifth headers.
            if ((mAdProfile != null)) {
                if (mAdapter.mItems.size() >= 4) {
                    mAdapter.mItems.add(3, adItem);
                }
                else {
                    mAdapter.mItems.add(adItem);
                }
            }
            else {
                if (mAdapter.mItems.size() <= 5) {
                    mAdapter.mItems.add(adItem);
                } else {
                    mAdapter.mItems.add(4, adItem);
                }
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * One row of the flat list. viewType is 0 for a group header, 1 for a drug and 2 for an ad.
     * Drug rows carry their group's key, and title is set only where the active label should
     * appear.
     */
    private class ListItem {
        int viewType;
        String groupKey = "";
        String title = "";
        boolean expanded = false;
        Drug drug;
        boolean lastInGroup = false;
        boolean hasAd = false;
    }

    /**
     * Serves mItems to the RecyclerView. Each row's viewType picks which holder is created, and
     * each holder renders its row in bindItem.
     */
    public class DrugsAdapter extends RecyclerView.Adapter<DrugsAdapter.BaseViewHolder> {

        private ArrayList<ListItem> mItems = new ArrayList<>();

        @Override
        public int getItemCount() {
            if (mItems == null) return 0;
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            Log.d("DrugsList", "onBindViewHolder position = " + position);
            holder.bindItem(mItems.get(position));
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Log.d("DrugsList", "onCreateViewHolder viewType = " + viewType);

            if (viewType == 0) {
                Log.d("DrugsList", "onCreateViewHolder viewType = group");
                GroupHeaderView view = new GroupHeaderView(getContext());
                view.setLayoutParams(new LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT));
                return new GroupViewHolder(view);
            }
            else if (viewType == 2) {
                Log.d("DrugsList", "onCreateViewHolder viewType = ad");

                if (AppSettings.isHuaweiDevice()) {
                    // The shared banner is attached to whichever holder was created last.
                    Dimens.prepare(AdViewFactory.getBannerConfig());
                    // A view can have only one parent, so the shared banner is detached from its
                    // previous holder before it is reused.
                    if (mHuaweiBannerView.getParent() != null) {
                        ((ViewGroup) mHuaweiBannerView.getParent()).removeView(mHuaweiBannerView);
                    }
                    LayoutParams paramsForAdView = new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    mHuaweiBannerView.setLayoutParams(paramsForAdView);
                    return new AdViewHolder(mHuaweiBannerView);
                }
                else {
                    Dimens.dpToPx(364);
                    NativeBannerView adView = new NativeBannerView(getContext());
                    LayoutParams params = new LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
                    adView.setLayoutParams(params);

                    // These margins change the params object already attached to the view, so they
                    // take effect at the next layout.
                    params.topMargin = Dimens.dpToPx(8);
                    params.bottomMargin = Dimens.dpToPx(8);

                    return new AdViewHolder(adView);
                }
            }
            else {
                Log.d("DrugsList", "onCreateViewHolder viewType = drug");
                DrugItemView2 view = new DrugItemView2(getContext());
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                return new DrugViewHolder(view);
            }
        }

        /**
         * Holds a group header. A click toggles the expanded flag stored in the ListItem, not in
         * the holder, so the state survives recycling.
         */
        class GroupViewHolder extends BaseViewHolder {
            ListItem item;
            GroupHeaderView view;
            GroupViewHolder(GroupHeaderView view) {
                super(view);
                this.view = view;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.viewType == 2) return;
                        item.expanded = !item.expanded;
                        // Collapsing removes every drug row whose groupKey equals the header's
                        // title. Title and groupKey are both the map key, so this matches the
                        // group's rows. The rows were inserted as one block right after the
                        // header, so the first match's index plus the match count form one
                        // contiguous range for the removal notice.
                        if (!item.expanded) {
                            int pos = -1;
                            int count = 0;
                            Iterator<ListItem> iterator = outerAdapter().outerView().mAdapter.mItems.iterator();
                            while(iterator.hasNext()) {
                                ListItem item = iterator.next();
                                if ((item.viewType == 1) && (item.groupKey.equals(GroupViewHolder.this.item.title))) {
                                    if (pos == -1) {
                                        pos = mAdapter.mItems.indexOf(item);
                                    }
                                    iterator.remove();
                                    count++;
                                }
                            }
                            mAdapter.notifyItemRangeRemoved(pos, count);
                        }
                        else {
                            // Expanding inserts the group's drug rows directly below the header's
                            // current adapter position, in the order of the group's list.
                            int pos = getAbsoluteAdapterPosition();
                            ArrayList<ListItem> tmp = new ArrayList<>();
                            for (Drug d : mGroups.get(GroupViewHolder.this.item.groupKey)) {
                                ListItem dItem = new ListItem();
                                dItem.title = null;
                                Log.d("DrugsList", "d.nameRu = " + d.nameRu);
                                // The active label goes on the first drug if it is not active, and
                                // on every drug whose is_active differs from the drug before it.
                                // For example, [active, active, inactive] labels only the third,
                                // and [inactive, active] labels both.
                                if (mGroups.get(GroupViewHolder.this.item.groupKey).indexOf(d) == 0) {
                                    if (!d.is_active) {
                                        dItem.title = mActiveTitle;
                                    }
                                } else if (mGroups.get(GroupViewHolder.this.item.groupKey).get(mGroups.get(GroupViewHolder.this.item.groupKey).indexOf(d) - 1).is_active != d.is_active) {
                                    dItem.title = mActiveTitle;
                                }
                                dItem.viewType = 1;
                                dItem.drug = d;
                                dItem.groupKey = GroupViewHolder.this.item.groupKey;
                                tmp.add(dItem);
                            }
                            // Only the final row of the block is flagged, so the drug view can
                            // mark where the group ends.
                            if (tmp.size() > 0) {
                                tmp.get(tmp.size() - 1).lastInGroup = true;
                            }
                            mAdapter.mItems.addAll(pos + 1, tmp);
                            mAdapter.notifyItemRangeInserted(pos + 1, tmp.size());
                        }
                        GroupViewHolder.this.view.setContentVisible(GroupViewHolder.this.item.expanded);
                    }
                });
            }
            @Override
            void bindItem(ListItem item) {
                this.item = item;
                view.setTitle(item.title, false);
                view.setContentVisible(GroupViewHolder.this.item.expanded);
            }
            /**
             * Gives the click listener a way to reach the enclosing adapter and, through
             * outerView, the list view and its row list.
             */
            final DrugsAdapter outerAdapter() { return DrugsAdapter.this; }
        }

        /**
         * Shows an ad row. On Huawei devices it wraps the shared banner; elsewhere it wraps its
         * own NativeBannerView.
         */
        public class AdViewHolder extends BaseViewHolder {

            View mHuaweiAdView;
            NativeBannerView nativeBannerView;

            AdViewHolder(View view) {
                super(view);
                if (AppSettings.isHuaweiDevice()) {
                    mHuaweiAdView = view;
                }
                else {
                    nativeBannerView = (NativeBannerView)view;
                }
            }

            @Override
            public void bindItem(ListItem item) {
                if (AppSettings.isHuaweiDevice()) {
                    mHuaweiBannerView.setVisibility(View.VISIBLE);
                }
                else {
                    // Without a loaded ad the native view is INVISIBLE rather than GONE, so the
                    // row keeps its space. The onAdLoaded refresh binds it again once the ad
                    // arrives.
                    if (mNativeAd != null) {
                        nativeBannerView.setVisibility(View.VISIBLE);
                        nativeBannerView.setAd(mNativeAd);
                    } else {
                        nativeBannerView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            public void destroy() {
            }
        }

        /**
         * Holds a drug row. A click sends the row's Drug to the callback, if one was given.
         */
        class DrugViewHolder extends BaseViewHolder {
            ListItem item;
            DrugItemView2 view;
            DrugViewHolder(DrugItemView2 view){
                super(view);
                Log.d("DrugsList", "AnalogViewHolder");
                this.view = view;
                this.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) mListener.onDrugClick(DrugViewHolder.this.item.drug);
                    }
                });
            }
            @Override
            void bindItem(ListItem item) {
                Log.d("DrugsList", "AnalogViewHolder.bind " + item.drug.nameRu);
                this.item = item;
                // The manufacturer slot shows the drug's nameRu, the same text passed as the name.
                String manufacturer = "";
                String price = "";
                if (this.item.drug != null) {
                    manufacturer = this.item.drug.nameRu;
                } else {
                    Log.e("info", "mItem.drug.isNull");
                }
                // A price is shown only for active drugs with at least one positive bound. A zero
                // bound is replaced by the other bound, and this is written back into the Drug
                // itself. For example, from 0 and to 150 becomes 150 to 150 and shows "150 руб.",
                // while 100 and 150 show "100 - 150 руб.".
                if (this.item.drug.is_active) {
                    if ((this.item.drug.priceFrom > 0) || (this.item.drug.priceTo > 0)) {
                        if (this.item.drug.priceFrom == 0) {
                            this.item.drug.priceFrom = this.item.drug.priceTo;
                        }
                        if (this.item.drug.priceTo == 0) {
                            this.item.drug.priceTo = this.item.drug.priceFrom;
                        }
                        if (this.item.drug.priceFrom.equals(this.item.drug.priceTo)) {
                            price += item.drug.priceFrom;
                        }
                        else {
                            price += item.drug.priceFrom + " - " + item.drug.priceTo;
                        }
                        price += " руб.";
                    }
                }
                view.bind(
                        this.item.title,
                        manufacturer,
                        this.item.drug.nameRu,
                        price,
                        this.item.drug.is_reference,
                        item.lastInGroup
                        );
            }
        }

        /**
         * Common holder type. Its bindItem does nothing, so each row kind overrides it to render a
         * ListItem.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View view) {
                super(view);
            }

            void bindItem(ListItem item) {

            }
        }

        final DrugsByGroupsView outerView() { return DrugsByGroupsView.this; }
    }
}
