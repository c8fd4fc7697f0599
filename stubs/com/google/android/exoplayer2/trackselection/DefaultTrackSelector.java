package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.9's DefaultTrackSelector: the stand-in player has a single track.
 */
public class DefaultTrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }

    /**
     * Ignored here, unlike ExoPlayer.
     */
    public void setParameters(Parameters parameters) {
    }

    public static final class Parameters {
    }

    public static final class ParametersBuilder {

        public Parameters build() {
            return new Parameters();
        }
    }
}
