/*
 * Runs the inflated What's New screen: a RecyclerView of onboarding rows under a title header, a
 * gradient shadow and a button reported through OnButtonClickListener. initItems builds the list
 * at construction, with a placeholder at index 0 that the adapter renders as the header.
 * onFinishInflate wires the list, shadow and button, so the inflated layout must contain the
 * search_results, shadow_view and button ids.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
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
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.util.ThemeResources;

public class WhatsNewView extends RelativeLayout {
    /**
     * Position 0 must stay the header placeholder, since getItemViewType treats position 0 as the
     * header whatever it holds.
     */
    public ArrayList<OnboardingItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ItemAdapter adapter;
    private OnButtonClickListener listener;

    /**
     * Transparent at the top, fading to the secondary theme color at the bottom.
     */
    public static GradientDrawable getToolbarGradientDrawable() {
        int[] colors = {0x00000000, ThemeResources.getSecondaryColor()};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        return gradient;
    }

    public WhatsNewView(Context context) {
        super(context);
        initItems();
    }

    public WhatsNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItems();
    }

    public WhatsNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initItems();
    }

    public WhatsNewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initItems() {
        // Placeholder only: HeaderHolder ignores its fields.
        items.add(new OnboardingItem(-1, "", ""));     // header

        items.add(new OnboardingItem(R.drawable.vector_ic_tray_2, "Новые лекарственные препараты",
                "Зарегистрированные в РФ в апреле. Список новинок на https://drugguide.example"));
        // The archived-data entry is added only when no purchase exists, so the list has two or
        // three entries.
        if (!SubscriptionManager.getInstance().hasPurchase()) {
            items.add(new OnboardingItem(R.drawable.vector_lock_open, "Архивные данные",
                    "В связи со сложной эпидемиологической обстановкой и возможным дефицитом лекарств, мы временно открываем доступ к препаратам, выведенным из продажи."));
        }
    }

    public void onContentReady() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Setup is skipped in the layout editor preview.
        if (!isInEditMode()) {
            setBackgroundColor(ThemeResources.getBorderColor());
            recyclerView = (RecyclerView) findViewById(R.id.search_results);
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ItemAdapter();
            recyclerView.setAdapter(adapter);
            // The items are complete before inflation ends, so one full refresh is enough.
            adapter.notifyDataSetChanged();
            findViewById(R.id.shadow_view).setBackground(WhatsNewView.getToolbarGradientDrawable());

            findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onButtonClick();
                    }
                }
            });
            onContentReady();
        }
    }

    public void setListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.BaseHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header at position 0; every other row is type 1.
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The header is built in code; the rows come from onboarding_item.
            if (viewType == 0) {    // header
                CenteredTitleView headerView = new CenteredTitleView(getContext());
                headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                return new HeaderHolder(headerView);
            }
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_item, parent, false);
            return new ItemHolder(rootView);
        }

        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View itemView) {
                super(itemView);
            }

            void bind(OnboardingItem item) {
            }
        }

        class ItemHolder extends BaseHolder {
            View itemView;
            ImageView iconView;
            TextView titleView;
            TextView subtitleView;

            ItemHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.iconView = (ImageView) itemView.findViewById(R.id.icon_view);
                this.titleView = (TextView) this.itemView.findViewById(R.id.title_view);
                this.subtitleView = (TextView) this.itemView.findViewById(R.id.subtitle_view);

                // Lets link spans in the subtitle respond to taps.
                this.subtitleView.setMovementMethod(LinkMovementMethod.getInstance());

                titleView.setTextColor(ThemeResources.getShadowColor());
                subtitleView.setTextColor(ThemeResources.getShadowColor());
            }

            @Override
            void bind(OnboardingItem item) {
                iconView.setImageResource(item.resId);
                titleView.setText(item.title);
                subtitleView.setText(item.subtitle);
            }
        }

        class HeaderHolder extends BaseHolder {
            CenteredTitleView headerView;

            HeaderHolder(CenteredTitleView headerView) {
                super(headerView);
                this.headerView = headerView;

                this.headerView.getTitleView().setTextSize(32);
                this.headerView.getTitleView().setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // Leaves 48 dp above and 36 dp below the horizontally centered title.
                textParams.setMargins(ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(48), ScreenMetrics.dpToPx(16), ScreenMetrics.dpToPx(36));
                textParams.gravity = Gravity.CENTER_HORIZONTAL;
                this.headerView.getTitleView().setLayoutParams(textParams);

            }

            @Override
            void bind(OnboardingItem item) {
                // The header text depends on whether PrefsManager is initialized; the item's
                // fields are unused.
                if (PrefsManager.getInstance().isInitialized()) {
                    headerView.getTitleView().setText("Что нового в\nАналогах лекарств");
                } else {
                    headerView.getTitleView().setText("Что нового в Справочнике");
                }
            }
        }
    }

    public interface OnButtonClickListener {
        public void onButtonClick();
    }
}
