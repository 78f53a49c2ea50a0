/*
 * Runs under native graphics so drawables hold real pixels, and serves logos from a TestServer at
 * /logo/<md5 of the name>.png. The same hash names the file under logos/ in the files dir where
 * fetched logos are kept. Each test tells which image a row got by reading one pixel: a PNG whose
 * first pixel has a known colour, or ChannelLogo's drawn badge.
 */
package com.elleto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Channel rows' logos: the drawn badge (ChannelLogo) and the real logo (LogoLoader), drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoTest {
    /**
     * Opaque ARGB values, compared with what Bitmap.getPixel returns.
     */
    private static final int GREEN = 0xFF00C000, RED = 0xFFFF0000, WHITE = 0xFFFFFFFF;
    private final TestServer server;

    public LogoTest() throws Exception {
        // A fresh server per test; its constructor also points the app's server setting at it.
        server = new TestServer();
    }

    @After public void stopServer() {
        server.close();
    }

    /** A PNG whose first pixel has that colour; with noise it is well over 300 bytes. */
    private static byte[] png(int first, boolean noise) {
        // Seed 7 makes the noise, and so the PNG bytes, the same every run. Column 0 keeps the
        // first colour while noise fills columns 1 to 39, which keeps the compressed size well
        // above 300 bytes.
        Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        bm.eraseColor(first);
        for (int x = 1; noise && x < 40; x++) for (int y = 0; y < 40; y++) bm.setPixel(x, y, 0xFF000000 | random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String logoPath(String name) throws Exception {
        // MD5 of the UTF-8 name as 32 lowercase hex digits; %032x keeps leading zeros, so a digest
        // starting with byte 0x0a still gives 32 characters.
        byte[] d = MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8));
        return "/logo/" + String.format("%032x", new BigInteger(1, d)) + ".png";
    }

    private static File logoFile(Context c, String name) throws Exception {
        // Same hash, under files/logos/ instead of the server's /logo/.
        return new File(c.getFilesDir(), logoPath(name).replace("/logo/", "logos/"));
    }

    private static int pixel(Drawable d, int x, int y) {
        return ((BitmapDrawable) d).getBitmap().getPixel(x, y);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test public void rowsShowNumberNameAndTheServerLogoElseTheBadge() throws Exception {
        // Only CCTV-1 has a server logo; the request for CCTV-13's logo gets a 404.
        server.files.put(logoPath("CCTV-1"), png(GREEN, true));
        Host host = Host.start();                       // the bundled list: CCTV-1, CCTV-13
        ViewGroup rows = host.activity.findViewById(R.id.channel_list);
        View first = rows.getChildAt(0), second = rows.getChildAt(1);
        assertEquals("1 CCTV-1", text(first, R.id.channel_no) + " " + text(first, R.id.channel_name));
        assertEquals("2 CCTV-13", text(second, R.id.channel_no) + " " + text(second, R.id.channel_name));
        assertEquals(GREEN, pixel(((ImageView) first.findViewById(R.id.channel_logo)).getDrawable(), 0, 0));
        // The fetched logo was also written to disk, above the 300-byte floor.
        assertTrue(logoFile(host.activity, "CCTV-1").length() > 300);
        // assertSame: the row holds the very drawable ChannelLogo.get returns for that name.
        assertSame(ChannelLogo.get(host.activity, "CCTV-13"), ((ImageView) second.findViewById(R.id.channel_logo)).getDrawable());
    }

    @Test public void diskLogoOfAtMost300BytesCountsAsMissing() throws Exception {
        Host host = Host.start();
        // red is cut to exactly 300 bytes, the largest size treated as missing; green is a whole
        // PNG.
        byte[] green = png(GREEN, true), red = Arrays.copyOf(png(RED, false), 300);
        logoFile(host.activity, "缓存台").getParentFile().mkdirs();
        Files.write(logoFile(host.activity, "缓存台").toPath(), green);
        Files.write(logoFile(host.activity, "残缺台").toPath(), red);
        server.files.put(logoPath("残缺台"), green);
        ImageView kept = new ImageView(host.activity), small = new ImageView(host.activity);
        LogoLoader.load(host.activity, "缓存台", kept);
        LogoLoader.load(host.activity, "残缺台", small);
        host.settle();
        assertEquals(GREEN, pixel(kept.getDrawable(), 0, 0));
        // A good disk copy is used without asking the server.
        assertFalse(server.asked.contains(logoPath("缓存台")));
        assertEquals(GREEN, pixel(small.getDrawable(), 0, 0));
        // The short file was replaced by the server's copy.
        assertEquals(green.length, logoFile(host.activity, "残缺台").length());
    }

    @Test public void badgeIsCctvWhiteElseBrandElsePaletteColour() {
        Context c = RuntimeEnvironment.getApplication();
        // At the sampled pixel, CCTV plus a number is white in both spellings and a known brand
        // gets its own colour. A bare CCTV falls through to the palette, and an HD suffix does not
        // change the palette pick.
        assertEquals(WHITE, pixel(ChannelLogo.get(c, "CCTV-5+"), 10, 64));
        assertEquals(WHITE, pixel(ChannelLogo.get(c, "cctv 13高清"), 10, 64));
        assertEquals(0xFFF08A24, pixel(ChannelLogo.get(c, "湖南卫视高清"), 10, 64));
        assertNotEquals(WHITE, pixel(ChannelLogo.get(c, "CCTV"), 10, 64));
        assertEquals(pixel(ChannelLogo.get(c, "某台"), 10, 64), pixel(ChannelLogo.get(c, "某台HD"), 10, 64));
    }
}
