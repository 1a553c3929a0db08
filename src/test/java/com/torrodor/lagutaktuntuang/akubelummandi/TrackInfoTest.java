/*
 * Tests the track-info action, context-menu group 6, on Audio219197 and Audio219201: asset items
 * show title, description and tags read through MediaMetadataRetriever, and live streams show a
 * status parsed from a local HTTP server's /7.html page. bindServices registers real AudioService
 * and AudioCacheService binders so the screens' bind calls succeed, and SetRingtoneServiceTest
 * reuses it. Info is read in a TrackInfoTask off the main thread, so the tests poll with await,
 * idling the main looper between checks, until info dialog 2 shows and progress dialog 3 is gone.
 * startServer opens the server that stopServer closes, and addStream, also used by the other test,
 * adds a STREAM item to the screen's private playlist field.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The context menu's track info (group 6) on both screens, through the screens' own code. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The status text joins lines with the platform separator, so the expected strings are built
     * with it.
     */
    private static final String LS = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Written on the test thread and read on the HttpServer's handler thread, hence volatile.
     */
    private volatile String page;
    /** Held here: the screens reach the services through weak references. */
    private AudioService audio;
    private AudioCacheService cache;

    /** The services the screens bind, as the app binds them. */
    @Before
    public void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Action, component and class must equal the intent the screens bind with, as the shadow
        // hands this binder only to a matching intent.
        Intent start = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app, AudioService.class), audio.onBind(start));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered by component name alone, whatever the bind intent's action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
    }

    @After
    public void stopServer() {
        // Only tests that call startServer set it, and badServersOnAudio219201 stops and nulls it
        // itself, so the check avoids a second stop.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void assetInfoShowsTitleAndDescription() throws Exception {
        Audio219197 screen = Robolectric.buildActivity(Audio219197.class).setup().get();
        // Position 1 is the second item of the screen's asset playlist, whose entry gives the
        // expected texts.
        Dialog dialog = openInfo(screen, 1);
        assertEquals("Noon Tone", text(dialog, R.id.title_text));
        assertEquals("A middle tone for lunch.", text(dialog, R.id.description_text));
    }

    @Test
    public void assetInfoShowsTagsFromTheFile() throws Exception {
        Audio219201 screen = Robolectric.buildActivity(Audio219201.class).setup().get();
        AssetFileDescriptor fd = screen.getAssets().openFd("tone_e.wav");
        // Keys asset descriptors as "asset@" plus their offset, so the key built below matches the
        // one made when the screen opens the same asset; the metadata is found only if both keys
        // agree.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sky Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weather");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Dialog dialog = openInfo(screen, 1);
        assertEquals("Sun Song", text(dialog, R.id.title_text));
        assertEquals("Sky Band", text(dialog, R.id.artist_text));
        assertEquals("Weather", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("A bright tone like the sun.", text(dialog, R.id.description_text));
    }

    /** Turned while the info is being read and the manager is still loading the playlist. */
    @Test
    public void assetInfoIsShownAfterATurnWhileThePlaylistLoads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Paired by index with screens.
        String[] titles = { "Noon Tone", "Sun Song" };
        Class<?>[] screens = { Audio219197.class, Audio219201.class };
        for (int i = 0; i < screens.length; i++) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup();
            selectInfo(controller.get(), 1);
            // Marks the screen's playlist as still loading before recreation; the preference file
            // name is built from the screen's simple class name.
            app.getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi." + screens[i].getSimpleName()
                    + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
            // Recreated while the info task started above may still be running, so its result must
            // reach the new activity.
            Activity screen = controller.recreate().get();
            // Android restores the open progress dialog; Robolectric keeps no managed dialogs.
            screen.showDialog(3);
            await(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
            assertEquals(titles[i], text(shadowOf(screen).getDialogById(2), R.id.title_text));
        }
    }

    @Test
    public void liveStreamInfoShowsTheServersStatus() throws Exception {
        // Traced through the expected text below: 12 listeners, 1 for online, 30 peak, 100 max, 9
        // unique, 128 kbps, and everything after the sixth comma, "Artist, Song", as the song,
        // comma included.
        page = "<html><head></head><body>12,1,30,100,9,128,Artist, Song</body></html>";
        for (Activity screen : new Activity[] {
                Robolectric.buildActivity(Audio219197.class).setup().get(),
                Robolectric.buildActivity(Audio219201.class).setup().get() }) {
            Dialog dialog = openInfo(screen, addStream(screen, startServer()));
            // The stream's title, two separators, then the song from the page.
            assertEquals("Radio" + LS + LS + "Artist, Song", text(dialog, R.id.title_text));
            assertEquals("Status: online" + LS + "Listeners: 12 (9 unique)" + LS + "Peak listeners: 30" + LS
                    + "Max listeners: 100" + LS + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void garbledStatusPageOnAudio219197ShowsTheTitleAlone() throws Exception {
        // No comma list, so only the title is shown and the status view is hidden.
        page = "<html><body>not a status</body></html>";
        Audio219197 screen = Robolectric.buildActivity(Audio219197.class).setup().get();
        Dialog dialog = openInfo(screen, addStream(screen, startServer()));
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void badServersOnAudio219201() throws Exception {
        // Only three fields, too few for a status, so the page is treated as garbled.
        page = "<html><body>1,1,1</body></html>";
        Audio219201 screen = Robolectric.buildActivity(Audio219201.class).setup().get();
        String uri = startServer();
        int index = addStream(screen, uri);
        // A garbled page keeps the stream's URI in lastBadHtml and leaves the progress open.
        selectInfo(screen, index);
        // The task runs off the main thread; waiting for it makes the checks below see its result.
        awaitFinished(screen.trackInfoTask);
        assertEquals(uri, screen.lastBadHtml);
        assertNull(shadowOf(screen).getDialogById(2));
        // Asked again, that URI gets the dialog at once without stream metadata.
        server.stop(0);
        server = null;
        // Cancels the progress dialog left open by the garbled page; the idle runs what the cancel
        // posted.
        shadowOf(screen).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The server is stopped, so this dialog cannot have come from a fresh fetch.
        Dialog dialog = openInfo(screen, index);
        assertEquals("Radio", text(dialog, R.id.title_text));
        // An unreachable server is dropped without touching lastBadHtml.
        screen.lastBadHtml = null;
        // Dismissed so the next openInfo-style wait cannot see the old dialog.
        shadowOf(screen).getDialogById(2).dismiss();
        selectInfo(screen, index);
        awaitFinished(screen.trackInfoTask);
        assertNull(screen.lastBadHtml);
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back when the URI is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; the /stream path in the returned URI is expected to lead the
        // screens to this page on the same host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Adds a live stream to the screen's playlist and returns its position. */
    static int addStream(Activity screen, String uri) throws Exception {
        // getDeclaredField searches only the screen's own class, so playlist must be declared
        // there, not in a superclass, or this throws NoSuchFieldException.
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(screen);
        playlist.items.add(new AudioItem(uri, "Radio", "", AudioItem.Type.STREAM));
        // Assumes getCount counts items, so the new stream's position is count minus one.
        return playlist.getCount() - 1;
    }

    private static void selectInfo(Activity screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 selects track info.
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
    }

    private static Dialog openInfo(Activity screen, int position) throws Exception {
        selectInfo(screen, position);
        await(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        // The progress dialog, id 3, must no longer be held by the screen once the info dialog
        // shows.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    private static void awaitFinished(TrackInfoTask task) throws Exception {
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so work
        // posted from background threads, such as a task's result, gets to run.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more so a timeout fails the test instead of returning quietly.
        assertTrue(done.call());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
