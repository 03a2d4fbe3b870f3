// Stand-in for the watch's device framework, which can't be had here. Each value of the device's
// identity is read from one system property of the host, which the host (a test, the example) sets.
package com.wolf.kids.framework.device;

import android.content.Context;
import android.os.SystemProperties;

public class WolfPlatformManager {
    private static final WolfPlatformManager sInstance = new WolfPlatformManager();

    public static WolfPlatformManager getInstance(Context context) {
        return sInstance;
    }

    public String getQRCode() {
        return SystemProperties.get("ro.wolf.qrcode");
    }

    public String getHardCode() {
        return SystemProperties.get("ro.wolf.hardcode");
    }

    public String getDeviceId() {
        return SystemProperties.get("ro.wolf.deviceid");
    }

    public String getDeviceKey() {
        return SystemProperties.get("ro.wolf.devicekey");
    }

    public String getImei() {
        return SystemProperties.get("ro.wolf.imei");
    }
}
