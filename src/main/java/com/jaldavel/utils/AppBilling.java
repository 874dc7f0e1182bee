/*
 * Wraps the Android billing client to sell two in-app products: a consumable coin pack and a
 * non-consumable ad-removal item. The constructor builds the sku tables and starts the connection.
 * A product query requested before the connection is ready is deferred through _hasQueryProducts
 * and replayed once setup succeeds. When product details arrive, prices go out through
 * updatePriceCallback, queryState becomes queried, and owned purchases are fetched. Only after
 * that will purchase(int) launch a billing flow. New purchases from the listener and fetched
 * purchases both pass through handlePurchase, which consumes or acknowledges them and reports int
 * codes to the caller's CallbackInterface objects.
 */
package com.jaldavel.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppBilling {
    public Activity activity;
    public static String TAG = "AppBilling";

    /**
     * Item codes exchanged with the caller as plain ints through CallbackInterface; value() and
     * valueOf convert in each direction.
     */
    public enum PayItemID {
        NONE(0),
        COIN(1),
        REMOVE_ADS(2);

        private int value = 0;

        private PayItemID(int value) {
            this.value = value;
        }

        /**
         * 0 and 1 map to NONE and COIN; every other int, such as 2 or -5, reaches the default
         * branch and returns REMOVE_ADS.
         */
        public static PayItemID valueOf(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return COIN;
                case 2:
                default:
                    return REMOVE_ADS;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Result codes sent as the first argument of CallbackIntInt; valueOf maps 1 and 2 directly and
     * any other int, such as 0 or 9, to PayCancel.
     */
    enum PayResponseType {
        PaySuccess(1),
        PayFail(2),
        PayCancel(3);

        private int value = 0;

        private PayResponseType(int value) {
            this.value = value;
        }

        public static PayResponseType valueOf(int value) {
            switch (value) {
                case 1:
                    return PaySuccess;
                case 2:
                    return PayFail;
                case 3:
                default:
                    return PayCancel;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Moves from none to connect while startConnection is pending, then to connected on an OK
     * setup; a failed setup goes back to none.
     */
    protected enum ConnState {
        none,
        connect,
        connected,
    }
    /**
     * Moves from none to querying while querySkuDetailsAsync runs, then to queried once at least
     * one SkuDetails is stored; an error or an empty result goes back to none.
     */
    protected enum QueryState {
        none,
        querying,
        queried,
    }
    /**
     * Set when _querySku runs before the connection is ready; onBillingSetupFinished reads it,
     * runs the query, then clears it.
     */
    protected boolean _hasQueryProducts;
    ConnState connState = ConnState.none;
    QueryState queryState = QueryState.none;

    /**
     * Chooses the reporting path: PURCHASE results go to payCallback, and QUERY results (from
     * queryPurchasesAsync) go to incompleteCallback.
     */
    enum HandleType {
        PURCHASE,
        QUERY,
    }

    List<String> skuList = new ArrayList<>();
    /**
     * Skus in this set are acknowledged; all others are consumed so they can be bought again.
     */
    Set<String> nonConsumeSkuSet = new HashSet<String>();
    /**
     * Filled by _querySku. purchase(String) needs an entry here to build the billing flow.
     */
    HashMap<String, SkuDetails> skuDetailMap = new HashMap<>();
    HashMap<PayItemID, String> idSkuMap = new HashMap<PayItemID, String>();
    HashMap<String, PayItemID> skuIdMap = new HashMap<String, PayItemID>();

    protected CallbackInterface restoreCallback;
    protected CallbackInterface incompleteCallback;
    /**
     * Called once per returned sku with its price, then nulled after the first OK query, so later
     * queries report no prices.
     */
    protected CallbackInterface updatePriceCallback;
    /**
     * Cleared after a cancel or failure report so a finished flow is not reported twice. A success
     * report leaves it set.
     */
    protected CallbackInterface payCallback;
    protected CallbackInterface restoreCancelCallback;
    BillingClient billingClient;

    public AppBilling(Activity contextActivity) {
        activity = contextActivity;
        connState = ConnState.none;
        queryState = QueryState.none;
        _hasQueryProducts = false;

        // "500coins" is not placed in nonConsumeSkuSet, so only "noads" is treated as
        // non-consumable. skuList order follows the HashMap's iteration order.
        idSkuMap.put(PayItemID.COIN, "500coins");
        idSkuMap.put(PayItemID.REMOVE_ADS, "noads");
        nonConsumeSkuSet.add(idSkuMap.get(PayItemID.REMOVE_ADS));
        skuList = new ArrayList<>(idSkuMap.values());

        // The sku strings are distinct, so inverting idSkuMap loses no entries: "500coins"→COIN,
        // "noads"→REMOVE_ADS.
        for (Map.Entry<PayItemID, String> entry : idSkuMap.entrySet()) {
            skuIdMap.put(entry.getValue(), entry.getKey());
        }
        Log.d(TAG, "skuIdMap: " + skuIdMap);
        Log.d(TAG, "skuList: " + skuList);

        // Receives the outcome of each launchBillingFlow call and routes it as a PURCHASE result.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(
                    BillingResult billingResult,
                    List<Purchase> purchases) {
                    Log.d(TAG, "onPurchasesUpdated result: " + billingResult.getResponseCode());
                    handlePurchase(billingResult, purchases, HandleType.PURCHASE);
            }
        };
        // With pending purchases enabled, purchases can arrive in a non-PURCHASED state. Both
        // handlers skip those, so they are handled only when queryPurchases later returns them as
        // PURCHASED.
        billingClient = BillingClient.newBuilder(contextActivity)
                .setListener(purchasesUpdatedListener).enablePendingPurchases()
                .build();
        // Connecting here lets a querySku or purchase call made before setup finishes be deferred
        // instead of lost.
        connect();
    }

    void connect() {
        // Only starts from none, so calls made while connecting or already connected do nothing.
        if (connState == ConnState.none) {
            connState = ConnState.connect;

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, "Purchase onBillingSetupFinished responseCode: " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        connState = ConnState.connected;
                        // Replays a query that _querySku deferred while the connection was not
                        // ready; it now passes the connection guard.
                        if (_hasQueryProducts) {
                            _querySku();
                            _hasQueryProducts = false;
                        }
                    } else {
                        // none is the only state from which connect() will start a connection
                        // again.
                        connState = ConnState.none;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "Purchase onBillingServiceDisconnected");

                }
            });

        }
    }

    public boolean isReady() {
        return connState == ConnState.connected;
    }

    /**
     * Stores both callbacks before querying. If the client is not connected yet, the query is
     * deferred and these callbacks are used when it runs after setup.
     */
    public void querySku(CallbackInterface _updatePriceCallback, CallbackInterface _incompleteCallback) {
        updatePriceCallback = _updatePriceCallback;
        incompleteCallback = _incompleteCallback;
        _querySku();
    }

    /**
     * Fetches owned INAPP purchases and routes them as QUERY, so completions are reported through
     * incompleteCallback rather than payCallback.
     */
    void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                Log.d(TAG, "onQueryPurchasesResponse result: " + billingResult.getResponseCode() +", " + purchases);
                handlePurchase(billingResult, purchases, HandleType.QUERY);
            }
        });
    }

    /**
     * Replaces both stored callbacks on every call. A flow is launched only after details are
     * loaded; otherwise the caller immediately gets (PayFail, NONE) and must retry. For example, a
     * call while querying gets PayFail and starts no second query; a call in state none also
     * starts the query.
     */
    public void purchase(int payItemID, CallbackInterface payCallback, CallbackInterface _updatePriceCallback, CallbackInterface _incompleteCallback) {
        updatePriceCallback = _updatePriceCallback;
        incompleteCallback = _incompleteCallback;

        this.payCallback = payCallback;
        if (queryState == QueryState.queried) {
            Log.d(TAG, "purchase queried payItemID: " + payItemID);
            purchase(id2Sku(payItemID));
        } else {
            Log.d(TAG, "purchase query state: " + queryState + ", payItemID: " + payItemID);
            payCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
            if (queryState == QueryState.none) {
                _querySku();
            }
        }
    }

    /**
     * Looks through purchase history. Each record whose sku is non-consumable reports (PaySuccess,
     * its id), and coin records are ignored. A history holding one "noads" record yields
     * CallbackIntInt(1, 2). Any non-OK response calls the cancel callback instead.
     */
    public void restorePurchases(CallbackInterface _restoreCallback, CallbackInterface _restoreCancelCallback) {
        restoreCallback = _restoreCallback;
        restoreCancelCallback = _restoreCancelCallback;

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList) {
                Log.d(TAG, "onPurchaseHistoryResponse: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A null list under OK still produces one (PayFail, NONE) report, the same as
                    // finding nothing.
                    if (purchasesHistoryList == null) {
                        _restoreCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
                    } else {
                        boolean found = false;
                        for (PurchaseHistoryRecord purchase : purchasesHistoryList) {
                            for(String sku : purchase.getSkus()) {
                                if (nonConsumeSkuSet.contains(sku)) {
                                    found = true;
                                    _restoreCallback.CallbackIntInt(PayResponseType.PaySuccess.value(),sku2Id(sku));
                                }
                            }
                        }
                        if (!found) {
                            _restoreCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
                        }
                    }

                } else {
                    _restoreCancelCallback.Callback();
                }
            }
        });
    }

    /**
     * The sku must be a key of skuIdMap: "500coins" returns 1 and "noads" returns 2.
     */
    public int sku2Id(String sku) {
        return skuIdMap.get(sku).value();
    }

    /**
     * The id goes through PayItemID.valueOf: 1 gives "500coins", 2 gives "noads", and 0 gives
     * NONE, which has no entry, so the result is null.
     */
    public String id2Sku(int id) {
        return idSkuMap.get(PayItemID.valueOf(id));
    }

    void _querySku() {
        // Defers instead of failing; the query runs from onBillingSetupFinished once connected.
        if (connState != ConnState.connected) {
            _hasQueryProducts = true;
            return;
        }

        // Allows one query in flight, and none at all once queried, so details and prices load
        // only once per instance.
        if (queryState != QueryState.none) {
            return;
        }

        queryState = QueryState.querying;
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {
                        Log.d(TAG, "querySku result: " + billingResult.getResponseCode());

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Each returned sku is stored and its formatted price is reported
                            // along with its int id.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                skuDetailMap.put(skuDetails.getSku(), skuDetails);
                                if (updatePriceCallback != null) {
                                    updatePriceCallback.CallbackIntString(sku2Id(skuDetails.getSku()), skuDetails.getPrice());
                                }
                            }

                            updatePriceCallback = null;

                            // An empty result resets to none so that the next querySku or purchase
                            // call tries again.
                            if(skuDetailMap.size() > 0) {
                                queryState = QueryState.queried;
                                // Once products are known, purchases left unconsumed or
                                // unacknowledged from earlier sessions are fetched and finished.
                                queryPurchases();
                            } else {
                                queryState = QueryState.none;
                            }

                        } else {
                            queryState = QueryState.none;
                        }
                    }
                });
    }


    /**
     * On an OK result, each sku of each purchase is handled separately, so a purchase with two
     * skus is processed twice. ITEM_ALREADY_OWNED refetches owned purchases as QUERY.
     * USER_CANCELED reports PayCancel, and any other code reports PayFail, once per sku, or with
     * NONE when no sku is present.
     */
    void handlePurchase(BillingResult billingResult, List<Purchase> purchases, HandleType handleType) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for(Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    // The consume-or-acknowledge choice depends only on whether the sku is in
                    // nonConsumeSkuSet.
                    handlePurchase(purchase, !nonConsumeSkuSet.contains(sku), handleType);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, "handlePurchase owned: " + purchases);
            queryPurchases();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (payCallback != null) {
                if (purchases != null) {
                    boolean found = false;
                    for(Purchase purchase : purchases) {
                        for (String sku : purchase.getSkus()) {
                            found = true;
                            payCallback.CallbackIntInt(PayResponseType.PayCancel.value(), sku2Id(sku));
                        }
                    }
                    if (!found) {
                        payCallback.CallbackIntInt(PayResponseType.PayCancel.value(), PayItemID.NONE.value());
                    }
                } else {
                    payCallback.CallbackIntInt(PayResponseType.PayCancel.value(), PayItemID.NONE.value());
                }
                payCallback = null;
            }
        } else {
            if (payCallback != null) {
                if (purchases != null) {
                    boolean found = false;
                    for(Purchase purchase : purchases) {
                        for (String sku : purchase.getSkus()) {
                            found = true;
                            payCallback.CallbackIntInt(PayResponseType.PayFail.value(), sku2Id(sku));
                        }
                    }
                    if (!found) {
                        payCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
                    }
                } else {
                    payCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
                }
                payCallback = null;
            }
        }
    }

    /**
     * Looks up the SkuDetails stored by _querySku for this sku.
     */
    void purchase(String sku) {
        Log.d(TAG, "purchase sku: " + sku);
        purchase(skuDetailMap.get(sku));
    }

    /**
     * Only starts the flow. The purchase outcome arrives later at purchasesUpdatedListener, and a
     * non-OK launch code is only logged, with no callback.
     */
    void purchase(SkuDetails skuDetails) {
        Log.d(TAG, "purchase sku detail: " + skuDetails);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult billingResult  = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "purchase reponseCode: " + responseCode);
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "purchase return error responseCode: " + responseCode);
        }
    }

    void handlePurchase(Purchase purchase, boolean consume, HandleType handleType) {
        if (consume) {
            handleConsumePurchase(purchase, handleType);
        } else {
            handleNonConsumePurchase(purchase, handleType);
        }
    }

    /**
     * Only PURCHASED purchases are consumed. Others return without any callback, so a PURCHASE
     * flow in that state leaves payCallback waiting.
     */
    void handleConsumePurchase(Purchase purchase, HandleType handleType) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "handleConsumePurchase not purchased state: " + purchase.getPurchaseState());
            return;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d(TAG, "handlePurchase onConsumeResponse result: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    boolean found = false;
                    for (String sku : purchase.getSkus()) {
                        // A QUERY result reports each sku's id as an incomplete purchase that has
                        // now been delivered. A PURCHASE result reports (PaySuccess, id) instead.
                        if (handleType == HandleType.QUERY) {
                            Log.d(TAG, "handlePurchase onConsumeResponse query: " + sku);
                            incompleteCallback.CallbackInt(sku2Id(sku));
                            found = true;
                        } else {
                            if (payCallback != null) {
                                payCallback.CallbackIntInt(PayResponseType.PaySuccess.value(), sku2Id(sku));
                                found = true;
                            }
                        }
                    }
                    // Reached, for example, when a PURCHASE result has no skus; the caller then
                    // gets (PayFail, NONE).
                    if (!found && payCallback != null) {
                        payCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
                    }

                } else {
                    if (payCallback != null) {
                        payCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
                    }
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Unacknowledged PURCHASED items are acknowledged and reported with the same callback pattern
     * used after consuming. Purchases that are not PURCHASED are ignored.
     */
    void handleNonConsumePurchase(Purchase purchase, HandleType handleType) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                Log.d(TAG, "handleNonConsumePurchase not acknowledged");
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                Log.d(TAG, "onAcknowledgePurchaseResponse result: " + billingResult.getResponseCode());

                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    boolean found = false;
                                    for (String sku : purchase.getSkus()) {
                                        if (handleType == HandleType.QUERY) {
                                            incompleteCallback.CallbackInt(sku2Id(sku));
                                            found = true;
                                        } else {
                                            if (payCallback != null) {
                                                payCallback.CallbackIntInt(PayResponseType.PaySuccess.value(), sku2Id(sku));
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found && payCallback != null) {
                                        payCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
                                    }
                                } else {
                                    if (payCallback != null) {
                                        payCallback.CallbackIntInt(PayResponseType.PayFail.value(), PayItemID.NONE.value());
                                    }
                                }
                            }
                        };

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        acknowledgePurchaseResponseListener);
            } else {
                // An already acknowledged item under QUERY reports every non-consumable in
                // skuList, not the purchase's own skus. With the current table that is only
                // "noads", id 2. Under PURCHASE nothing is reported.
                if (handleType == HandleType.QUERY) {
                    for (String sku : skuList) {
                        if (nonConsumeSkuSet.contains(sku)) {
                            Log.d(TAG, "handleNonConsumePurchase acknowledged already query non consume: " + sku);
                            incompleteCallback.CallbackInt(sku2Id(sku));
                        }
                    }
                }
            }
        }
    }

}
