// Stand-in for ExoPlayer (video playback): bandwidth meter used by adaptive track selection (no measuring here).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
