/*
 * Checks the pay flow after init. Each test opens the pay web screen through pay, then plays the
 * page's part on its bridge or the payment app's answer. It then checks the intent the screen
 * starts, the toast it shows, or the result code and callback_data it closes with. Alipay results
 * close with 36867, refused WeChat orders with 36868, and result broadcasts with 0x9004; the
 * game's PayCallBack receives the same JSON, collected in events. Whether a package is installed,
 * and its version, decides whether the cashier or plugin is started or first installed from a
 * bundled APK.
 */
package com.briledex.a07073sy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.briledex.a07073sy.callback.PayCallBack;
import com.briledex.a07073sy.pay.wechat.AppReciver_jaldavan;
import com.briledex.a07073sy.pay.wechat.AppReciver_zqhy;
import com.briledex.a07073sy.ui.H5WebActivity;
import com.jaldavan.safepayplug.WXpay;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sy07073.mobile.game.sdk.wxpay.jaldavanWXEntryActivity;

public class PaymentTest extends SdkTestCase {
    /**
     * Order answers in the shape the bridge parses. The zqhy order carries a trade number and
     * wx_url, the jaldavan order carries the fields forwarded as extras, and REFUSED has state 0
     * with a message.
     */
    private static final String ZQHY_ORDER = "{\"state\":1,\"data\":{\"out_trade_no\":\"o1\",\"wx_url\":\"weixin://wxpay/o1\"}}";
    private static final String JALDAVAN_ORDER = "{\"state\":1,\"data\":{\"merchantId\":\"m1\",\"out_trade_no\":\"o1\",\"total_fee\":\"600\","
            + "\"sub_mch_notify_url\":\"http://127.0.0.1/notify\",\"body\":\"gems\",\"nonce_str\":\"n1\",\"sign\":\"s1\"}}";
    private static final String REFUSED = "{\"state\":0,\"msg\":\"order refused\"}";

    @Before
    public void initSdk() throws Exception {
        init("1001", null);
        // Drops init's event so events holds only pay results.
        events.clear();
    }

    private H5WebActivity openPayScreen() {
        Zq07073syApi.getInstance().pay(game, "u7", "t7", "6", "1", "2", "x", new PayCallBack() {
            @Override
            public void onPayCallBack(String s) {
                events.add(s);
            }

            @Override
            public void onKeydownBack() {
            }
        });
        return openWebScreen(game);
    }

    private void assertClosed(Activity screen, int code, String data) {
        assertTrue(screen.isFinishing());
        assertEquals(code, shadowOf(screen).getResultCode());
        assertEquals(data, shadowOf(screen).getResultIntent().getStringExtra("callback_data"));
    }

    /**
     * The shadow package manager then reports the package with this versionCode, which decides
     * whether the app is installed or run below.
     */
    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The bundled APK is copied into the app's private files and handed to the installer by a content:// address. */
    private static void assertInstallerOpened(Intent intent, String folder, String apk) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The private copy lives under files/<folder>/saveApk/, while the content URI path is just
        // <folder>/<apk>, so the provider's path mapping must link the two.
        File copy = new File(app.getFilesDir(), folder + "/saveApk/" + apk);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.briledex.a07073sy.a07073sy.fileprovider/" + folder + "/" + apk, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Identical bytes in the asset, the private copy and the provider stream show the copy is
        // complete and the URI resolves to it.
        try (InputStream bundled = app.getAssets().open(apk); InputStream shared = app.getContentResolver().openInputStream(intent.getData())) {
            byte[] bytes = bundled.readAllBytes();
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
            assertArrayEquals(bytes, shared.readAllBytes());
        }
    }

    @Test
    public void alipayWithoutWalletIsUnpaid() throws Exception {
        H5WebActivity screen = openPayScreen();
        bridge(screen).alipayCallback("{\"state\":1,\"data\":{\"out_trade_no\":\"o1\",\"pay_str\":\"app_id=1&biz_content=x\"}}");
        await(() -> !events.isEmpty());

        // With no wallet to pay through, the result is state "-1" and the screen closes with
        // 36867.
        String unpaid = "{\"data\":\"\",\"msg\":\"支付失败\",\"state\":\"-1\"}";
        assertEquals(Arrays.asList(unpaid), events);
        assertClosed(screen, 36867, unpaid);
    }

    /**
     * The Alipay SDK's answer as AlipayManager hands it to the pay screen. A shadow of PayTask can't be had:
     * Robolectric fails to instrument the SDK's obfuscated class.
     */
    private static void alipayAnswers(H5WebActivity screen, String status) {
        // The Alipay answer arrives on the bridge's mHandler; message 1 carries the raw string in
        // the resultStatus={…} form that AliPayResult reads.
        Handler handler = ReflectionHelpers.getField(bridge(screen), "mHandler");
        handler.obtainMessage(1, "resultStatus={" + status + "};memo={};result={}").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alipayStatusesMapToStates() {
        H5WebActivity paid = openPayScreen();
        // Status 9000 maps to state "1" and 6001 to "1099". Status 8000 only shows a toast and
        // leaves the screen open without calling the game back, so events stays at two.
        alipayAnswers(paid, "9000");
        assertClosed(paid, 36867, "{\"data\":\"\",\"msg\":\"支付成功\",\"state\":\"1\"}");

        H5WebActivity cancelled = openPayScreen();
        alipayAnswers(cancelled, "6001");
        assertClosed(cancelled, 36867, "{\"data\":\"\",\"msg\":\"取消支付\",\"state\":\"1099\"}");

        H5WebActivity pending = openPayScreen();
        alipayAnswers(pending, "8000");
        assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());
        assertFalse(pending.isFinishing());
        assertEquals(2, events.size());
    }

    @Test
    public void refusedOrdersCloseWithThePagesAnswer() {
        H5WebActivity alipay = openPayScreen();
        bridge(alipay).alipayCallback(REFUSED);
        assertClosed(alipay, 36867, REFUSED);

        H5WebActivity zqhy = openPayScreen();
        // A refused order is passed back unchanged; the Alipay screen closes with 36867 and both
        // WeChat routes close with 36868.
        bridge(zqhy).wechatPayZqhyCallback(REFUSED);
        assertClosed(zqhy, 36868, REFUSED);

        H5WebActivity jaldavan = openPayScreen();
        bridge(jaldavan).wechatPayJaldavanCallback(REFUSED);
        assertClosed(jaldavan, 36868, REFUSED);
        assertEquals(Arrays.asList(REFUSED, REFUSED, REFUSED), events);
    }

    @Test
    public void zqhyCashierPaysWhenInstalledAndCurrent() {
        // versionCode 2 counts as current, while the next test shows that 1 counts as outdated.
        install("com.zqhy.safepay", 2);
        H5WebActivity screen = openPayScreen();
        bridge(screen).wechatPayZqhyCallback(ZQHY_ORDER);

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.zqhy.safepay/.wechatpay.PayActivity", intent.getComponent().flattenToShortString());
        assertEquals("com.briledex.a07073sy", intent.getStringExtra("package"));
        assertEquals("weixin://wxpay/o1", intent.getStringExtra("wx_url"));
        assertEquals("o1", intent.getStringExtra("out_trade_no"));
        // The cashier gets the app's package to answer to, the order's wx_url and trade number,
        // and the screen's orientation; the default of -1 would reveal a missing extra.
        assertEquals(screen.getResources().getConfiguration().orientation, intent.getIntExtra("orientation", -1));
    }

    @Test
    public void zqhyCashierIsInstalledWhenMissingOrOutdated() throws Exception {
        H5WebActivity missing = openPayScreen();
        bridge(missing).wechatPayZqhyCallback(ZQHY_ORDER);
        assertInstallerOpened(shadowOf(missing).getNextStartedActivity(), "zqhy_wx", "ZqhySafePay.apk");

        // The same screen is reused: version 1 still counts as outdated, so the installer opens
        // again.
        install("com.zqhy.safepay", 1);
        bridge(missing).wechatPayZqhyCallback(ZQHY_ORDER);
        assertInstallerOpened(shadowOf(missing).getNextStartedActivity(), "zqhy_wx", "ZqhySafePay.apk");
    }

    @Test
    public void jaldavanPluginNeedsWechatAndIsInstalledWhenMissing() throws Exception {
        H5WebActivity screen = openPayScreen();
        // Without WeChat the plugin isn't tried at all, and only a toast appears. With WeChat but
        // no plugin, the bundled plugin APK is installed.
        bridge(screen).wechatPayJaldavanCallback(JALDAVAN_ORDER);
        assertEquals("您还未安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        install("com.tencent.mm", 1);
        bridge(screen).wechatPayJaldavanCallback(JALDAVAN_ORDER);
        assertInstallerOpened(shadowOf(screen).getNextStartedActivity(), "jaldavan_wx", "JaldavanSafePay.apk");
    }

    @Test
    public void jaldavanPluginPaysWhenInstalled() {
        install("com.tencent.mm", 1);
        install("com.jaldavan.safepay", 1);
        H5WebActivity screen = openPayScreen();
        bridge(screen).wechatPayJaldavanCallback(JALDAVAN_ORDER);

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.jaldavan.safepay/com.jaldavan.wechatpay.PayActivity", intent.getComponent().flattenToShortString());
        assertEquals("com.briledex.a07073sy", intent.getStringExtra("package"));
        // Pairs of extra name and expected value, read two at a time; every order field is
        // forwarded unchanged.
        String[] extras = {"merchantId", "m1", "out_trade_no", "o1", "total_fee", "600",
                "sub_mch_notify_url", "http://127.0.0.1/notify", "body", "gems", "nonce_str", "n1", "sign", "s1"};
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
        }
    }

    /**
     * A result as the payment app would send it, aimed at one receiver class by name so that only
     * that receiver gets the broadcast.
     */
    private static Intent result(Class<?> receiver, String code) {
        return new Intent().setClassName("com.briledex.a07073sy", receiver.getName())
                .putExtra("out_trade_no", "o1").putExtra("return_code", code).putExtra("return_msg", "no money");
    }

    @Test
    public void zqhyResultBroadcastClosesTheScreen() {
        // return_code maps to state: SUCCESS gives "1" with msg ok, FAIL gives "-1" with
        // return_msg appended after "fail:", and CANCEL gives "1099" with msg cancel. Each case
        // opens a fresh screen, which must close with 0x9004.
        String[][] cases = {{"SUCCESS", "{\"data\":\"\",\"msg\":\"ok\",\"state\":\"1\"}"},
                {"FAIL", "{\"data\":\"\",\"msg\":\"fail:no money\",\"state\":\"-1\"}"},
                {"CANCEL", "{\"data\":\"\",\"msg\":\"cancel\",\"state\":\"1099\"}"}};
        for (String[] result : cases) {
            H5WebActivity screen = openPayScreen();
            game.sendBroadcast(result(AppReciver_zqhy.class, result[0]));
            // Broadcast receivers run on the main looper, so it is idled before checking.
            shadowOf(Looper.getMainLooper()).idle();
            assertClosed(screen, 0x9004, result[1]);
            assertEquals(result[1], events.get(events.size() - 1));
        }
    }

    @Test
    public void jaldavanResultReachesTheScreenByBroadcastOrHandlerMsg() {
        H5WebActivity byBroadcast = openPayScreen();
        game.sendBroadcast(result(AppReciver_jaldavan.class, "FAIL"));
        shadowOf(Looper.getMainLooper()).idle();
        // This route writes plain "fail" without return_msg, unlike the zqhy receiver.
        assertClosed(byBroadcast, 0x9004, "{\"data\":\"\",\"msg\":\"fail\",\"state\":\"-1\"}");

        H5WebActivity byHandler = openPayScreen();
        // handlerMsg starts jaldavanWXEntryActivity instead of broadcasting; building that
        // activity runs the receiver, which closes both it and the pay screen.
        WXpay.getWxpay(game).handlerMsg(result(AppReciver_jaldavan.class, "SUCCESS"));
        Intent entry = shadowOf(game).getNextStartedActivity();
        assertEquals("sy07073.mobile.game.sdk.wxpay.jaldavanWXEntryActivity", entry.getComponent().getClassName());
        Activity entryActivity = Robolectric.buildActivity(jaldavanWXEntryActivity.class, entry).setup().get();

        assertTrue(entryActivity.isFinishing());
        assertClosed(byHandler, 0x9004, "{\"data\":\"\",\"msg\":\"ok\",\"state\":\"1\"}");
        assertEquals("{\"data\":\"\",\"msg\":\"ok\",\"state\":\"1\"}", events.get(events.size() - 1));
    }
}
