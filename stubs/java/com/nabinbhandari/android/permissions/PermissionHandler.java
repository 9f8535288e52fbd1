/*
 * Replacement for com.nabinbhandari.android:permissions, which no registry serves: the callback
 * that Permissions.check answers.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.d("Permissions", "denied: " + deniedPermissions);
    }
}
