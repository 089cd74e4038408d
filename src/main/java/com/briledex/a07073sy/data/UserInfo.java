/*
 * Holds the logged-in user's id, name and token, parsed from the data object of a user response.
 */
package com.briledex.a07073sy.data;

import org.json.JSONObject;

public class UserInfo {
    private String uid;
    private String username;
    private String password;
    private String token;

    /**
     * A null object yields a user with every field null. Missing keys give optString defaults
     * instead, so setFloatViewClickable's isEmpty checks cover both cases.
     */
    public static UserInfo parse(JSONObject data){
        UserInfo userInfo = new UserInfo();
        if(data == null) return  userInfo;
        userInfo.setUid(data.optString("uid"));
        userInfo.setUsername(data.optString("username"));
        userInfo.setToken(data.optString("token"));
        return userInfo;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Built by plain concatenation with no escaping. A null field appears as the text null
        // inside the quotes, for example "password":"null".
        return "{" +
                "\"username\":\"" + username + '"' +
                ",\"password\":\"" + password + '"' +
                '}';
    }
}
