/*
 * Plain holder for one advertisement notice sent by the server: five string fields set one by one
 * with no checks, so any field never set stays null. Title, content and URL can be read back
 * through getters.
 */
package com.milelia.core.model;

/**
 * 服务器下发的广告通知
 */
public class ModelAd {
    private String mId;
    private String mTitle;
    private String mContent;
    private String mUrl;
    private String mTime;

    public void setId(String id) {
        this.mId = id;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public String getContent() {
        return mContent;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTime(String time) {
        this.mTime = time;
    }
}
