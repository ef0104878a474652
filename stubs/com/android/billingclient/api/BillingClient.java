/*
 * Keeps the store's purchases in two static lists and the connected clients in a third, all shared
 * by every client in the process and guarded by the class lock. A client becomes ready, and hears
 * of added purchases, only once the callback posted by startConnection has run on the main looper,
 * and stops hearing of them after endConnection.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing Library's BillingClient (1.x API; the library is not served here
 * and the store does not run off a device). It answers unpaid: no purchases, and a purchase flow
 * ends with USER_CANCELED and no purchase. SKU details come from the catalogue file
 * {@code <checkout>/stubs/data/billing/sku_details.json} (the checkout is the system property
 * {@code drugs.checkout}, default: the working directory). Only a test's own call to
 * {@link #addPurchase} adds a purchase. Listeners run on the main thread.
 */
public class BillingClient {

    /**
     * Only three response codes are defined here; the library's BillingResponse has more, such as
     * ITEM_ALREADY_OWNED and ERROR.
     */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final ArrayList<Purchase> inappPurchases = new ArrayList<>();
    private static final ArrayList<Purchase> subsPurchases = new ArrayList<>();
    private static final ArrayList<BillingClient> connectedClients = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build accepts a missing listener and newBuilder ignores its context, whereas the
         * library's builder throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * For tests only: the store now holds this purchase; connected clients hear of it as after a
     * finished purchase flow.
     */
    public static void addPurchase(String skuType, final Purchase purchase) {
        final ArrayList<BillingClient> clients;
        synchronized (BillingClient.class) {
            (SkuType.SUBS.equals(skuType) ? subsPurchases : inappPurchases).add(purchase);
            clients = new ArrayList<>(connectedClients);
        }
        for (final BillingClient client : clients) {
            client.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    client.listener.onPurchasesUpdated(BillingResponse.OK, purchases);
                }
            });
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                synchronized (BillingClient.class) {
                    connectedClients.add(BillingClient.this);
                }
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
        synchronized (BillingClient.class) {
            connectedClients.remove(this);
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(BillingResponse.OK,
                    new ArrayList<>(SkuType.SUBS.equals(skuType) ? subsPurchases : inappPurchases));
        }
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                File catalogue = new File(System.getProperty("drugs.checkout", "."), "stubs/data/billing/sku_details.json");
                if (catalogue.isFile()) {
                    try {
                        JSONArray items = new JSONArray(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            if (params.getSkuType().equals(item.optString("type"))
                                    && params.getSkusList().contains(item.optString("productId"))) {
                                details.add(new SkuDetails(item.toString()));
                            }
                        }
                    } catch (IOException | JSONException e) {
                        details.clear();
                    }
                }
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /** Shows no store screen: the flow ends at once, cancelled, with no purchase. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }
}
