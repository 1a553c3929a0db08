/*
 * Tracks live in items and are addressed by index; currentIndex marks the current one and is -1
 * before any is chosen. Navigation maps a play position to an item index through indexAt, the
 * identity in SEQUENTIAL mode and the lazily drawn order array in SHUFFLE mode, so next and
 * previous step through positions rather than indexes. Builder and PlaylistExpander both make
 * tracks from the same four parallel string arrays, while PlaylistStorage round-trips the tracks
 * and string fields through a JSON object with a save time. The nested helpers share no state with
 * a Playlist beyond the instance they produce or save.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.Context;
import android.content.res.Resources;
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffled play order and repeat mode. Built
 * from the screen's resource arrays (Builder), expanded from podcast feeds (PlaylistExpander) and
 * kept as JSON in the app's private files (PlaylistStorage).
 */
class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum UpdateType { AUTOMATIC }

    /** A user's skip (MANUAL) or the player moving on at the end of a track (AUTOMATIC). */
    enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One generator shared by all playlists; every shuffle draws from it.
     */
    private static final Random RANDOM = new Random();

    String id;
    String title;
    /** Asset tracks are opened as folder + "/" + uri, or as uri alone when this is null or "". */
    String folder;
    String flags;
    String options;
    String settings;
    String extras;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Package-visible and mutable: Builder, PlaylistExpander and PlaylistStorage add to it
     * directly. Adding or removing tracks makes order stale, which hasOrder detects by length and
     * indexAt then redraws.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;
    /** The shuffled play order as item indexes; null until drawn (shuffle() or a SHUFFLE move). */
    private int[] order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** True when any track of the arrays is a podcast feed with a file (its URL). */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // Walks the types array; files must have at least as many entries, since the same index is
        // read from both.
        for (int i = 0; i < types.length; i++) {
            if (isFeed(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFeed(String type, String file) {
        // A PODCAST entry with a null or empty file is not a feed, so expand keeps it as an
        // ordinary track.
        return AudioItem.Type.fromString(type) == AudioItem.Type.PODCAST && !TextUtils.isEmpty(file);
    }

    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // Reads index i from all four arrays, so each must reach i; the type string is converted
        // through AudioItem.Type.fromString.
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i]));
    }

    /** Called ahead of isEqual; an identity check needs nothing prepared. */
    static void beginComparison() {
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing, so getUriAt and
        // getCurrentItem pass the null on.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUriAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match in list order, so with duplicate tracks this method never
            // finds the later ones; -1 when none match.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id. */
    boolean isSameAs(Playlist other) {
        // Title and tracks are not compared, so a rebuilt playlist with the same id counts as the
        // same one.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same object. */
    boolean isEqual(Object other) {
        return this == other;
    }

    /** Draws a new random play order, followed while shuffleMode is SHUFFLE. */
    void shuffle() {
        final int n = items.size();
        // Replaces any earlier order; an empty list gets an empty array, which hasOrder still
        // accepts.
        order = new int[n];
        for (int i = 0; i < n; i++) {
            // An inside-out Fisher-Yates pass: item i goes to a random slot j in 0..i and the
            // value there moves to slot i, leaving a permutation of 0..n-1. For n = 3 with draws j
            // = 0, 0, 1 the array becomes [0], then [1,0], then [1,2,0].
            final int j = RANDOM.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    /** True when both play the same tracks in the same shuffled order. */
    boolean hasSameOrder(Playlist other) {
        // The counts are checked first so both sides can be indexed by the same positions below.
        if (other == null || other.getCount() != getCount()) {
            return false;
        }
        for (int position = 0; position < getCount(); position++) {
            // Each side maps positions through its own order when one fits its tracks, else
            // through natural order, whatever its shuffleMode.
            if (!AudioItem.areSame(items.get(shuffledAt(position)), other.items.get(other.shuffledAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** A play order has been drawn and still fits the tracks. */
    private boolean hasOrder() {
        // A length mismatch means tracks changed after the draw; the order is then bypassed or
        // redrawn instead of being indexed past its end.
        return order != null && order.length == items.size();
    }

    private int shuffledAt(int position) {
        // Unlike indexAt this never draws an order, so comparing leaves both playlists unchanged.
        return hasOrder() ? order[position] : position;
    }

    /** Under SHUFFLE a play order is drawn when there is none yet, however the mode was set. */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (!hasOrder()) {
            shuffle();
        }
        // With order [2,0,1], position 0 maps to item 2 and position 1 to item 0.
        return order[position];
    }

    /** The first track in play order, -1 when there is none. */
    int firstIndex() {
        // Under SHUFFLE this may draw the order as a side effect.
        return items.isEmpty() ? -1 : indexAt(0);
    }

    /** The current track's place in the play order, -1 when there is none. */
    private int playPosition() {
        // A linear search over positions; when currentIndex is -1 or out of range nothing matches
        // and -1 comes back, so next then lands on position 0 and previous asks for position -2.
        for (int position = 0; position < items.size(); position++) {
            if (indexAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end only ALL_TRACKS wraps to the start;
     * otherwise it returns false and keeps the index. An AUTOMATIC advance under ONE_TRACK stays.
     */
    boolean next(AdvanceType advanceType) {
        // Only an automatic advance with a valid current track stays: it returns true with
        // currentIndex unchanged, while a MANUAL skip falls through and moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 3 tracks, SEQUENTIAL, current index 2: position 3 is past the end, so
        // ALL_TRACKS wraps to index 0 and any other repeat mode returns false.
        return moveTo(playPosition() + 1);
    }

    /** Moves to the previous track in play order; at the start only ALL_TRACKS wraps to the end. */
    boolean previous() {
        // From position 0 this asks for -1, and with no current track for -2; both wrap to the
        // last position under ALL_TRACKS.
        return moveTo(playPosition() - 1);
    }

    private boolean moveTo(int position) {
        final int count = items.size();
        // With 3 tracks, position 3 becomes 0 and position -1 becomes 2 under ALL_TRACKS; any
        // other repeat mode returns false and keeps currentIndex, and an empty list never moves.
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS || count == 0) {
                return false;
            }
            position = position < 0 ? count - 1 : 0;
        }
        // The position, wrapped or not, is turned into an item index, so under SHUFFLE the move
        // follows the drawn order.
        currentIndex = indexAt(position);
        return true;
    }

    /** Builds a playlist on the screen's side, from the four resource arrays without fetching. */
    static class Builder {
        String id;
        UpdateType updateType;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The Context is not kept; resources are read in loadFromResources instead.
         */
        Builder(Context context) {
        }

        Builder loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            // The files array sets the track count; every entry becomes one track, feeds included,
            // since nothing is fetched here.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * The playlist gets a null title and this Builder's modes; the tracks are copied into its
         * own list, so later loads into the Builder leave it unchanged, and no play order is drawn
         * yet.
         */
        Playlist build() {
            final Playlist playlist = new Playlist(id, null);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Builds a playlist on a manager's worker thread: each entry becomes a track, except podcast
     * feeds, which are fetched over HTTP and give one remote-file track per RSS item with an
     * enclosure. cancel() (from another thread) stops it between steps.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        String flags;
        String options;
        String settings;
        String extras;
        /**
         * These flags are volatile because cancel and the state queries are called from threads
         * other than the one running expand.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set first, so isPending turns false before any network work starts.
            started = true;
            try {
                final Playlist result = new Playlist(id, title);
                result.flags = flags;
                result.options = options;
                result.settings = settings;
                result.extras = extras;
                // cancelled is checked before each entry, so a cancel takes effect at the next
                // entry or at the next event of a feed being read.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (isFeed(types[i], files[i])) {
                        readFeed(files[i], result.items);
                    } else {
                        result.items.add(track(files, titles, descriptions, types, i));
                    }
                }
                // A cancelled run discards even a complete result, so getPlaylist then returns
                // null.
                playlist = cancelled ? null : result;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // Set whatever happened, so isRunning turns false even after a failure.
                finished = true;
            }
            return this;
        }

        private void readFeed(String url, List<AudioItem> tracks) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or the stream
                // itself.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Read before the branch: it is the tag name for start and end tags and null
                    // for text events.
                    final String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // A new track starts only at an item tag; title, description and enclosure
                        // outside an item, such as the channel's own title, are skipped because
                        // item is null there.
                        if ("item".equals(name)) {
                            item = new AudioItem(null, null, null, AudioItem.Type.WEB);
                        } else if (item != null && "title".equals(name)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() moves past it.
                            item.title = parser.nextText();
                        } else if (item != null && "description".equals(name)) {
                            item.description = parser.nextText();
                        } else if (item != null && "enclosure".equals(name)) {
                            // The enclosure's url attribute becomes the track's uri; its other
                            // attributes are ignored.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Items without an enclosure url are dropped.
                        if (item.uri != null) {
                            tracks.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The expanded playlist; null when the expand failed or was cancelled. */
        Playlist getPlaylist() {
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            // False both before expand starts and after it has finished or failed.
            return started && !finished;
        }

        /** Created but not yet expanding. */
        boolean isPending() {
            return !started;
        }
    }

    /**
     * Keeps a playlist and its save time as one JSON file in the app's private files. Loading
     * reads the file and its save time (load), then the playlist (getPlaylist).
     */
    static class PlaylistStorage {
        enum CancelState { NONE, CANCELLED }

        /**
         * Only load consults this; save ignores it.
         */
        volatile CancelState cancelState = CancelState.NONE;
        /** The save time, ms since the epoch. */
        long timestamp;
        private final Playlist playlist;
        private volatile boolean running;
        /** The playlist read by load, until getPlaylist takes it. */
        private volatile JSONObject pending;

        PlaylistStorage() {
            this(null);
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        boolean isRunning() {
            return running;
        }

        /** A file has been read and its playlist is still to be taken. */
        boolean isPending() {
            return pending != null;
        }

        /** Neither reading or writing nor holding a playlist read. */
        boolean isIdle() {
            return !running && pending == null;
        }

        /** Reads the file's save time into timestamp; FileNotFoundException when it is missing. */
        void load(Context context, String filename) throws IOException {
            // A cancelled storage returns without reading, leaving pending null and timestamp
            // untouched.
            if (isCancelled()) {
                return;
            }
            running = true;
            try {
                // The whole file is read as UTF-8 text; its layout is the object save writes, with
                // timestamp and playlist keys.
                final JSONObject file = new JSONObject(read(context.openFileInput(filename)));
                timestamp = file.getLong("timestamp");
                pending = file.getJSONObject("playlist");
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so callers handle a single failure type.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        Playlist getPlaylist(Context context) throws IOException {
            try {
                // Needs a preceding successful load, which left the parsed playlist object in
                // pending.
                final JSONObject json = pending;
                // optString with a null fallback gives null for a missing key; save leaves null
                // fields out because org.json's put with a null value removes the key, so nulls
                // come back as null.
                final Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.folder = json.optString("folder", null);
                result.flags = json.optString("flags", null);
                result.options = json.optString("options", null);
                result.settings = json.optString("settings", null);
                result.extras = json.optString("extras", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // Cleared only on success, so after a JSONException the same object stays pending
                // and isIdle stays false.
                pending = null;
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the save time and the playlist; a save is not cancelled. */
        void save(Context context, String filename) throws IOException {
            // Needs a storage built with a playlist; the no-argument constructor leaves it null.
            running = true;
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("flags", playlist.flags).put("options", playlist.options)
                        .put("settings", playlist.settings).put("extras", playlist.extras).put("tracks", tracks);
                // Taken after the JSON is built and before writing, and kept even if the write
                // then fails.
                timestamp = System.currentTimeMillis();
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Written in one call as an object with timestamp and playlist keys, the
                    // layout load expects.
                    out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        private static String read(InputStream in) throws IOException {
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks to the end of the stream; the finally closes the stream
                // even when a read fails.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
