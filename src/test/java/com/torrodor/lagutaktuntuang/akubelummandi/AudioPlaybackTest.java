/*
 * Plays audio through the two screens against a live AudioService and checks what both the service
 * and the screen's views report. Setup registers the bound services, so a screen's bind calls
 * reach them. Each helper does one user step and then advances the main looper, so posted work,
 * timers and playback progress run before a test asserts. The MediaPlayer shadow gets every source
 * from one shared MediaInfo object, so a test that changes its preparation delay or schedules an
 * error before opening a screen affects every track.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives both audio screens as the app joins them: each binds the real AudioService, and the
 * intents a screen starts are handed to that service. Robolectric's MediaPlayer knows every
 * source as a two-second track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Package prefix used to build the service's start action and the preferences file name.
     */
    private static final String P = "com.torrodor.lagutaktuntuang.akubelummandi.";
    private Application app;
    private AudioService service;
    /**
     * Replaced by each open call; every view helper below reads from whichever screen was opened
     * last.
     */
    private Activity screen;
    /**
     * Duration 2000 ms and no preparation delay; this one instance is handed out for every source,
     * so changes to it apply to all tracks.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(2000, 0);

    /**
     * Runs before each test, and the shuffle test calls it again so each try gets a new service
     * with a new playlist.
     */
    @Before
    public void bindServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return media;
            }
        });
        // The service is created but never started here; its start commands reach it only through
        // run.
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binding is registered for this exact action and component, so only a bindService
        // call that carries that intent receives the service's binder.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service is matched by component name alone, so any intent aimed at it binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
    }

    private void open(Class<? extends Activity> screenClass) {
        // setup takes the activity through create, start and resume, and run(10) then lets binding
        // callbacks and any posted work complete.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        run(10);
    }

    /** Lets time pass on the main thread, handing every intent started meanwhile to the service. */
    private void run(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due, including
        // playback progress and the blink timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent intent;
        // Drains the started-service queue, idling 10 ms after each intent, because handling one
        // intent can post work that starts more; intents for other services are removed from the
        // queue but never delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row with no laid-out holder, so asking
        // for such a row ends in a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        run(10);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run(10);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        // A fresh menu is built and prepared on every call, so checked states match the service's
        // current modes rather than an old menu.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        run(10);
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so successive calls return successive
        // share intents in the order they were started.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertPlaying(int index, String title) {
        // The title text is used as the failure message, so a wrong state also shows whatever the
        // title line was showing.
        assertEquals(text(R.id.track_title), AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open(Audio219197.class);
        tap(1);
        assertPlaying(1, "Noon Tone");
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // 2000 ms of duration is shown as whole seconds, giving "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // About 10 ms already passed during the tap, and 1100 more brings playback to roughly 1110
        // ms, which shows as "0:01" because partial seconds are dropped.
        run(1100);
        assertEquals("0:01", text(R.id.time_current));
        // Only the row now playing has the marker; every other row's marker is empty.
        assertEquals("\u25B6", text(row(1), R.id.row_marker));
        assertEquals("", text(row(0), R.id.row_marker));
        assertEquals("Noon Tone", text(row(1), R.id.row_title));
    }

    @Test
    public void transportControlsActOnTheService() {
        open(Audio219201.class);
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time view alternates visibility once per blink interval:
        // hidden after one interval, shown again after the next.
        run(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertPlaying(0, "Rain Song");
        click(R.id.next);
        assertPlaying(1, "Sun Song");
        click(R.id.prev);
        assertPlaying(0, "Rain Song");
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(Audio219197.class);
        tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, the same way a drag reports a
        // change.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run(10);
        // Playback keeps running after the seek, so the position is only checked as at least 1500
        // ms.
        assertTrue(service.getPosition() >= 1500);
        assertEquals(1500, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreKept() {
        open(Audio219201.class);
        // Each indicator click steps its mode on, shows a toast and saves the mode under its enum
        // name in the screen preferences.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));

        // Menu items set a mode directly, not by stepping, and a newly prepared menu then shows
        // the chosen items as checked.
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playWithNoRowChosenStartsTheFirstTrack() {
        open(Audio219201.class);
        // With no row chosen, play starts at index 0.
        click(R.id.play);
        assertPlaying(0, "Rain Song");
        assertEquals("\u25B6", text(row(0), R.id.row_marker));
    }

    /** Each try opens the screen on a new service, so the playlist draws a new play order. */
    @Test
    public void aStoredShufflePlaysTheTracksInAShuffledOrder() {
        // commit writes synchronously, so the stored shuffle mode is already present when the
        // screen reads its preferences.
        prefs().edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        for (int tries = 0; tries < 12; tries++) {
            bindServices();
            open(Audio219197.class);
            click(R.id.play);
            List<Integer> played = new ArrayList<Integer>();
            // Each 2100 ms run carries playback past the end of a 2000 ms track, and recording
            // stops once the service leaves Playing after the last track.
            while (service.getState() == AudioService.State.Playing) {
                played.add(service.getPlaylist().getCurrentIndex());
                run(2100);
            }
            List<Integer> sorted = new ArrayList<Integer>(played);
            Collections.sort(sorted);
            // Every try has to play each of the three tracks exactly once; the test passes on the
            // first try whose order differs from list order.
            assertEquals(Arrays.asList(0, 1, 2), sorted);
            if (!sorted.equals(played))
                return;
        }
        fail("twelve screens played their tracks in list order");
    }

    private android.content.SharedPreferences prefs() {
        // Both screens read and write their shuffle and repeat modes in this one preferences file.
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        open(Audio219197.class);
        tap(1);
        // With the default repeat mode, the end of track 1 moves on to track 2, and the end of the
        // last track stops playback and clears the title.
        run(2100);
        assertPlaying(2, "Evening Tone");
        run(2100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));

        // One click sets ONE_TRACK, so the end of track 0 starts track 0 again.
        click(R.id.indicator_repeat);
        tap(0);
        run(2100);
        assertPlaying(0, "Morning Tone");

        // A second click moves to a mode where the end of the last track wraps around to index 0.
        click(R.id.indicator_repeat);
        tap(2);
        run(2100);
        assertPlaying(0, "Morning Tone");
    }

    @Test
    public void shareStopAndGoToCurrentTrack() {
        open(Audio219201.class);
        tap(1);
        assertPlaying(1, "Sun Song");
        select(R.id.share);
        assertEquals("I'm listening to Sun Song", sharedText());

        // The last item in a row's long-press menu shares that row's track, even while another
        // track is playing.
        row(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(menu.getListView().getCount() - 1);
        assertEquals("I'm listening to Rain Song", sharedText());

        select(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        select(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPaused() {
        // A 300 ms preparation delay keeps the service in Preparing just after the tap, since only
        // 10 ms have passed.
        media.setPreparationDelay(300);
        open(Audio219201.class);
        tap(1);
        assertEquals(AudioService.State.Preparing, service.getState());
        click(R.id.pause);
        // 400 ms lets preparation finish; the pause made while preparing is kept and playback does
        // not start.
        run(400);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(service.isPrepared());
        click(R.id.play);
        assertPlaying(1, "Sun Song");
    }

    @Test
    public void aPlaybackErrorStopsAndShowsTheMessage() {
        // MEDIA_ERROR_UNKNOWN, value 1, with extra 0, raised 500 ms into playback; both numbers
        // show up in the title text.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        open(Audio219197.class);
        tap(0);
        run(2100);
        assertEquals(AudioService.State.Stopped, service.getState());
        // The error stops playback without moving off the current track.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("MediaPlayer error 1 (0)", text(R.id.track_title));
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        // Negative times clamp to "0:00", 65999 ms drops its partial second and shows as 1:05, and
        // 3723000 ms is 3723 s, shown with an hours field as 1:02:03.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
