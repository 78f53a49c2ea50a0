/*
 * Drives the whole app through Host against a fresh TestServer per test. The list, EPG, changelog
 * and update all come from that server. Stream lines are paths under /s/, and whether the server
 * answers 200 or 404 decides whether a line plays. Assertions read the views shown, the latest
 * toast or dialog, the paths asked for and the cache file. Because Host.start() settles, each
 * assertion sees the app after its loads have landed.
 */
package com.elleto.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The bundled list's group rows: name, two spaces, channel count.
     */
    private static final List<String> BUNDLED_GROUPS = List.of("央视  2", "卫视  2");
    private final TestServer server;

    public MainActivityTest() throws Exception {
        server = new TestServer();
    }

    @After public void stopServer() {
        server.close();
    }

    /** 57 lines: 央视 with CCTV-1 to CCTV-25 (CCTV-1 on three lines, the first one missing), then 卫视. */
    private String remoteList() {
        // /s/gone is never put, so it answers 404 and the player has to move on; CCTV-1's three
        // lines come from three entries sharing one name.
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXTINF:-1 group-title=\"央视\",CCTV-1\n" + server.url("/s/gone") + "\n");
        for (int i = 1; i <= 25; i++) {
            // Each channel's line is /s/cctvN; only the paths a test puts answer 200.
            s.append("#EXTINF:-1 group-title=\"央视\",CCTV-").append(i).append('\n').append(server.url("/s/cctv" + i)).append('\n');
        }
        return s.append("#EXTINF:-1 group-title=\"央视\",CCTV-1\n").append(server.url("/s/cctv1b")).append("\n卫视,#genre#\n湖南卫视,")
                .append(server.url("/s/hunan")).append("\n浙江卫视,").append(server.url("/s/zj")).append('\n').toString();
    }

    /** n lines: a group line, then channels. */
    private String lines(int n) {
        // A group line plus n-1 channels joined by newlines with no trailing one. For example,
        // lines(3) is 台,#genre# then 频道1 and 频道2, shown as group 台 with 2 channels.
        StringBuilder s = new StringBuilder("台,#genre#");
        for (int i = 1; i < n; i++) s.append("\n频道").append(i).append(',').append(server.url("/s/" + i));
        return s.toString();
    }

    private Host startWithRemoteList() {
        server.put("/live.m3u", remoteList());
        return Host.start();
    }

    private static File cache(Host host) {
        // The file the app caches a fetched list in.
        return new File(host.activity.getFilesDir(), "live_cache.m3u");
    }

    /** The text of one view in each row shown. */
    private static List<String> rows(Host host, int listId, int textId) {
        ViewGroup list = host.activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static View focus(Host host) {
        return host.activity.getWindow().getDecorView().findFocus();
    }

    private static boolean pictureShown(Host host) {
        return host.activity.findViewById(R.id.surface_view).isShown();
    }

    private static boolean listsShown(Host host) {
        return host.activity.findViewById(R.id.browse_root).isShown();
    }

    /** The stream lines the player opened, in order. */
    private List<String> linesAsked() {
        // Copied from the server's record, then narrowed to stream paths, dropping the list, EPG,
        // logo and other requests.
        List<String> lines = new ArrayList<>(server.asked);
        lines.removeIf(path -> !path.startsWith("/s/"));
        return lines;
    }

    private static IjkMediaPlayer player(Host host) {
        // The activity's private player field, read by reflection; null once released.
        return ReflectionHelpers.getField(host.activity, "mp");
    }

    @Test public void startShowsClockAndLoadingHintUntilTheListLands() {
        server.put("/live.m3u", remoteList());
        // Closed gate: every answer waits, so the first look sees the app before the list arrives.
        server.gate = new CountDownLatch(1);
        // new Host() without settle(), unlike Host.start().
        Host host = new Host();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.hint).getVisibility());
        assertEquals(host.activity.getString(R.string.hint_loading), host.text(R.id.hint));
        assertTrue(host.text(R.id.tv_clock).matches("\\d\\d:\\d\\d"));
        // Opening the gate lets the list through; once settled, the hint is gone.
        server.gate.countDown();
        host.settle();
        assertEquals(View.GONE, host.activity.findViewById(R.id.hint).getVisibility());
    }

    @Test public void remoteListShowsGroupsAndIsCached() throws Exception {
        Host host = startWithRemoteList();
        // 央视 shows 25 channels from 27 entries, since the repeated CCTV-1 entries merge into one
        // channel.
        assertEquals(List.of("央视  25", "卫视  2"), rows(host, R.id.group_list, R.id.group_name));
        assertEquals("央视", host.text(R.id.group_title));
        assertEquals("CCTV-1", rows(host, R.id.channel_list, R.id.channel_name).get(0));
        // Focus starts on a channel row.
        assertEquals(R.id.channel_list, ((View) focus(host).getParent()).getId());
        // No toast: the remote list was used.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The cache holds the fetched text byte for byte.
        assertEquals(remoteList(), new String(Files.readAllBytes(cache(host).toPath()), UTF_8));
    }

    @Test public void serverDownUsesTheBundledListThenTheCache() throws Exception {
        server.close();                             // nothing listens on its port now
        Host host = Host.start();
        // With no server the bundled list is used, and a toast says so.
        assertEquals(BUNDLED_GROUPS, rows(host, R.id.group_list, R.id.group_name));
        assertEquals("远程源未连上，用本地清单", ShadowToast.getTextOfLatestToast());
        host.close();
        // The group line's first character straddles the first 8192-byte read of the cache.
        Files.write(cache(host).toPath(), ("#" + "x".repeat(8189) + "\n" + lines(60)).getBytes(UTF_8));
        host = Host.start();
        // All 59 channels come through, so the split character was read whole.
        assertEquals(List.of("台  59"), rows(host, R.id.group_list, R.id.group_name));
        assertEquals("远程源未连上，用本地清单", ShadowToast.getTextOfLatestToast());
    }

    @Test public void listNeedsMoreThan50LinesAndCacheMoreThan1024Bytes() throws Exception {
        server.put("/live.m3u", lines(50));          // 50 lines: refused, not cached
        Host host = Host.start();
        assertEquals(BUNDLED_GROUPS, rows(host, R.id.group_list, R.id.group_name));
        assertFalse(cache(host).exists());
        host.close();
        server.put("/live.m3u", lines(50) + "\n");   // the 50th newline counts as a 51st line
        host = Host.start();
        // Accepted this time, with 49 channels.
        assertEquals(List.of("台  49"), rows(host, R.id.group_list, R.id.group_name));
        host.close();
        // With the list gone the server answers 404, so the app turns to the cache.
        server.files.remove("/live.m3u");
        Files.write(cache(host).toPath(), "c1,rtsp://h/1\n".repeat(60).getBytes(UTF_8));   // 60 lines, 840 bytes
        host = Host.start();
        // Each cached line is 14 bytes, so 60 of them make 840, at or under the 1024-byte floor:
        // the cache is passed over and the bundled list used.
        assertEquals(BUNDLED_GROUPS, rows(host, R.id.group_list, R.id.group_name));
    }

    @Test public void okOnAGroupShowsItsChannels() {
        Host host = startWithRemoteList();
        // LEFT moves focus from the channel rows to the groups, DOWN to 卫视, and OK opens it.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("卫视", host.text(R.id.group_title));
        assertEquals(List.of("湖南卫视", "浙江卫视"), rows(host, R.id.channel_list, R.id.channel_name));
        // The EPG panel follows focus to the first channel of the opened group.
        assertEquals("湖南卫视", host.text(R.id.epg_channel));
        ViewGroup groups = host.activity.findViewById(R.id.group_list);
        // Only the opened group's row is marked selected.
        assertFalse(groups.getChildAt(0).isSelected());
        assertTrue(groups.getChildAt(1).isSelected());
        assertEquals(R.id.channel_list, ((View) focus(host).getParent()).getId());
    }

    private static String show(String start, String end, String title) {
        // One EPG entry: start s, end e, title t.
        return "{\"s\":\"" + start + "\",\"e\":\"" + end + "\",\"t\":\"" + title + "\"}";
    }

    @Test public void epgShowsWhatIsOnAndThePanelFollowsFocus() {
        StringBuilder day = new StringBuilder(show("00:00", "24:00", "全天"));
        // Seven one-minute shows after the all-day one, 24:00 to 24:07, named 节目2 to 节目8.
        for (int i = 2; i <= 8; i++) day.append(',').append(show("24:0" + (i - 2), "24:0" + (i - 1), "节目" + i));
        // The lower-case key cctv-1 still matches CCTV-1; CCTV-2 has one entry running from 00:00
        // to 00:00.
        server.put("/epg.json", "{\"channels\":{\"cctv-1\":[" + day + "],\"CCTV-2\":[" + show("00:00", "00:00", "早间") + "]}}");
        server.late = "/epg.json";                   // lands after the list: the rows keep their focus
        Host host = startWithRemoteList();
        // Row 0 shows what is on now; CCTV-2's row shows nothing.
        assertEquals("正在播出  全天", rows(host, R.id.channel_list, R.id.channel_epg).get(0));
        assertEquals("", rows(host, R.id.channel_list, R.id.channel_epg).get(1));
        assertEquals("CCTV-1", host.text(R.id.epg_channel));
        assertEquals("00:00 - 24:00 全天", host.text(R.id.epg_now_time) + " " + host.text(R.id.epg_now));
        assertEquals("24:00 - 24:01 节目2", host.text(R.id.epg_next_time) + " " + host.text(R.id.epg_next));
        // The list after the next show holds five shows, 节目3 to 节目7; 节目8 is left out.
        assertEquals("24:01  节目3\n24:02  节目4\n24:03  节目5\n24:04  节目6\n24:05  节目7\n", host.text(R.id.epg_more));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("CCTV-2", host.text(R.id.epg_channel));
        assertEquals("早间", host.text(R.id.epg_now));
        assertEquals("今日节目已结束", host.text(R.id.epg_next));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // CCTV-3 has no entry at all.
        assertEquals("暂无节目单", host.text(R.id.epg_now));
    }

    @Test public void okPlaysTheChannelMovingOnFromFailedLines() {
        // Only CCTV-1's second line answers, after /s/gone fails.
        server.put("/s/cctv1", "");
        Host host = startWithRemoteList();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(pictureShown(host));
        assertFalse(listsShown(host));
        // Lines are tried in list order and stop at the first one that opens.
        assertEquals(List.of("/s/gone", "/s/cctv1"), linesAsked());
        assertTrue(player(host).isPlaying());
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);    // CCTV-2 has no working line
        // /s/cctv2 is CCTV-2's only line and answers 404, so the toast names the channel and the
        // lists come back.
        assertEquals("CCTV-2 线路全部失效", ShadowToast.getTextOfLatestToast());
        assertTrue(listsShown(host));
        assertFalse(pictureShown(host));
    }

    @Test public void remoteKeysWhilePlaying() {
        // Only these three lines open, so each channel switch below has exactly one line to reach.
        for (String line : new String[] {"/s/cctv1", "/s/cctv1b", "/s/cctv25"}) server.put(line, "");
        Host host = startWithRemoteList();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.key(KeyEvent.KEYCODE_DPAD_UP);        // wraps to the group's last channel
        assertEquals("CCTV-25", ShadowToast.getTextOfLatestToast());
        // CCTV-25 opens on its only line.
        assertEquals(List.of("/s/gone", "/s/cctv1", "/s/cctv25"), linesAsked());
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);      // and back round to the first
        assertEquals("CCTV-1", ShadowToast.getTextOfLatestToast());
        // MENU switches CCTV-1 to its next line, /s/cctv1b.
        host.key(KeyEvent.KEYCODE_MENU);
        assertEquals("换一条线路", ShadowToast.getTextOfLatestToast());
        assertEquals("/s/cctv1b", linesAsked().get(linesAsked().size() - 1));
        assertTrue(player(host).isPlaying());
        // LEFT while playing brings the lists over the picture, BACK hides them again, and ENTER
        // shows them too.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(listsShown(host));
        host.key(KeyEvent.KEYCODE_BACK);
        assertFalse(listsShown(host));
        assertTrue(pictureShown(host));
        host.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(listsShown(host));
        host.key(KeyEvent.KEYCODE_BACK);
        // The first BACK hides the lists; the second stops the picture and returns to the lists,
        // still on 央视.
        host.key(KeyEvent.KEYCODE_BACK);
        assertFalse(pictureShown(host));
        assertTrue(listsShown(host));
        assertEquals("央视", host.text(R.id.group_title));
    }

    @Test public void overlayShowsTheListsOverThePictureOnThePlayingRow() {
        server.put("/s/cctv2", "");
        Host host = startWithRemoteList();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The first OK plays CCTV-2; the second, while it is playing, opens the lists as an
        // overlay.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(pictureShown(host));
        assertTrue(listsShown(host));
        // The list panel gets this translucent background while it lies over the picture.
        assertEquals(0xE6050B14, ((ColorDrawable) host.activity.findViewById(R.id.browse_root).getBackground()).getColor());
        assertEquals("正在播放  CCTV-2", host.text(R.id.group_title));
        // Focus lands on the playing channel's row, which is also marked selected.
        View row = focus(host);
        assertEquals("CCTV-2", ((TextView) row.findViewById(R.id.channel_name)).getText().toString());
        assertTrue(row.isSelected());
    }

    @Test public void changelogShowsOnceUntilAcknowledged() {
        // A changelog entry keyed by version code 10, titled with the build's version name.
        server.put("/changelog.json", "{\"10\":\"新增节目单\"}");
        Host host = Host.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新公告  v1.5.0", shadowOf(dialog).getTitle().toString());
        assertEquals("新增节目单", shadowOf(dialog).getMessage().toString());
        // Not cancelable, so only its button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        host.close();
        // Cleared so that the next start's requests stand alone.
        server.asked.clear();
        host = Host.start();
        // Once acknowledged, the changelog is not even requested.
        assertFalse(server.asked.contains("/changelog.json"));
        // Still only one dialog in all, the first start's; the second start shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void updateIsOfferedOnlyForANewerVersion() {
        // versionCode 11 is above the build's own, so the update is offered.
        server.put("/update.json", "{\"versionCode\":11,\"versionName\":\"1.6.0\",\"url\":\"" + server.url("/tv.apk") + "\"}");
        Host host = Host.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本  v1.6.0", shadowOf(dialog).getTitle().toString());
        assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button starts a VIEW intent on the given url.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url("/tv.apk"), view.getDataString());
        host.close();
        server.put("/update.json", "{\"versionCode\":10,\"versionName\":\"1.5.0\",\"url\":\"" + server.url("/tv.apk") + "\"}");
        Host.start();
        // Still one dialog: 10 is not above the build's code, so the second start offers nothing.
        // The two starts bracket that code: 11 is offered and 10 is not, so it is 10.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void playerPausesWhenTheAppLeavesAndIsReleasedWhenItCloses() {
        server.put("/s/cctv1", "");
        Host host = startWithRemoteList();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        IjkMediaPlayer player = player(host);
        assertTrue(player.isPlaying());
        // pause() alone stops playback.
        host.controller.pause();
        assertFalse(player.isPlaying());
        host.controller.stop().destroy();
        // Destroy releases the player and clears the field.
        assertNull(player(host));
    }
}
