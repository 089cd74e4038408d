/*
 * Looks up a resource id by type and name in the app's own package.
 */
package com.briledex.a07073sy.utils;

import android.content.Context;

public class ResourceUtils {
    /**
     * 按名称取应用包内的资源id，找不到时为0
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
