/*
 * Stand-in for play-services-safetynet's reCAPTCHA service, which needs Google Play services on a
 * device.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
