/*
 * Robolectric tests of AppActivity with no billing service bound. start() runs the activity's full
 * setup and then drains the main looper, so the effects of onCreate are in place before any
 * assertion.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, the permission replies and a buy with no billing service, through AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Order matters, because assertArrayEquals compares element by element, so this must list the
     * permissions in the order the activity requests them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static AppActivity start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Runs whatever setup posted to the main looper before any assertion reads the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startBindsBillingAndAsksForMissingPermissions() {
        AppActivity activity = start();
        // No store is bound in this class, yet the bind intent is still recorded. These action and
        // package values are the ones Start.bindStore answers to.
        Intent bound = shadowOf(activity).getNextStartedService();
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", bound.getAction());
        assertEquals("com.android.vending", bound.getPackage());
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startAsksNothingWhenAllGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so its check finds nothing to ask for and requests
        // nothing, hence the null below.
        shadowOf(app).grantPermissions(PERMISSIONS);
        AppActivity activity = start();
        assertTrue(activity.tools.checkPermissionAllGranted());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionReplyRecordsNoMoreDisplay() {
        AppActivity activity = start();
        // An empty result, as Android delivers when the request is interrupted, sets the flag.
        // Three grants keep it set, and one grant with two denials clears it.
        activity.onRequestPermissionsResult(1001, PERMISSIONS, new int[0]);
        assertTrue(activity.tools.ifHasClickNoMoreDisplay);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{granted, granted, granted});
        assertTrue(activity.tools.ifHasClickNoMoreDisplay);
        activity.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{granted,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(activity.tools.ifHasClickNoMoreDisplay);
    }

    @Test
    public void buyWithoutBillingServiceShowsAlert() {
        start();
        // With no billing service connected, the buy ends in this alert rather than in a purchase
        // intent.
        GooglePayCenter.buyProduct("gem_1", "role-7");
        assertEquals("Device not support Google Pay",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
