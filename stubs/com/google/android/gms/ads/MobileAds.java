package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's start call: there is no SDK to start.
 */
public final class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
