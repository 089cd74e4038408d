/*
 * Holds the per-game settings returned by a successful init and builds them from the response's
 * data object. Every field is read with optString, so a missing key never leaves a null field. The
 * buoy flag is true only when the value reads as '1'. Callers use the URLs as prefixes: login and
 * exit append a tgid segment, pay appends order segments, and the buoy page may get user
 * credentials.
 */
package com.briledex.a07073sy.data;

import org.json.JSONObject;

public class AppConfig {
    /**
     * Prefix for the exit page; exit appends 'tgid/' and the channel code.
     */
    private String closeUrl;//关闭接口
    /**
     * pay sends this value, not the gameid the caller passed to init.
     */
    private String gameId;
    private String gameName;
    private String loginUrl;
    private String payUrl;
    private String requestUrl;
    private String buoyUrl;
    private boolean showBuoy;

    /**
     * A null data object yields a config with every string null and the buoy flag false, so
     * callers still get a non-null result.
     */
    public static AppConfig parse(JSONObject data) {
        AppConfig appConfig = new AppConfig();
        if (data == null) return appConfig;
        appConfig.setCloseUrl(data.optString("close_url"));
        appConfig.setGameId(data.optString("gameid"));
        appConfig.setGameName(data.optString("gamename"));
        appConfig.setLoginUrl(data.optString("login_url"));
        appConfig.setPayUrl(data.optString("pay_url"));
        appConfig.setRequestUrl(data.optString("request_url"));
        appConfig.setBuoyUrl(data.optString("buoy_url"));
        // A JSON number 1 also turns the buoy on, because optString converts it to '1'. Any other
        // value, including 'true', leaves it off.
        appConfig.setShowBuoy("1".equals(data.optString("is_show_buoy")));
        return appConfig;
    }

    public String getCloseUrl() {
        return closeUrl;
    }

    public void setCloseUrl(String closeUrl) {
        this.closeUrl = closeUrl;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public boolean isShowBuoy() {
        return showBuoy;
    }

    public void setShowBuoy(boolean showBuoy) {
        this.showBuoy = showBuoy;
    }

    public String getBuoyUrl() {
        return buoyUrl;
    }

    public void setBuoyUrl(String buoyUrl) {
        this.buoyUrl = buoyUrl;
    }
}
