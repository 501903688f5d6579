/*
 * Connects the cocos2d-x activity to GooglePayCenter and Tools. onCreate initialises the purchase
 * center before it creates Tools and starts the permission check. The permission and
 * activity-result callbacks forward to each after the superclass has seen them. onDestroy releases
 * the purchase center before the engine's own teardown. The two static methods record game events
 * as log lines.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: starts billing and the permission check, and hands their replies on.
 */
public class AppActivity extends Cocos2dxActivity {

    public static final String TAG = "AppActivity";
    /**
     * Set in onCreate and read directly by the tests in this package, so a permission result that
     * arrived before onCreate would find it null.
     */
    Tools tools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        GooglePayCenter.Init(this);
        tools = new Tools(this);
        tools.CheckPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        tools.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GooglePayCenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        GooglePayCenter.onDestroy();
        super.onDestroy();
    }

    // The game's analytics events. No analytics SDK is named, so they are written to the log.
    public static void logPurchasedEvent(String roleId, String price) {
        Log.i(TAG, "purchase event: role " + roleId + ", price " + price);
    }

    public static void logPayErrorEvent(String roleId) {
        Log.i(TAG, "pay error event: role " + roleId);
    }
}
