/*
 * Runs playback in one Service. Commands arrive either as intents to onStartCommand or as direct
 * calls to package methods such as seekTo and setPlaylist, and each command path ends in play,
 * pause, stop or load. MediaPlayer callbacks (onPrepared, onCompletion, onError) move the state
 * on. Every state change goes through setState, which also writes the playlist's playerState and
 * broadcasts it, so list rows and screens follow the player. load makes a new MediaPlayer for each
 * track and release frees it, keeping player and prepared in step.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist last handed to setPlaylist with a MediaPlayer. It is bound with
 * the START action and started with the actions its getters return (play with TRACK_INDEX, pause,
 * stop, previous, next), and tells the screens what it does through broadcasts with
 * CATEGORY_DEFAULT: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
 * ERROR. Positions and durations are milliseconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state; broadcast by name.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.torrodor.lagutaktuntuang.akubelummandi.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /**
     * Where the next prepared track starts, in milliseconds; used once.
     */
    int startPosition;
    /**
     * Whether a track that finishes preparing starts playing by itself: loading a track to play
     * (play, next, previous, completion) sets it; a pause while preparing clears it.
     */
    private boolean autoResume = true;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    /**
     * Sent in every STATE_CHANGED broadcast. It starts at 0 and keeps its last value when an
     * intent has no PLAYER_TYPE extra.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding may carry the player type too, so a bound client's type is known before any
        // start intent.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                // Without a TRACK_INDEX extra the playlist's current index is played, or 0 when
                // there is no playlist.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0));
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // previous and next only load when the playlist actually moved; otherwise the
                // player is left as it is.
                if ((playlist != null) && playlist.previous())
                    load(playlist.getCurrentIndex(), true);
            } else if (getNextAction().equals(action)) {
                if ((playlist != null) && playlist.next(Playlist.AdvanceType.MANUAL))
                    load(playlist.getCurrentIndex(), true);
            }
        }
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer without a state broadcast.
        release();
        super.onDestroy();
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Play intents that follow index into this playlist; the track being played goes on.
     */
    void setPlaylist(Playlist playlistIn) {
        playlist = playlistIn;
    }

    void setAutoResume(boolean autoResumeIn) {
        autoResume = autoResumeIn;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the loaded track comes from the network rather than the app's assets.
     */
    boolean isStreaming() {
        return (player != null) && streaming;
    }

    int getPosition() {
        // prepared is true only while a prepared player exists, so these never touch a released
        // player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The current track's title (its URI when untitled), or the no_track text.
     */
    String getNowPlayingText() {
        String text = nowPlayingText();
        // An empty text (no current item, or one with neither title nor uri) gives the no_track
        // string.
        return (text.length() > 0) ? text : getString(R.string.no_track);
    }

    private String nowPlayingText() {
        if (currentItem == null)
            return "";
        if ((currentItem.title != null) && (currentItem.title.length() > 0))
            return currentItem.title;
        return (currentItem.uri != null) ? currentItem.uri : "";
    }

    void seekTo(int position) {
        if (prepared) {
            // Ignored before preparation. The broadcast carries the requested position, not one
            // read back from the player.
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Resumes the track at index when it is the paused one, keeps it when it already plays or
     * prepares, and otherwise loads it. An index that is no track starts the first in play order.
     */
    private void play(int index) {
        if ((playlist != null) && !playlist.isValidIndex(index))
            index = playlist.firstIndex();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // Same track, still loaded and not stopped: no reload. Playing or Preparing is left alone,
        // except that autoResume is set again so a Preparing track starts when ready; a Paused
        // track resumes.
        if ((item != null) && (player != null) && (currentItem != null) && AudioItem.areSame(item, currentItem)
                && (state != State.Stopped)) {
            playlist.setCurrentIndex(index);
            autoResume = true;
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            // With no playlist the item is null, and load then stops the service.
            load(index, true);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared will then enter Paused instead of Playing; in Paused or Stopped a pause
            // does nothing.
            autoResume = false;
        }
    }

    private void stop() {
        release();
        // No broadcast when already stopped. stopSelf ends the started service, though a bound
        // client keeps it alive.
        if (state != State.Stopped)
            setState(State.Stopped);
        stopSelf();
    }

    /**
     * Makes the track at index current and prepares it: an asset from the playlist's folder,
     * anything else from its URI.
     */
    private void load(int index, boolean play) {
        // The previous player is freed first, so only one MediaPlayer exists at a time.
        release();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // Index and current item change before preparation, so the TRACK_CHANGED and text
        // broadcasts already describe the new track even if preparing then fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        autoResume = play;
        // Every type but ASSET (WEB, STREAM, PODCAST) goes through the URI path.
        streaming = !item.isAsset();
        sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent textIntent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText());
        sendBroadcast(textIntent);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (streaming) {
                player.setDataSource(this, Uri.parse(item.uri));
            } else {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
                // folder opens "a.mp3".
                String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource has returned.
                    afd.close();
                }
            }
            // Preparing is broadcast before prepareAsync, so onPrepared's Playing or Paused always
            // follows it.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad URI or missing asset ends here: the player is freed and ERROR is broadcast,
            // while the playlist keeps the new index.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks once, then clears startPosition so the next track starts from the beginning.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        if (autoResume) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, and stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next reports no further track, or there is no playlist, the service stops itself.
        if ((playlist != null) && playlist.next(Playlist.AdvanceType.AUTOMATIC))
            load(playlist.getCurrentIndex(), true);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // true marks the error as handled, so MediaPlayer does not also call onCompletion, which
        // would advance the playlist.
        return true;
    }

    /**
     * Stops, then sends the message; the screens show it as the track title once stopped.
     */
    private void fail(String message) {
        release();
        // Stopped is broadcast before ERROR, even when the state was already Stopped.
        setState(State.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void release() {
        // prepared is cleared before the player is dropped, so the getters stop using it.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State stateIn) {
        state = stateIn;
        // The playlist keeps a copy of the state for AudioListAdapter's marker.
        if (playlist != null)
            playlist.playerState = stateIn;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", stateIn.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void readPlayerType(Intent intent) {
        if ((intent != null) && intent.hasExtra(EXTRA_PLAYER_TYPE))
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent has to
        // appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
