/*
 * Starts a WeChat payment through the external com.zqhy.safepay app, or installs the bundled copy
 * when that app is missing or older. startPay launches payment via WechatPayRedirect only when the
 * app is installed and its versionCode is at least that of the bundled ZqhySafePay.apk. Otherwise
 * it copies the asset into the files directory and opens the system installer, which starts no
 * payment. prepareApk, copyApkFromAssets and isUpdateAvailable share the context and path fields,
 * so startPay sets context before any of them run.
 */
package com.briledex.a07073sy.pay.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZqhyPayLauncher {
    private static ZqhyPayLauncher instance;
    Context context;

    private ZqhyPayLauncher() {
    }

    /**
     * Lazily creates the single instance whose context and path fields are reused across calls.
     */
    public static ZqhyPayLauncher getInstance() {
        if (null == instance)
            instance = new ZqhyPayLauncher();
        return instance;
    }


    public void startPay(Activity activity, String outTradeNo, String wxUrl) {
        this.context = activity;
        // The && short-circuits, so the version check, which may extract the APK, runs only when
        // the app is installed. Example: installed versionCode 3 against bundled 5 makes
        // isUpdateAvailable true and takes the install branch.
        if (isPackageInstalled(activity, "com.zqhy.safepay") && !isUpdateAvailable(activity, "com.zqhy.safepay")) {
            WechatPayRedirect.getInstance(activity).launchPayActivity(outTradeNo, wxUrl);
        } else {
            try {
                // Any exception from copying or starting the installer is caught and shows the
                // same toast as a failed copy.
                if (prepareApk()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK permits the launch from any context, and the read grant lets the
                    // installer open the provider URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(ApkFileProvider.getUri(activity, new File(apkPath, "ZqhySafePay.apk")),
                            "application/vnd.android.package-archive");
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, "请安装示例安全收银台", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(activity, "请安装示例安全收银台", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Filled by prepareApk; isUpdateAvailable derives the same path locally instead of reading
     * these.
     */
    String apkDir;
    String apkPath;

    private boolean prepareApk() throws Exception {
        apkDir = this.context.getFilesDir().getAbsolutePath();
        apkPath = apkDir + "/zqhy_wx/saveApk";
        return copyApkFromAssets(this.context, "ZqhySafePay.apk", apkPath);
    }

    /**
     * Uses the apkPath field rather than its path argument, so it only works after prepareApk. The
     * output file is truncated and rewritten on every call. An IOException is printed and returned
     * as false.
     */
    private boolean copyApkFromAssets(Context context, String fileName,
                                      String path) {
        boolean copyIsFinish = false;
        try {
            // 用于指定文件的目录
            File file = new File(apkPath);
            // 判断该目录是否存在
            if (!file.exists()) {
                file.mkdirs();
            }

            File f = new File(apkPath, "ZqhySafePay.apk");
            if (!f.exists()) {
                f.createNewFile();
            }

            try (InputStream is = context.getAssets().open(fileName);
                 FileOutputStream fos = new FileOutputStream(f)) {
                int byteCount = 0;
                byte[] buffer = new byte[1024];
                // The loop stops when read returns -1; only the counted bytes of each 1024-byte
                // chunk are written.
                while ((byteCount = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, byteCount);
                }
            }
            copyIsFinish = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copyIsFinish;
    }

    /**
     * Exact name match over all installed packages; a null list counts as not installed.
     */
    private boolean isPackageInstalled(Context context, String packagename) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfolist = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfolist != null) {
            for (int i = 0; i < pinfolist.size(); i++) {
                pName.add(pinfolist.get(i).packageName);
            }
        }
        return pName.contains(packagename);
    }

    // 比较内置安装包与已安装应用的版本号
    private boolean isUpdateAvailable(Context context, String packagename) {
        // Both versions start at 0, so an unreadable archive leaves bundledVersion 0 and reports
        // no update.
        int bundledVersion = 0;
        int current = 0;
        try {
            String apkDir = context.getFilesDir().getAbsolutePath();
            String apkPath = apkDir + "/zqhy_wx/saveApk";
            File apkFile = new File(apkPath, "ZqhySafePay.apk");
            // Extracts the bundled APK if it is not yet on disk; prepareApk relies on
            // this.context, which startPay has already set.
            if (!apkFile.exists()) {
                prepareApk();
            }
            PackageManager pm = context.getPackageManager();
            // Reads versionCode from the APK file itself without installing it; null means the
            // file could not be parsed.
            PackageInfo info = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                bundledVersion = info.versionCode;
            }
            List<PackageInfo> pinfolist = pm.getInstalledPackages(0);
            if (pinfolist != null) {
                for (int i = 0; i < pinfolist.size(); i++) {
                    // Matches by substring and stops at the first hit, so any installed package
                    // whose name contains the given name supplies the current version.
                    if (pinfolist.get(i).packageName.contains(packagename)) {
                        current = pinfolist.get(i).versionCode;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure reports no update, so startPay goes on to launch the installed app.
            e.printStackTrace();
            return false;
        }
        // Example: bundled 5 and installed 5 give false and the installed copy is used; bundled 6
        // against installed 5 gives true.
        return bundledVersion > current;
    }
}
