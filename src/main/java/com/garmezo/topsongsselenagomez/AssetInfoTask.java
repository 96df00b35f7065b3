/*
 * Supplies the bytes of a track packed in the app's assets as the data source of a
 * MediaMetadataRetriever for the TagTask base.
 */
package com.garmezo.topsongsselenagomez;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets; closes the descriptor it is given.
 */
public class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        // try-with-resources closes the descriptor even when setDataSource throws, so the caller
        // must not use it afterwards.
        try (AssetFileDescriptor descriptor = asset) {
            // The offset and length pick the asset's bytes out of the shared file descriptor.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
    }
}
