/*
 * Shows an onboarding screen as a vertical list: a welcome title row followed by feature rows,
 * each with an icon, title and subtitle. Every constructor builds the list content, while
 * onFinishInflate attaches the adapter, the shadow background and the start button, so the layout
 * must contain those ids. Tapping the button notifies the OnboardingListener set through
 * setListener, and nothing happens if none is set.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.model.OnboardingItem;
import ru.telrira.drugs.util.ThemeResources;

public class OnBoardingView extends RelativeLayout {

    /**
     * Position 0 holds a placeholder entry that the title row ignores; each later entry feeds one
     * feature row.
     */
    public ArrayList<OnboardingItem> items = new ArrayList<>();
    private RecyclerView pagerView;
    private RecyclerView.LayoutManager layoutManager;
    private OnBoardingView.OnboardingListener listener;
    private OnBoardingView.OnboardingAdapter adapter;

    public OnBoardingView(Context context) {
        super(context);
        populateItems();
    }

    public OnBoardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        populateItems();
    }

    public OnBoardingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        populateItems();
    }

    public OnBoardingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        populateItems();
    }

    /**
     * The first entry, with resource -1 and empty strings, only fills position 0, which
     * getItemViewType gives to the title holder; that holder never reads the item, so -1 is never
     * passed to setImageResource.
     */
    private void populateItems() {
        items.add(new OnboardingItem(-1, "", ""));
        items.add(new OnboardingItem(R.drawable.vector_ic_tray_2, "База лекарств ГРЛС РФ", "Регулярно обновляем. Бесплатно."));
        items.add(new OnboardingItem(R.drawable.vector_rectangle_on_rectangle_angled, "Полные аналоги", "Одновременно по двум факторам: МНН + форма выпуска. Бесплатно."));
        items.add(new OnboardingItem(R.drawable.vector_rublesign_circle, "Цены", "Ориентировочные и представлены для ознакомления. Бесплатно."));
        items.add(new OnboardingItem(R.drawable.vector_bookmark, "Аптечка с группами", "Сохраняйте необходимые лекарства в аптечке с возможностью группировки. Бесплатно."));
    }

    /**
     * Runs top to bottom, the reverse of the search view's gradient: transparent at the top and
     * the theme's secondary color at the bottom.
     */
    public static GradientDrawable getToolbarGradientDrawable(){
        int[] colors = new int[2];
        colors[0] = 0x00000000;
        colors[1] = ThemeResources.getSecondaryColor();
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    /**
     * Runs last in onFinishInflate, after the list and button are wired; its body is empty here.
     */
    public void onSetup(){

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Skipped in the layout editor preview; at runtime every id looked up below must be
        // present.
        if(!isInEditMode()){
            setBackgroundColor(ThemeResources.getBorderColor());
            pagerView = (RecyclerView) findViewById(R.id.search_results);
            layoutManager = new LinearLayoutManager(getContext());
            pagerView.setLayoutManager(layoutManager);
            adapter = new OnboardingAdapter();
            pagerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            findViewById(R.id.shadow_view).setBackground(getToolbarGradientDrawable());
            findViewById(R.id.button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, the tap is ignored.
                    if(listener != null) listener.onStartClicked();
                }
            });

            onSetup();
        }
    }

    public void setListener(OnboardingListener listener) {
        this.listener = listener;
    }

    public class OnboardingAdapter extends RecyclerView.Adapter<OnBoardingView.OnboardingAdapter.OnboardingBaseHolder> {

        /**
         * One row per entry, including the placeholder, so the five entries give five rows.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(OnboardingBaseHolder holder, int position) {
            holder.bind(items.get(position));
        }

        /**
         * Type 0 for the title at position 0 and type 1 for every feature row; onCreateViewHolder
         * builds the holder from this value.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == 0){
                return 0;
            }else {
                return 1;
            }
        }

        @Override
        public OnboardingBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0){
                CenteredTitleView centeredTitleView = new CenteredTitleView(getContext());
                // The title view is created in code, so it gets match-parent width and
                // wrap-content height here; feature rows get their parameters by inflating against
                // the parent.
                centeredTitleView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new OnboardingTitleHolder(centeredTitleView);
            }else {
                View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_item, parent, false);
                return new OnboardingItemHolder(inflatedView);
            }
        }

        class OnboardingBaseHolder extends RecyclerView.ViewHolder {
            OnboardingBaseHolder(View itemView) {
                super(itemView);
            }

            void bind(OnboardingItem item){

            }
        }

        class OnboardingTitleHolder extends OnboardingBaseHolder {

            CenteredTitleView titleView;

            OnboardingTitleHolder(CenteredTitleView itemView) {
                super(itemView);
                this.titleView = itemView;

                // setTextSize with a plain number uses sp, so this is 32sp; the margins below are
                // 16dp on each side, 48dp above and 36dp below.
                titleView.getTitleView().setTextSize(32);
                titleView.getTitleView().setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((FrameLayout.LayoutParams) lp).setMargins(ScreenMetrics.dpToPx(16),ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(36));
                ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
                this.titleView.getTitleView().setLayoutParams(lp);
            }

            @Override
            void bind(OnboardingItem item) {
                // The welcome text depends on whether PrefsManager reports it is initialized; the
                // item passed in is not used.
                if(PrefsManager.getInstance().isInitialized()){
                    titleView.getTitleView().setText("Добро пожаловать в Аналоги лекарств!");
                }else {
                    titleView.getTitleView().setText("Добро пожаловать в Справочник лекарств!");
                }
            }
        }

        class OnboardingItemHolder extends OnboardingBaseHolder {
            ImageView iconView;
            TextView titleView;
            TextView subtitleView;
            View itemView;

            OnboardingItemHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = (ImageView) itemView.findViewById(R.id.icon_view);
                titleView = (TextView) this.itemView.findViewById(R.id.title_view);
                subtitleView = (TextView) this.itemView.findViewById(R.id.subtitle_view);
                // Colors are read from the theme once, when the holder is created, not on each
                // bind.
                titleView.setTextColor(ThemeResources.getShadowColor());
                subtitleView.setTextColor(ThemeResources.getShadowColor());
            }

            @Override
            void bind(OnboardingItem item) {
                // All three fields come straight from the entry; position 0 never reaches here
                // because it uses the title holder.
                iconView.setImageResource(item.resId);
                titleView.setText(item.title);
                subtitleView.setText(item.subtitle);
            }
        }

    }

    public interface OnboardingListener{
        void onStartClicked();
    }

}
