package com.garmezo.topsongsselenagomez;

/**
 * Receives the tags an AssetInfoTask or FileInfoTask read, on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * info is TrackInfo.empty() when the track has no tags or could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
