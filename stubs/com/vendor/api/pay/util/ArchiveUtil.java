/*
 * Stand-in for the vendor's pay SDK, a billing service that is not rebuilt here. It keeps the pay
 * items that init is given and answers every payment unpaid: no setting, start or date makes a
 * payment succeed. Callbacks are answered at once, on the caller's thread.
 */
package com.vendor.api.pay.util;

import android.app.Activity;
import android.content.Context;

import com.m.ms.api.pay.GPayAPI;
import com.m.ms.api.pay.GPayAPI.CheckSubscriptionCallback;
import com.m.ms.api.pay.GPayAPI.GPayCallback;
import com.m.ms.api.pay.GPayAPI.GPayCallbackEx;
import com.m.ms.api.pay.GPayAPI.GetPayItemCallback;
import com.m.ms.api.pay.GPayAPI.ListPayItemsCallback;
import com.m.ms.api.pay.PayItem;

import java.util.ArrayList;
import java.util.List;

public class ArchiveUtil {
    private static final PayConfig payConfig = new PayConfig();

    public static PayConfig getPayConfig() {
        return payConfig;
    }

    public static class PayConfig {
        /** The items init was given, in their order; null before init. */
        private volatile List<PayItem> items;

        /** params: the pay items as id:name pairs separated by commas; null or empty, none. */
        public void init(Context context, String params, GPayCallback callback) {
            List<PayItem> parsed = new ArrayList<PayItem>();
            if (params != null && !params.isEmpty()) {
                for (String pair : params.split(",")) {
                    String[] parts = pair.split(":", 2);
                    PayItem item = new PayItem();
                    item.id = parts[0];
                    item.name = parts[parts.length - 1];
                    parsed.add(item);
                }
            }
            items = parsed;
            callback.onResult(GPayAPI.SUCCESS, "initialized with " + parsed.size() + " pay items");
        }

        public void pay(Activity activity, String itemName, GPayCallback callback) {
            int error = checkItem(itemName);
            if (error != GPayAPI.SUCCESS) {
                callback.onResult(error, errorMessage(error, itemName));
                return;
            }
            if (callback instanceof GPayCallbackEx) {
                ((GPayCallbackEx) callback).onPaymentBegan();
            }
            callback.onResult(GPayAPI.ERROR_PAY_PAY_FAIL, "not paid for " + itemName + ": the billing stand-in answers unpaid");
        }

        public void checkSubscription(String itemName, CheckSubscriptionCallback callback) {
            int error = checkItem(itemName);
            if (error != GPayAPI.SUCCESS) {
                callback.onError(error, errorMessage(error, itemName));
            } else {
                callback.onSubscriptionStatus(0);
            }
        }

        public void getPayItem(String id, GetPayItemCallback callback) {
            PayItem found = null;
            for (PayItem item : listItems()) {
                if (item.id.equals(id)) {
                    found = item;
                    break;
                }
            }
            callback.onResult(found);
        }

        public void listPayItems(ListPayItemsCallback callback) {
            callback.onResult(new ArrayList<PayItem>(listItems()));
        }

        private List<PayItem> listItems() {
            List<PayItem> current = items;
            return current == null ? new ArrayList<PayItem>() : current;
        }

        private int checkItem(String itemName) {
            if (items == null) {
                return GPayAPI.ERROR_PAY_INIT_NOT_READY;
            }
            for (PayItem item : items) {
                if (item.name.equals(itemName)) {
                    return GPayAPI.SUCCESS;
                }
            }
            return GPayAPI.ERROR_PAY_NO_AVAILABLE_ITEMS;
        }

        private static String errorMessage(int error, String itemName) {
            if (error == GPayAPI.ERROR_PAY_INIT_NOT_READY) {
                return "pay is not initialized";
            }
            return "no pay item named " + itemName;
        }
    }
}
