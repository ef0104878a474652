/*
 * Shows a purchase screen offering monthly, yearly and one-time products, filled from product
 * details delivered by the shared SubscriptionManager. After inflation the view binds its
 * children, shows a loading state, registers itself as a manager listener and requests the product
 * list. Each onSkuDetails result switches the view to offers, loading or error with retry, or
 * closes it when a purchase already exists. Button taps are passed to the host Listener as
 * purchase requests, and a purchase change triggers a new query, so the same result path also
 * handles the close.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.R;
import ru.telrira.drugs.support.SubscriptionManager;
import ru.telrira.drugs.util.ThemeResources;

public class SubscriptionsView extends RelativeLayout implements SubscriptionManager.SubscriptionListener  {

    /**
     * Callbacks for the host: closing, the main button, and a purchase request carrying a product
     * id and a BillingClient.SkuType; every call is skipped when no listener is set.
     */
    public interface Listener{
        void onClose(SubscriptionsView view);
        void onMainButtonClicked();
        void onPurchaseRequested(String sku, String type);
    }

    private Listener listener;
    public void setListener(Listener listener){
        this.listener = listener;
    }
    /**
     * Only forwards to the listener; the view does not remove itself.
     */
    public void close(){
        if(listener != null){
            listener.onClose(this);
        }
    }
    public SubscriptionsView(Context context) {
        super(context);
        SubscriptionManager.getInstance().disconnect();
        init();
    }

    public SubscriptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubscriptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SubscriptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init() {

    }

    private List<Purchase> purchases = new ArrayList<>();

    /**
     * Fills from transparent (color 0) at the bottom to the theme's secondary color at the top; it
     * is used behind the toolbar shadow view.
     */
    public static GradientDrawable getToolbarGradientDrawable(){
        GradientDrawable gd;
        int[] colors = {0, ThemeResources.getSecondaryColor()};
        gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        return gd;
    }

    /**
     * Returns while toolbar is null, that is before onFinishInflate has bound views; the binding
     * step calls it at its end. Buttons get fixed opaque white text, and every other text view
     * gets the theme shadow color.
     */
    public void applyTheme(){
        if(toolbar == null){
            return;
        }

        this.setBackgroundColor(ThemeResources.getBorderColor());
        titleView.setTextColor(ThemeResources.getShadowColor());
        toolbar.setTitleTextColor(ThemeResources.getShadowColor());
        subtitleView.setTextColor(ThemeResources.getShadowColor());

        monthlyButton.setTextColor(0xffffffff);
        monthlySubtitleView.setTextColor(ThemeResources.getShadowColor());
        yearlyButton.setTextColor(0xffffffff);
        yearlySubtitleView.setTextColor(ThemeResources.getShadowColor());
        actionButton.setTextColor(0xffffffff);
        actionSubtitleView.setTextColor(ThemeResources.getShadowColor());
        loadingView.setTextColor(ThemeResources.getShadowColor());
        errorView.setTextColor(ThemeResources.getShadowColor());
    }

    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private Button monthlyButton;
    private TextView monthlySubtitleView;
    private Button yearlyButton;
    private TextView yearlySubtitleView;
    private Button actionButton;
    private TextView actionSubtitleView;
    private ProgressBar progressBar;
    private TextView loadingView;
    private TextView errorView;
    private Button retryButton;

    /**
     * Hides every offer and error view and shows only the spinner and the loading text; the offer
     * buttons stay gone until onSkuDetails finds their products.
     */
    private void showLoading(){
        titleView.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
        monthlyButton.setVisibility(View.GONE);
        monthlySubtitleView.setVisibility(View.GONE);
        yearlyButton.setVisibility(View.GONE);
        yearlySubtitleView.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        actionSubtitleView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * A null list keeps the loading state. A non-null list with a non-OK code, or an OK list
     * holding none of the four known product ids, shows the error with retry. Otherwise the offers
     * are shown, or the view closes if the manager already reports a purchase.
     */
    @Override
    public void onSkuDetails(int responseCode, List<SkuDetails> skuDetailsList) {
        boolean hasSkuDetails = false;
        boolean hasSubscriptions = false;
        if(skuDetailsList != null){
            hasSkuDetails = true;

            if(responseCode == BillingClient.BillingResponse.OK){
                SkuDetails lifetimeSkuDetails = null;
                SkuDetails lifetime2SkuDetails = null;
                SkuDetails monthlySkuDetails = null;
                SkuDetails yearlySkuDetails = null;
                // Matching uses the exact product id; if an id appears twice the last entry wins,
                // and unknown ids are ignored.
                for(SkuDetails skuDetails: skuDetailsList){
                    if(skuDetails.getSku().equals("lifetime_2019.11")){
                        lifetimeSkuDetails = skuDetails;
                    }else if(skuDetails.getSku().equals("lifetime_2020.01")){
                        lifetime2SkuDetails = skuDetails;
                    }else if(skuDetails.getSku().equals("plus_2019.09")){
                        monthlySkuDetails = skuDetails;
                    }else if(skuDetails.getSku().equals("plus_year_2019.11")){
                        yearlySkuDetails = skuDetails;
                    }
                }

                if((monthlySkuDetails != null)||(yearlySkuDetails != null)||(lifetimeSkuDetails != null) || (lifetime2SkuDetails != null)){
                    hasSubscriptions = true;

                    // Each button is only made visible here, never hidden, so an offer missing
                    // from this list keeps its earlier visibility, which is GONE after
                    // showLoading.
                    if(monthlySkuDetails != null){
                        monthlyButton.setText(monthlySkuDetails.getPrice()+" / "+"Месяц");
                        monthlyButton.setVisibility(View.VISIBLE);
                        monthlySubtitleView.setVisibility(View.VISIBLE);
                    }
                    if(yearlySkuDetails != null){
                        yearlyButton.setText(yearlySkuDetails.getPrice()+" / "+"Год");
                        yearlyButton.setVisibility(View.VISIBLE);
                        yearlySubtitleView.setVisibility(View.VISIBLE);
                    }
                    // One button serves both one-time products; when both are present, the price
                    // from lifetime2SkuDetails is shown, followed by the Навсегда label.
                    if((lifetimeSkuDetails != null) || (lifetime2SkuDetails != null)){

                        String title = "";
                        if(lifetime2SkuDetails != null){
                            title += lifetime2SkuDetails.getPrice();
                        }else{
                            title += lifetimeSkuDetails.getPrice();
                        }
                        title +=" / "+"Навсегда";
                        actionButton.setText(title);
                        actionButton.setVisibility(View.VISIBLE);
                        actionSubtitleView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Both flags are true only on the offers path, because hasSubscriptions is set only inside
        // the non-null, OK branch.
        if((hasSubscriptions == true)&&(hasSkuDetails == true)){
            // The purchase check comes after the buttons are filled, so for an existing purchase
            // the view closes rather than staying on the offers.
            if(SubscriptionManager.getInstance().hasPurchase()){
                this.close();
            }else{
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
            }
        }else{
            // no list yet keeps loading; a list without known products shows the error
            if(hasSkuDetails == false){
                showLoading();
            }else{
                titleView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
                monthlyButton.setVisibility(View.GONE);
                monthlySubtitleView.setVisibility(View.GONE);
                yearlyButton.setVisibility(View.GONE);
                yearlySubtitleView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                actionSubtitleView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any purchase change re-queries the products; the resulting onSkuDetails call closes the view
     * once hasPurchase reports a purchase.
     */
    @Override
    public void onPurchasesChanged() {
        SubscriptionManager.getInstance().querySkus();
    }
    /**
     * Binds views, starts in the loading state, then asks the manager for products; the layout
     * editor skips all of this.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(isInEditMode()){
            return;
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ThemeResources.getBackArrowIconRes());
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        View shadowView = findViewById(R.id.shadow_view);
        shadowView.setBackground(getToolbarGradientDrawable());
        // buttonView and actionButton below both come from R.id.button, so they are one view; the
        // later listener replaces this one, because a View keeps a single click listener.
        View buttonView = findViewById(R.id.button);
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onMainButtonClicked();
                }
            }
        });

        titleView = findViewById(R.id.title_view);
        subtitleView = findViewById(R.id.subtitle_view);
        monthlyButton = findViewById(R.id.button_monthly);
        monthlySubtitleView = findViewById(R.id.button_monthly_subtitle_view);
        yearlyButton = findViewById(R.id.button_yearly);
        yearlySubtitleView = findViewById(R.id.button_yearly_subtitle_view);
        actionButton = findViewById(R.id.button);
        actionSubtitleView = findViewById(R.id.button_subtitle_view);

        progressBar = findViewById(R.id.progress_bar_view);
        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_view);
        retryButton = findViewById(R.id.retry_button);

        showLoading();

        // Retry restores the spinner first, so a slow reply shows loading instead of the previous
        // error.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                SubscriptionManager.getInstance().querySkus();
            }
        });

        // The monthly and yearly buttons request subscription products, while actionButton
        // requests a one-time (INAPP) product.
        monthlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onPurchaseRequested("plus_2019.09", BillingClient.SkuType.SUBS);
                }
            }
        });

        yearlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onPurchaseRequested("plus_year_2019.11", BillingClient.SkuType.SUBS);
                }
            }
        });

        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // PrefsManager.isInitialized picks the id: true requests the id matched into
                    // lifetimeSkuDetails, false the one matched into lifetime2SkuDetails; this
                    // choice does not look at which price onSkuDetails put on the button.
                    if(PrefsManager.getInstance().isInitialized()){
                        listener.onPurchaseRequested("lifetime_2019.11", BillingClient.SkuType.INAPP);
                    }else{
                        listener.onPurchaseRequested("lifetime_2020.01", BillingClient.SkuType.INAPP);
                    }
                }
            }
        });

        applyTheme();

        // onSkuDetails and onPurchasesChanged reach this view only through this listener
        // registration on the shared manager.
        SubscriptionManager.getInstance().querySkus();
        SubscriptionManager.getInstance().addListener(this);

        // The same isInitialized flag picks the toolbar title, headline and benefit list; the text
        // for the non-initialized case adds an extra first benefit line.
        if(PrefsManager.getInstance().isInitialized()){
            toolbar.setTitle("Аналоги лекарств");
            titleView.setText("Аналоги лекарств Плюс");
            subtitleView.setText("• Отключение рекламы.\n" +
                    "• Неограниченный доступ к аптечке.\n" +
                    "• Поддержка проекта.");
        }else
        {
            toolbar.setTitle("Справочник лекарств");
            titleView.setText("Справочник лекарств Плюс");
            subtitleView.setText("• Доступ к дополнительной информации.\n" +
                    "• Отключение рекламы.\n" +
                    "• Неограниченный доступ к аптечке.\n" +
                    "• Поддержка проекта.");
        }

    }

}
