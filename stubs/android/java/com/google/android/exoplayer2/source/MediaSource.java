// Stand-in for ExoPlayer (video playback): a source of media that a player can be prepared with.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
