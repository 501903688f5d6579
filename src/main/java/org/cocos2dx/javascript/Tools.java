/*
 * Requests runtime permissions for phone state and external storage, and tracks whether the user
 * has turned off the rationale. CheckPermissions asks for all three under request code 1001 only
 * when at least one is missing. The activity must pass its permission result to
 * onRequestPermissionsResult, which updates ifHasClickNoMoreDisplay.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Tools {

    private Activity _activity;
    AlertDialog mPermissionDialog;
    /**
     * Starts true and can only move to false: once shouldShowRequestPermissionRationale returns
     * false for a denied permission, later results no longer query it.
     */
    boolean ifHasClickNoMoreDisplay = true;

    @SuppressLint("InlinedApi")
    private String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    List<String> mPermissionList = new ArrayList<String>();

    public Tools(Activity activity) {
        _activity = activity;
    }


    /**
     * Requests the whole array, not just the missing permissions.
     */
    public void CheckPermissions() {
        if (!checkPermissionAllGranted())
            ActivityCompat.requestPermissions(_activity, permissions, 1001);
    }

    /**
     * The permissions parameter shadows the field, so rationale checks use the names returned with
     * the result, matched by index to grantResults.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1001:
                if (grantResults != null && grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (ifHasClickNoMoreDisplay) {
                                ifHasClickNoMoreDisplay = ActivityCompat.shouldShowRequestPermissionRationale(_activity, permissions[i]);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns false at the first permission not granted, and true only when all three are granted.
     */
    public boolean checkPermissionAllGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(_activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
