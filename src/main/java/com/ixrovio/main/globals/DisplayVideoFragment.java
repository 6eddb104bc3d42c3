/*
 * Streams one video from the server into an ExoPlayer view. getInstance and onCreate carry the
 * media item through the fragment arguments, and findViews binds the player view and progress bar.
 * loadData then builds the player, attaches it to the view, points it at the media's address and
 * starts playback. A listener on the player toggles the progress bar while loading and closes the
 * screen on a playback error, and onDestroy releases the player. loadData reads the bound views,
 * so it runs after findViews.
 */
package com.ixrovio.main.globals;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.models.Image;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class DisplayVideoFragment extends BaseFragment {

    /**
     * Only its id is used, to build the video address.
     */
    private Image media;

    private SimpleExoPlayerView exoPlayerView;
    private SimpleExoPlayer exoPlayer;
    private ProgressBar progressBar;

    public static BaseFragment getInstance(String title, Image media) {
        DisplayVideoFragment displayVideoFragment = new DisplayVideoFragment();
        displayVideoFragment.setTitle(title);
        displayVideoFragment.setMedia(media);
        // Also kept in the arguments, so a fragment that the system recreates plays the same video.
        Bundle args = new Bundle();
        args.putSerializable("media", media);
        displayVideoFragment.setArguments(args);
        return displayVideoFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by getInstance, and the value read here replaces the one the
        // setter stored.
        setMedia((Image) getArguments().getSerializable("media"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player stops with the screen, whether the user left it or a playback error closed
        // it. It is null when building it failed.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    public View onFirstTime(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_display_video, container, false);
    }

    @Override
    public void findViews(View v) {
        exoPlayerView = v.findViewById(R.id.exo_player_view);
        progressBar = v.findViewById(R.id.fragment_display_video_progress_bar);
    }

    @Override
    public void loadData() {
        // The address is the server_url string resource followed by "images/" and the media id, so
        // with id 42 the path ends in "images/42", the same path form used for images.
        Uri uri = Uri.parse(getString(R.string.server_url) + "images/" + media.getId());

        try {
            // The bandwidth meter feeds adaptive track selection, which chooses among available
            // tracks using measured throughput, and the selector is handed to the player factory.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
            // The string given to the HTTP factory is the user agent sent with each request.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer_video");
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // ExtractorMediaSource reads a progressive file over HTTP, and the extractors factory
            // detects its container format; the two nulls mean no event handler and no load-event
            // listener.
            ExtractorMediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
            exoPlayerView.setPlayer(exoPlayer);
            // Only loading changes and errors are acted on; the other callbacks are left empty.
            exoPlayer.addListener(new ExoPlayer.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                    // change the visibility of the progress bar
                    progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // After a playback error the user gets a short toast and the screen closes.
                    Toast.makeText(context, "There's been a problem loading the video", Toast.LENGTH_SHORT).show();
                    closeFragment();
                }

                @Override
                public void onPositionDiscontinuity() {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }
            });

            // prepare starts loading the source, and with playWhenReady set to true, playback
            // begins once enough data is buffered.
            exoPlayer.prepare(mediaSource);
            exoPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            // Any exception during setup is only logged: no toast is shown and the screen stays
            // open.
            Log.d("TAG", " exoplayer error " + e.toString());
        }
    }

    public void setMedia(Image media) {
        this.media = media;
    }
}
