/*
 * Robolectric tests of the pay API reached through GPay.getAPI(). Before each test, init is given
 * two items, coins and vip, and every callback answer is appended to one list in order. The
 * assertions follow the calls directly, so the callbacks must run synchronously on the test
 * thread. Each expected list therefore starts with the SUCCESS from init.
 */
package com.m.ms.api.pay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPayTest {
    private final List<Object> answers = new ArrayList<Object>();
    private Context context;

    @Before
    public void init() {
        context = RuntimeEnvironment.getApplication();
        // The items are given as id:name pairs separated by commas.
        GPay.getAPI().init(context, "coins:100 Coins,vip:VIP Pass", (code, message) -> answers.add(code));
    }

    @Test
    public void initKeepsTheGivenItemsAndTheShortFormNone() {
        GPay.getAPI().listPayItems(items -> answers.add(items.size()));
        // The two-argument init gives no items, so calling it again replaces the two items and the
        // next listing counts 0.
        GPay.getAPI().init(context, (code, message) -> answers.add(code));
        GPay.getAPI().listPayItems(items -> answers.add(items.size()));
        assertEquals(Arrays.asList(GPayAPI.SUCCESS, 2, GPayAPI.SUCCESS, 0), answers);
    }

    @Test
    public void payBeginsThenAnswersUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // pay matches the item by its name, VIP Pass, not by its id; the extended callback also
        // hears when payment begins, before the result arrives.
        GPay.getAPI().pay(activity, "VIP Pass", new GPayAPI.GPayCallbackEx() {
            public void onPaymentBegan() {
                answers.add("began");
            }

            public void onResult(int resultCode, String resultMessage) {
                answers.add(resultCode);
            }
        });
        assertEquals(Arrays.asList(GPayAPI.SUCCESS, "began", GPayAPI.ERROR_PAY_PAY_FAIL), answers);
    }

    @Test
    public void checkSubscriptionAnswersNotSubscribed() {
        // A known item reports status 0 through onSubscriptionStatus; onError would add a bare
        // code instead.
        GPay.getAPI().checkSubscription("VIP Pass", new GPayAPI.CheckSubscriptionCallback() {
            public void onError(int correspondingErrorCode, String errorMessage) {
                answers.add(correspondingErrorCode);
            }

            public void onSubscriptionStatus(int status) {
                answers.add("status " + status);
            }
        });
        assertEquals(Arrays.asList(GPayAPI.SUCCESS, "status 0"), answers);
    }

    @Test
    public void getPayItemFindsTheItemById() {
        GPay.getAPI().getPayItem("vip", item -> answers.add(item.name));
        // An unknown id answers with a null item rather than an error code.
        GPay.getAPI().getPayItem("none", item -> answers.add(item));
        assertEquals(Arrays.asList(GPayAPI.SUCCESS, "VIP Pass", null), answers);
    }

    @Test
    public void listPayItemsKeepsTheGivenOrder() {
        GPay.getAPI().listPayItems(items -> {
            for (PayItem item : items) {
                answers.add(item.id + ":" + item.name);
            }
        });
        assertEquals(Arrays.asList(GPayAPI.SUCCESS, "coins:100 Coins", "vip:VIP Pass"), answers);
    }
}
