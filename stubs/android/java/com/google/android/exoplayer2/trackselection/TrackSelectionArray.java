// Stand-in for ExoPlayer (video playback): selected tracks reported to listeners (opaque here).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
