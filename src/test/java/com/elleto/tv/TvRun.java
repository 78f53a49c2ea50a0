/*
 * Starts the app through Host against a chosen server and drives it with the comma-separated steps
 * in -Dsteps: a restart, a server change, a dialog button click, or a key. After the start and
 * after each step it prints a plain-text snapshot of the window. The snapshot covers the hint,
 * clock and title, whether the picture and lists are shown, each visible list row, the EPG texts,
 * the focused view, the latest toast and the open dialogs. The host variable is the one live Host,
 * and the snapshot and screenshot always read it.
 */
package com.elleto.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The run command (see README): starts Elleto TV under Robolectric against -Dserver, runs each of
 * -Dsteps and prints what a person sees after the start and after each step; with -Dshot it writes
 * the window as a PNG at the end. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvRun {

    @Test public void run() throws Exception {
        // Sends android.util.Log output, such as the player's "ijk" lines, to stdout so it
        // interleaves with the snapshots.
        ShadowLog.stream = System.out;
        Host.setServer(System.getProperty("server", "http://127.0.0.1:8005"));
        Host host = Host.start();
        print("start", host);
        // With no -Dsteps the empty string splits into one empty step, which is skipped, so only
        // the start snapshot prints.
        for (String step : System.getProperty("steps", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.equals("restart")) {
                // The old host is closed before the new one starts, so later steps and the
                // screenshot act on the new one.
                host.close();
                host = Host.start();
            } else if (step.startsWith("server:")) {
                Host.setServer(step.substring("server:".length()));
            } else if (step.startsWith("button:")) {
                clickButton(step.substring("button:".length()));
                host.settle();
            } else {
                // A digit-only step is a raw key code, so "23" gives 23. Any other step is a
                // KEYCODE_ name, so "DPAD_DOWN" gives 20, and an unknown name gives
                // KEYCODE_UNKNOWN (0).
                host.key(step.matches("\\d+") ? Integer.parseInt(step) : KeyEvent.keyCodeFromString("KEYCODE_" + step));
            }
            print(step, host);
        }
        String shot = System.getProperty("shot");
        if (shot != null) {
            View decor = host.activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has not been laid out and its width or height
            // is 0.
            Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bm));
            // PNG is lossless, so the quality argument 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(shot)) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("shot: " + shot);
        }
    }

    /** The dialogs shown and still open, the latest last. */
    private static List<AlertDialog> openDialogs() {
        List<AlertDialog> open = new ArrayList<>();
        // Dismissed dialogs stay in the shown list, so isShowing filters them out; the cast
        // requires every shown dialog to be an AlertDialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) open.add((AlertDialog) d);
        return open;
    }

    /**
     * Positive is checked before negative, so on one dialog the positive button wins if both share
     * a text; neutral buttons are never clicked or printed.
     */
    private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};

    /** Clicks the button of that text on the latest open dialog that has one. */
    private static void clickButton(String text) {
        List<AlertDialog> open = openDialogs();
        // Walks from the latest dialog back, so a newer dialog's button wins over an older one
        // with the same text.
        for (int i = open.size() - 1; i >= 0; i--) {
            for (int which : BUTTONS) {
                Button b = open.get(i).getButton(which);
                if (b != null && b.getText().toString().equals(text)) { b.performClick(); return; }
            }
        }
        // A miss only prints; the run goes on and the snapshot after this step still prints.
        System.out.println("no open dialog has a button " + text);
    }

    private static void print(String step, Host host) {
        MainActivity a = host.activity;
        StringBuilder s = new StringBuilder("==== after " + step + " ====\n");
        TextView hint = a.findViewById(R.id.hint);
        if (hint.getVisibility() == View.VISIBLE) s.append("hint: ").append(hint.getText()).append('\n');
        s.append("clock: ").append(host.text(R.id.tv_clock)).append("   title: ").append(host.text(R.id.group_title)).append('\n');
        // isShown also needs every ancestor visible, while the hint check above looks only at the
        // hint's own visibility.
        boolean browse = a.findViewById(R.id.browse_root).isShown();
        s.append("picture: ").append(a.findViewById(R.id.surface_view).isShown() ? "shown" : "hidden")
                .append("   lists: ").append(browse ? "shown" : "hidden").append('\n');
        if (browse) {
            rows(s, "group", a.findViewById(R.id.group_list));
            rows(s, "channel", a.findViewById(R.id.channel_list));
            s.append("epg: ").append(host.text(R.id.epg_channel)).append(" | ").append(host.text(R.id.epg_now_time))
                    .append(' ').append(host.text(R.id.epg_now)).append(" | ").append(host.text(R.id.epg_next_time))
                    .append(' ').append(host.text(R.id.epg_next)).append(" | ")
                    .append(host.text(R.id.epg_more).replace("\n", "; ")).append('\n');
        }
        View focus = a.getWindow().getDecorView().findFocus();
        // An unnamed focused view is reported by its parent's id, so an id-less row inside
        // channel_list prints "channel_list"; if neither has an id, getResourceEntryName throws.
        s.append("focus: ").append(focus == null ? "none" : a.getResources().getResourceEntryName(focus.getId() != View.NO_ID ? focus.getId() : ((View) focus.getParent()).getId())).append('\n');
        // With no toast shown yet this prints "toast: null", and a toast's text keeps printing
        // until a newer toast replaces it.
        s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        for (AlertDialog d : openDialogs()) {
            s.append("dialog: ").append(shadowOf(d).getTitle()).append(" | ").append(shadowOf(d).getMessage());
            for (int which : BUTTONS) {
                Button b = d.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) s.append(" [").append(b.getText()).append(']');
            }
            s.append('\n');
        }
        System.out.print(s);
    }

    /** One line a row shown: its texts, then * for focus and + for selected. */
    private static void rows(StringBuilder s, String kind, ViewGroup list) {
        // Only the child views currently laid out are listed, not every item the list holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder texts = new StringBuilder();
            collect(row, texts);
            // A focused and selected row prints as "group *+ News", and a row that is neither
            // prints as "group     News".
            s.append(kind).append(row.hasFocus() ? " *" : "  ").append(row.isSelected() ? "+ " : "  ")
                    .append(texts.toString().trim()).append('\n');
        }
    }

    private static void collect(View v, StringBuilder texts) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are gathered depth-first with two spaces after each and empty ones skipped;
            // rows trims the trailing spaces.
            if (t.length() > 0) texts.append(t).append("  ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
