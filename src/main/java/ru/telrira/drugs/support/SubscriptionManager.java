/*
 * Keeps the verified purchases of one process-wide manager and tells weakly held listeners when
 * they or the SKU details change. Requests go through executeRequest. With a live connection they
 * run at once; otherwise startConnection opens one and runs them once setup succeeds, right after
 * queryPurchases has rebuilt the purchase lists. Each purchase, whether from a query or from
 * onPurchasesUpdated, passes through handlePurchase, which records its order id and keeps it only
 * if verifyPurchase accepts the signature. hasPurchase, isFullVersion and getActiveSku read only
 * the verified list.
 */
package ru.telrira.drugs.support;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.telrira.drugs.PrefsManager;

/**
 * Purchases and SKU details over the Play Billing client. A purchase counts only when its JSON
 * verifies against the public key given to init; the order id and JSON of a verified purchase are
 * kept in PrefsManager. The connection is opened on init and again by the first request after
 * disconnect; each opening reloads the purchases.
 */
public class SubscriptionManager implements PurchasesUpdatedListener {

    public interface SubscriptionListener {
        void onSkuDetails(int responseCode, List<SkuDetails> skuDetails);

        void onPurchasesChanged();
    }

    /**
     * The product ids querySkus asks for, in-app first and subscriptions second.
     */
    private static final List<String> INAPP_SKUS = Arrays.asList("lifetime_2019.11", "lifetime_2020.01");
    private static final List<String> SUBS_SKUS = Arrays.asList("plus_2019.09", "plus_year_2019.11");

    /**
     * Set by init and replaced by each later init; getInstance returns null before the first call.
     */
    private static SubscriptionManager instance;

    private Context context;
    private String publicKey;
    private BillingClient billingClient;
    /**
     * True only between a successful setup of the current client and either a disconnect or a loss
     * of the service. executeRequest reads it to choose between running a request at once and
     * reconnecting.
     */
    private boolean connected = false;
    /**
     * Verified purchases only.
     */
    private ArrayList<Purchase> purchases = new ArrayList<>();
    /**
     * Order ids of every purchase the store reported, verified or not.
     */
    private ArrayList<String> reportedOrderIds = new ArrayList<>();
    /**
     * Held weakly, so a listener that is never removed can still be collected. Cleared entries are
     * skipped on notify and pruned by removeListener.
     */
    private ArrayList<WeakReference<SubscriptionListener>> listeners = new ArrayList<>();

    private SubscriptionManager(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public static void init(Context context, String publicKey) {
        instance = new SubscriptionManager(context.getApplicationContext(), publicKey);
        // No request is passed, so this connection only loads the purchases.
        instance.startConnection(null);
    }

    public static SubscriptionManager getInstance() {
        return instance;
    }

    public boolean hasPurchase() {
        // Stays false until a verified purchase arrives, either from the query after setup or from
        // onPurchasesUpdated.
        return !purchases.isEmpty();
    }

    public boolean isFullVersion() {
        return hasPurchase();
    }

    /**
     * True when the store reports a purchase under the order id saved from a verified purchase.
     */
    public boolean isOrderIdMatched() {
        String orderId = PrefsManager.getInstance().getOrderId();
        // Example: a saved id A with reported ids [B, A] gives true; with no saved id the result
        // is false, whatever the store reports.
        return !TextUtils.isEmpty(orderId) && reportedOrderIds.contains(orderId);
    }

    /**
     * The SKU of the first verified purchase, or "" without one.
     */
    public String getActiveSku() {
        if (purchases.isEmpty()) {
            return "";
        }
        // After queryPurchases, in-app purchases stand before subscriptions in the list, so an
        // in-app SKU is returned when both exist.
        return purchases.get(0).getSku();
    }

    public void addListener(SubscriptionListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(SubscriptionListener listener) {
        // Walking backwards lets entries be removed by index without skipping the next one.
        // Entries whose listener was collected are dropped in the same pass.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            SubscriptionListener item = listeners.get(i).get();
            if (item == null || item == listener) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Ends the connection; the next request opens a new one.
     */
    public void disconnect() {
        // The field is cleared so the next startConnection builds a new client. Setup callbacks of
        // the old client then see a different client and return.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        connected = false;
    }

    /**
     * Asks for the in-app SKUs, then the subscriptions, and hands both lists together to the
     * listeners.
     */
    public void querySkus() {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                // Kept in a local so both nested callbacks query the same client, even if
                // disconnect clears the field in the meantime.
                final BillingClient client = billingClient;
                SkuDetailsParams inappParams = SkuDetailsParams.newBuilder()
                        .setSkusList(INAPP_SKUS).setType(BillingClient.SkuType.INAPP).build();
                client.querySkuDetailsAsync(inappParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, final List<SkuDetails> inappDetails) {
                        // When the in-app query fails, the subscriptions are not asked for;
                        // listeners get the in-app code and whatever list came with it.
                        if (responseCode != BillingClient.BillingResponse.OK) {
                            notifySkuDetails(responseCode, inappDetails);
                            return;
                        }
                        SkuDetailsParams subsParams = SkuDetailsParams.newBuilder()
                                .setSkusList(SUBS_SKUS).setType(BillingClient.SkuType.SUBS).build();
                        client.querySkuDetailsAsync(subsParams, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> subsDetails) {
                                List<SkuDetails> skuDetails = new ArrayList<>();
                                if (inappDetails != null) {
                                    skuDetails.addAll(inappDetails);
                                }
                                if (subsDetails != null) {
                                    skuDetails.addAll(subsDetails);
                                }
                                // The in-app details are added even when this subscription query
                                // failed, and the code passed on is the subscription one. Example:
                                // in-app OK with 2 details and subscriptions failing with a null
                                // list give the failing code together with those 2 details.
                                notifySkuDetails(responseCode, skuDetails);
                            }
                        });
                    }
                });
            }
        });
    }

    public void launchPurchaseFlow(final Activity activity, final String sku, final String type) {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(type).build();
                // The result arrives later through onPurchasesUpdated, because this manager is the
                // client's listener.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // New purchases are appended to the lists without clearing them, and listeners hear once
        // after all are handled. A non-OK code, such as a cancelled flow, is only logged.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            notifyPurchasesChanged();
        } else {
            Log.d("Subscriptions", "onPurchasesUpdated " + responseCode);
        }
    }

    private void executeRequest(Runnable request) {
        if (connected && billingClient != null) {
            // Runs on the calling thread only while connected. Otherwise the request waits for
            // setup and is not run at all if setup fails.
            request.run();
        } else {
            startConnection(request);
        }
    }

    private void startConnection(final Runnable onConnected) {
        if (billingClient == null) {
            // An existing client is reused, for example after the service disconnected without
            // disconnect being called.
            billingClient = BillingClient.newBuilder(context).setListener(this).build();
        }
        final BillingClient client = billingClient;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // A client dropped by disconnect meanwhile is not used.
                if (responseCode != BillingClient.BillingResponse.OK || client != billingClient) {
                    return;
                }
                // connected is set before queryPurchases, so a request started by a listener
                // during that query runs at once instead of reconnecting.
                connected = true;
                queryPurchases();
                // The pending request runs after the purchases are reloaded, so it sees the
                // current purchase state.
                if (onConnected != null) {
                    onConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The client is kept, and the next request calls startConnection on it again.
                connected = false;
            }
        });
    }

    /**
     * Replaces what is known of purchases with what the store holds now.
     */
    private void queryPurchases() {
        // Both lists are emptied first, so a purchase the store no longer reports is dropped. A
        // type whose query fails adds nothing, which leaves no purchase of that type.
        purchases.clear();
        reportedOrderIds.clear();
        for (String skuType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
            if (result.getResponseCode() == BillingClient.BillingResponse.OK && result.getPurchasesList() != null) {
                for (Purchase purchase : result.getPurchasesList()) {
                    handlePurchase(purchase);
                }
            }
        }
        notifyPurchasesChanged();
    }

    private void handlePurchase(Purchase purchase) {
        // The order id is recorded before verifying, so isOrderIdMatched can match an order whose
        // signature fails.
        reportedOrderIds.add(purchase.getOrderId());
        if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.w("Subscriptions", "purchase signature does not verify: " + purchase.getSku());
            return;
        }
        purchases.add(purchase);
        // Each verified purchase overwrites the saved pair, so the last one handled is the one
        // kept.
        PrefsManager.getInstance().setOrderId(purchase.getOrderId());
        PrefsManager.getInstance().setOriginalJson(purchase.getOriginalJson());
    }

    /**
     * SHA1withRSA signature of the purchase JSON, checked against the X.509 RSA public key in
     * base64. Any missing part or error fails it.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty key, JSON or signature fails at once, without calling the crypto APIs.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("Subscriptions", "verifyPurchase " + e.getMessage());
            return false;
        }
    }

    private void notifySkuDetails(int responseCode, List<SkuDetails> skuDetails) {
        // Iterates over a copy so a listener may add or remove listeners inside its callback.
        for (WeakReference<SubscriptionListener> ref : new ArrayList<>(listeners)) {
            if (ref.get() != null) {
                ref.get().onSkuDetails(responseCode, skuDetails);
            }
        }
    }

    private void notifyPurchasesChanged() {
        for (WeakReference<SubscriptionListener> ref : new ArrayList<>(listeners)) {
            if (ref.get() != null) {
                ref.get().onPurchasesChanged();
            }
        }
    }
}
