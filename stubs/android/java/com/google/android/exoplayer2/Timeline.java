// Stand-in for ExoPlayer (video playback): the media structure reported to listeners (opaque here).
package com.google.android.exoplayer2;

public class Timeline {
}
