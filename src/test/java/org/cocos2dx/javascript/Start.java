/*
 * Runs the app once as a host would, with Robolectric as the device. It binds BillingStandIn
 * unless the store property is none, starts VerifyServer and builds AppActivity. It then logs the
 * permission request, buys the sku and role given by system properties, answers any started buy as
 * unpaid, and tears down the activity and then the server. bindStore is shared with
 * PurchaseFlowTest and must run before the activity is built.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingStandIn;
import com.melrano.us.R;
import com.sun.net.httpserver.HttpServer;

import gameserver.VerifyServer;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The start, not a test: the host's part, with Robolectric as the device. See README. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String TAG = "Start";

    static BillingStandIn bindStore() {
        Application app = RuntimeEnvironment.getApplication();
        BillingStandIn store = new BillingStandIn(app);
        // Must match the intent the activity binds with, in action and package, as AppActivityTest
        // asserts.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingStandIn"), store);
        return store;
    }

    @Test
    public void start() throws IOException {
        // With -Dstore=none no service is bound, so the buy takes the no-billing path and starts
        // no intent sender.
        if (!"none".equals(System.getProperty("store")))
            bindStore();
        HttpServer server = VerifyServer.start(RuntimeEnvironment.getApplication().getString(R.string.verify_url));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AppActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        Log.i(TAG, "permissions requested under " + asked.requestCode + ": " + Arrays.toString(asked.requestedPermissions));
        GooglePayCenter.buyProduct(System.getProperty("sku", "gem_1"), System.getProperty("role", "role-1"));
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        // Stays null when no purchase intent was started, as with store=none.
        if (buy != null) {
            Log.i(TAG, "buy intent started under " + buy.requestCode + "; the store answers unpaid");
            // Answers as the store does for an unpaid purchase, so the run ends on the pay-error
            // path.
            activity.onActivityResult(buy.requestCode, Activity.RESULT_CANCELED, BillingStandIn.unpaid());
        }
        controller.pause().stop().destroy();
        server.stop(0);
    }
}
