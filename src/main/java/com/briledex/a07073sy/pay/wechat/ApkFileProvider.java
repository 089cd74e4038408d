/*
 * Gives callers a content Uri for an APK from just a Context and the file.
 */
package com.briledex.a07073sy.pay.wechat;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 收银台安装包留在应用私有目录，经content://地址交给系统安装器（见res/xml/a07073sy_apk_paths.xml）
 */
public class ApkFileProvider extends FileProvider {

    public static Uri getUri(Context context, File apk) {
        // getUriForFile throws IllegalArgumentException for a file outside the configured paths.
        return getUriForFile(context, context.getPackageName() + ".a07073sy.fileprovider", apk);
    }
}
