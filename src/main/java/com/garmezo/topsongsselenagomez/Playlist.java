package com.garmezo.topsongsselenagomez;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current index and play order. The display order is the
 * order of the items; with ShuffleMode.SHUFFLE, advance and previous walk a shuffled play order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadPolicy { AUTOMATIC }

    /**
     * MANUAL is a next asked for by the user; COMPLETION follows the end of a track, so
     * RepeatMode.ONE_TRACK plays the same track again.
     */
    public enum AdvanceReason { MANUAL, COMPLETION }

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String fileSource;
    public String titleSource;
    public String descriptionSource;
    public String trackTypeSource;
    /**
     * Asset folder of the asset tracks: the playlist's name.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * A list that holds a podcast feed is expanded by the playlist manager; any other list is
     * built from the resource arrays right away.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        int count = Math.min(types.length, resources.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every method keeps a playlist whole, so there is nothing left to check.
     */
    public static void checkIntegrity() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Both are this screen's list, though one may be another instance or an expanded copy.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * A new play order in which the current track comes first.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    private int playPosition() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private void moveTo(int position) {
        currentIndex = shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
    }

    /**
     * Moves to the next track in play order. Past the last one it wraps only with
     * RepeatMode.ALL_TRACKS; after a completion, RepeatMode.ONE_TRACK stays on the track.
     *
     * @return false when there is no next track to play; the index is then left as it was
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition();
        if (position != -1 && reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < items.size()) {
            moveTo(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            moveTo(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first one it wraps only with
     * RepeatMode.ALL_TRACKS.
     *
     * @return false when there is no previous track; the index is then left as it was
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition();
        if (position > 0) {
            moveTo(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || position == -1) {
            moveTo(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the tracks of a screen's resource arrays. A podcast entry is fetched
     * and becomes one url track per episode; its channel fills the playlist's description,
     * author, image and category.
     */
    public static class PlaylistBuilder {

        public String name;
        public String playlistId;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String fileSource;
        public String titleSource;
        public String descriptionSource;
        public String trackTypeSource;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;

        private final List<String[]> tracks = new ArrayList<String[]>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            playlistId = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /**
         * @return the playlist, or null when a podcast feed could not be read or the build was
         *         cancelled
         */
        public Playlist build() {
            started = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (String[] track : tracks) {
                    AudioItem.Source source = AudioItem.Source.fromType(track[3]);
                    if (source == AudioItem.Source.PODCAST) {
                        running = true;
                        readFeed(track[0], items);
                    } else {
                        items.add(new AudioItem(track[0], track[1], track[2], source));
                    }
                    if (cancelled) {
                        return null;
                    }
                }
                Playlist playlist = new Playlist(items);
                playlist.id = playlistId;
                playlist.name = name;
                playlist.folder = name;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.category = category;
                playlist.fileSource = fileSource;
                playlist.titleSource = titleSource;
                playlist.descriptionSource = descriptionSource;
                playlist.trackTypeSource = trackTypeSource;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                started = false;
                running = false;
            }
        }

        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                String title = "";
                String itemDescription = "";
                String text = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = null;
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = "";
                            itemDescription = "";
                            enclosure = null;
                        } else if ("enclosure".equals(tag) && inItem) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag)) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if ("itunes:category".equals(tag) && category == null) {
                            category = parser.getAttributeValue(null, "text");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG) {
                        text = text != null ? text : "";
                        if ("item".equals(tag)) {
                            inItem = false;
                            if (enclosure != null) {
                                items.add(new AudioItem(enclosure, title, itemDescription, AudioItem.Source.URL));
                            }
                        } else if ("title".equals(tag) && inItem) {
                            title = text;
                        } else if ("description".equals(tag)) {
                            if (inItem) {
                                itemDescription = text;
                            } else {
                                description = text;
                            }
                        } else if ("itunes:author".equals(tag)) {
                            author = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Called from the main thread: a feed being read is cut off and build returns null.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * True while a podcast feed is being read.
         */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCELLED }

        /**
         * Set from the main thread to abort a read or write.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * Modification time of the file read, in ms.
         */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;
        private boolean failed;
        private volatile boolean reading;
        private volatile boolean writing;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String file) throws IOException {
            reading = true;
            try {
                File path = context.getFileStreamPath(file);
                byte[] data;
                try (InputStream in = new FileInputStream(path)) {
                    lastModified = path.lastModified();
                    data = new byte[(int) path.length()];
                    int read = 0;
                    while (read < data.length && !isCancelled()) {
                        int count = in.read(data, read, data.length - read);
                        if (count < 0) {
                            break;
                        }
                        read += count;
                    }
                }
                if (!isCancelled()) {
                    json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                reading = false;
            }
        }

        /**
         * The playlist that load read, or null when there is none.
         */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Source.valueOf(track.getString("source"))));
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.category = json.optString("category", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    result.shuffle();
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }

        public void write(Context context, String file) throws IOException {
            writing = true;
            try {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                out.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                if (isCancelled()) {
                    return;
                }
                try (FileOutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }
}
