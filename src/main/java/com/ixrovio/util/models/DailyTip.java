package com.ixrovio.util.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Tip of the day sent inside the initiateSession profile as "dailyTip": {"title": str,
 * "content": str}. Serializable because Profile holds it.
 */
public class DailyTip implements Serializable {

    private String title;
    private String content;

    public DailyTip(String title, String content) {
        this.title = title;
        this.content = content;
    }

    /**
     * Returns null when there is no tip (null object). Never throws, so a bad tip cannot discard
     * the whole profile; missing fields become "".
     */
    public static DailyTip convertFromJsonToDailyTip(JSONObject json) {
        if (json == null) return null;
        return new DailyTip(json.optString("title", ""), json.optString("content", ""));
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
