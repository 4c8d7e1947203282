/*
 * Holds an episode list, its repeat and shuffle modes and a current position. PlaylistBuilder
 * fills the list from resource arrays or a bundled M3U asset. PlaylistLoader reads a saved JSON
 * file into a builder, and the Playlist(PlaylistLoader, Context) constructor turns that builder
 * into a playlist. Both helpers carry volatile states and a cancel path so another thread can stop
 * them between items. readAll is the helper both paths use to pull a whole stream into memory.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of episodes with a current index, shared by the podcast screens and
 * AudioService. A playlist built for a screen takes that screen's class name as its id and the
 * class's simple name as its title, which ownerClassName and ownerName give back. Two playlists
 * with the same id are the same playlist (isSameAs), whatever their items.
 */
public final class Playlist {

    /**
     * Saved by constant name in the JSON file and read back with valueOf, so renaming a constant
     * makes older files fail to load.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Also saved by name, so the same renaming rule applies as for RepeatMode.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL: the items are given by the app itself, from its resources or its bundled playlist.
     */
    public enum PlaylistType {
        MANUAL
    }

    /**
     * MANUAL: the user asked for another track.
     */
    public enum AdvanceMode {
        MANUAL
    }

    /**
     * Also copied into ownerClassName; it is the only field isSameAs compares.
     */
    public final String id;
    public final String title;
    public final String ownerClassName;
    public final String ownerName;
    public final String name;
    public final String description;
    public final String sourceName;
    public final String sourceId;
    public final String sourceType;
    public final PlaylistType type;
    /**
     * Not final, so the mode can change after the playlist is built, and writeTo saves the value
     * current at that time.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public final String baseUri;
    public final String uriTemplate;
    public final String assetFolder;
    public final String detailActivityName;
    /** The file the playlist was read from, or null when it was built from data. */
    public final String fileName;
    /**
     * A copy of the builder's list made in the constructor, so items the builder gains later never
     * appear here.
     */
    public final List<AudioItem> items;
    /** The player's state for this playlist; a new or loaded playlist is Stopped. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Starts at the builder's currentIndex, -1 for a fresh builder; get, isCurrent and
     * getCurrentItem treat any out-of-range value as no current track.
     */
    private int currentIndex;

    /**
     * Package-private: playlists are made through PlaylistBuilder.build or the loader constructor
     * below.
     */
    Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        ownerClassName = builder.id;
        ownerName = builder.title;
        name = builder.name;
        description = builder.description;
        sourceName = builder.sourceName;
        sourceId = builder.sourceId;
        sourceType = builder.sourceType;
        type = builder.type;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        baseUri = builder.baseUri;
        uriTemplate = builder.uriTemplate;
        assetFolder = builder.assetFolder;
        detailActivityName = builder.detailActivityName;
        fileName = builder.fileName;
        items = new ArrayList<AudioItem>(builder.items);
        currentIndex = builder.currentIndex;
    }

    /**
     * The playlist the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Uses the builder that PlaylistLoader.load stores in contents only when it finishes, so
        // the load must have completed first.
        this(loader.contents);
    }

    /**
     * This app ships its episodes as the resource arrays the manager expands. Without them the
     * playlist is parsed from the bundled playlist asset.
     */
    public static boolean isExpandable(Context context) {
        // An empty track_files array gives false, which sends the caller to the bundled asset
        // instead.
        return context.getResources().getStringArray(R.array.Podcast5269_track_files).length > 0;
    }

    /**
     * Playlists are handed to AudioService by reference, so they are compared and changed on the
     * main thread only.
     */
    static void checkState() {
        // myLooper returns null on a thread without a Looper, so such threads fail this check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index outside the playlist.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 while no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /**
     * False for every invalid index, so -1 never counts as current even while currentIndex is -1.
     */
    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    /**
     * The first index whose item has this uri, or -1.
     */
    public int indexOf(String uri) {
        // ObjectUtil.equal lets a null uri match the first item whose uri is null.
        for (int i = 0; i < items.size(); i++) {
            if (ObjectUtil.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null also count as the same.
        return other != null && ObjectUtil.equal(id, other.id);
    }

    /**
     * Moves the current index to the following track, wrapping from the last to the first. A
     * MANUAL move ignores the repeat mode.
     */
    public void next(AdvanceMode mode) {
        // An empty playlist keeps its index unchanged.
        if (!items.isEmpty()) {
            // With 3 items, index 2 goes to 0; index -1 goes to 0 as well, since 0 is valid.
            currentIndex = isValidIndex(currentIndex + 1) ? currentIndex + 1 : 0;
        }
    }

    /**
     * Moves the current index back one, wrapping from the first track to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // With 3 items, index 0 goes to 2; index -1 also goes to 2, because -2 is not valid.
            currentIndex = isValidIndex(currentIndex - 1) ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Builds a playlist from the app's resource arrays (setData) or from its bundled playlist asset
     * (parseBundledPlaylist). The manager may cancel it from another thread while it builds.
     */
    public static final class PlaylistBuilder {

        /**
         * READY until setData or parseBundledPlaylist sets BUILDING; build moves through FINISHING
         * to FINISHED, and cancel sets CANCELLED from any state.
         */
        public enum State {
            READY,
            BUILDING,
            FINISHING,
            FINISHED,
            CANCELLED
        }

        public volatile State state = State.READY;
        /**
         * setData and build check this flag rather than state, because setData and
         * parseBundledPlaylist overwrite state with BUILDING even after a cancel.
         */
        private volatile boolean cancelled;
        final String id;
        final String title;
        public String name;
        public String description;
        public String sourceName;
        public String sourceId;
        public String sourceType;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String baseUri;
        public String uriTemplate;
        public String assetFolder;
        public String detailActivityName;
        public String fileName;
        /** The bundled playlist asset parseBundledPlaylist reads. */
        public String playlistPath;
        /**
         * A built playlist starts with no current track unless the loader restores a saved index
         * here.
         */
        int currentIndex = -1;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * A playlist owned by the given screen.
         */
        public PlaylistBuilder(Context context) {
            // The id is the full name and the title the simple name of the context's runtime
            // class, so the screen subclass passed in becomes the owner.
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds one item per url, with the title, description and AudioItem.Type name at the same
         * index of the other arrays. Stops adding once cancelled.
         */
        public PlaylistBuilder setData(String[] urls, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.BUILDING;
            // titles, descriptions and trackTypes are read at every url index, so each must be at
            // least as long as urls; the cancel check runs before each item.
            for (int i = 0; i < urls.length && !cancelled; i++) {
                // valueOf throws IllegalArgumentException for a name that is not an AudioItem.Type
                // constant; resource items get a null date and a duration of 0.
                items.add(new AudioItem(urls[i], titles[i], descriptions[i], null, 0, AudioItem.Type.valueOf(trackTypes[i])));
            }
            return this;
        }

        /**
         * Reads the asset at playlistPath with an M3U parser; its entries are assets of the
         * playlist's folder unless they are remote. A missing or unreadable asset leaves the
         * playlist empty.
         */
        public PlaylistBuilder parseBundledPlaylist(Context context) {
            state = State.BUILDING;
            // playlistPath must be set before this call. For example, "a/b.m3u" gives the folder
            // "a", and a path with no slash gives an empty folder.
            int slash = playlistPath.lastIndexOf('/');
            String folder = slash >= 0 ? playlistPath.substring(0, slash) : "";
            PlaylistParser parser = new M3uPlaylistParser();
            try {
                InputStream in = context.getAssets().open(playlistPath);
                try {
                    // The whole asset is buffered by readAll before parsing; the asset URI built
                    // from playlistPath, AudioItem.Type.ASSET and the folder are passed along with
                    // it.
                    PlaylistParser.ParseResult result = parser.parse(new ByteArrayInputStream(readAll(in)),
                            "file:///android_asset/" + playlistPath, playlistPath, null, AudioItem.Type.ASSET, folder);
                    if (result.info != null) {
                        name = result.info.name;
                        baseUri = result.info.baseUri;
                    }
                    if (result.items != null) {
                        items.addAll(result.items);
                    }
                    // These are reached only when the asset was read and parsed, so after an
                    // IOException assetFolder and fileName keep their earlier values.
                    assetFolder = folder;
                    fileName = playlistPath;
                } finally {
                    // Closes the asset stream even when parsing throws.
                    in.close();
                }
            } catch (IOException e) {
                // The error is printed and the builder is still returned as usual.
                e.printStackTrace();
            } finally {
                // Runs whether parsing succeeded or not: every message the parser collected is
                // logged as a warning, and then the parser is closed.
                for (String error : parser.getErrors()) {
                    Log.w("Playlist", error);
                }
                parser.close();
            }
            return this;
        }

        /**
         * Null when cancelled.
         */
        public Playlist build() {
            // Checked before any state change, so a cancelled builder keeps CANCELLED.
            if (cancelled) {
                return null;
            }
            // FINISHING covers the constructor's copy of the items into the new playlist.
            state = State.FINISHING;
            Playlist playlist = new Playlist(this);
            state = State.FINISHED;
            return playlist;
        }
    }

    /**
     * Writes a playlist as JSON, with the time of writing, and reads it back. load throws
     * FileNotFoundException for a missing file and IOException for one that cannot be read as a
     * playlist. Setting state to CANCELLED stops a load between items.
     */
    public static final class PlaylistLoader {

        /**
         * load moves from READY to LOADING and then to FINISHED or ERROR; another thread can set
         * CANCELLED to stop it between items.
         */
        public enum State {
            READY,
            LOADING,
            SAVING,
            FINISHED,
            CANCELLED,
            ERROR
        }

        public volatile State state = State.READY;
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long timeStamp;
        /**
         * Null from the no-argument constructor, so writeTo needs a loader made with a playlist.
         */
        private final Playlist playlist;
        /**
         * Replaced only when load finishes, and read by the Playlist(PlaylistLoader, Context)
         * constructor.
         */
        PlaylistBuilder contents;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that writes the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStopped() {
            return state == State.CANCELLED;
        }

        /**
         * Writes one JSON object as UTF-8 with no length prefix, while load parses a whole file as
         * one object, so the file must hold nothing else.
         */
        public void writeTo(DataOutputStream stream) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Comes back as PlaylistLoader.timeStamp when the file is loaded.
                json.put("timeStamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // JSONObject.put with a null value removes the key, so null fields are simply
                // absent and optString with a null default restores them as null.
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("sourceName", playlist.sourceName);
                json.put("sourceId", playlist.sourceId);
                json.put("sourceType", playlist.sourceType);
                json.put("type", playlist.type.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("baseUri", playlist.baseUri);
                json.put("uriTemplate", playlist.uriTemplate);
                json.put("assetFolder", playlist.assetFolder);
                json.put("detailActivityName", playlist.detailActivityName);
                // Saved as it is, -1 included.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("date", item.date);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    // duration is always written because load requires it, while date, artist and
                    // album may be absent.
                    o.put("duration", item.duration);
                    o.put("trackType", item.trackType.name());
                    array.put(o);
                }
                json.put("items", array);
                // The UTF-8 encoding here matches the decoding in load.
                stream.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers of writeTo only ever deal with IOException.
                throw new IOException(e);
            }
        }

        /**
         * Parses an app-private file from openFileInput into a fresh PlaylistBuilder, which
         * becomes contents only after every item has been read.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                JSONObject json;
                try {
                    json = new JSONObject(new String(readAll(in), "UTF-8"));
                } finally {
                    in.close();
                }
                // optString with a null default keeps absent keys null instead of turning them
                // into empty strings.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
                builder.name = json.optString("name", null);
                builder.description = json.optString("description", null);
                builder.sourceName = json.optString("sourceName", null);
                builder.sourceId = json.optString("sourceId", null);
                builder.sourceType = json.optString("sourceType", null);
                // These three keys are required: getString throws JSONException when one is
                // missing, valueOf throws IllegalArgumentException for an unknown name, and both
                // become IOException below.
                builder.type = PlaylistType.valueOf(json.getString("type"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.baseUri = json.optString("baseUri", null);
                builder.uriTemplate = json.optString("uriTemplate", null);
                builder.assetFolder = json.optString("assetFolder", null);
                builder.detailActivityName = json.optString("detailActivityName", null);
                // writeTo saves no file name, so the name passed to load is used.
                builder.fileName = filename;
                // Required, and restored as saved, -1 included.
                builder.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // A cancel returns here before timeStamp and contents are set, so the earlier
                    // contents stay and state stays CANCELLED.
                    if (isStopped()) {
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    // uri, duration and trackType are required for each item, and one missing
                    // value fails the whole load.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null), o.optString("description", null),
                            o.optString("date", null), o.getInt("duration"), AudioItem.Type.valueOf(o.getString("trackType")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    builder.items.add(item);
                }
                // Read after the items, so a file without timeStamp still fails the load and keeps
                // nothing.
                timeStamp = json.getLong("timeStamp");
                contents = builder;
                state = State.FINISHED;
            } catch (JSONException e) {
                // ERROR is set before rethrowing, so a thread that polls state sees the failure.
                state = State.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IllegalArgumentException e) {
                // A name that is not one of the enums' constants
                state = State.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                // Read errors, a missing file included, keep their own exception type.
                state = State.ERROR;
                throw e;
            }
        }
    }

    /**
     * Reads 8192 bytes at a time until read returns -1. It does not close the stream, so its
     * callers close it in their finally blocks.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
