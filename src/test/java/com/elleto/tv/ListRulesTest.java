/*
 * M3U text goes through M3uParser.parse and comes back as one summary string, so a whole parse is
 * checked in a single assertion. Channel's line stepping is checked directly on a Channel.
 */
package com.elleto.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The list rules: M3uParser and Channel. */
public class ListRulesTest {

    /** "group: name=url|url; name=url" for each group. */
    private static String summary(String m3u) {
        // Each group becomes "name: a=u1|u2; b=u3" and groups join with newlines; no groups gives
        // the empty string.
        List<String> groups = new ArrayList<>();
        for (M3uParser.Group g : M3uParser.parse(new ByteArrayInputStream(m3u.getBytes(UTF_8)))) {
            List<String> channels = new ArrayList<>();
            for (Channel c : g.channels) channels.add(c.name + "=" + String.join("|", c.urls));
            groups.add(g.name + ": " + String.join("; ", channels));
        }
        return String.join("\n", groups);
    }

    @Test public void groupsChannelsAndLines() {
        // Groups keep first-seen order and a channel's lines keep the order added. A group-title
        // places only its own channel, so 浙江卫视 stays in 卫视. 空组 ends with no valid line and does
        // not appear.
        assertEquals("卫视: 湖南卫视=http://h/hn|rtmp://h/hn2; 浙江卫视=rtsp://h/zj\n"
                        + "央视: CCTV-1=http://h/1\n"
                        + "体育: 湖南卫视=http://h/hn3",
                summary("#EXTM3U\n"
                        + "卫视,#genre#\n"
                        + "湖南卫视,http://h/hn\n"
                        + "#EXTINF:-1 tvg-name=\"a,b\" group-title=\"央视\",CCTV-1\n"   // group-title beats #genre#,
                        + "http://h/1\n"                                                 // the name follows the last comma
                        + "#EXTINF:-1 group-title=\"\",浙江卫视\n"                        // an empty group-title does not
                        + "rtsp://h/zj\n"
                        + "湖南卫视,rtmp://h/hn2\n"                                       // a repeated name adds a line
                        + "湖南卫视,http://h/hn\n"                                        // the same line only once
                        + "空组,#genre#\n"
                        + "#EXTINF:-1,坏线路\n"
                        + "udp://h/bad\n"                                                 // other schemes are dropped,
                        + "http://h/orphan\n"                                             // with their #EXTINF
                        + "体育,#genre#\n"
                        + "湖南卫视,http://h/hn3\n"));                                   // another group: another channel
    }

    @Test public void nothingToParseGivesNoGroups() {
        // A null stream gives an empty list instead of throwing.
        assertTrue(M3uParser.parse(null).isEmpty());
        // Only a header, an empty group and a p2p line: the group is dropped, so the summary is
        // empty.
        assertEquals("", summary("#EXTM3U\n空组,#genre#\n#EXTINF:-1,坏\np2p://h/x\n"));
    }

    @Test public void channelTriesEachLineOnceThenStaysOnTheLast() {
        Channel c = new Channel("CCTV-1");
        c.addUrl("http://h/1");
        c.addUrl("");
        c.addUrl("http://h/2");
        assertTrue(c.hasNext());
        assertEquals("http://h/2", c.nextUrl());
        assertFalse(c.hasNext());
        assertEquals("http://h/2", c.nextUrl());
        // reset goes back to the first line.
        c.reset();
        assertEquals("http://h/1", c.currentUrl());
    }
}
