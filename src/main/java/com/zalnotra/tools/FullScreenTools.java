/*
 * Checks for a screen notch through vendor methods or a system feature; a check whose vendor class
 * or method is missing reports false.
 */
package com.zalnotra.tools;

import android.content.Context;

import java.lang.reflect.Method;

/** Notch (cut-out) checks through the vendor APIs; false where the vendor class is absent. */
public class FullScreenTools {

    public static boolean hasNotchInScreen(Context context) {
        // Calls the vendor's no-argument check by reflection.
        return callVendor(context, "com.huawei.android.util.HwNotchSizeUtil", "hasNotchInScreen");
    }

    public static boolean hasNotchInOppo(Context context) {
        // Reads a package-manager system feature, so no reflection is needed.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean hasNotchInScreenAtVoio(Context context) {
        // Calls the vendor's feature check with one int flag.
        return callVendor(context, "android.util.FtFeature", "isFeatureSupport", 0x00000020);
    }

    private static boolean callVendor(Context context, String className, String method, Object... args) {
        try {
            Class<?> c = context.getClassLoader().loadClass(className);
            // No arguments looks up a no-argument method, any arguments a method with one int
            // parameter.
            Method m = args.length == 0 ? c.getMethod(method) : c.getMethod(method, int.class);
            // The class is passed as receiver, which is ignored when the method is static.
            return (Boolean) m.invoke(c, args);
        } catch (Exception e) {
            // Any failure, such as a missing class or method or a null result, counts as no notch.
            return false;
        }
    }
}
