/*
 * Labels the device "pad" or "phone" from the system screen-size bucket, so no Context is needed;
 * large and extra-large screens count as pad, and smaller ones as phone.
 */
package com.garvebex.renvalio.microlecture.util;

import android.content.res.Configuration;
import android.content.res.Resources;

public class DeviceUtils {
    public static String getDeviceType() {
        int screenLayout = Resources.getSystem().getConfiguration().screenLayout;
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // Pad
            return "pad";
        } else {
            // Phone
            return "phone";
        }
    }
}
