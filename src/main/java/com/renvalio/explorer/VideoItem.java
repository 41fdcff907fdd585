package com.renvalio.explorer;

import org.json.JSONObject;

/**
 * One video of the feed, as the page sends it: {id, url, title, description}. A missing field is
 * null.
 */
public class VideoItem {
    private final String id;
    private final String url;
    private final String title;
    private final String description;

    private VideoItem(String id, String url, String title, String description) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    public static VideoItem fromJson(JSONObject json) {
        return new VideoItem(json.optString("id", null), json.optString("url", null),
                json.optString("title", null), json.optString("description", null));
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
