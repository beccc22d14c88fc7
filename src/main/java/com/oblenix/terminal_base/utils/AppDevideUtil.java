package com.oblenix.terminal_base.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 获取设备相关信息
 */

public class AppDevideUtil {

    /**
     * 获取IMEI码
     *
     */
    public static String getIMEI(Context context) {
        // Stays empty when the service lookup or the reflective call throws.
        String imei = "";
        try {
            TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imei = manager.getDeviceId();
            } else {
                // getImei exists from Android O (API 26) on and is reached by reflection, so any
                // failure falls into the catch below.
                imei = (String) manager.getClass().getMethod("getImei").invoke(manager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imei;
    }

}
