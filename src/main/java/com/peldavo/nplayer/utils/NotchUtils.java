/*
 * Queries screen-notch information by loading a vendor class by name and calling its static
 * methods through reflection. Any failure, including a missing class or method, is caught and
 * answered with a default value.
 */
package com.peldavo.nplayer.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class NotchUtils {
    public static boolean hasNotch(Context context) {
        boolean isNotch = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is static, so invoke ignores the Class object passed as its receiver.
            isNotch = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Logger.logDebug("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Logger.logDebug("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Logger.logDebug("test", "hasNotchInScreen Exception");
        } catch (Throwable e) {
        }

        return isNotch;
    }

    public static int[] getNotchSize(Context context) {
        // The default {0, 0} is returned whenever the reflective call fails.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // A result that is not an int array throws ClassCastException before the assignment,
            // which lands in the Exception catch and leaves ret at {0, 0}.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Logger.logDebug("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Logger.logDebug("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Logger.logDebug("test", "getNotchSize Exception");
        } catch (Throwable e) {
        }

        return ret;
    }
}
