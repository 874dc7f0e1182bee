/*
 * Callback shapes through which AppBilling reports results, item ids and prices to callers.
 */
package com.jaldavel.utils;

public interface CallbackInterface {
    void Callback();
    void CallbackInt(int v);
    void CallbackIntInt(int v1, int v2);
    void CallbackString(String v);
    void CallbackIntString(int v1, String v2);
}
