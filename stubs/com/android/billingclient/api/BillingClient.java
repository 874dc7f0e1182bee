// Stand-in for the store's billing client, which no registry here serves.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers each call at once on the caller's thread. The store's records are static,
 * so that they outlive one client as the store's do.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The store console's product list, sku to price: the caller fills it. */
    public static final Map<String, String> products = new HashMap<>();
    /** The purchases that the account owns and has not consumed, by purchase token. */
    public static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** Every purchase that the account has made. */
    public static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    /** The account pays only when a test sets this; else every billing flow ends unpaid. */
    public static boolean paid = false;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; the library's build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a missing listener, unlike the library, which throws IllegalArgumentException
         * without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Never calls onBillingServiceDisconnected, while the library's connection can drop and report
     * it.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (products.containsKey(sku)) {
                found.add(new SkuDetails(sku, products.get(sku)));
            }
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (!paid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else if (owns(sku)) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else {
            Purchase purchase = new Purchase(sku, UUID.randomUUID().toString());
            owned.put(purchase.getPurchaseToken(), purchase);
            history.add(new PurchaseHistoryRecord(sku));
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    private static boolean owns(String sku) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sku type is ignored here and every owned purchase returned; the library filters by type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned.values()));
    }

    /**
     * Returns every purchase ever made, repeats included, where the library gives the most recent
     * one per sku.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(history));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = owned.remove(params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = owned.get(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }
}
