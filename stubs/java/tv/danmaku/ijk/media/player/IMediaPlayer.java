/*
 * Stand-in for the native player's interface (see IjkMediaPlayer): only what MainActivity calls.
 */
package tv.danmaku.ijk.media.player;

/**
 * Declares start as its only method, unlike ijkplayer's interface, which also has data source,
 * prepare, pause and release methods.
 */
public interface IMediaPlayer {
    void start();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }
}
