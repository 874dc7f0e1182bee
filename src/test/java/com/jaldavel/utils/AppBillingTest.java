package com.jaldavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppBillingTest {
    /** Records each call as its values, joined by commas. */
    static class Calls implements CallbackInterface {
        final List<String> list = new ArrayList<>();

        public void Callback() {
            list.add("cancel");
        }

        public void CallbackInt(int v) {
            list.add("" + v);
        }

        public void CallbackIntInt(int v1, int v2) {
            list.add(v1 + "," + v2);
        }

        public void CallbackString(String v) {
            list.add(v);
        }

        public void CallbackIntString(int v1, String v2) {
            list.add(v1 + "," + v2);
        }

        /**
         * Sorts in place, so assertions ignore callback order; the arrival order is lost for any
         * later check.
         */
        List<String> sorted() {
            Collections.sort(list);
            return list;
        }
    }

    Activity activity;
    Calls pay = new Calls();
    Calls prices = new Calls();
    Calls incomplete = new Calls();

    @Before
    public void setUp() {
        // These static records outlive every client, so they are reset here or one test's
        // purchases and payment flag would reach the next.
        BillingClient.products.clear();
        BillingClient.owned.clear();
        BillingClient.history.clear();
        BillingClient.paid = false;
        BillingClient.products.put("500coins", "$0.99");
        BillingClient.products.put("noads", "$1.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    AppBilling queried() {
        AppBilling billing = new AppBilling(activity);
        billing.querySku(prices, incomplete);
        return billing;
    }

    /**
     * Skus of unconsumed purchases the store still holds; consumed items drop out.
     */
    static List<String> ownedSkus() {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : BillingClient.owned.values()) {
            skus.addAll(purchase.getSkus());
        }
        return skus;
    }

    @Test
    public void connectsOnCreation() {
        assertTrue(new AppBilling(activity).isReady());
    }

    @Test
    public void querySkuReportsThePriceOfEachListedItem() {
        queried();
        assertEquals(Arrays.asList("1,$0.99", "2,$1.99"), prices.sorted());

        // With no products listed, querySku must make no price calls, and a purchase of id 2 still
        // reports 2,0.
        BillingClient.products.clear();
        Calls none = new Calls();
        AppBilling billing = new AppBilling(activity);
        billing.querySku(none, incomplete);
        billing.purchase(2, pay, none, incomplete);
        assertEquals(Collections.emptyList(), none.list);
        assertEquals(Arrays.asList("2,0"), pay.list);
    }

    @Test
    public void purchaseConsumesCoinsAndAcknowledgesNoAds() {
        AppBilling billing = new AppBilling(activity);
        billing.purchase(1, pay, prices, incomplete);
        // The first purchase makes two price calls even though querySku was never called.
        assertEquals(2, prices.list.size());
        billing.purchase(1, pay, prices, incomplete);
        billing.purchase(2, pay, prices, incomplete);
        // Unpaid, the first attempt reports 2,0 and each later one 3,0.
        assertEquals(Arrays.asList("2,0", "3,0", "3,0"), pay.list);

        // Once paid, 500coins reports 1,1 and is consumed; noads reports 1,2 and stays owned and
        // acknowledged.
        BillingClient.paid = true;
        billing.purchase(1, pay, prices, incomplete);
        assertEquals("1,1", pay.list.get(3));
        assertEquals(Collections.emptyList(), ownedSkus());
        billing.purchase(2, pay, prices, incomplete);
        assertEquals("1,2", pay.list.get(4));
        assertEquals(Arrays.asList("noads"), ownedSkus());
        assertTrue(BillingClient.owned.values().iterator().next().isAcknowledged());

        // Buying noads again gets ITEM_ALREADY_OWNED from the store: pay gets no sixth entry and
        // incomplete gets 2.
        billing.purchase(2, pay, prices, incomplete);
        assertEquals(5, pay.list.size());
        assertEquals(Arrays.asList("2"), incomplete.list);
    }

    @Test
    public void restoreFindsOnlyTheKeptItem() {
        AppBilling billing = queried();
        Calls restore = new Calls();
        billing.restorePurchases(restore, restore);
        BillingClient.paid = true;
        billing.purchase(1, pay, prices, incomplete);
        billing.restorePurchases(restore, restore);
        billing.purchase(2, pay, prices, incomplete);
        billing.restorePurchases(restore, restore);
        // Both the restore before paying and the one after the consumed coins report 2,0, though
        // the store's history lists the coins; only the kept noads brings 1,2.
        assertEquals(Arrays.asList("2,0", "2,0", "1,2"), restore.list);
    }

    @Test
    public void querySkuReportsOwnedNoAdsAsIncomplete() {
        BillingClient.paid = true;
        queried().purchase(2, pay, prices, incomplete);
        Calls later = new Calls();
        // A fresh AppBilling sees noads owned through the store's static records and reports it to
        // incomplete as 2.
        new AppBilling(activity).querySku(prices, later);
        assertEquals(Arrays.asList("2"), later.list);
    }

    @Test
    public void querySkuFinishesPurchasesThatAnotherClientLeftOpen() {
        AppBilling first = queried();
        BillingClient.paid = true;
        // This client's empty listener neither consumes nor acknowledges, so the next querySku
        // must finish both: it reports 1 and 2 as incomplete, consumes the coins and acknowledges
        // noads.
        BillingClient other = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        for (String sku : first.skuList) {
            other.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(first.skuDetailMap.get(sku)).build());
        }
        Calls later = new Calls();
        new AppBilling(activity).querySku(prices, later);
        assertEquals(Arrays.asList("1", "2"), later.sorted());
        assertEquals(Arrays.asList("noads"), ownedSkus());
        assertTrue(BillingClient.owned.values().iterator().next().isAcknowledged());
    }
}
