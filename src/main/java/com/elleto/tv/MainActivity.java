/*
 * Loads a channel list from a configurable server, falling back first to a local cached copy and
 * then to a bundled asset, and parses it with M3uParser into groups shown in two single-column
 * RecyclerViews for remote-control browsing. Choosing a channel plays its URL through an
 * IjkMediaPlayer drawn on a SurfaceView; an error or end of stream moves to the channel's next
 * line, and when no line is left the screen returns to browsing. Programme-guide data from the
 * same server is indexed by uppercased channel name and shown both on each row and in a side
 * panel. Network fetches and parsing run on worker threads whose results reach the main thread
 * through the `ui` Handler, so the guide map and the lists change only there. The `playing` and
 * `overlay` flags decide how keys are routed: browsing, full-screen playback, or playback with the
 * list drawn over the picture.
 */
package com.elleto.tv;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /** 内容服务器（设置 "server" 可改）：清单、节目单、公告、更新、台标都从这里拉 */
    public static final String DEFAULT_SERVER = "http://192.168.10.1:8005";
    /** 远程源，接在服务器地址后 */
    public static final String DEFAULT_SOURCE = "/live.m3u";

    /** IJK 本地库只加载一次 */
    private static boolean ijkReady = false;

    private SurfaceView surfaceView;
    /**
     * Set by the holder callbacks and cleared to null on destroy; startUrl checks it to decide
     * between playing at once and parking the URL in pendingUrl.
     */
    private Surface surface;

    /**
     * Holds the group list, the channel list and the guide panel; hidden during full-screen
     * playback, shown translucent as the overlay, or shown opaque while browsing.
     */
    private View browseRoot;
    private RecyclerView groupList, channelList;
    private TextView hint, groupTitle, groupCount, tvClock, epgChannel,
            epgNowTime, epgNow, epgNextTime, epgNext, epgMore;
    // 当前正在播放的频道
    private Channel curChannel;
    // 节目信息总表：频道名（大写）→{开始,结束,节目}
    private final Map<String, java.util.List<String[]>> epg = new java.util.HashMap<>();
    // EPG 已拉到过一次的标志
    private volatile boolean epgReady = false;

    private ExoPlayer player;

    /**
     * Replaced wholesale by bindGroups; GroupAdapter reads it by position.
     */
    private final List<M3uParser.Group> groups = new ArrayList<>();
    /**
     * Group whose channels ChannelAdapter shows; switchChannel cycles only inside it, and
     * showGroup may change it while a channel from another group plays.
     */
    private M3uParser.Group currentGroup;
    private GridLayoutManager grid;
    private int curGroupIndex = 0;
    /**
     * URL asked for before a valid surface existed; surfaceCreated consumes it once.
     */
    private String pendingUrl;
    /**
     * overlay only has meaning while playing is true; backToBrowse clears both, and onKeyDown
     * routes keys by their combination.
     */
    private boolean playing = false, overlay = false;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * nowTitle and refreshEpgPanel compare this formatted time lexically with the guide's start
     * and end strings, so those only order correctly when they share the same zero-padded HH:mm
     * form.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.CHINA);

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        surfaceView = findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) {
                surface = h.getSurface();
                // Cleared before posting so a later surface recreation does not replay it; posting
                // lets playUrl run after this callback returns.
                if (pendingUrl != null) {
                    String u = pendingUrl; pendingUrl = null;
                    ui.post(() -> playUrl(u));
                }
            }
            public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { surface = h.getSurface(); }
            public void surfaceDestroyed(SurfaceHolder h) { surface = null; }
        });

        browseRoot   = findViewById(R.id.browse_root);
        groupList    = findViewById(R.id.group_list);
        channelList  = findViewById(R.id.channel_list);
        hint         = findViewById(R.id.hint);
        groupTitle   = findViewById(R.id.group_title);
        groupCount   = findViewById(R.id.group_count);
        tvClock      = findViewById(R.id.tv_clock);
        epgChannel   = findViewById(R.id.epg_channel);
        epgNowTime   = findViewById(R.id.epg_now_time);
        epgNow       = findViewById(R.id.epg_now);
        epgNextTime  = findViewById(R.id.epg_next_time);
        epgNext      = findViewById(R.id.epg_next);
        epgMore      = findViewById(R.id.epg_more);

        // 分组（左）/频道（右）：都用单列 LinearLayoutManager，频道不用网格。
        groupList.setLayoutManager(new LinearLayoutManager(this));
        grid = null;
        // epgCurrentName, showGroup and showOverlay cast this manager to LinearLayoutManager, so
        // it must stay a LinearLayoutManager.
        channelList.setLayoutManager(new LinearLayoutManager(this));
        // 关掉默认动画
        channelList.setItemAnimator(null);

        tickClock();
        // loadSource and loadEpg run on separate threads and can finish in either order: if the
        // guide arrives first the rows are bound with it, and if it arrives later loadEpg rebinds
        // the existing rows and redraws the panel.
        loadSource();
        loadEpg();
        new UpdateChecker(this).check();   // 后台查更新
        checkChangelog();                  // 没看过的版本号，弹一次“更新公告”
    }

    /** 左上角时间每半分钟刷一次 */
    private void tickClock() {
        tvClock.setText(clock.format(new java.util.Date()));
        // Reschedules itself every 30 s, so the HH:mm text lags a minute change by at most about
        // 30 s; onDestroy removes the pending tick and ends the loop.
        ui.postDelayed(this::tickClock, 30000);
    }

    /** changelog.json 里是“{版本码: 更新说明}”。
     *  本机记着自己看过哪个版本码——看过了就不再弹。 */
    private void checkChangelog() {
        // Same preferences file that server() reads the "server" key from.
        final android.content.SharedPreferences sp = getSharedPreferences("elleto", MODE_PRIVATE);
        // Once this version has been acknowledged, no request is made at all.
        if (sp.getInt("seen_version", 0) >= BuildConfig.VERSION_CODE) return;
        new Thread(() -> {
            String text = httpGetText(server(this) + "/changelog.json");
            // A failed fetch shows nothing and leaves seen_version untouched, so the check is
            // repeated on the next launch.
            if (text == null) return;
            try {
                // The JSON is keyed by the version code as a string; a missing key gives an empty
                // string and no dialog.
                String notes = new org.json.JSONObject(text)
                        .optString(String.valueOf(BuildConfig.VERSION_CODE), "");
                if (notes == null || notes.isEmpty()) return;   // 这版没写公告，当作无事
                ui.post(() -> {
                    // The fetch can finish after the activity starts closing, so the dialog is
                    // skipped then.
                    if (isFinishing()) return;
                    // Not cancelable, so only the button records this version as seen; otherwise
                    // the notice comes back on the next launch.
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("更新公告  v1.5.0")
                            .setMessage(notes)
                            .setPositiveButton("知道了", (d, w) ->
                                    sp.edit().putInt("seen_version", BuildConfig.VERSION_CODE).apply())
                            .setCancelable(false)
                            .show();
                });
            } catch (Exception ignore) {}
        }).start();
    }

    /** 设置里的服务器地址，没设过就用默认的 */
    static String server(android.content.Context c) {
        // Callers append paths that start with '/', such as server + "/epg.json".
        return c.getSharedPreferences("elleto", MODE_PRIVATE).getString("server", DEFAULT_SERVER);
    }

    /** 通用小文件拉取：超时短、不抛异常。 */
    static String httpGetText(String url) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // Short timeouts of 4 s to connect and 6 s to read keep these small fetches from
            // stalling their worker thread.
            c.setConnectTimeout(4000); c.setReadTimeout(6000);
            // Any non-200 status, timeout or exception yields null, which every caller treats as
            // nothing to show.
            if (c.getResponseCode() != 200) return null;
            return readText(c.getInputStream());
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /* ──────────────── 清单加载 ──────────────── */

    private void loadSource() {
        hint.setVisibility(View.VISIBLE);
        hint.setText(R.string.hint_loading);
        new Thread(() -> {
            String src = server(this) + DEFAULT_SOURCE;
            // 先拉远程，拉不到或太小就用缓存，缓存没有就用 assets
            String remote = readText(openRemote(src));
            // A remote list counts only with more than 50 lines, so a short error page or
            // truncated body of, say, 30 lines is neither cached nor used.
            boolean remoteOk = remote != null && countLines(remote) > 50;
            // Only an accepted remote body overwrites the cache.
            if (remoteOk) { writeCache(remote); }
            else {
                String cache = readText(openCache());
                // The cache must pass two checks: more than 1024 bytes in openCache and more than
                // 50 lines here; otherwise the bundled asset is used.
                if (cache != null && countLines(cache) > 50) remote = cache;
                else remote = readText(openAssets());
            }
            // Parsing happens on the worker thread; only the finished group list crosses to the
            // main thread.
            final java.util.List<M3uParser.Group> g = M3uParser.parse(toStream(remote));
            ui.post(() -> bindGroups(g, remoteOk));
        }).start();
    }

    private void bindGroups(java.util.List<M3uParser.Group> g, boolean fromRemote) {
        groups.clear();
        groups.addAll(g);
        // An empty result leaves the hint showing the error text and sets no adapters, so both
        // lists stay blank.
        if (groups.isEmpty()) {
            hint.setText(R.string.hint_error);
            return;
        }
        hint.setVisibility(View.GONE);
        currentGroup = groups.get(0);

        groupList.setAdapter(new GroupAdapter());
        showGroup(0);
        // Posted so focus is requested after the new adapter has laid out its rows.
        channelList.post(channelList::requestFocus);

        // remoteOk is false for both the cache and the asset fallback, so the same toast covers
        // either.
        if (!fromRemote) {
            Toast.makeText(this, "远程源未连上，用本地清单", Toast.LENGTH_SHORT).show();
        }
    }

    // ── EPG 载入：拉 epg.json，按频道名大写建索引 ──

    private void loadEpg() {
        new Thread(() -> {
            String t = httpGetText(server(this) + "/epg.json");
            if (t == null) return;
            try {
                org.json.JSONObject root = new org.json.JSONObject(t);
                org.json.JSONObject ch = root.optJSONObject("channels");
                if (ch == null) return;
                // Filled off the main thread and swapped in whole later, so main-thread readers
                // never see a half-built index.
                java.util.Map<String, java.util.List<String[]>> m = new java.util.HashMap<>();
                java.util.Iterator<String> ks = ch.keys();
                while (ks.hasNext()) {
                    String name = ks.next();
                    org.json.JSONArray arr = ch.optJSONArray(name);
                    // Entries that are not arrays, and array items that are not objects, are
                    // skipped; missing s, e or t fields become empty strings through optString.
                    if (arr == null) continue;
                    java.util.List<String[]> list = new java.util.ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        org.json.JSONObject o = arr.optJSONObject(i);
                        if (o != null)
                            list.add(new String[]{o.optString("s"), o.optString("e"), o.optString("t")});
                    }
                    // Uppercased with Locale.ROOT to match epgOf; two names differing only in case
                    // collapse to one key, and the one iterated last wins.
                    if (!list.isEmpty()) m.put(name.toUpperCase(Locale.ROOT), list);
                }
                // Set before the map is swapped on the main thread; a row bound in between finds
                // no entry and shows an empty line until the notify below rebinds it.
                epgReady = true;
                ui.post(() -> {
                    epg.clear(); epg.putAll(m);                  // 总表只在主线程换，读它的也都在主线程
                    // 可见行补上正在播出
                    // Rows are rebound in place, so the focused row keeps its focus.
                    if (channelAdapter != null) channelAdapter.notifyItemRangeChanged(0, channelAdapter.getItemCount());
                    // 面板若已停在某台上，EPG 才到，补画一次节目单
                    refreshEpgPanel(curChannel != null ? curChannel.name : epgCurrentName());
                });
            } catch (Exception ignore) {}                        // 解析坏了就当没有节目单
        }).start();
    }

    /** 频道名→节目单（频道名大小写不敏感） */
    private java.util.List<String[]> epgOf(String name) {
        return name == null ? null : epg.get(name.toUpperCase(Locale.ROOT));
    }

    /** 频道正在播出的节目名，没有就空串 */
    private String nowTitle(String name) {
        java.util.List<String[]> progs = epgOf(name);
        if (progs == null) return "";
        String now = clock.format(new java.util.Date());
        for (String[] p : progs)
            if (p[0].compareTo(now) <= 0 && now.compareTo(p[1]) < 0) return p[2];
        return "";
    }

    /** 右侧面板刷新：当前/下一个/以后 */
    private void refreshEpgPanel(String name) {
        // A null name is shown as the default title and finds no guide entries.
        if (name == null) name = "";
        epgChannel.setText(name.isEmpty() ? "节目信息" : name);
        java.util.List<String[]> progs = epgOf(name);
        if (progs == null || progs.isEmpty()) {
            epgNowTime.setText(""); epgNow.setText("暂无节目单");
            epgNextTime.setText(""); epgNext.setText("");
            epgMore.setText("");
            return;
        }
        String now = clock.format(new java.util.Date());
        int cur = 0;
        // Picks the first entry whose end sorts after now, so e.g. ends 09:00, 10:00, 11:00 at
        // 09:30 give cur = 1; if every entry has ended, cur stays at the last index.
        for (int i = 0; i < progs.size(); i++) {
            if (progs.get(i)[1].compareTo(now) > 0) { cur = i; break; }
            cur = i;
        }
        String[] p = progs.get(cur);
        epgNowTime.setText(p[0] + " - " + p[1]); epgNow.setText(p[2]);
        StringBuilder more = new StringBuilder();
        // When cur is the last entry the panel still shows it as current and marks the day as
        // finished.
        if (cur + 1 < progs.size()) {
            p = progs.get(cur + 1);
            epgNextTime.setText(p[0] + " - " + p[1]); epgNext.setText(p[2]);
            // Lists at most five further entries, indexes cur + 2 through cur + 6.
            for (int i = cur + 2; i < Math.min(progs.size(), cur + 7); i++) {
                p = progs.get(i);
                more.append(p[0]).append("  ").append(p[2]).append("\n");
            }
        } else {
            epgNextTime.setText(""); epgNext.setText("今日节目已结束");
        }
        epgMore.setText(more.toString());
    }

    /** 频道列表最顶上露出的那台的名字 */
    private String epgCurrentName() {
        if (currentGroup == null || currentGroup.channels.isEmpty() || channelList == null) return "";
        // Returns -1 before any row is laid out, which the range check turns into the first
        // channel.
        int idx = ((LinearLayoutManager) channelList.getLayoutManager()).findFirstVisibleItemPosition();
        if (idx < 0 || idx >= currentGroup.channels.size()) idx = 0;
        return currentGroup.channels.get(idx).name;
    }

    /* ──────────────── 分组 / 频道列表 ──────────────── */

    private void showGroup(int index) {
        // Out-of-range indexes are ignored, leaving the current group unchanged.
        if (index < 0 || index >= groups.size()) return;
        curGroupIndex = index;
        currentGroup = groups.get(index);
        // Rebinds every group row so only the row at curGroupIndex shows as selected.
        if (groupList.getAdapter() != null) groupList.getAdapter().notifyDataSetChanged();   // 选中行跟着换
        groupTitle.setText(currentGroup.name);
        // A fresh adapter per group; loadEpg, play and backToBrowse notify whichever adapter is
        // current.
        channelAdapter = new ChannelAdapter();
        channelList.setAdapter(channelAdapter);
        channelList.scrollToPosition(0);
        if (channelList.getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) channelList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        // 右侧立刻带出当前组第一台的节目单
        if (!currentGroup.channels.isEmpty())
            refreshEpgPanel(currentGroup.channels.get(0).name);
    }

    /** 选中频道，起播 */
    private void play(Channel c) {
        // curChannel is set first because tryNextLine, switchChannel and the row highlight all
        // read it.
        this.curChannel = c;
        c.reset();
        playing = true;
        overlay = false;
        surfaceView.setVisibility(View.VISIBLE);
        browseRoot.setVisibility(View.GONE);
        // Rebinding after playing becomes true moves the selected highlight to the new channel's
        // row.
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();     // 高亮更新
        refreshEpgPanel(c.name);
        startUrl(c.currentUrl());
    }

    private void startUrl(String url) {
        // With no URL to play the screen returns to browsing instead of waiting.
        if (url == null) { backToBrowse(); return; }
        android.util.Log.d("elleto", "URL " + url);
        surfaceView.setVisibility(View.VISIBLE);
        if (surface != null && surface.isValid()) playUrl(url);
        else pendingUrl = url;
    }

    /** 用 IjkMediaPlayer 播直播流 */
    private void playUrl(String url) {
        try {
            // The native libraries load once per process, guarded by the static flag.
            if (!ijkReady) {
                tv.danmaku.ijk.media.player.IjkMediaPlayer.loadLibrariesOnce(null);
                tv.danmaku.ijk.media.player.IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                ijkReady = true;
            }
            // At most one player exists; the previous one is freed before the next is built.
            releaseMp();
            // Held in the field from the start so releaseMp can free it even if a later step throws.
            mp = new tv.danmaku.ijk.media.player.IjkMediaPlayer();
            // 最小缓冲+快启动
            mp.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            mp.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            mp.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1000000);
            mp.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 512000);
            mp.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
            mp.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0);
            mp.setDisplay(surfaceView.getHolder());

            mp.setOnPreparedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener() {
                public void onPrepared(tv.danmaku.ijk.media.player.IMediaPlayer m) {
                    android.util.Log.d("elleto", "IJK PREPARED"); m.start(); }
            });
            mp.setOnErrorListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener() {
                public boolean onError(tv.danmaku.ijk.media.player.IMediaPlayer m, int w, int e) {
                    // Returning true marks the error as handled; the channel moves on to its next
                    // line.
                    android.util.Log.e("elleto", "IJK ERR " + w + "/" + e); tryNextLine(); return true; }
            });
            mp.setOnCompletionListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener() {
                // For a live stream an end of playback is treated like a failure and also moves to
                // the next line.
                public void onCompletion(tv.danmaku.ijk.media.player.IMediaPlayer m) { tryNextLine(); }
            });

            mp.setDataSource(url);
            // Preparation runs asynchronously; playback starts in onPrepared.
            mp.prepareAsync();
        } catch (Throwable t) {
            android.util.Log.e("elleto", "playUrl fail", t);
            // Catches Throwable so that a native library failure also falls through to the next
            // line.
            tryNextLine();
        }
    }

    private tv.danmaku.ijk.media.player.IjkMediaPlayer mp;

    private void releaseMp() {
        // Reset then release, with any error swallowed; mp is nulled afterwards so repeated calls
        // do nothing.
        try { if (mp != null) { mp.reset(); mp.release(); } } catch (Throwable ignore) {}
        mp = null;
    }

    /** 本台当前这组里按 offset 跳一台：-1 上一台、+1 下一台，循环。
     *  不跨组。 */
    private void switchChannel(int offset) {
        if (currentGroup == null || curChannel == null || currentGroup.channels.isEmpty()) return;
        int n = currentGroup.channels.size();
        int idx = currentGroup.channels.indexOf(curChannel);
        // If the playing channel is not in the shown group, counting starts from the first
        // channel, so +1 plays index 1.
        if (idx < 0) idx = 0;
        // With n = 5: index 4 plus 1 gives 0, and index 0 minus 1 gives (-1 % 5 + 5) % 5 = 4.
        idx = ((idx + offset) % n + n) % n;     // 末台按下一台绕回头，首台按上一台顶到尾
        Channel next = currentGroup.channels.get(idx);
        Toast.makeText(this, next.name, Toast.LENGTH_SHORT).show();
        play(next);
    }

    /** 当前频道换下一条线路；全试完了才回浏览 */
    private void tryNextLine() {
        if (curChannel == null) return;
        if (curChannel.hasNext()) {
            startUrl(curChannel.nextUrl());
        } else {
            // Once every line has failed the player is released and the screen returns to
            // browsing.
            Toast.makeText(this, curChannel.name + " 线路全部失效", Toast.LENGTH_SHORT).show();
            backToBrowse();
        }
    }

    /** 播放中叫出清单：就地显示在画面上层，不销毁重建。 */
    private void showOverlay() {
        // Does nothing unless a channel is playing, and does nothing if the overlay is already up.
        if (!playing || overlay) return;
        overlay = true;
        browseRoot.setBackgroundColor(OVERLAY_BG);
        browseRoot.setVisibility(View.VISIBLE);
        groupTitle.setText(curChannel == null ? "" : "正在播放  " + curChannel.name);
        // -1 when the playing channel is not in the shown group, in which case no scrolling
        // happens and the list itself gets focus.
        int pos = (currentGroup != null && curChannel != null)
                ? currentGroup.channels.indexOf(curChannel) : -1;
        if (pos >= 0 && channelList.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) channelList.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
        }
        // 落焦：落到正在播放那台；那一行还没建立就落到列表本身
        channelList.post(() -> {
            RecyclerView.ViewHolder h = pos >= 0 ? channelList.findViewHolderForAdapterPosition(pos) : null;
            if (h != null) h.itemView.requestFocus(); else channelList.requestFocus();
        });
    }

    /** 收起清单，继续看当前台 */
    private void hideOverlay() {
        // Hiding leaves the player running; only backToBrowse stops it.
        if (!playing) return;
        overlay = false;
        browseRoot.setVisibility(View.GONE);
    }

    /** 停播，回到浏览清单 */
    private void backToBrowse() {
        playing = false;
        overlay = false;
        releaseMp();
        surfaceView.setVisibility(View.GONE);
        // Opaque background here, unlike the translucent overlay, because the video surface is
        // hidden.
        browseRoot.setBackgroundColor(Color.parseColor("#0C1626"));
        browseRoot.setVisibility(View.VISIBLE);
        // Restores the group title that showOverlay replaced with the playing channel's name.
        groupTitle.setText(currentGroup == null ? "全部频道" : currentGroup.name);
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        channelList.post(channelList::requestFocus);
    }

    /* ──────────────── 遥控键 ──────────────── */

    // 返回键：清单亮着时收起，否则停播回浏览
    @Override public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // While browsing, every key goes to the default handling, which lets the lists move focus.
        if (playing) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (overlay) hideOverlay(); else backToBrowse();
                return true;
            }
            // 确定：播放时叫出清单
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (!overlay) showOverlay();
                return true;
            }
            // 叠层没出来时：上=上一台，下=下一台（本组循环），左右叫出清单。
            // 清单亮着时这几个键归列表自己用。
            if (!overlay) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP)   { switchChannel(-1); return true; }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { switchChannel(1); return true; }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    showOverlay();
                    return true;
                }
            }
            // The menu key and the info key both switch the current channel to its next line, with
            // or without the overlay.
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
                // If no line is left, tryNextLine has already returned to browsing before this
                // toast appears.
                tryNextLine();
                Toast.makeText(this, "换一条线路", Toast.LENGTH_SHORT).show();
                return true;
            }
            // 其余键交给列表自己用
        }
        return super.onKeyDown(keyCode, ev);
    }

    /**
     * Alpha 0xE6 is 230 of 255, about 90% opaque.
     */
    private static final int OVERLAY_BG = 0xE6050B14;  // 约 90% 不透明的深色，透出画面

    /**
     * Only pauses the player; it is released in onDestroy or backToBrowse.
     */
    @Override protected void onPause() { super.onPause(); if (mp != null && mp.isPlaying()) mp.pause(); }
    /**
     * Removing every pending callback also stops the clock loop and drops any worker results still
     * queued.
     */
    @Override protected void onDestroy() { releaseMp(); player = null; ui.removeCallbacksAndMessages(null); super.onDestroy(); }

    /* ──────────────── Adapters ──────────────── */

    private ChannelAdapter channelAdapter;

    private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.VH> {
        public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_group, p, false));
        }
        public void onBindViewHolder(VH h, int pos) {
            M3uParser.Group g = groups.get(pos);
            h.name.setText(g.name + "  " + g.channels.size());
            // curGroupIndex decides the selected row; showGroup rebinds all rows when it changes.
            h.itemView.setSelected(pos == curGroupIndex);
            // A click also moves focus to the channel list, posted so it lands after the new
            // adapter lays out.
            h.itemView.setOnClickListener(v -> { showGroup(pos); channelList.post(channelList::requestFocus); });
        }
        public int getItemCount() { return groups.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView name;
            VH(View v) { super(v); name = v.findViewById(R.id.group_name); }
        }
    }

    private class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {
        public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_channel, p, false));
        }
        public void onBindViewHolder(VH h, int pos) {
            // currentGroup is always set before this adapter is created, since showGroup assigns
            // it first.
            final Channel c = currentGroup.channels.get(pos);
            h.name.setText(c.name);
            // Numbers are 1-based positions within the current group, not global channel numbers.
            h.no.setText(String.valueOf(pos + 1));
            // Highlighted only while playing, so backToBrowse's rebind clears the highlight.
            h.itemView.setSelected(playing && c == curChannel);
            LogoLoader.load(MainActivity.this, c.name, h.logo);
            // 每行只写一句“正在播出”
            if (epgReady) {
                String now = nowTitle(c.name);
                h.epgText.setText(now.isEmpty() ? "" : "正在播出  " + now);
            } else {
                h.epgText.setText("");
            }
            // 焦点落到哪台，右侧节目面板立刻跟到哪台
            h.itemView.setOnFocusChangeListener((v, f) -> { if (f) refreshEpgPanel(c.name); });
            h.itemView.setOnClickListener(v -> play(c));
        }
        public int getItemCount() { return currentGroup == null ? 0 : currentGroup.channels.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView name, no, epgText; ImageView logo;
            VH(View v) { super(v); name = v.findViewById(R.id.channel_name); no = v.findViewById(R.id.channel_no);
                         epgText = v.findViewById(R.id.channel_epg); logo = v.findViewById(R.id.channel_logo); }
        }
    }

    /* ──────────────── 数据源 I/O ──────────────── */

    private java.io.InputStream openRemote(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Longer read timeout (8 s) than httpGetText because the channel list is the largest
            // fetch.
            c.setConnectTimeout(4000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "ElletoTV/1.0");
            // The returned stream keeps the connection open; readText closes it after reading.
            if (c.getResponseCode() == 200) return c.getInputStream();
        } catch (Exception ignore) {}
        return null;
    }

    private java.io.InputStream openCache() {
        try {
            java.io.File f = new java.io.File(getFilesDir(), "live_cache.m3u");
            // Files of 1024 bytes or less are ignored as unusable.
            if (f.exists() && f.length() > 1024) return new java.io.FileInputStream(f);
        } catch (Exception ignore) {}
        return null;
    }

    private java.io.InputStream openAssets() {
        try { return getAssets().open("live.m3u"); } catch (Exception e) { return null; }
    }

    private void writeCache(String text) {
        try {
            java.io.File f = new java.io.File(getFilesDir(), "live_cache.m3u");
            // Overwrites the whole cache file with the UTF-8 bytes of the accepted list.
            try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { o.write(text.getBytes("UTF-8")); }
        } catch (Exception ignore) {}
    }

    private static String readText(java.io.InputStream in) {
        if (in == null) return null;
        // The stream passed in is closed here, so callers must not reuse it. Bytes are decoded once
        // at the end, so a character split between reads stays whole.
        try (java.io.InputStream stream = in) {
            byte[] buf = new byte[8192]; int n; java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            while ((n = stream.read(buf)) > 0) bytes.write(buf, 0, n);
            return bytes.toString("UTF-8");
        } catch (Exception e) { return null; }
    }

    private java.io.InputStream toStream(String text) {
        if (text == null) return null;
        try { return new java.io.ByteArrayInputStream(text.getBytes("UTF-8")); }
        catch (Exception e) { return null; }
    }

    /**
     * Counts newline characters plus one, so "a\nb\n" gives 3 and an empty string gives 1.
     */
    private int countLines(String s) { if (s == null) return 0; int n = 1; for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++; return n; }
}
