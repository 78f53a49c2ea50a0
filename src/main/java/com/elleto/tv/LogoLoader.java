/*
 * Puts a drawn badge on an ImageView at once, then tries to replace it with a real logo bitmap.
 * The memory LRU is checked on the calling thread. On a miss, a four-thread pool tries the PNG in
 * the app's files directory, then a download whose file name is the MD5 of the channel name.
 * Downloaded bytes are written to disk before decoding, so later loads are served from that file.
 * The view's tag holds the requested name, and the main-thread post sets the bitmap only if the
 * tag still matches.
 */
package com.elleto.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 频道台标加载器：真实台标（本机缓存）优先，用字形角标兜底，内存 LRU + 磁盘 PNG 缓存 */
public final class LogoLoader {
    /** 台标目录，接在服务器地址后，文件名为频道名的 MD5 */
    public static final String LOGO_BASE = "/logo/";
    /**
     * Size is counted in entries, not bytes, because the default sizeOf returns 1. At most 240
     * bitmaps are held, whatever their dimensions.
     */
    private static final LruCache<String, Bitmap> MEM = new LruCache<>(240);
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private LogoLoader() {}

    public static void load(final Context ctx, final String name, final ImageView iv) {
        // The tag is set before any background work starts. If the view is reused for another
        // channel, the check in the posted task then discards this result.
        iv.setTag(name);
        // 立刻放角标兜底，避免空白闪烁
        iv.setImageDrawable(ChannelLogo.get(ctx, name));
        Bitmap cached = MEM.get(name);
        // A memory hit replaces the badge synchronously and never touches the pool.
        if (cached != null) { iv.setImageBitmap(cached); return; }

        final Context app = ctx.getApplicationContext();
        POOL.execute(() -> {
            Bitmap bm = fromDisk(app, name);
            if (bm == null) bm = fromNet(app, name);
            // When neither disk nor network yields a bitmap, the badge set earlier stays in place.
            if (bm == null) return;
            MEM.put(name, bm);
            final Bitmap fb = bm;
            UI.post(() -> {
                if (name.equals(iv.getTag())) iv.setImageBitmap(fb);
            });
        });
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving a 32-character file name.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }

    private static File diskFile(Context ctx, String name) {
        File dir = new File(ctx.getFilesDir(), "logos");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, md5(name) + ".png");
    }

    private static Bitmap fromDisk(Context ctx, String name) {
        try {
            File f = diskFile(ctx, name);
            // A file of 300 bytes or less is treated as missing, so the caller goes on to download
            // it again.
            if (f.exists() && f.length() > 300) return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Exception ignored) {}
        return null;
    }

    private static Bitmap fromNet(Context ctx, String name) {
        HttpURLConnection conn = null;
        try {
            // The address is the server from MainActivity, then "/logo/", then the name's MD5,
            // then ".png".
            URL url = new URL(MainActivity.server(ctx) + LOGO_BASE + md5(name) + ".png");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000); conn.setReadTimeout(5000);
            // Any status other than 200 returns null before the disk file is opened for writing.
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(diskFile(ctx, name))) {
                byte[] buf = new byte[8192]; int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            }
            // Decodes the saved file instead of the stream, so the returned bitmap and the disk
            // copy come from the same bytes.
            return BitmapFactory.decodeFile(diskFile(ctx, name).getAbsolutePath());
        } catch (Exception e) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }
}
