/*
 * Stand-in for the native player. Its Java wrapper is served by no registry and its decoder could
 * not load on the JVM, so this holds only the members MainActivity calls. It decodes nothing and
 * shows no picture, but it opens the line for real: prepareAsync requests the address on a
 * background thread, and on the main thread an http(s) address that answers 200 is prepared and
 * anything else (refused, not 200, a scheme it cannot open) is an error. A player that was reset
 * or released meanwhile ignores the answer.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String source;
    private boolean playing;
    private OnPreparedListener onPrepared;
    private OnErrorListener onError;

    /** Nothing native to load. */
    public static void loadLibrariesOnce(Object libLoader) {}

    public static void native_profileBegin(String libName) {}

    /** Decoder options have nothing to tune here. */
    public void setOption(int category, String name, long value) {}

    public void setOption(int category, String name, String value) {}

    /** No picture is drawn. */
    public void setDisplay(SurfaceHolder holder) {}

    public void setOnPreparedListener(OnPreparedListener listener) { onPrepared = listener; }

    public void setOnErrorListener(OnErrorListener listener) { onError = listener; }

    /** A line that opens plays on and never completes here. */
    public void setOnCompletionListener(OnCompletionListener listener) {}

    public void setDataSource(String path) { source = path; }

    public void prepareAsync() {
        final String url = source;
        new Thread(() -> {
            final boolean opened = open(url);
            Log.d("ijk", (opened ? "opened " : "cannot open ") + url);
            MAIN.post(() -> {
                // Compared by identity: reset and release clear the source.
                if (url == null || url != source) return;
                if (opened) {
                    if (onPrepared != null) onPrepared.onPrepared(this);
                } else if (onError != null) {
                    // Every failure reports MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO, whereas the
                    // native player passes codes that tell its failures apart.
                    onError.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            });
        }, "ijk-open").start();
    }

    private static boolean open(String url) {
        // Only http and https open here, while the native player also opens schemes such as rtmp
        // and rtsp, and local files.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    @Override public void start() { playing = true; }

    public void pause() { playing = false; }

    /**
     * Only echoes the last start or pause, as no frames are ever decoded.
     */
    public boolean isPlaying() { return playing; }

    public void reset() {
        source = null;
        playing = false;
        onPrepared = null;
        onError = null;
    }

    public void release() { reset(); }
}
