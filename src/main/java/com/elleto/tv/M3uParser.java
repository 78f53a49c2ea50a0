/*
 * Reads a playlist stream line by line and collects channels into groups. An #EXTINF line, or an
 * inline "name,address" line, sets a pending name and group. The next line that is not a comment
 * is then taken as that entry's address. Pending state is cleared after every address line,
 * whether or not the address is accepted. Channels with the same name in the same group share one
 * Channel whose URL list grows. Groups keep first-seen order, and any read failure yields an empty
 * list.
 */
package com.elleto.tv;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class M3uParser {

    /** 频道分组，保留原文件出现顺序 */
    public static class Group {
        public final String name;
        public final List<Channel> channels = new ArrayList<>();
        Group(String name) { this.name = name; }
    }

    /**
     * 解析 M3U/TXT 流：
     * - 支持 #EXTINF 的 group-title 分组与 "分组,#genre#" 行
     * - 支持同名不同 URL 累加（源切换）
     * - "#EXTM3U" 头不当分组
     * - "名称,地址" 行自动用当前分组
     * - 只接受 http / rtmp / rtsp 地址
     * - 只保留非空分组
     */
    public static List<Group> parse(InputStream in) {
        List<Group> groups = new ArrayList<>();
        Map<String, Group> groupMap = new LinkedHashMap<>();
        // Each group has its own name-to-Channel index, so one name appearing in two groups
        // produces two separate Channel objects.
        Map<String, Map<String, Channel>> chGroupIdx = new LinkedHashMap<>();

        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            // Entries that come before any "#genre#" line and have no group-title fall into this
            // default group.
            String currentGroup = "未分组";
            String pendingName = null;
            String pendingGroup = null;

            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                // Handles a section line such as "新闻,#genre#". The 7-character marker is dropped
                // and commas are removed. A blank result leaves the current group unchanged.
                if (line.endsWith("#genre#")) {
                    String g = line.substring(0, line.length() - 7).replace(",", "").trim();
                    if (!g.isEmpty()) currentGroup = g;
                    continue;
                }

                if (line.startsWith("#EXTM3U")) continue;

                if (line.startsWith("#EXTINF")) {
                    pendingName = extractName(line);
                    // Null when the attribute is missing. In that case the group resolved below
                    // falls back to currentGroup.
                    pendingGroup = extractAttr(line, "group-title");
                    continue;
                }
                // Other directives are skipped without clearing the pending name, so they may sit
                // between an #EXTINF line and its address.
                if (line.startsWith("#")) continue;
                if (pendingName == null) {
                    int comma = line.indexOf(',');
                    if (comma > 0) {
                        pendingName = line.substring(0, comma).trim();
                        line = line.substring(comma + 1).trim();
                        pendingGroup = currentGroup;
                    } else {
                        continue;
                    }
                }
                // An empty group-title is treated the same as a missing one.
                String group = pendingGroup != null && !pendingGroup.isEmpty() ? pendingGroup : currentGroup;
                // Only the prefix is checked, so "https" passes through "http". Entries with an
                // empty name, such as an #EXTINF with nothing after its last comma, are dropped.
                if (!pendingName.isEmpty() && !line.isEmpty()
                        && (line.startsWith("http") || line.startsWith("rtmp") || line.startsWith("rtsp"))) {
                    Group g = groupMap.get(group);
                    if (g == null) {
                        g = new Group(group);
                        groupMap.put(group, g);
                        groups.add(g);
                        chGroupIdx.put(group, new LinkedHashMap<>());
                    }
                    Map<String, Channel> idx = chGroupIdx.get(group);
                    Channel ch = idx.get(pendingName);
                    if (ch == null) {
                        ch = new Channel(pendingName);
                        idx.put(pendingName, ch);
                        g.channels.add(ch);
                    }
                    ch.addUrl(line);
                }
                // Clearing here, even for a rejected address, stops that entry's name from
                // attaching to the following line.
                pendingName = null;
                pendingGroup = null;
            }
        } catch (Exception e) {
            // A stream that fails partway gives no groups, not a partial list that looks complete.
            groups.clear();
        }

        List<Group> filtered = new ArrayList<>();
        for (Group g : groups) {
            if (!g.channels.isEmpty()) filtered.add(g);
        }
        return filtered;
    }

    private static String extractName(String line) {
        int idx = line.lastIndexOf(',');
        // The name is the text after the last comma. "#EXTINF:-1 group-title=\"A\",News" gives
        // "News", while a missing or trailing comma gives "".
        if (idx < 0 || idx == line.length() - 1) return "";
        return line.substring(idx + 1).trim();
    }

    private static String extractAttr(String line, String key) {
        String prefix = key + "=\"";
        int start = line.indexOf(prefix);
        if (start < 0) return null;
        start += prefix.length();
        // The value runs from just after key=" to the next quote, using the first occurrence of
        // the key. A missing closing quote returns null.
        int end = line.indexOf('"', start);
        if (end < 0) return null;
        return line.substring(start, end);
    }
}
