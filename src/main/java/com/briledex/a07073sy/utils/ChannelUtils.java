/*
 * Reads two manifest meta-data entries as strings. It returns "" when the entry, the whole
 * meta-data bundle, or the package itself can't be found, so callers never get null.
 */
package com.briledex.a07073sy.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 平台码与推广渠道(tgid)，读自应用清单的meta-data
 */
public class ChannelUtils {
    private static final String PF_CODE = "ZQ07073SY_PF";
    private static final String CHANNEL_CODE = "ZQ07073SY_TGID";

    public static String getPfCode(Context context) {
        return getMetaData(context, PF_CODE);
    }

    public static String getChannelCode(Context context) {
        return getMetaData(context, CHANNEL_CODE);
    }

    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // aapt keeps a number as an int, so read any type
            Object value = metaData == null ? null : metaData.get(name);
            // For example, android:value="12" comes back as the Integer 12 and is returned as
            // "12".
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
