/*
 * Plain holder for an application's image URL and package name, plus an integer type that starts
 * at 3. The strings start empty, and the setters store any value, including null.
 */
package com.norrozo.data;

public class LatestApplication {

    private String appImgUrl = "", appPakageName = "";
    private int type = 3;

    public String getAppImgUrl() {
        return appImgUrl;
    }

    public void setAppImgUrl(String appImgUrl) {
        this.appImgUrl = appImgUrl;
    }

    public String getAppPakageName() {
        return appPakageName;
    }

    public void setAppPakageName(String appPakageName) {
        this.appPakageName = appPakageName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
