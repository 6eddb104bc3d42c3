// Stand-in for ExoPlayer (video playback): error reported to a player's listener.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExoPlaybackException(String message) {
        super(message);
    }
}
