/*
 * Draws a 128-pixel rounded-square badge for a channel name and caches it under that name. Names
 * that match the numbered-channel pattern get a white badge with the prefix in red and the number
 * and suffix in dark text. Other names get a background colour from the province table, or from
 * the palette by hash, with up to two white characters drawn over it. Quality words and spaces are
 * stripped before any matching, so "X高清" and "X" draw the same badge, although each one is cached
 * on its own.
 */
package com.elleto.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 生成精美频道角标（Drawable），缓存复用 */
public final class ChannelLogo {
    /**
     * Keyed by the raw name, with null stored as the empty string. Entries are never evicted, so
     * each distinct name keeps its bitmap for the life of the process.
     */
    private static final Map<String, Drawable> CACHE = new HashMap<>();
    /** 角标边长（像素） */
    private static final int SIZE = 128;

    /**
     * Group 1 is a one- or two-digit number after an optional dash or space, and group 2 is an
     * optional suffix. For example, a name ending in "-5+" yields "5" and "+".
     */
    private static final Pattern CCTV = Pattern.compile("CCTV[-\\s]?(\\d{1,2})\\s*(\\+|K|4K|8K)?", Pattern.CASE_INSENSITIVE);

    /** 省级卫视 / 地方台旗舰：品牌色一眼可辨 */
    private static final Map<String, Integer> BRANDS = new HashMap<>();
    static {
        BRANDS.put("湖南", 0xFFF08A24);
        BRANDS.put("浙江", 0xFF1E88E5);
        BRANDS.put("江苏", 0xFFE53935);
        BRANDS.put("东方", 0xFFC2185B);
        BRANDS.put("北京", 0xFFD32F2F);
        BRANDS.put("安徽", 0xFF00897B);
        BRANDS.put("山东", 0xFF1565C0);
        BRANDS.put("广东", 0xFFE64A19);
        BRANDS.put("深圳", 0xFF00ACC1);
        BRANDS.put("天津", 0xFF6A1B9A);
        BRANDS.put("湖北", 0xFFF9A825);
        BRANDS.put("四川", 0xFFAD1457);
        BRANDS.put("辽宁", 0xFF00695C);
        BRANDS.put("黑龙江", 0xFF4527A0);
        BRANDS.put("吉林", 0xFF2E7D32);
        BRANDS.put("河南", 0xFF0277BD);
        BRANDS.put("河北", 0xFFEF6C00);
        BRANDS.put("江西", 0xFF7B1FA2);
        BRANDS.put("福建", 0xFF00838F);
        BRANDS.put("贵州", 0xFF283593);
        BRANDS.put("云南", 0xFF558B2F);
        BRANDS.put("甘肃", 0xFFB71C1C);
        BRANDS.put("宁夏", 0xFF00695C);
        BRANDS.put("新疆", 0xFF6D4C41);
        BRANDS.put("内蒙古", 0xFF1B5E20);
        BRANDS.put("西藏", 0xFF0277BD);
        BRANDS.put("广西", 0xFF2E7D32);
        BRANDS.put("海南", 0xFF006064);
        BRANDS.put("重庆", 0xFFC62828);
        BRANDS.put("东南", 0xFF00838F);
        BRANDS.put("海峡", 0xFFAD1457);
        BRANDS.put("厦门", 0xFF1565C0);
        BRANDS.put("三沙", 0xFF0277BD);
        BRANDS.put("陕西", 0xFFEF6C00);
        BRANDS.put("山西", 0xFF455A64);
        BRANDS.put("青海", 0xFF00897B);
    }

    /** 备用配色，按名称哈希取色 */
    private static final int[] PALETTE = {
        0xFF3B6EA5, 0xFFA5453B, 0xFF3B8C5A, 0xFF7A4CA5, 0xFFA5763B,
        0xFF2F7C8C, 0xFF8C2F6E, 0xFF4A5F8C, 0xFF5C7A2F, 0xFF8C5A2F,
    };

    private ChannelLogo() {}

    public static Drawable get(Context ctx, String name) {
        // A null name becomes the empty string, which cleans to empty text and draws the "TV"
        // fallback on a palette colour.
        if (name == null) name = "";
        Drawable d = CACHE.get(name);
        if (d == null) {
            d = new BitmapDrawable(ctx.getResources(), build(name));
            CACHE.put(name, d);
        }
        return d;
    }

    /**
     * Removes quality tags and every space, so "湖南卫视 高清" becomes "湖南卫视".
     */
    private static String clean(String name) {
        return name.replace("高清", "").replace("超清", "").replace("标清", "")
                .replace("HD", "").replace("hd", "").replace(" ", "").trim();
    }

    private static Bitmap build(String name) {
        Bitmap bm = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        String clean = clean(name);
        float r = 14;
        RectF rect = new RectF(2, 2, SIZE - 2, SIZE - 2);

        // ---- CCTV 台 ----
        Matcher m = CCTV.matcher(clean.toUpperCase());
        // The contains test rejects most names cheaply. find then locates the number anywhere in
        // the uppercased name, and both text lines are centred horizontally at baselines 42 and
        // 96.
        if (clean.toUpperCase().contains("CCTV") && m.find()) {
            String num = m.group(1);
            String ext = m.group(2) == null ? "" : m.group(2).toUpperCase();
            p.setColor(0xFFFFFFFF);
            c.drawRoundRect(rect, r, r, p);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            p.setColor(0xFFD32F2F); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(26);
            c.drawText("CCTV", SIZE / 2f, 42, p);
            p.setColor(0xFF1A1A1A); p.setTextSize(52);
            c.drawText(num + ext, SIZE / 2f, 96, p);
            return bm;
        }

        // ---- 省级卫视 / 品牌台 ----
        int bg = 0;
        // The first key contained in the cleaned name wins. HashMap iteration order decides which
        // key that is when a name contains more than one.
        for (java.util.Map.Entry<String, Integer> e : BRANDS.entrySet()) {
            if (clean.contains(e.getKey())) { bg = e.getValue(); break; }
        }
        // Zero marks "no brand found". Every table colour has a full alpha byte, so no entry
        // equals 0.
        if (bg == 0) {
            // A given cleaned name always picks the same slot: the absolute hash modulo 10.
            bg = PALETTE[Math.abs(clean.hashCode()) % PALETTE.length];
        }
        p.setColor(bg);
        c.drawRoundRect(rect, r, r, p);

        // ---- 品牌字 ----
        p.setColor(0xFFFFFFFF);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);

        // 品牌缩写：去掉"卫视"后取前2字
        String brand = clean.replace("卫视", "");
        // "湖南卫视" becomes "湖南". A name that is only "卫视" ends up empty and draws "TV".
        if (brand.length() > 2) brand = brand.substring(0, 2);
        if (brand.isEmpty()) brand = "TV";

        // A single character is drawn larger (62 instead of 48) with its baseline lower (centre +
        // 22 instead of + 17), so it sits near the middle of the badge.
        p.setTextSize(brand.length() == 1 ? 62 : 48);
        float y = SIZE / 2f + (brand.length() == 1 ? 22 : 17);
        c.drawText(brand, SIZE / 2f, y, p);

        return bm;
    }
}
