/*
 * Drives whole purchases through AppActivity and the unmodified GooglePayCenter. setUp binds
 * BillingStandIn, starts VerifyServer at verify_url and then builds the activity. Each test plays
 * the store by filling its lists with own() and passing result() to onActivityResult. It then
 * reads outcomes from the log: the bridge tag for what reaches the game, AppActivity's tag for
 * events and VerifyServer's tag for each verdict.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.melrano.us.R;
import com.sun.net.httpserver.HttpServer;

import gameserver.VerifyServer;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The purchase flow through AppActivity, with the billing and verification stand-ins bound. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    static final int RC = GooglePayCenter.RC_REQUEST;
    /**
     * The quote in orderId tests escaping: GPA.1'2 must reach the game as 'GPA.1\'2' inside the
     * script.
     */
    static final String DATA = "{\"orderId\":\"GPA.1'2\",\"productId\":\"gem_1\",\"purchaseToken\":\"token-1\"}";
    static final String JS = Cocos2dxJavascriptJavaBridge.TAG;

    BillingStandIn store;
    HttpServer server;
    ActivityController<AppActivity> controller;
    AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // Registered before the activity is built, because binding happens while it starts.
        store = Start.bindStore();
        server = VerifyServer.start(RuntimeEnvironment.getApplication().getString(R.string.verify_url));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Frees the port so that the next test's setUp can listen on it again.
        server.stop(0);
    }

    // Test code alone makes the store paid.
    void own(String data, String signature) {
        store.items.add("gem_1");
        store.purchases.add(data);
        store.signatures.add(signature);
    }

    static Intent result(String data, String signature) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    static List<String> logs(String tag) {
        // Robolectric clears ShadowLog between tests, so these are only the current test's lines.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs what the verification thread posts to the main thread until tag has logged, for 10 s at most. */
    static List<String> await(String tag) throws InterruptedException {
        // 500 tries of 20 ms give the 10 s limit. On timeout it returns the empty list, so the
        // caller's assertion reports the failure.
        for (int i = 0; i < 500 && logs(tag).isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return logs(tag);
    }

    @Test
    public void buyThenPaidResultIsVerifiedConsumedAndToldToGame() throws Exception {
        GooglePayCenter.buyProduct("gem_1", "role-7");
        assertEquals(RC, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Filled after the buy intent starts and before the result arrives, as a store records a
        // paid purchase.
        own(DATA, "signature");
        activity.onActivityResult(RC, Activity.RESULT_OK, result(DATA, "signature"));
        assertEquals(List.of("GooglePay.getInstance().payVeify('GPA.1\\'2');"), await(JS));
        // The expected line fixes the event's format and a price of 0 for this buy.
        assertTrue(logs(AppActivity.TAG).contains("purchase event: role role-7, price 0"));
        assertEquals(List.of("OK"), logs(VerifyServer.TAG));
        // Consumed: consumePurchase removed the purchase by its purchaseToken.
        assertTrue(store.purchases.isEmpty());
    }

    @Test
    public void ownedPurchaseIsRestoredByNextBuy() throws Exception {
        // Already owned before the buy, so the buy alone finds, verifies and consumes it, with no
        // result delivered.
        own(DATA, "signature");
        GooglePayCenter.buyProduct("gem_1", "role-7");
        assertEquals(RC, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(1, await(JS).size());
        assertTrue(store.purchases.isEmpty());
    }

    @Test
    public void destroyUnbindsConnectedService() {
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(GooglePayCenter.mServiceConn));
    }

    @Test
    public void failedOrBadPurchasesReachNoGame() throws Exception {
        GooglePayCenter.buyProduct("gem_1", "role-7");
        // A cancelled result logs the error event for the role passed to buyProduct.
        activity.onActivityResult(RC, Activity.RESULT_CANCELED, BillingStandIn.unpaid());
        assertTrue(logs(AppActivity.TAG).contains("pay error event: role role-7"));

        // Data with only an orderId fails to parse. The test takes the absence of the log line
        // below to mean that no server check began.
        activity.onActivityResult(RC, Activity.RESULT_OK, result("{\"orderId\":\"GPA.2\"}", "signature"));
        assertEquals("Failed to parse purchase data.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(logs(GooglePayCenter.TAG).contains("**** 开始去服务器验证  *******"));

        // An empty signature passes the parse, but VerifyServer answers FAIL, so nothing is
        // consumed.
        own(DATA, "");
        activity.onActivityResult(RC, Activity.RESULT_OK, result(DATA, ""));
        assertEquals(List.of("FAIL"), await(VerifyServer.TAG));
        // Waits and drains the looper once more, so that a late consume or script would show in
        // the asserts below.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, store.purchases.size());
        assertTrue(logs(JS).isEmpty());
    }
}
