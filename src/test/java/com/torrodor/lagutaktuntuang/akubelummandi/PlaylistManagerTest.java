/*
 * Runs both playlist managers as IntentServices, handing each one intent whose action and extras
 * are built just as a screen builds them. Each run clears the recorded broadcasts, handles the
 * intent and then reduces what was broadcast to short strings such as "PLAYLIST_NOT_LOADED:STALE",
 * which tests compare as lists. The managers keep a static current playlist: tests set it before
 * an expand or save and read it after a load, and because it is static it carries over between
 * tests and loop passes. PlaylistTest reuses the load, run and saveAged helpers.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Both playlist managers, started with their intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra-key prefix shared by both managers; only the actions carry the screen name.
     */
    static final String X = "com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.";
    static final List<Class<? extends IntentService>> MANAGERS =
            asList(Audio219197_PlaylistManager.class, Audio219201_PlaylistManager.class);
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String screen(Class<?> manager) {
        // For example, Audio219197_PlaylistManager gives Audio219197, which also names the
        // screen's resources and playlist file.
        return manager.getSimpleName().replace("_PlaylistManager", "");
    }

    static Intent intent(Class<?> manager, String action) {
        // For example, a LOAD intent for the first manager gets an action ending in
        // "Audio219197.PlaylistManager.action.LOAD".
        return new Intent("com.torrodor.lagutaktuntuang.akubelummandi." + screen(manager) + ".PlaylistManager.action."
                + action, null, app(), manager);
    }

    static Intent load(Class<?> manager, long maxAge) {
        // The playlist file is named "<screen>_playlist.json", and MAX_AGE_MILLISECS bounds how
        // old a saved file may be.
        return intent(manager, "LOAD").putExtra(X + "FILENAME", screen(manager) + "_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    static IntentServiceController<? extends IntentService> create(Class<? extends IntentService> manager, Intent intent) {
        // Only onCreate runs here; the intent is handled later, in run, so a test can deliver
        // CANCEL first.
        return Robolectric.buildIntentService(manager, intent).create();
    }

    /** Handles the controller's intent and names each broadcast by its last part and STATUS. */
    static List<String> run(IntentServiceController<? extends IntentService> controller) {
        // Clearing first keeps broadcasts from earlier runs out of the result.
        shadowOf(app()).clearBroadcastIntents();
        controller.handleIntent();
        final List<String> sent = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            final String status = broadcast.getStringExtra(X + "STATUS");
            // The last dot-separated part of the action is kept and ":STATUS" is added when
            // present, so an error broadcast with STATUS ERROR_EXPANDING reads
            // "ERROR:ERROR_EXPANDING".
            sent.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1)
                    + (status == null ? "" : ":" + status));
        }
        return sent;
    }

    static List<String> run(Class<? extends IntentService> manager, Intent intent) {
        return run(create(manager, intent));
    }

    static void setCurrent(Class<?> manager, Playlist playlist) {
        if (manager == Audio219197_PlaylistManager.class) {
            Audio219197_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio219201_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    static Playlist getCurrent(Class<?> manager) {
        return manager == Audio219197_PlaylistManager.class
                ? Audio219197_PlaylistManager.getCurrentPlaylist() : Audio219201_PlaylistManager.getCurrentPlaylist();
    }

    /** Saves the manager's playlist file as if written ageMillis ago. */
    static void saveAged(Class<?> manager, long ageMillis) throws Exception {
        final String name = screen(manager) + "_playlist.json";
        // An empty playlist is saved through the normal storage path, and its JSON timestamp is
        // then rewritten.
        new Playlist.PlaylistStorage(new Playlist("id", "title")).save(app(), name);
        final File file = app().getFileStreamPath(name);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // A negative ageMillis puts the timestamp in the future.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    private static int array(Class<?> manager, String suffix) {
        // getIdentifier gives 0 for a name with no matching resource.
        return app().getResources().getIdentifier(screen(manager) + "_track_" + suffix, "array", app().getPackageName());
    }

    @Test
    public void expandsFromTheScreenArraysThenSaves() {
        for (Class<? extends IntentService> manager : MANAGERS) {
            final Playlist.Builder template = new Playlist.Builder(app());
            template.id = screen(manager) + "/playlist";
            setCurrent(manager, template.build());
            // All four array ids are passed, and SAVE_AFTER_EXPANDING makes the manager save
            // straight after expanding, hence two broadcasts.
            final Intent expand = intent(manager, "EXPAND").putExtra(X + "FILES_RES_ID", array(manager, "files"))
                    .putExtra(X + "TITLES_RES_ID", array(manager, "titles"))
                    .putExtra(X + "DESCRIPTIONS_RES_ID", array(manager, "descriptions"))
                    .putExtra(X + "TRACK_TYPES_RES_ID", array(manager, "types"))
                    .putExtra(X + "FILENAME", screen(manager) + "_playlist.json")
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true);
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, expand));
            final Playlist expanded = getCurrent(manager);
            // Expanding keeps the id of the playlist that was current, and the track URIs come
            // from the files array.
            assertEquals(template.id, expanded.id);
            assertEquals(app().getResources().getStringArray(array(manager, "files"))[1], expanded.getUriAt(1));
        }
    }

    @Test
    public void expandMissingAResourceIdEndsInError() {
        for (Class<? extends IntentService> manager : MANAGERS) {
            setCurrent(manager, new Playlist.Builder(app()).build());
            // Only the files array is given, and the missing title, description and type ids make
            // the expansion fail.
            final Intent expand = intent(manager, "EXPAND").putExtra(X + "FILES_RES_ID", array(manager, "files"));
            assertEquals(asList("ERROR:ERROR_EXPANDING"), run(manager, expand));
        }
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnce() {
        setCurrent(Audio219201_PlaylistManager.class, new Playlist.Builder(app()).build());
        final IntentServiceController<? extends IntentService> controller =
                create(Audio219201_PlaylistManager.class, intent(Audio219201_PlaylistManager.class, "EXPAND"));
        // CANCEL goes through onStartCommand before the EXPAND intent is handled, and is reported
        // as one ERROR broadcast.
        controller.get().onStartCommand(intent(Audio219201_PlaylistManager.class, "CANCEL"), 0, 1);
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), run(controller));
    }

    @Test
    public void savesThenLoadsAFreshFile() {
        for (Class<? extends IntentService> manager : MANAGERS) {
            final Playlist playlist = new Playlist.Builder(app()).loadFromResources(app(), array(manager, "files"),
                    array(manager, "titles"), array(manager, "descriptions"), array(manager, "types")).build();
            setCurrent(manager, playlist);
            assertEquals(asList("PLAYLIST_SAVED"),
                    run(manager, intent(manager, "SAVE").putExtra(X + "FILENAME", screen(manager) + "_playlist.json")));
            // Clearing the current playlist means the counts checked after the load can come only
            // from the file.
            setCurrent(manager, null);
            assertEquals(asList("PLAYLIST_LOADED"), run(manager, load(manager, DAY)));
            assertEquals(playlist.getCount(), getCurrent(manager).getCount());
            assertEquals(playlist.getItem(0).title, getCurrent(manager).getItem(0).title);
        }
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        for (Class<? extends IntentService> manager : MANAGERS) {
            // A file two days old is past the one-day limit, so it is STALE; once it is deleted
            // the status is NOT_FOUND.
            saveAged(manager, 2 * DAY);
            assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(manager, load(manager, DAY)));
            app().deleteFile(screen(manager) + "_playlist.json");
            assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(manager, load(manager, DAY)));
        }
    }

    @Test
    public void cancelStopsTheNextLoad() throws Exception {
        for (Class<? extends IntentService> manager : MANAGERS) {
            // Timestamp is now, so only the earlier cancel can prevent the load.
            saveAged(manager, 0);
            final IntentServiceController<? extends IntentService> controller = create(manager, load(manager, DAY));
            controller.get().onStartCommand(intent(manager, "CANCEL"), 0, 1);
            assertEquals(asList("ERROR:CANCELLED_LOADING"), run(controller));
        }
    }
}
