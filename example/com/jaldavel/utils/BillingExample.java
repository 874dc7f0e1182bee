/*
 * Walks AppBilling through a connection check, a price query, two purchases, a restore and its
 * id/sku mapping, printing whatever reaches the callbacks instead of asserting it, so the output
 * is read by eye.
 */
package com.jaldavel.utils;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * How a game calls the library, with Robolectric as the Android host and the stand-in
 * billing client of stubs/, which answers unpaid. Run: mvn -B test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    @Test
    public void run() {
        BillingClient.products.put("500coins", "$0.99");
        BillingClient.products.put("noads", "$2.99");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // One object implements all five callback shapes, so the same print handler can fill every
        // callback slot of querySku, purchase and restorePurchases.
        CallbackInterface print = new CallbackInterface() {
            public void Callback() {
                System.out.println("Callback()");
            }

            public void CallbackInt(int v) {
                System.out.println("CallbackInt(" + v + ")");
            }

            public void CallbackIntInt(int v1, int v2) {
                System.out.println("CallbackIntInt(" + v1 + ", " + v2 + ")");
            }

            public void CallbackString(String v) {
                System.out.println("CallbackString(" + v + ")");
            }

            public void CallbackIntString(int v1, String v2) {
                System.out.println("CallbackIntString(" + v1 + ", " + v2 + ")");
            }
        };

        AppBilling billing = new AppBilling(activity);
        System.out.println("ready: " + billing.isReady());
        System.out.println("querySku:");
        billing.querySku(print, print);
        System.out.println("purchase(1):");
        billing.purchase(1, print, print, print);
        System.out.println("purchase(2):");
        billing.purchase(2, print, print, print);
        System.out.println("restorePurchases:");
        billing.restorePurchases(print, print);
        // Each line prints the mapping in both directions, id to sku and sku back to id, so a
        // mismatch between the two shows in the output.
        System.out.println("id2Sku(1) = " + billing.id2Sku(1) + ", sku2Id(500coins) = " + billing.sku2Id("500coins"));
        System.out.println("id2Sku(2) = " + billing.id2Sku(2) + ", sku2Id(noads) = " + billing.sku2Id("noads"));
        System.out.println("build " + Platform.buildVer() + ", no. " + Platform.buildNo() + ", debug " + Platform.isDebug());
    }
}
