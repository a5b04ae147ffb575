/*
 * Turns a fixed table of keys and titles into the three-string category lists that
 * CategoryFragment reads, deriving each feed address from the key.
 */
package com.lorvidor.calendar.ad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The news categories shown under the calendar and almanac tabs. Each category is one list of
 * strings: index 0 its key, index 1 its tab title, index 2 the address of its feed.
 */
public class CategoryProvider {

    /** The news feed host; a category's items are read from FEED_URL + key + ".json". */
    private static final String FEED_URL = "http://news.example/feed/";

    /**
     * Each entry holds a key and a tab title. The order here is the order of the returned
     * categories.
     */
    private static final String[][] CATEGORIES = {
            {"top", "头条"},
            {"tech", "科技"},
            {"ent", "娱乐"},
    };

    public List<List<String>> getCategories() {
        List<List<String>> categories = new ArrayList<>();
        for (String[] category : CATEGORIES) {
            // For example, key "tech" yields a feed address ending in "tech.json". A new list is
            // built on every call, and each inner list from Arrays.asList has a fixed size.
            categories.add(Arrays.asList(category[0], category[1], FEED_URL + category[0] + ".json"));
        }
        return categories;
    }
}
