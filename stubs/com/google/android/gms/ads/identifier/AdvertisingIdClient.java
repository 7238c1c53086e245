/*
 * Stand-in for Google Play services' advertising-id client, an ad service that no registry here
 * serves. It is on the test class path only (tests and the example), never in the library's jar.
 * It stands for the device's advertising id: one random UUID per process, tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static class Info {

        public String getId() {
            return DEVICE_AD_ID;
        }

        public boolean isLimitAdTrackingEnabled() {
            // Always false in this stub, whereas the real client reports the device's ad-tracking
            // setting.
            return false;
        }
    }
}
