/*
 * Starts a WeChat payment through the external com.jaldavan.safepay app, installing it first when
 * absent. startPay looks the app up in the installed-package list and, if found, hands every order
 * field to WXpay.Start. Otherwise it copies the bundled JaldavanSafePay.apk asset into the app's
 * files directory and opens the system installer on it through an ApkFileProvider URI; that branch
 * starts no payment. The instance's context and path fields are shared by these steps, so startPay
 * must set context before prepareApk reads it.
 */
package com.briledex.a07073sy.pay.wechat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.jaldavan.safepayplug.WXpay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class JaldavanPayLauncher {
    private static JaldavanPayLauncher instance;
    Context context;

    private JaldavanPayLauncher() {
    }

    /**
     * Lazily creates the one instance that holds the shared context and path fields below.
     */
    public static JaldavanPayLauncher getInstance() {
        if (null == instance)
            instance = new JaldavanPayLauncher();
        return instance;
    }

    /**
     * 启动支付，未安装安全支付插件时先安装插件
     *
     * @param merchantId      商户号
     * @param outTradeNo      订单号
     * @param totalFee        订单金额
     * @param subMchNotifyUrl 回调通知商户地址
     * @param body            商品名称
     * @param nonceStr        随机字符串
     * @param sign            签名
     */
    public void startPay(Context context, String merchantId, String outTradeNo, String totalFee, String subMchNotifyUrl,
                         String body, String nonceStr, String sign) {
        // Assigned first because prepareApk reads this field rather than taking a parameter.
        this.context = context;
        if (isPackageInstalled(context, "com.jaldavan.safepay")) {
            WXpay.getWxpay(context).Start(merchantId, outTradeNo, totalFee, subMchNotifyUrl, body, nonceStr, sign);
        } else {
            try {
                // A false return and any exception, such as no activity able to handle the
                // installer intent, both end in the same install prompt toast.
                if (prepareApk()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets a non-Activity context start the installer, and the read grant
                    // lets the installer open the provider URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(ApkFileProvider.getUri(context, new File(apkPath, "JaldavanSafePay.apk")),
                            "application/vnd.android.package-archive");
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "请安装财付通安全支付", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(context, "请安装财付通安全支付", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Filled by prepareApk: apkPath is the files directory plus /jaldavan_wx/saveApk, and the APK
     * is written inside it.
     */
    String apkDir;
    String apkPath;

    /**
     * Recomputes the directory on each call, so the copy always lands under the current context's
     * files directory.
     */
    private boolean prepareApk() throws Exception {
        apkDir = this.context.getFilesDir().getAbsolutePath();
        apkPath = apkDir + "/jaldavan_wx/saveApk";
        return copyApkFromAssets(this.context, "JaldavanSafePay.apk", apkPath);
    }

    /**
     * Writes to the apkPath field, not its path argument, so prepareApk must assign that field
     * first. An existing file is truncated and rewritten by FileOutputStream. Any IOException is
     * dropped and reported only as a false return.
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

            File f = new File(apkPath, "JaldavanSafePay.apk");
            if (!f.exists()) {
                f.createNewFile();
            }

            try (InputStream is = context.getAssets().open(fileName);
                 FileOutputStream fos = new FileOutputStream(f)) {
                int byteCount = 0;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read, up to 1024.
                while ((byteCount = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, byteCount);
                }
            }
            copyIsFinish = true;
        } catch (IOException e) {

        }
        return copyIsFinish;
    }

    /**
     * Collects every installed package name and checks for an exact match; a null list counts as
     * not installed.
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
}
