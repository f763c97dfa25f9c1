/*
 * Declares the payment entry points, the result codes they report and the callbacks that carry
 * results back to callers. Codes are grouped by base value: init errors count down from -1000 and
 * pay errors count down from -2000, so the range of a code tells which stage failed. Every
 * operation returns void and reports its outcome only through the callback it is given.
 */
package com.m.ms.api.pay;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface GPayAPI {
    public static final int SUCCESS = 0; //成功
    public static final int ERROR = -1; //失败
    public static final int ERROR_INIT_BASE = -1000; //初始化出错
    /**
     * Worked value: ERROR_INIT_BASE - 1 = -1001, and ERROR_INIT_LOAD below is -1002.
     */
    public static final int ERROR_INIT_BUSY = ERROR_INIT_BASE - 1; //正在初始化
    public static final int ERROR_INIT_LOAD = ERROR_INIT_BASE - 2; //加载依赖组件出错
    public static final int ERROR_PAY_BASE = -2000; //支付出错
    public static final int ERROR_PAY_INIT_NOT_READY = ERROR_PAY_BASE - 1; //尚未初始化完成
    public static final int ERROR_PAY_NO_AVAILABLE_ITEMS = ERROR_PAY_BASE - 2; //没有可用的支付项目
    public static final int ERROR_PAY_UPDATE_FAIL_NO_DATA = ERROR_PAY_BASE - 3; //skus未更新，本地skus没有数据
    public static final int ERROR_PAY_SMS = ERROR_PAY_BASE - 4; //短信支付失败
    public static final int ERROR_PAY_NO_CREDIT = ERROR_PAY_BASE - 5; //余额不足
    public static final int ERROR_PAY_PAY_INFO = ERROR_PAY_BASE - 6; //获取支付参数失败
    public static final int ERROR_PAY_PAY_FAIL = ERROR_PAY_BASE - 7; //支付失败
    public static final int ERROR_PAY_TIMEOUT = ERROR_PAY_BASE - 8; //支付超时
    /**
     * Last pay code: -2000 - 9 = -2009; a new pay code should take -10 next so that no two codes
     * share a value.
     */
    public static final int ERROR_PAY_WRONG_ENTRANCE = ERROR_PAY_BASE - 9; //支付入口错误
    
    public static interface GPayCallback {
        public void onResult(int resultCode, String resultMessage);
    }
    
    /**
     * Adds a notice that payment has begun, and can be passed anywhere a GPayCallback is accepted.
     */
    public static interface GPayCallbackEx extends GPayCallback {
        public void onPaymentBegan();
    }
    
    /**
     * Reports either an error code with a message or an integer subscription status.
     */
    public static interface CheckSubscriptionCallback {
        public void onError(int correspondingErrorCode, String errorMessage);
    
        public void onSubscriptionStatus(int status);
    }
    
    public static interface GetPayItemCallback {
        public void onResult(PayItem payItem);
    }
    
    public static interface ListPayItemsCallback {
        public void onResult(List<PayItem> items);
    }
    
    /**
     * params may be null, because the two-argument overload in GPay passes null here.
     */
    public void init(Context context, String params, GPayCallback callback);
    
    public void init(Context context, GPayCallback callback);

    public void pay(Activity activity, String itemName, GPayCallback callback);
    
    public void checkSubscription(String itemName, CheckSubscriptionCallback callback);
    
    public void getPayItem(String id, GetPayItemCallback callback);
    
    public void listPayItems(ListPayItemsCallback callback);
}
