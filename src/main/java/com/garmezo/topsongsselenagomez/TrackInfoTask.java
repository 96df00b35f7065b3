/*
 * The common base lets one field hold a stream lookup or a tag lookup. In TagTask, subclasses only
 * say how the retriever opens a track, while the shared doInBackground extracts the four tags and
 * onPostExecute passes the result on.
 */
package com.garmezo.topsongsselenagomez;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup in the background. The screens keep the running one, whatever its kind, in
 * one field so that they can cancel it when the progress dialog is cancelled or the screen goes.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads the tags of a track with MediaMetadataRetriever and hands them to the callback on the
     * main thread: TrackInfo.empty() when the track has none or cannot be read.
     */
    abstract static class TagTask<P> extends TrackInfoTask<P, TrackInfo> {

        /**
         * The callback is invoked on the main thread from onPostExecute.
         */
        private final TrackInfoCallback callback;

        TagTask(TrackInfoCallback callback) {
            this.callback = callback;
        }

        /**
         * A subclass opens its own kind of track here. An IOException or runtime failure from it
         * ends in TrackInfo.empty().
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, P track) throws IOException;

        @Override
        protected TrackInfo doInBackground(P... track) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first parameter is read, and any others are ignored.
                setDataSource(retriever, track[0]);
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                retriever.release();
                // Only a track with none of the four tags gets the shared empty instance. A track
                // with only a title gets a new TrackInfo whose other fields are "".
                if (title == null && artist == null && album == null && year == null) {
                    return TrackInfo.empty();
                }
                TrackInfo info = new TrackInfo();
                info.title = title != null ? title : "";
                info.artist = artist != null ? artist : "";
                info.album = album != null ? album : "";
                info.year = year != null ? year : "";
                return info;
            } catch (IOException | RuntimeException e) {
                return TrackInfo.empty();
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            callback.onTrackInfo(info);
        }
    }
}
