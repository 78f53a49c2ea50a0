/*
 * Keeps one channel's name and its stream URLs in insertion order with no duplicates, plus a
 * cursor. currentUrl reads the URL at the cursor, nextUrl moves the cursor forward until it
 * reaches the last URL, and reset sets it back to the first.
 */
package com.elleto.tv;

import java.util.ArrayList;
import java.util.List;

public class Channel {
    public final String name;
    public final List<String> urls = new ArrayList<>();
    public int index = 0;

    public Channel(String name) {
        this.name = name;
    }

    public void addUrl(String url) {
        if (url != null && !url.isEmpty() && !urls.contains(url)) {
            urls.add(url);
        }
    }

    public String currentUrl() {
        if (urls.isEmpty()) return null;
        // Clamping keeps a cursor that is past the end on the last URL. For example, with 2 URLs
        // and index 5 this reads urls.get(1).
        return urls.get(Math.min(index, urls.size() - 1));
    }

    public boolean hasNext() {
        return index + 1 < urls.size();
    }

    public String nextUrl() {
        if (hasNext()) {
            index++;
        }
        return currentUrl();
    }

    public void reset() {
        index = 0;
    }
}
