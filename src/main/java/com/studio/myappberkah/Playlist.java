/*
 * Holds a list of AudioItem tracks, a parallel int order array and a current index, and moves
 * through them in next and previous according to the play and repeat modes. Three nested helpers
 * make instances: PlaylistBuilder from resource arrays, PlaylistExpander from arrays with podcast
 * feeds fetched and flattened into tracks, and PlaylistLoader, which saves and restores a list as
 * JSON. All three go through setItems, which replaces the tracks and resets the order, so a saved
 * or shuffled order must be applied after it. The loader and the expander carry a volatile state
 * that another thread can set to CANCELLED.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen's list, the current track and the play modes. The screens and
 * AudioService share one Playlist object and change it on the main thread only.
 *
 * The play order is a permutation of the item indexes. It is followed in SHUFFLE mode; in
 * SEQUENTIAL mode the items play in list order.
 */
public class Playlist {

    /**
     * Chooses how positionOf and indexAt map between a play position and an item index: SEQUENTIAL
     * makes them the same number, while SHUFFLE goes through order.
     */
    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read by next and previous. OFF stops at either end, and ONE_TRACK repeats only on a
     * completion and otherwise acts like OFF. ALL_TRACKS wraps around at both ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Saved by name with the list and read back with valueOf, like the other two modes, so
     * renaming a constant makes files saved before unreadable.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * What moves to the next track: the listener (MANUAL) or the end of the current track
     * (COMPLETION). Only a completion repeats a track in ONE_TRACK mode.
     */
    public enum AdvanceSource {
        MANUAL,
        COMPLETION
    }

    /**
     * The builder's path, e.g. "Audio378097/playlist_844704_495624_378097". It tells lists apart.
     */
    public String playlistId;
    /** The last part of the path. */
    public String name;
    /** The assets folder that asset tracks are read from: the builder's path. */
    public String folder;
    /** The screen that shows this list; the player's notification reopens it. */
    public String ownerClassName;
    /**
     * Setting a mode never touches order, which is kept in SEQUENTIAL mode too, so switching back
     * to SHUFFLE follows the last drawn order again.
     */
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** The player's state while this list is the player's. Not saved with the list. */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /** What an expanded entry gets when its own title, description or type is empty. */
    public String defaultTitle;
    public String defaultDescription;
    public TrackType defaultTrackType;

    /**
     * Changed only through setItems, which also rebuilds order; the two must keep the same length,
     * since indexAt reads order by position.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * order[position] is the item index played at that position; e.g. [2, 0, 1] plays item 2
     * first. It starts as 0, 1, 2... from setItems and then changes only in shuffle or when
     * fromJson restores a saved order.
     */
    private int[] order = new int[0];
    /**
     * May point past the list, e.g. after a load or setCurrentIndex. Then next starts again from
     * the first track and previous gives -1.
     */
    private int currentIndex = -1;

    /**
     * True when the arrays name a podcast feed, which only a playlist manager can expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Walks the two arrays pairwise up to the shorter one. The fallback passed to fromName is
        // null, so an unknown name cannot fall back to PODCAST. A podcast entry with an empty file
        // is skipped.
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i], null) == TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared without locks, so they are compared and changed on the main thread
     * only. Returns whether the caller is on it.
     */
    public static boolean checkState() {
        // Compares loopers: a thread without a Looper has a null myLooper() and gets false, as
        // does any background thread with its own looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index with no item.
     */
    public AudioItem getItem(int index) {
        // Bounds are checked here, so callers may pass -1 or a stale index.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when no track was chosen yet. The index is kept as set, even one with no item.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: -1 or an index past the end is stored as given, and getCurrentItem then
        // returns null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        // A linear scan in list order using AudioItem.matches, so the first of several matching
        // items wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches; with duplicate uris the lowest index is returned.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the next track of the play order current and returns its index. Without a current
     * track the first of the order is next. A completion in ONE_TRACK mode keeps the track. Past
     * the last track only ALL_TRACKS starts again from the first; otherwise this returns -1 and
     * the current track stays.
     */
    public int next(AdvanceSource source) {
        // An empty list has no next track, and currentIndex is left untouched.
        if (items.isEmpty()) {
            return -1;
        }
        // The repeat returns the same index without moving; a MANUAL advance in ONE_TRACK mode
        // falls through and moves on as in OFF.
        if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Works in play positions, not indexes. Example in SHUFFLE with order [2, 0, 1] and
        // current item 0: positionOf gives 1, the next position is 2, and indexAt(2) makes item 1
        // current. If the current item is missing from order, positionOf gives -1 and play goes to
        // position 0.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        // Example with three items in SEQUENTIAL mode and current index 2: position 3 is past the
        // end, so OFF and ONE_TRACK return -1 and ALL_TRACKS goes to index 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Makes the track before the current one in the play order current and returns its index.
     * Before the first track only ALL_TRACKS goes round to the last; otherwise this returns -1.
     */
    public int previous() {
        // With no valid current track there is nothing to step back from, even in ALL_TRACKS mode,
        // unlike next, which then starts at the first.
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // Example in SHUFFLE with order [2, 0, 1] and current item 2: its position is 0, so
        // position -1 is before the start, and ALL_TRACKS wraps to position 2, making item 1
        // current.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Draws a new play order. The current track stays current.
     */
    public void shuffle() {
        // Collections.shuffle needs a List, so the indexes are boxed, shuffled and written back
        // into the same array, which stays a permutation of 0..size-1. currentIndex is an item
        // index and is untouched, though its position in the order moves. The order is redrawn in
        // SEQUENTIAL mode too, where it matters only once SHUFFLE is chosen.
        List<Integer> list = new ArrayList<>();
        for (int index : order) {
            list.add(index);
        }
        Collections.shuffle(list);
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /**
     * The same list, though maybe another copy of it: the same id.
     */
    public boolean isSame(Playlist other) {
        // Compares ids only: two lists with null ids are never the same, even when they are one
        // object.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * The same list with the same tracks, play order and current track.
     */
    public boolean isEqualTo(Playlist other) {
        // The identity check comes first, so an object always equals itself, even without an id.
        return other == this
                || (isSame(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    /**
     * The same tracks in the same play order, so shuffling one has shuffled the other.
     */
    public boolean hasSameOrder(Playlist other) {
        // The cheap checks come first: sizes, then the order arrays element by element. Tracks are
        // then compared by uri only, position by position, so titles and other details may differ.
        if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    private int positionOf(int index) {
        // In SEQUENTIAL mode an item index is its own position.
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        // A linear search through order. It gives -1 when the index is absent, which next reads as
        // starting from position 0 and previous as before the start.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // Callers keep position within 0..size-1; in SHUFFLE mode order[position] is read
        // directly.
        return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    private void setItems(List<AudioItem> newItems) {
        // Copies the elements into this list's own storage, so a builder's later additions do not
        // reach a built playlist. order becomes the identity 0, 1, 2... and currentIndex is left
        // as it was.
        items.clear();
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * An entry's type as its array names it. An empty or unknown name gives the fallback, or
     * without one: remote for a web address, asset for anything else.
     */
    private static TrackType typeOf(String typeName, String file, TrackType fallback) {
        if (fallback == null) {
            fallback = file.startsWith("http://") || file.startsWith("https://") ? TrackType.REMOTE : TrackType.ASSET;
        }
        return TrackType.fromName(typeName, fallback);
    }

    private static String entry(String[] array, int index, String fallback) {
        // An array that is null, or too short for index, counts as a missing entry.
        return text(array != null && index < array.length ? array[index] : null, fallback);
    }

    private static String text(String value, String fallback) {
        // Null and empty both give the fallback, and a null fallback gives "", so the result is
        // never null; e.g. text("", null) is "" and text(null, "Episode") is "Episode".
        return value != null && value.length() > 0 ? value : (fallback != null ? fallback : "");
    }

    /**
     * Builds a list in memory from the four parallel string arrays. Feeds are left as they are;
     * only a playlist manager expands them.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes the list's id and folder, and its part after the last '/' becomes the name.
         */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Collects tracks across addTracks calls; build copies them, so each build gets the same
         * tracks.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            // files sets the count. Titles and descriptions shorter than it give "" for the
            // missing entries, and a missing type is judged from the file's address.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i, null), entry(descriptions, i, null),
                        typeOf(entry(types, i, null), files[i], null)));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = path;
            playlist.folder = path;
            // Example: "Audio378097/playlist_844704_495624_378097" gives the name
            // "playlist_844704_495624_378097". A path with no '/' gives lastIndexOf -1, so the
            // whole path is the name.
            playlist.name = path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // setItems comes before shuffle, since it resets order to the identity. The new list
            // has no current track (-1), no default title, description or type, and state Stopped.
            playlist.setItems(items);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. The file
     * holds the time it was saved, which the managers use to judge its age. state may be set to
     * CANCELLED from another thread; the loader then stops at its next step.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * Read by every isXxx method and in load's copy loop; volatile, so a CANCELLED written
         * from another thread is seen without locking. After DONE or ERROR another load or save
         * can still start; once CANCELLED, none will.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in milliseconds since 1970. */
        public long timestamp;

        /**
         * Null for a fresh loader until load succeeds; for save it must be the list given to the
         * constructor.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read or is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns at once, without reading or throwing, and read then gives
            // whatever playlist it held before.
            if (!moveTo(LoadState.RUNNING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is checked after each chunk of at most 8192 bytes, so a large file
                    // stops soon after a cancel.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Leaves state CANCELLED and throws nothing, so callers check isCancelled to tell
                // this from success.
                if (isCancelled()) {
                    return;
                }
                // Bad JSON or missing savedTime or playlist keys raise a JSONException, which
                // becomes an IOException below with state ERROR. timestamp may already be set when
                // the playlist part fails.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("savedTime");
                playlist = fromJson(json.getJSONObject("playlist"));
                // If a cancel came during parsing, moveTo refuses DONE: playlist is already
                // replaced, but state stays CANCELLED.
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                moveTo(LoadState.ERROR);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoadState.ERROR);
                throw e;
            }
        }

        /**
         * The playlist load read, or null.
         */
        public Playlist read(Context context) {
            // The context is not used.
            return playlist;
        }

        /**
         * Writes the playlist with the current time. A loader cancelled before it starts writes
         * nothing and throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, a cancel here is reported as an exception, so a caller cannot mistake
            // an unwritten file for a saved one.
            if (!moveTo(LoadState.RUNNING)) {
                throw new InterruptedIOException("cancelled");
            }
            try {
                JSONObject json = new JSONObject();
                // timestamp changes before writing and stays even when the writing then fails.
                timestamp = System.currentTimeMillis();
                json.put("savedTime", timestamp);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name in the app's files folder.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                moveTo(LoadState.ERROR);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoadState.ERROR);
                throw e;
            }
        }

        /**
         * A cancel set from another thread is never overwritten.
         */
        private synchronized boolean moveTo(LoadState next) {
            // synchronized, so two moveTo calls cannot interleave between the check and the write.
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * org.json's put with a null value removes the key, so null ids, names and defaults are
         * left out and read back as null by fromJson's optString calls. state is not written.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.playlistId);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("owner", p.ownerClassName);
            json.put("playlistMode", p.playlistMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expandMode", p.expandMode.name());
            json.put("currentIndex", p.currentIndex);
            json.put("defaultTitle", p.defaultTitle);
            json.put("defaultDescription", p.defaultDescription);
            json.put("defaultTrackType", p.defaultTrackType != null ? p.defaultTrackType.name() : null);
            JSONArray order = new JSONArray();
            // The play order is saved as it is, so a shuffled list comes back in the same shuffled
            // order.
            for (int index : p.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                // Types are saved by constant name and read back through TrackType.fromName.
                itemJson.put("type", item.trackType != null ? item.trackType.name() : null);
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // optString with a null fallback gives null for the keys toJson left out.
            p.playlistId = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("owner", null);
            // The modes are required: a missing key throws JSONException, and an unknown name
            // throws IllegalArgumentException from valueOf.
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            p.defaultTitle = json.optString("defaultTitle", null);
            p.defaultDescription = json.optString("defaultDescription", null);
            p.defaultTrackType = TrackType.fromName(json.optString("defaultTrackType", null), null);
            List<AudioItem> list = new ArrayList<>();
            JSONArray items = json.getJSONArray("items");
            for (int n = 0; n < items.length(); n++) {
                JSONObject itemJson = items.getJSONObject(n);
                // uri is required. A missing title or description becomes "", and the type is read
                // through fromName with REMOTE as the fallback.
                AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.optString("title", ""),
                        itemJson.optString("description", ""), TrackType.fromName(itemJson.optString("type", null), TrackType.REMOTE));
                item.artist = itemJson.optString("artist", "");
                item.album = itemJson.optString("album", "");
                item.year = itemJson.optString("year", "");
                list.add(item);
            }
            // setItems resets order to the identity, so the saved order is applied after it.
            p.setItems(list);
            JSONArray order = json.getJSONArray("order");
            // The saved order is used only when its length matches the items; e.g. 4 saved entries
            // for 5 items leave the identity order 0..4.
            if (order.length() == p.order.length) {
                for (int n = 0; n < order.length(); n++) {
                    p.order[n] = order.getInt(n);
                }
            }
            // Restored as saved, even -1 or an index the list no longer has; next and previous
            // handle both.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }

    /**
     * Turns the four string arrays into a new playlist, on the caller's thread. Each podcast feed
     * entry is fetched over HTTP and every RSS item with an audio enclosure becomes a remote track
     * (its title, description and enclosure URL); other entries pass through as they are. The
     * new list keeps the id and name given here and takes basePath as its folder.
     */
    public static class PlaylistExpander {
        /**
         * Set by the caller before build. basePath becomes the new list's folder, and the three
         * defaults fill empty entries and are stored on the new list.
         */
        public String basePath;
        public String defaultDescription;
        public String defaultTitle;
        public TrackType defaultTrackType;
        /** The screen that owns the seed; the new list keeps it, so it is saved and loaded with it. */
        public String ownerClassName;

        /**
         * Given to the constructor and copied onto the result unchanged.
         */
        private final String playlistId;
        private final String name;
        /**
         * Empty until addTracks, so build on a fresh expander gives an empty list.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Written by cancel from any thread and read between the steps of build; moveTo refuses
         * every change once it reads CANCELLED.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The connection readFeed is using, or null; volatile, so cancel on another thread sees it
         * and can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Stores the references, not copies. Only files must be non-null, and it sets the count;
         * the other arrays may be null or shorter, and their missing entries take the defaults.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * May be called from another thread. A feed being read is cut off at once.
         */
        public void cancel() {
            // state is written before the disconnect, so when the blocked read fails, build sees
            // CANCELLED and returns null quietly instead of logging an error.
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /**
         * Null when cancelled or when a feed cannot be fetched or read.
         */
        public Playlist build() {
            // Once cancelled, this returns null without fetching anything.
            if (!moveTo(PlaylistLoader.LoadState.RUNNING)) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // These defaults apply to plain entries; feed items get theirs inside readItems.
                String title = entry(titles, i, defaultTitle);
                String description = entry(descriptions, i, defaultDescription);
                // With defaultTrackType as the fallback, an empty or unknown type name takes it
                // instead of the address check.
                TrackType type = typeOf(entry(trackTypes, i, null), files[i], defaultTrackType);
                if (type == TrackType.PODCAST) {
                    try {
                        // Feed items are appended to the same list in feed order, so each feed is
                        // expanded in place; e.g. entries [a.mp3, a feed with 3 audio items] give
                        // 4 tracks.
                        readFeed(files[i], items);
                    } catch (IOException | XmlPullParserException e) {
                        // An exception caused by cancel is expected, so it is neither logged nor
                        // recorded; moveTo would refuse ERROR anyway.
                        if (!isCancelled()) {
                            e.printStackTrace();
                            moveTo(PlaylistLoader.LoadState.ERROR);
                        }
                        // A single failing feed makes the whole build give null, and the tracks
                        // from earlier entries are dropped.
                        return null;
                    } catch (RuntimeException e) {
                        // The JDK's connection, disconnected by cancel() from another thread
                        // while it reads, can fail this way instead of with an IOException.
                        if (!isCancelled()) {
                            throw e;
                        }
                        return null;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
                // Checked after every entry, so a cancel between two plain entries also stops the
                // build.
                if (isCancelled()) {
                    return null;
                }
            }
            // The modes stay at their defaults (SEQUENTIAL, repeat OFF, no shuffle), and no track
            // is current.
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.folder = basePath;
            playlist.defaultTitle = defaultTitle;
            playlist.defaultDescription = defaultDescription;
            playlist.defaultTrackType = defaultTrackType;
            playlist.ownerClassName = ownerClassName;
            playlist.setItems(items);
            // A cancel that arrives after the last check still makes the result null, since moveTo
            // refuses DONE.
            return moveTo(PlaylistLoader.LoadState.DONE) ? playlist : null;
        }

        private synchronized boolean moveTo(PlaylistLoader.LoadState next) {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancel check. A cancel that runs just before this line finds
            // nothing to disconnect but is caught by the check, and one that runs after finds the
            // connection to cut.
            connection = c;
            if (isCancelled()) {
                c.disconnect();
                throw new InterruptedIOException("cancelled");
            }
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                c.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
                // Only 200 is accepted, unlike Downloader, which takes any 2xx; any other code
                // fails the whole build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration or use its
                    // default.
                    parser.setInput(in, null);
                    readItems(parser, items);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel does not reach a connection that
                // has already finished.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads every <item> of the feed. Only the item's own title and description count, not
         * those of the channel or of nested elements.
         */
        private void readItems(XmlPullParser parser, List<AudioItem> items) throws IOException, XmlPullParserException {
            // The depth of the <item> being read, or -1 outside any item; title, description and
            // enclosure belong to that item only.
            int itemDepth = -1;
            String title = null;
            String description = null;
            String enclosure = null;
            // Stops at the end of the document or on a cancel. A cancel returns normally, and
            // build's next check turns it into null.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Example: in rss > channel > item, the item is at depth 3, so its title is
                    // read at depth 4, while a nested element's title at depth 5 is ignored. An
                    // <item> inside an item does not start a new one.
                    if ("item".equals(tag) && itemDepth < 0) {
                        itemDepth = parser.getDepth();
                        title = null;
                        description = null;
                        enclosure = null;
                    } else if (itemDepth >= 0 && parser.getDepth() == itemDepth + 1) {
                        if ("title".equals(tag)) {
                            // nextText reads the text and leaves the parser on the closing tag; an
                            // element with child tags makes it throw XmlPullParserException, which
                            // fails the build.
                            title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            description = parser.nextText().trim();
                        } else if ("enclosure".equals(tag)) {
                            String type = parser.getAttributeValue(null, "type");
                            String url = parser.getAttributeValue(null, "url");
                            // Only enclosures with a url and a type starting with audio/ count;
                            // with several, the last one wins.
                            if (url != null && url.length() > 0 && type != null && type.startsWith("audio/")) {
                                enclosure = url;
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && itemDepth >= 0 && parser.getDepth() == itemDepth
                        && "item".equals(parser.getName())) {
                    // Items without an audio enclosure are skipped. A missing or empty title or
                    // description takes the expander's default, or "" when there is none.
                    if (enclosure != null) {
                        items.add(new AudioItem(enclosure, text(title, defaultTitle), text(description, defaultDescription),
                                TrackType.REMOTE));
                    }
                    // Reset to -1 so the next <item> starts fresh.
                    itemDepth = -1;
                }
            }
        }
    }
}
