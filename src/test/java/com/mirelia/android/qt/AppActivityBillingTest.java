/*
 * Tests AppActivity's in-app billing against the stub BillingClient store. The QtHost shadows
 * record each native notification. Before each test, the calls and the stub store are emptied, the
 * activity is built and billing is started. The stub posts every answer to the main looper, so
 * each test idles the looper before it compares the recorded calls.
 */
package com.mirelia.android.qt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { QtHost.Messenger.class, QtHost.Notifier.class, QtHost.Billing.class })
public class AppActivityBillingTest {
    private AppActivity activity;

    @Before
    public void startBilling() {
        QtHost.calls.clear();
        BillingClient.clearStore();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.initInAppBilling();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsMadeWhileConnectingAreAllAnswered() {
        BillingClient.setProduct("pro", "$4.99");
        activity.loadIABSingleProductInfo("pro");
        activity.verifyIABPurchase("pro");
        idle();
        assertEquals(List.of("notifyQueryProductInfoResult(0, $4.99)", "notifyVerifyPurchaseResult(0, )"), QtHost.calls);
    }

    @Test
    public void purchaseIsCancelledUnlessTheUserPaid() {
        BillingClient.setProduct("pro", "$4.99");
        idle();
        activity.launchIABPurchase("pro");
        idle();
        BillingClient.setPurchase("pro", "token-1");
        activity.launchIABPurchase("pro");
        idle();
        assertEquals(List.of("notifyPurchaseProductResult(1, )", "notifyPurchaseProductResult(0, token-1)"), QtHost.calls);
    }

    @Test
    public void restoreAndVerifyAnswerNotFoundUnlessTheProductWasBought() {
        idle();
        activity.restoreIABPurchase("pro");
        idle();
        // The purchase is for stickers, so verifying pro still answers rc 0 with empty info, while
        // restoring stickers returns token-2.
        BillingClient.setPurchase("stickers", "token-2");
        activity.verifyIABPurchase("pro");
        idle();
        activity.restoreIABPurchase("stickers");
        idle();
        assertEquals(List.of("notifyRestorePurchaseResult(0, )", "notifyVerifyPurchaseResult(0, )",
                "notifyRestorePurchaseResult(0, token-2)"), QtHost.calls);
    }
}
