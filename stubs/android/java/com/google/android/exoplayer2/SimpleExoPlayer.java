// Stand-in for ExoPlayer (video playback): a state-keeping player that renders nothing. prepare() reports loading/buffering and then,
// on the main looper, ready; a null media URI is reported as a player error.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long positionMs;
    private long startedAtMs = -1;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(final MediaSource source) {
        mediaSource = source;
        positionMs = 0;
        startedAtMs = -1;
        setState(STATE_BUFFERING);
        for (EventListener l : listeners) l.onLoadingChanged(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaSource != source) return; // released or re-prepared meanwhile
                for (EventListener l : listeners) l.onLoadingChanged(false);
                if (source == null || source.getUri() == null) {
                    setState(STATE_IDLE);
                    for (EventListener l : listeners) l.onPlayerError(new ExoPlaybackException("No media to play"));
                } else {
                    setState(STATE_READY);
                }
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        startedAtMs = playWhenReady && state == STATE_READY ? now() : -1;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getCurrentPosition() {
        return startedAtMs < 0 ? positionMs : positionMs + (now() - startedAtMs);
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        if (startedAtMs >= 0) startedAtMs = now();
        for (EventListener l : listeners) l.onPositionDiscontinuity();
    }

    @Override
    public void release() {
        positionMs = getCurrentPosition();
        startedAtMs = -1;
        mediaSource = null;
        state = STATE_IDLE;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private void setState(int newState) {
        if (newState == STATE_READY && playWhenReady && startedAtMs < 0) startedAtMs = now();
        if (newState != STATE_READY && startedAtMs >= 0) {
            positionMs = getCurrentPosition();
            startedAtMs = -1;
        }
        state = newState;
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    private static long now() {
        return android.os.SystemClock.elapsedRealtime();
    }
}
