package com.garmezo.topsongsselenagomez;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a local file path or an http(s) URL.
 */
public class FileInfoTask extends TrackInfoTask.TagTask<String> {

    public FileInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
