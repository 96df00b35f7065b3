package com.garmezo.topsongsselenagomez;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist oldPlaylist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
