/*
 * Keeps a track list with a current index, and play-order rules for SEQUENTIAL or SHUFFLE under
 * three repeat modes. toJson gives the saved form, which PlaylistFile.write writes and
 * PlaylistFile.load and the PlaylistFile constructor read back through read. position and trackAt
 * map between list index and place in the play order; advance and previous step through that
 * order, and shuffled rebuilds shuffleOrder whenever its size no longer matches the tracks.
 * Builder wraps given items, and PlaylistExpander builds an EXPANDED playlist from four parallel
 * arrays. The volatile state fields let another thread cancel work in progress.
 */
package com.cyteRel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A named list of tracks with the current track, shuffle order and repeat mode. The id comes from
 * the name, and the asset folder is the part of the name before its last '/'.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC, MANUAL }

    /**
     * NOT_EXPANDED: a shell without tracks, waiting for the manager to expand it.
     */
    public enum ExpandState { NOT_EXPANDED, EXPANDED }

    /**
     * MANUAL: the user asked for the next track; COMPLETED: the current track ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by all playlists' shuffles.
     */
    private static final Random RANDOM = new Random();

    /**
     * setName makes id equal to name; only PlaylistExpander.build gives it a different value, and
     * isSameAs compares ids.
     */
    public String id, name, folder, ownerClass, lowResArt, mediumResArt, shadowArt;
    /**
     * Copied from size() whenever tracks are assigned, so a shell built without tracks has 0.
     */
    public int trackCount;
    public long timestamp;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public ExpandState expandState = ExpandState.NOT_EXPANDED;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Null for a NOT_EXPANDED shell; size and getItem treat null as an empty list.
     */
    public List<AudioItem> tracks;
    /**
     * List indices in play order; for example, [2, 0, 1] plays track 2 first. It stays null until
     * the first shuffle.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /**
     * Either -1 or a valid index, through setCurrentIndex or through trackAt results in advance
     * and previous.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Used by Builder and PlaylistExpander; a null list marks the playlist NOT_EXPANDED.
     */
    private Playlist(String name, List<AudioItem> tracks) {
        setName(name);
        this.tracks = tracks;
        trackCount = size();
        expandState = tracks != null ? ExpandState.EXPANDED : ExpandState.NOT_EXPANDED;
    }

    /**
     * The playlist of a file that loaded; the context is not needed by the JSON format.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Only a successful load sets json, so the file must have been loaded first. A
        // JSONException here is rethrown unchecked.
        try {
            read(file.json);
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nothing needs preparing before playlists are compared; kept for callers.
     */
    public static void prepare() {
    }

    /**
     * True when the context's saved playlist file, "<class simple name>_playlist.json", exists.
     */
    public static boolean hasSavedState(Context context) {
        // The name depends on the class of the context passed in; for example, an activity class
        // Main checks Main_playlist.json.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    private void setName(String name) {
        this.name = name;
        id = name;
        // folder is the name up to its last '/': "music/rock/list" gives "music/rock". A name
        // without '/' gives "", because lastIndexOf's -1 is raised to 0.
        folder = name == null ? null : name.substring(0, Math.max(0, name.lastIndexOf('/')));
    }

    public int size() {
        return tracks == null ? 0 : tracks.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    public String getItemKey(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current track (-1).
     */
    public void setCurrentIndex(int i) {
        // Out-of-range values clear the current track instead of failing; for example, 5 in a
        // three-track list becomes -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentItem(int i) {
        // The i != -1 test keeps -1 from matching while no track is current.
        return i != -1 && i == currentIndex;
    }

    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random order of all tracks, starting with the current one so that a pass through the
     * order plays every track once.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        // With the current track first, position() is 0 right after a shuffle, so advance goes on
        // with the rest of the order. For example, current 2 in [0, 2, 1] gives [2, 0, 1].
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the element equal to currentIndex rather than the
            // element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Whether the shuffle order is used; a missing or outdated order is made anew first.
     */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A size mismatch after the tracks change forces a new order, so every index in it stays
        // valid; a change that keeps the size keeps the old order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Position of the current track in the play order, -1 when there is none.
     */
    private int position() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // Under SHUFFLE the place is found by searching; with order [2, 0, 1] and current track 0,
        // the position is 1.
        return shuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        // position must lie in 0..size()-1; callers reduce it modulo the count first.
        return shuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. A completed track repeats under ONE_TRACK; at the
     * end of the order a completed track stops (false, index kept) under OFF and wraps otherwise.
     * Without a current track it goes to the first of the order.
     */
    public boolean advance(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        int p = position();
        // A MANUAL advance skips both repeat rules, so a user's next always moves on, wrapping
        // from the last place to the first.
        if (p >= 0 && reason == AdvanceReason.COMPLETED) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                // ONE_TRACK leaves currentIndex unchanged and reports true, so the same track
                // plays again.
                return true;
            }
            if (p == count - 1 && repeatMode == RepeatMode.OFF) {
                return false;
            }
        }
        // With no current track, p is -1 and (p + 1) % count is 0, the first place. Three tracks
        // at place 2 wrap to place 0.
        currentIndex = trackAt((p + 1) % count);
        return true;
    }

    /**
     * Moves to the previous track of the play order, wrapping to the last; without a current track
     * it goes to the first.
     */
    public void previous() {
        int count = size();
        if (count != 0) {
            int p = position();
            // Adding count keeps the remainder from going negative: place 0 of 4 tracks goes to
            // place 3.
            currentIndex = trackAt(p < 0 ? 0 : (p - 1 + count) % count);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < size(); i++) {
            AudioItem t = tracks.get(i);
            items.put(new JSONObject().put("url", t.url).put("title", t.title)
                    .put("description", t.description).put("artist", t.artist).put("album", t.album)
                    .put("year", t.year).put("source", t.source));
        }
        // Enums are stored by name. put with a null value leaves its key out, so null art, owner
        // or shuffle order come back as null through read's opt calls.
        return new JSONObject().put("name", name).put("ownerClass", ownerClass)
                .put("lowResArt", lowResArt).put("mediumResArt", mediumResArt).put("shadowArt", shadowArt)
                .put("timestamp", timestamp).put("expandPolicy", expandPolicy).put("expandState", expandState)
                .put("shuffleMode", shuffleMode).put("repeatMode", repeatMode).put("currentIndex", currentIndex)
                .put("shuffleOrder", shuffleOrder == null ? null : new JSONArray(shuffleOrder))
                .put("tracks", items);
    }

    /**
     * Fills this playlist from toJson's form. Throws JSONException when a required key (name,
     * timestamp, tracks, a track's source) is missing and IllegalArgumentException for an unknown
     * enum name.
     */
    private Playlist read(JSONObject o) throws JSONException {
        // name is required; setName derives id and folder from it again, since toJson stores
        // neither.
        setName(o.getString("name"));
        ownerClass = o.optString("ownerClass", null);
        lowResArt = o.optString("lowResArt", null);
        mediumResArt = o.optString("mediumResArt", null);
        shadowArt = o.optString("shadowArt", null);
        timestamp = o.getLong("timestamp");
        expandPolicy = ExpandPolicy.valueOf(o.optString("expandPolicy", expandPolicy.name()));
        // A missing expandState reads as EXPANDED, while the other enums fall back to their
        // current field values.
        expandState = ExpandState.valueOf(o.optString("expandState", ExpandState.EXPANDED.name()));
        shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", repeatMode.name()));
        JSONArray items = o.getJSONArray("tracks");
        tracks = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.getJSONObject(i);
            AudioItem.Builder b = new AudioItem.Builder();
            b.url = t.optString("url", null);
            b.title = t.optString("title", null);
            b.description = t.optString("description", null);
            b.artist = t.optString("artist", null);
            b.album = t.optString("album", null);
            b.year = t.optString("year", null);
            b.source = AudioItem.Source.valueOf(t.getString("source"));
            tracks.add(b.build());
        }
        trackCount = tracks.size();
        // A missing order leaves shuffleOrder unchanged; shuffled() rebuilds it if its size does
        // not match the tracks.
        JSONArray order = o.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.getInt(i));
            }
        }
        // Goes through setCurrentIndex, so a saved index beyond the loaded tracks becomes -1.
        setCurrentIndex(o.optInt("currentIndex", -1));
        return this;
    }

    /**
     * Builds a playlist from items the caller fills in; the caller may cancel through state.
     */
    public static class Builder {

        public enum State { PENDING, CANCELLED, COMPLETE }

        public String name, ownerClass;
        public long timestamp;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        /**
         * volatile so that a state set on one thread is seen by the thread filling the items;
         * build itself never reads it.
         */
        public volatile State state = State.PENDING;

        public Builder(Context context) {
            // The full class name of the context, e.g. of the calling activity.
            ownerClass = context.getClass().getName();
        }

        /**
         * Without items the playlist is a NOT_EXPANDED shell.
         */
        public Playlist build() {
            // expandState is not copied, because it follows from whether items is null.
            Playlist p = new Playlist(name, items);
            p.ownerClass = ownerClass;
            p.timestamp = timestamp;
            p.expandPolicy = expandPolicy;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }
    }

    /**
     * The saved form of a playlist: a JSON file in the app's files, read by load and written by
     * write. state may be set to CANCELLED from another thread to stop a read.
     */
    public static class PlaylistFile {

        public enum FileState { NONE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * volatile so that load's read loop sees a CANCELLED set from another thread.
         */
        public volatile FileState state = FileState.NONE;

        /**
         * When the playlist was built, so the file's age is that of its tracks.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed file, kept so the Playlist(PlaylistFile, Context) constructor can build from
         * it without reading again.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads fileName from the context's files. FileNotFoundException when it is absent; a
         * malformed file sets FAILED and throws IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            // The loop continues only while the state is READING, so any other state set meanwhile
            // stops the read, not just CANCELLED.
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; state == FileState.READING && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled read returns without parsing; the bytes read so far are discarded and
            // json is left as it was.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A throwaway playlist parses the whole file once to validate it and take its
                // timestamp; the constructor parses json again later.
                timestamp = new Playlist().read(json).timestamp;
                state = FileState.READ;
            }
            catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Malformed playlist file " + fileName, e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Only the JSON text is written as UTF-8 bytes, with no length prefix; out is left
                // open for the caller.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Rebuilds a playlist's tracks from the four resource arrays (files, titles, descriptions,
     * source types). Arrays of unequal length give no playlist; cancel stops it between items.
     */
    public static class PlaylistExpander {

        /**
         * Only addItems (RUNNING), build (COMPLETE) and cancel (CANCELLED) change it.
         */
        public enum ExpanderState { STARTED, RUNNING, COMPLETE, CANCELLED }

        /**
         * Copied from the shell; trackCount is replaced by the number of expanded tracks.
         */
        public String lowResArt, mediumResArt, shadowArt;
        public int trackCount;
        public volatile ExpanderState state = ExpanderState.STARTED;

        private final String id, name;
        /**
         * volatile so that a cancel from another thread stops addItems' loop before its next item.
         */
        private volatile boolean cancelled;
        private List<AudioItem> items;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            // Unequal lengths leave items null, so build returns null; for example, three files
            // with two titles give no playlist.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Builder b = new AudioItem.Builder();
                    b.url = files[i];
                    b.title = titles[i];
                    b.description = descriptions[i];
                    // types holds AudioItem.Source names; an unknown name throws
                    // IllegalArgumentException out of addItems.
                    b.source = AudioItem.Source.valueOf(types[i]);
                    items.add(b.build());
                }
            }
            return this;
        }

        /**
         * The expanded playlist stamped now, or null when cancelled or the arrays did not match.
         */
        public Playlist build() {
            // A cancel during addItems leaves a partial list, which is discarded here.
            if (cancelled || items == null) {
                return null;
            }
            Playlist p = new Playlist(name, items);
            // Unlike other playlists, this one's id is the given id rather than its name.
            p.id = id;
            p.lowResArt = lowResArt;
            p.mediumResArt = mediumResArt;
            p.shadowArt = shadowArt;
            p.timestamp = System.currentTimeMillis();
            state = ExpanderState.COMPLETE;
            return p;
        }

        public void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
