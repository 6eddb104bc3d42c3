// Stand-in for ExoPlayer (video playback): container-format extractors factory (opaque here).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
