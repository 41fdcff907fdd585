/*
 * Process-wide singleton that owns the single ExoPlayer used by both the overlay and
 * FullscreenPlayerActivity. The player is built lazily on the application context. Only one
 * PlayerView is bound to it at a time, and currentUrl prevents re-preparing the same media. Every
 * instance method is synchronized, control methods do nothing while no player exists, and release
 * tears everything down until the next getPlayer.
 */
package com.renvalio.explorer;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public final class SharedPlayerManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile SharedPlayerManager INSTANCE;

    private ExoPlayer player;
    private String currentUrl;
    private PlayerView attachedView;

    private SharedPlayerManager() {
    }

    public static SharedPlayerManager getInstance() {
        if (INSTANCE == null) {
            synchronized (SharedPlayerManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SharedPlayerManager();
                }
            }
        }
        return INSTANCE;
    }

    public synchronized ExoPlayer getPlayer(Context context) {
        if (player == null) {
            // Building on the application context keeps the long-lived player from holding a
            // finishing activity.
            Context appContext = context.getApplicationContext();
            player = new ExoPlayer.Builder(appContext).build();
        }
        return player;
    }

    public synchronized void setMediaIfNeeded(Context context, String url) {
        if (url == null || url.isEmpty()) return;
        ExoPlayer p = getPlayer(context);
        // When the URL matches the media already loaded, it returns without setMediaItem or
        // prepare, so the current position and buffer are kept.
        if (url.equals(currentUrl)) return;
        currentUrl = url;
        p.setMediaItem(MediaItem.fromUri(url));
        p.prepare();
    }

    public synchronized void attach(PlayerView view, Context context) {
        if (view == null) return;
        ExoPlayer p = getPlayer(context);
        // A different previously bound view is unbound first, so the player never renders into two
        // views.
        if (attachedView != null && attachedView != view) {
            attachedView.setPlayer(null);
        }
        attachedView = view;
        attachedView.setPlayer(p);
    }

    public synchronized void detach(PlayerView view) {
        if (view == null) return;
        // The field is cleared only if this view is the bound one, but the given view is always
        // unbound.
        if (attachedView == view) attachedView = null;
        view.setPlayer(null);
    }

    public synchronized long getCurrentPosition() {
        // Returns 0 while no player exists.
        return player != null ? player.getCurrentPosition() : 0;
    }

    public synchronized void seekTo(long positionMs) {
        if (player != null) player.seekTo(positionMs);
    }

    public synchronized void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    public synchronized void play() {
        if (player != null) player.play();
    }

    public synchronized void pause() {
        if (player != null) player.pause();
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public synchronized long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public synchronized void release() {
        if (attachedView != null) {
            attachedView.setPlayer(null);
            attachedView = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing the URL makes the next setMediaIfNeeded load media even for the same URL on the
        // new player.
        currentUrl = null;
    }
}
