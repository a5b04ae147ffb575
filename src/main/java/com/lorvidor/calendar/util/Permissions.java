/*
 * Offers a one-call permission check and also runs as a short-lived screen. onCreate narrows the
 * permissions it was given to those not yet granted. If none remain, it finishes at once with
 * RESULT_OK; otherwise it asks the system, whose answer arrives in onRequestPermissionsResult and
 * sets the activity result.
 */
package com.lorvidor.calendar.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions in the "APP_PERMISSIONS" extra and finishes with RESULT_OK when all
 * are granted, RESULT_CANCELED otherwise.
 */
public class Permissions extends Activity {
    public static final String[] PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION" };

    /**
     * checkPermission only ever returns STATE_DENIED or STATE_GRANTED (3), and callers compare
     * against STATE_GRANTED.
     */
    private static final int STATE_DENIED = 1;
    public static final int STATE_GRANTED = 3;

    private static final int REQUEST_CODE = 1;

    /** STATE_GRANTED when the permission is granted, else STATE_DENIED. */
    public static int checkPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED ? STATE_GRANTED : STATE_DENIED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("APP_PERMISSIONS");
        List<String> missing = new ArrayList<>();
        // A missing extra leaves the list empty, so the screen finishes with RESULT_OK without
        // asking.
        if (permissions != null) {
            for (String permission : permissions) {
                if (checkPermission(permission, this) != STATE_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            setResult(RESULT_OK);
            finish();
        } else if (savedInstanceState == null) {
            // The request is made only on a fresh start; after the activity is recreated the
            // earlier request is not made a second time.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which comes from an interrupted request, counts as a refusal, and any
        // single denial fails the whole answer. For example, {GRANTED, DENIED} gives
        // RESULT_CANCELED.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
