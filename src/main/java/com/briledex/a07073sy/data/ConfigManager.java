/*
 * Keeps the SDK's shared state after server calls: the parsed app config, the current user and an
 * initialized flag. handleInitResponse sets the flag and the config only for state 1, and
 * handleUserResponse replaces the user under the same rule. reset clears all three. Other states
 * and malformed JSON leave the previous values in place, with only a printed stack trace.
 */
package com.briledex.a07073sy.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    private ConfigManager() {

    }

    private static volatile ConfigManager instance = null;


    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    private volatile AppConfig appConfig;
    private volatile UserInfo userInfo;

    public synchronized AppConfig getAppConfig() {
        return appConfig;
    }

    public void handleInitResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Unlike the optInt used by the callers, getInt throws when state is missing; the
            // catch below then leaves all state unchanged.
            int state = jsonObject.getInt("state");
            if (state == 1) {
                setInitialized(true);
                appConfig = AppConfig.parse(jsonObject.getJSONObject("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Static, so the flag belongs to the class rather than to the single instance; reset clears it
     * along with the instance fields.
     */
    private static boolean initialized = false;

    private void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void handleUserResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int state = jsonObject.optInt("state");
            if (state == 1) {
                // optJSONObject gives null for a missing or non-object data field, and
                // UserInfo.parse turns that into a user whose fields are all null.
                userInfo = UserInfo.parse(jsonObject.optJSONObject("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void reset() {
        initialized = false;
        appConfig = null;
        userInfo = null;
    }
}
