/*
 * An immutable news entry, read from a feed object by fromJson or made empty as an ad slot.
 * Whether it is an ad slot depends only on imageUrls being empty, which fromJson never produces.
 * equals and hashCode use the same two fields, url and title, so items work in hash sets and in
 * list-based duplicate checks alike.
 */
package com.lorvidor.calendar.ad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One news item of a category feed. An item without images is an ad slot (AdListAdapter makes
 * those with the no-argument constructor). Two items are equal when they link to the same URL with
 * the same title, which is how AdListAdapter drops duplicates.
 */
public class ContentItem {
    private final String title;
    private final String author;
    private final String publishTime;
    private final String url;
    /**
     * Kept as passed in, so the list given to the constructor is the one this item holds.
     */
    private final List<String> imageUrls;

    public ContentItem() {
        // The empty image list marks the slot, and the text fields stay null.
        this(null, null, null, null, Collections.<String>emptyList());
    }

    public ContentItem(String title, String author, String publishTime, String url, List<String> imageUrls) {
        this.title = title;
        this.author = author;
        this.publishTime = publishTime;
        this.url = url;
        this.imageUrls = imageUrls;
    }

    /**
     * Reads one entry of the feed: {"title", "author", "time", "url", "images": [..]}; missing
     * fields become empty texts. A feed item is never an ad slot: one without images gets one empty
     * URL, which AdListAdapter shows as a text-only row.
     */
    public static ContentItem fromJson(JSONObject json) {
        List<String> images = new ArrayList<>();
        JSONArray array = json.optJSONArray("images");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString turns each entry into text and never throws.
                images.add(array.optString(i));
            }
        }
        if (images.isEmpty()) {
            // The single empty URL keeps a text-only feed item from being taken for an ad slot.
            images.add("");
        }
        // optString yields "" for a missing field, so a feed item's texts are never null, unlike
        // an ad slot's.
        return new ContentItem(json.optString("title"), json.optString("author"), json.optString("time"),
                json.optString("url"), images);
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public String getUrl() {
        return url;
    }

    /** Never null; empty for an ad slot. */
    public List<String> getImageUrls() {
        return imageUrls;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentItem)) {
            return false;
        }
        ContentItem other = (ContentItem) o;
        // Author, time and images are ignored, so the same article with a different image list
        // counts as a duplicate. Two ad slots, whose url and title are both null, are also equal
        // to each other.
        return Objects.equals(url, other.url) && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal items hash alike.
        return Objects.hash(url, title);
    }
}
