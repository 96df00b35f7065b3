/*
 * A started service that runs each request on a background AsyncTask and then stops itself for
 * that start id. setSound picks a public folder and a media-store flag from the type, copies the
 * track there from assets or a URL, and replaces any media-store row for that path with a new one.
 * It then sets the new content URI as the default for the type. The result of setSound picks which
 * broadcast action goes out.
 */
package com.garmezo.topsongsselenagomez;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the shared
 * folder of that kind, registers the copy with the media store and sets it. Each request answers
 * with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends Service {

    /**
     * The intent extras and the answering broadcast actions are all named with this prefix.
     */
    private static final String PREFIX = "com.garmezo.topsongsselenagomez.SetRingtoneService.";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only reached through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Copying and network reads must stay off the main thread, and onPostExecute brings the
        // answer back to it.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                return setSound(item, folder, type);
            }

            @Override
            protected void onPostExecute(Boolean done) {
                LocalBroadcastManager.getInstance(SetRingtoneService.this)
                        .sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")));
                // stopSelf with an id stops the service only if this is the latest start, so
                // overlapping requests keep it running until the last one ends.
                stopSelf(startId);
            }
        }.execute();
        // If the process is killed, the request is dropped rather than redelivered.
        return START_NOT_STICKY;
    }

    private boolean setSound(AudioItem item, String folder, int type) {
        // Any type other than notification or alarm keeps the ringtone folder and the IS_RINGTONE
        // flag. For example, TYPE_ALARM gives the Alarms folder and IS_ALARM.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The copy is named after the last path segment of the track's uri, so "songs/a.mp3"
        // becomes "a.mp3", and a later copy of the same name overwrites it.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try {
            dir.mkdirs();
            InputStream source;
            if (item.isAsset()) {
                // With a folder, the asset path is folder + "/" + uri, so folder "music" and uri
                // "a.mp3" open "music/a.mp3". A null or empty folder opens the uri from the assets
                // root.
                source = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            } else {
                source = new URL(item.uri).openStream();
            }
            // Both streams are closed even when the copy fails partway.
            try (InputStream in = source; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // The MIME type is guessed from the file name's extension alone.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(flag, true);
            ContentResolver resolver = getContentResolver();
            // a copy set before keeps its path, and the media store holds one row per path
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {path});
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                // A null uri means the media store did not add the row, and the default sound is
                // left as it was.
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            return true;
        } catch (IOException | RuntimeException e) {
            // Removes a partial or unregistered copy so that no half-written file is left in the
            // shared folder.
            file.delete();
            return false;
        }
    }
}
