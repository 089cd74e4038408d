/*
 * Exposes the SDK entry points through a lazily built singleton. init posts the platform code, pid
 * and gameid through InitClient. On a state of 1 it stores the response in ConfigManager, shows
 * the floating button when the config asks for it, and reports success. login, pay and exit all
 * need that stored config: each builds a page address from its URLs and opens it in H5WebActivity
 * with the caller's callback. A transport failure during init retries once against the backup
 * address before it reports failure.
 */
package com.briledex.a07073sy;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.exception.OkHttpException;
import com.briledex.a07073sy.data.AppConfig;
import com.briledex.a07073sy.data.ConfigManager;
import com.briledex.a07073sy.data.UserInfo;
import com.briledex.a07073sy.callback.ExitCallBack;
import com.briledex.a07073sy.callback.InitCallBack;
import com.briledex.a07073sy.callback.LoginCallBack;
import com.briledex.a07073sy.callback.OnFloatViewClickCallBack;
import com.briledex.a07073sy.callback.PayCallBack;
import com.briledex.a07073sy.net.InitClient;
import com.briledex.a07073sy.ui.H5WebActivity;
import com.briledex.a07073sy.utils.ChannelUtils;
import com.briledex.a07073sy.utils.ResourceUtils;
import com.briledex.a07073sy.utils.logger.LogLevel;
import com.briledex.a07073sy.utils.logger.Logger;
import com.briledex.a07073sy.view.FloatWindow;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Zq07073syApi {
    private Zq07073syApi() {
    }

    /**
     * Double-checked locking: volatile makes the instance built inside the synchronized block
     * visible to threads that skip the lock.
     */
    private static volatile Zq07073syApi instance = null;

    /**
     * 获取单例引用
     */
    public static Zq07073syApi getInstance() {
        if (instance == null) {
            synchronized (Zq07073syApi.class) {
                if (instance == null) {
                    instance = new Zq07073syApi();
                }
            }
        }
        return instance;
    }

    /**
     * Allows a single failover. It is cleared when init switches to the backup address and nothing
     * in this class sets it back, so a later OkHttpException goes straight to onInitFailure.
     */
    private boolean isAlternative = true;

    public void setLogger(boolean enable) {
        // Chooses FULL or NONE logging, with one method line per entry and no thread info.
        Logger.init().hideThreadInfo().methodCount(1).logLevel(enable ? LogLevel.FULL : LogLevel.NONE);
    }

    /**
     * 初始化SDK
     */
    public void init(Activity activity, String pid, String gameid, InitCallBack initCallBack) {
        // Same as the full init with a null click handler, so showFloat sets no click callback on
        // the button.
        init(activity, pid, gameid, initCallBack, null);
    }

    /**
     * 初始化SDK，失败时切换到备用地址重试
     */
    public void init(final Activity activity, final String pid, final String gameid, final InitCallBack initCallBack, final OnFloatViewClickCallBack onFloatViewClickCallBack) {
        // Runs on every call, including the failover retry, before InitClient builds the request.
        OkHttpUtils.init(activity.getApplication());
        final String pfCode = ChannelUtils.getPfCode(activity);
        InitClient.getInstance().requestInit(pfCode, pid, gameid, new StringCallback() {
            @Override
            public void onSuccess(String response, Call call, Response httpResponse) {
                Logger.d("response:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt gives 0 when state is missing or not a number, and that falls into
                    // the failure branch with whatever msg holds.
                    int state = jsonObject.optInt("state");
                    String msg = jsonObject.optString("msg");
                    if (state == 1) {
                        // Must come before showFloat, which reads the AppConfig that this call
                        // stores.
                        ConfigManager.getInstance().handleInitResponse(response);
                        showFloat(activity, onFloatViewClickCallBack);
                        if (initCallBack != null) {
                            initCallBack.onInitSuccess();
                        }
                    } else {
                        if (initCallBack != null) {
                            initCallBack.onInitFailure(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (initCallBack != null) {
                        initCallBack.onInitFailure(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // Only an OkHttpException triggers failover; any other error is reported at once.
                if(e instanceof OkHttpException){
                    if(isAlternative){
                        // Changing the shared currentUrl makes the recursive init, and every later
                        // init, post to the backup address.
                        ServerUrls.currentUrl = ServerUrls.backupUrl;
                        isAlternative = false;
                        init(activity, pid, gameid, initCallBack, onFloatViewClickCallBack);
                        return;
                    }
                }
                if (initCallBack != null) {
                    initCallBack.onInitFailure(e.getMessage());
                }

            }


        });
    }


    /**
     * 登录接口
     */
    public void login(Activity activity, LoginCallBack loginCallBack) {
        // Requires a stored successful init; otherwise a toast is shown and the callback is never
        // invoked. pay and exit follow the same rule.
        if (!checkInit()) {
            Toast.makeText(activity, "SDK还未初始化", Toast.LENGTH_SHORT).show();
            return;
        }
        String channelCode = ChannelUtils.getChannelCode(activity);
        // The config URL is a bare prefix with no separator added. With a login_url ending in '/'
        // and channel code 12, the page is login_url followed by 'tgid/12'.
        String loginUrl = ConfigManager.getInstance().getAppConfig().getLoginUrl() + "tgid/" + channelCode;
        Logger.d("login_url:" + loginUrl);
        H5WebActivity.goToWebActivity(activity, loginUrl, loginCallBack);
    }


    public void pay(Activity activity, String user_name, String token, String amount, String pid, String serverid, String extendsinfo, PayCallBack callBack) {
        if (!checkInit()) {
            Toast.makeText(activity, "SDK还未初始化", Toast.LENGTH_SHORT).show();
            return;
        }
        String gameId = ConfigManager.getInstance().getAppConfig().getGameId();
        // Values are joined as given into path segments. With amount 6 and pid 3 the tail reads
        // '/amount/6/gameid/<config gameid>/pid/3'. The gameid comes from the init config, not
        // from the caller.
        String payUrl = ConfigManager.getInstance().getAppConfig().getPayUrl() + "username/" + user_name + "/token/" + token + "/amount/" + amount + "/gameid/" + gameId + "/pid/" + pid + "/serverid/" + serverid + "/extendsinfo/" + extendsinfo;
        Logger.d("pay_url:" + payUrl);
        H5WebActivity.goToWebActivity(activity, payUrl, callBack);
    }


    public void exit(Activity activity, ExitCallBack exitCallBack) {
        if (!checkInit()) {
            Toast.makeText(activity, "SDK还未初始化", Toast.LENGTH_SHORT).show();
            return;
        }
        String channelCode = ChannelUtils.getChannelCode(activity);
        // Uses close_url from the config as the prefix, with the same tgid suffix as login.
        String exitUrl = ConfigManager.getInstance().getAppConfig().getCloseUrl() + "tgid/" + channelCode;
        Logger.d("exit_url:" + exitUrl);
        H5WebActivity.goToWebActivity(activity, exitUrl, exitCallBack);
    }


    /**
     * True once any init response with state 1 has been stored, and it stays true until
     * ConfigManager.reset.
     */
    public boolean checkInit() {
        return ConfigManager.getInstance().isInitialized();
    }


    /**
     * Does nothing unless the config's is_show_buoy was '1'. Otherwise it gets the FloatWindow for
     * the application context, sets the three drawable states found by name, and adds the button.
     */
    private void showFloat(Activity activity, OnFloatViewClickCallBack onFloatViewClickCallBack) {
        AppConfig appConfig = ConfigManager.getInstance().getAppConfig();
        if (!appConfig.isShowBuoy()) return;
        FloatWindow floatWindow = FloatWindow.getInstance(activity.getApplicationContext());
        floatWindow.setIcons(ResourceUtils.getResourceId(activity, "drawable", "cy_icon_normal"), ResourceUtils.getResourceId(activity, "drawable", "cy_icon_left"), ResourceUtils.getResourceId(activity, "drawable", "cy_icon_right"));
        floatWindow.addBtn();
        if (onFloatViewClickCallBack != null) {
            floatWindow.setOnFloatViewClickCallBack(onFloatViewClickCallBack);
        }
    }

    /**
     * Opens the buoy page in H5WebActivity. Username and token are appended only when a stored
     * user has both values non-empty. Otherwise the bare buoy URL is used.
     */
    public void setFloatViewClickable(Activity activity) {
        String url = ConfigManager.getInstance().getAppConfig().getBuoyUrl();
        UserInfo userInfo = ConfigManager.getInstance().getUserInfo();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUsername()) && !TextUtils.isEmpty(userInfo.getToken())) {
            url = url + "username/" + userInfo.getUsername() + "/token/" + userInfo.getToken();
        }
        Intent intent = new Intent(activity, H5WebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }
}
