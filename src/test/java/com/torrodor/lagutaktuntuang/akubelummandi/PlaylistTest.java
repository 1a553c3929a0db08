/*
 * Checks the Playlist class directly, and through the manager helpers where loading depends on
 * file age. Most checks run on the three-track list built from the Audio219197 resources: max-age
 * handling on load, shuffle order with next and previous, the repeat modes at both ends, and a
 * JSON save and load that keeps every field. Feed expansion fetches from a local HTTP server on a
 * free port. Its handlers serve a fixed RSS body with placeholders rewritten to the server's own
 * address, and can return an error status or cancel an expander in the middle of a request.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManagerTest.DAY;
import static com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManagerTest.load;
import static com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManagerTest.run;
import static com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManagerTest.saveAged;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playlist's rules: load age, play order, repeat at the ends, storage and feed expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items: the middle one has no enclosure and is dropped, and the last one's enclosure
     * has no type attribute; URL is replaced with the server's address before the body is sent.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description><enclosure url=\"URL/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes</title><description>No audio</description></item>"
            + "<item><title>Two</title><description>Second</description><enclosure url=\"URL/2.mp3\"/></item>"
            + "</channel></rss>";
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist screenPlaylist() {
        // Three tracks from the screen's files, titles, descriptions and types arrays.
        return new Playlist.Builder(app).loadFromResources(app, R.array.Audio219197_track_files,
                R.array.Audio219197_track_titles, R.array.Audio219197_track_descriptions,
                R.array.Audio219197_track_types).build();
    }

    private static List<Object> fields(AudioItem item) {
        // Comparing these lists checks every per-item field in one assertEquals.
        return asList(item.uri, item.title, item.description, item.artist, item.album, item.year, item.type);
    }

    @Test
    public void loadAcceptsAnyAgeWithoutLimitAndRejectsFutureTimes() throws Exception {
        for (Class<? extends IntentService> manager : PlaylistManagerTest.MANAGERS) {
            saveAged(manager, 30 * DAY);
            // A max age of 0 loads a 30-day-old file, so zero means no limit.
            assertEquals(asList("PLAYLIST_LOADED"), run(manager, load(manager, 0)));
            // A timestamp one minute in the future is reported as STALE even though it is well
            // within the one-day limit.
            saveAged(manager, -60000);
            assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(manager, load(manager, DAY)));
        }
    }

    @Test
    public void shuffledOrderIsFollowedAndCompared() {
        final Playlist playlist = screenPlaylist();
        final Playlist other = screenPlaylist();
        assertTrue(playlist.hasSameOrder(other));
        // do-while shuffles at least once and repeats until the order differs from the unshuffled
        // playlist.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(other));
        assertTrue(playlist.hasSameOrder(playlist));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final List<Integer> played = new ArrayList<Integer>();
        // In SHUFFLE mode, next follows the shuffled order and returns false once that order is
        // used up, so every index is played once in a non-list order.
        while (playlist.next(Playlist.AdvanceType.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, new HashSet<Integer>(played).size());
        assertNotEquals(asList(0, 1, 2), played);
        // previous steps back within the same shuffled order, from the third index played to the
        // second.
        assertTrue(playlist.previous());
        assertEquals(played.get(1), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        final Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(2);
        // In the default repeat mode, next at the last track and previous at the first both return
        // false and leave the index where it was.
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track only on automatic advance; a manual next still moves
        // on (0 to 1), and at the last track it still returns false.
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: automatic next from 2 goes to 0, and previous from
        // 0 goes to 2.
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void storageRoundTripKeepsThePlaylistAndSaveTime() throws Exception {
        final Playlist playlist = screenPlaylist();
        playlist.id = "id";
        playlist.title = "title";
        playlist.folder = "folder";
        playlist.flags = "1";
        playlist.options = "2";
        playlist.settings = "3";
        playlist.extras = "4";
        final AudioItem item = playlist.getItem(1);
        item.artist = "artist";
        item.album = "album";
        item.year = "1999";
        item.type = AudioItem.Type.WEB;
        final long before = System.currentTimeMillis();
        // Written to "round.json" in the app's private files.
        new Playlist.PlaylistStorage(playlist).save(app, "round.json");
        final Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "round.json");
        // The saved timestamp must fall between the time taken just before saving and the time
        // after loading.
        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        final Playlist read = storage.getPlaylist(app);
        assertEquals(asList("id", "title", "folder", "1", "2", "3", "4"),
                asList(read.id, read.title, read.folder, read.flags, read.options, read.settings, read.extras));
        assertEquals(3, read.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(fields(playlist.getItem(i)), fields(read.getItem(i)));
        }
    }

    @Test
    public void expandFetchesFeedEpisodesFailsOnErrorsAndStopsOnCancel() throws Exception {
        // Port 0 lets the system pick a free port, which the base URL then uses.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // This expander is cancelled by the /slow handler while its own request is being served.
        final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        server.createContext("/feed", respond(200, null));
        server.createContext("/missing", respond(404, null));
        server.createContext("/slow", respond(200, cancelled));
        server.start();
        try {
            // The four arrays line up by index: files, titles, descriptions, types; the asset
            // entry stays one item and the podcast entry is replaced by its two episodes, giving
            // 3.
            final Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(
                    new String[] {"tone_a.wav", base + "/feed"}, new String[] {"Tone", "Show"},
                    new String[] {"A tone", "A show"}, new String[] {"asset", "podcast"}).getPlaylist();
            assertEquals("id", playlist.id);
            assertEquals(3, playlist.getCount());
            assertEquals(fields(new AudioItem("tone_a.wav", "Tone", "A tone", AudioItem.Type.ASSET)),
                    fields(playlist.getItem(0)));
            // The last episode's URI comes from its enclosure, and with no type attribute its type
            // is WEB.
            assertEquals(fields(new AudioItem(base + "/2.mp3", "Two", "Second", AudioItem.Type.WEB)),
                    fields(playlist.getItem(2)));

            final String[] feed = {"podcast"};
            // A 404 from the feed leaves no playlist.
            assertNull(new Playlist.PlaylistExpander("id", "title")
                    .expand(new String[] {base + "/missing"}, feed, feed, feed).getPlaylist());
            // Cancelling during the fetch also leaves no playlist, and the expander reports itself
            // as cancelled.
            assertNull(cancelled.expand(new String[] {base + "/slow"}, feed, feed, feed).getPlaylist());
            assertTrue(cancelled.isCancelled());
        } finally {
            // Stopped with no delay, even when an assertion fails.
            server.stop(0);
        }
    }

    /** Serves the feed with the server's own URL in it, first cancelling the given expander. */
    private static HttpHandler respond(final int code, final Playlist.PlaylistExpander cancel) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (cancel != null) {
                    cancel.cancel();
                }
                // The local port of the exchange is the server's port, so episode URLs point back
                // at this server.
                final byte[] body = RSS.replace("URL", "http://127.0.0.1:" + exchange.getLocalAddress().getPort())
                        .getBytes("UTF-8");
                // The body is sent with any status, 404 included, and the length is given up
                // front.
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
    }

    @Test
    public void expandableWhenAPodcastFeedHasAUrl() {
        // The screen's own arrays hold no podcast with a URL.
        assertFalse(Playlist.isExpandable(app, R.array.Audio219197_track_types, R.array.Audio219197_track_files));
        assertTrue(Playlist.isExpandable(arrays("asset", "a.wav", "podcast", "http://host/feed"), 1, 2));
        // A podcast entry with an empty file is not expandable.
        assertFalse(Playlist.isExpandable(arrays("asset", "a.wav", "podcast", ""), 1, 2));
    }

    /** A context whose array 1 holds the types and array 2 the files, from type/file pairs. */
    private Context arrays(final String... pairs) {
        final Resources base = app.getResources();
        // Built on the app's assets, metrics and configuration, with only getStringArray replaced.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                final String[] array = new String[pairs.length / 2];
                for (int i = 0; i < array.length; i++) {
                    array[i] = pairs[2 * i + id - 1];
                }
                return array;
            }
        };
        // Everything but getResources still goes to the application context.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
