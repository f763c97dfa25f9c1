/*
 * Hands every payment call to the object returned by ArchiveUtil.getPayConfig(), which is looked
 * up again on each call rather than cached, behind a lazily built process-wide instance. getAPI
 * creates that single instance the first time it is called; after that the same object is
 * returned.
 */
package com.m.ms.api.pay;

import android.app.Activity;
import android.content.Context;

import com.vendor.api.pay.util.ArchiveUtil;

public class GPay implements GPayAPI {
    
    private static GPay instance;
    /**
     * Guards the lazy creation in getAPI, so two threads calling it first at the same time still
     * end up sharing one instance.
     */
    private static Object instanceLock = new Object();
    
    public static GPayAPI getAPI() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new GPay();
            }
            return instance;
        }
    }
    
    @Override
    public void init(Context context, String params, GPayCallback callback) {
        ArchiveUtil.getPayConfig().init(context, params, callback);
    }
    
    @Override
    public void init(Context context, GPayCallback callback) {
        // Passes null for params, so both init overloads reach the same config init call.
        this.init(context, null, callback);
    }

    @Override
    public void pay(Activity activity, String itemName, GPayCallback callback) {
        ArchiveUtil.getPayConfig().pay(activity, itemName, callback);
    }
    
    @Override
    public void checkSubscription(String itemName, CheckSubscriptionCallback callback) {
        ArchiveUtil.getPayConfig().checkSubscription(itemName, callback);
    }
    
    @Override
    public void getPayItem(String id, GetPayItemCallback callback) {
        ArchiveUtil.getPayConfig().getPayItem(id, callback);
    }
    
    @Override
    public void listPayItems(ListPayItemsCallback callback) {
        ArchiveUtil.getPayConfig().listPayItems(callback);
    }
}
