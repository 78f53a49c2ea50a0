/*
 * Each instance builds and drives one MainActivity: the constructor starts it, while start(),
 * key() and close() all end in settle(). settle() pumps the main looper and feeds the
 * SurfaceView's callbacks until the app goes quiet. setServer writes the "server" preference, so a
 * test calls it before creating a Host. The static proxy selector is set once, when the class is
 * first used, and holds for every later request in the process.
 */
package com.elleto.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Plays the host's part around MainActivity under Robolectric, for the tests and the TvRun
 * launcher: the server setting, a focused window, keys as a remote sends them, and a valid surface
 * while the SurfaceView is shown (Robolectric's own never calls its callbacks).
 */
final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * The surface handed to the SurfaceView's callbacks; non-null exactly while the view was last
     * seen shown.
     */
    private Surface surface;

    static {
        // Nothing leaves this machine: an address on any other host (the bundled list's lines sit on
        // the default LAN server) goes to a loopback port where nothing listens, and fails there.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return List.of(uri.getHost().matches("127\\.\\d+\\.\\d+\\.\\d+|localhost|\\[::1\\]") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
    }

    /** Starts MainActivity; its loads are still under way. */
    Host() {
        // A TV has no touch screen: the window starts out of touch mode, so rows take focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // setup() runs create, start, postCreate, resume and visible; the loads it starts are left
        // running.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
    }

    static void setServer(String url) {
        Context c = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is on disk before the activity is built.
        c.getSharedPreferences("elleto", Context.MODE_PRIVATE).edit().putString("server", url).commit();
    }

    /** Starts MainActivity and lets its loads land. */
    static Host start() {
        Host host = new Host();
        host.settle();
        return host;
    }

    /** The text a TextView of the activity shows. */
    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Closes the activity; the app's data stays for the next start. */
    void close() {
        controller.pause().stop().destroy();
        settle();
    }

    /** A key down and up through the window, as a remote sends it. */
    void key(int keyCode) {
        // Both events share one time stamp and a repeat count of 0: a single press with no
        // auto-repeat.
        long t = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0));
        settle();
    }

    /** Runs the main looper until it and the app's background loads are quiet (at most 20 s). */
    void settle() {
        long end = System.currentTimeMillis() + 20000;
        // Quiet must hold for three passes in a row, so a load that posts to the looper just after
        // one idle pass resets the count. The 20 s deadline ends the wait without failing, even if
        // the app never settles.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Surface callbacks run after each idle, since that pass may have shown or hidden the
            // player's view.
            hostSurface();
            quiet = loading() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The app's loads run on unnamed threads, the logo pool and the player's opener. */
    private static boolean loading() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String n = t.getName();
            // Idle pool workers linger waiting for tasks, so a pool thread counts only while
            // RUNNABLE; unnamed Thread-N threads and ijk-open count for as long as they exist.
            if (n.startsWith("Thread-") || n.equals("ijk-open")
                    || n.startsWith("pool-") && t.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    /** The surface is created when the SurfaceView turns visible and destroyed when it is hidden. */
    private void hostSurface() {
        SurfaceView view = activity.findViewById(R.id.surface_view);
        boolean shown = view.isShown();
        // Visibility and surface already agree: no change, so no callbacks.
        if (shown == (surface != null)) return;
        if (shown) {
            // Under NATIVE graphics an ImageReader's surface is used, otherwise one backed by a
            // SurfaceTexture.
            surface = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE
                    ? ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2).getSurface()
                    : new Surface(new SurfaceTexture(0));
        }
        // Copied to a final local for the proxy lambda; when hiding, this is the surface being
        // destroyed.
        Surface current = surface;
        // The proxy holder answers getSurface with that surface and null to every other call.
        SurfaceHolder holder = (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? current : null);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (shown) {
                cb.surfaceCreated(holder);
                // surfaceChanged follows surfaceCreated with the view's laid-out size, as a real
                // holder does.
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            } else {
                cb.surfaceDestroyed(holder);
            }
        }
        if (!shown) {
            // Released only after every callback has seen surfaceDestroyed.
            surface.release();
            surface = null;
        }
    }
}
