// Stand-in for ExoPlayer (video playback): available track groups reported to listeners (opaque here).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
