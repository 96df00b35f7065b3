package com.garmezo.topsongsselenagomez;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time off the main thread,
 * and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI
 * and AUDIO_CACHE_FILENAME. The action CANCEL stops the download of FROM_URI requested no later
 * than its TIMESTAMP, queued or running; a file left unfinished is deleted.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.garmezo.topsongsselenagomez.extra.";

    /**
     * Cancel times by uri.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect at once; it still passes through the queue, so the service stops only
     * after the last request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.garmezo.topsongsselenagomez.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(path);
        Intent result;
        if (isCancelled(intent)) {
            result = broadcast(intent, "CANCELLED");
        } else {
            send(broadcast(intent, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", path));
            try {
                // Without OVERWRITE a file already at TO_PATH is taken as the download.
                boolean done = (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) || fetch(intent, file);
                result = done ? broadcast(intent, "DOWNLOADED")
                        .putExtra(EXTRA + "TO_PATH", path)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"))
                        : broadcast(intent, "CANCELLED");
            } catch (IOException e) {
                result = broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            }
        }
        cancels.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
        send(result);
    }

    /**
     * Returns false when cancelled before the end. A reply other than 200, or with a MIME type
     * from UNACCEPTABLE_MIME_TYPES, throws IOException. A file begun and not finished is deleted.
     */
    private boolean fetch(Intent intent, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            long total = Math.max(connection.getContentLength(), 0);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long count = 0;
                long lastProgress = 0;
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (isCancelled(intent)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    count += n;
                    // At most two PROGRESS broadcasts a second.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(broadcast(intent, "PROGRESS").putExtra(EXTRA + "TO_PATH", file.getPath())
                                .putExtra(EXTRA + "PROGRESS_BYTES", count).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancels.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent("com.garmezo.topsongsselenagomez.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
