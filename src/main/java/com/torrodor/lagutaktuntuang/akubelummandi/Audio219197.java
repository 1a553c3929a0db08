/*
 * Shows a list of audio tracks, plays them through a bound AudioService and tracks their download
 * state through a bound AudioCacheService. The playlist is built straight from string-array
 * resources, or, when Playlist.isExpandable reports true, it comes from
 * Audio219197_PlaylistManager. That manager loads, expands and saves the list in the background
 * and reports back by broadcast to PlaylistManagerReceiver. Playback commands go out as service
 * intents, and AudioServiceReceiver turns the service's state broadcasts into seek bar, time,
 * title and play/pause updates, but only while the service holds this activity's playlist. Shuffle
 * and repeat modes live in a shared preferences file and are copied onto both the activity's and
 * the service's playlist. The services and receivers are set up in onStart and released in onStop.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the music control buttons, the row click listener and the row
 * context-menu builder for AudioListAdapter, so button presses, row taps and long presses are all
 * handled in this one class.
 */
public class Audio219197 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * The parent activity checker is used to determine if the parent activity is reachable.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * -1 means no color has been chosen yet. onCreate fills it from ColorUtil.getThemeColor, and
     * both share actions pass it to ColorUtil.getDisplayName to build a fallback label when no
     * track text is available.
     */
    int themeColor = -1;
    /**
     * Holds the ringtone action that is waiting on a permission answer. 1 means ringtone, 2
     * notification and 3 alarm, matching the context-menu group ids and the permission request
     * codes. -1 means nothing is pending. It is cleared on refusal or cancel, and after
     * onRequestPermissionsResult finishes.
     */
    private int pendingType = -1;
    /**
     * Playlist index that the pending ringtone action applies to, or -1. It is set and cleared
     * together with pendingType.
     */
    private int pendingTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences; STREAM is its value until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected, and null until then and again after onDestroy.
     * Callers therefore check it for null, either directly or through isPlayingThisPlaylist,
     * before using it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. CacheSyncTask and the cache context-menu actions use
     * it, and several of those actions fall back to sending an intent to AudioCacheService while
     * it is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The activity's own track list. It can differ from the list the service is playing; isSameAs
     * decides whether the two count as the same list, and isPlayingThisPlaylist is built on that
     * check.
     */
    private Playlist playlist;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another one behind it.
     */
    private Toast toast = null;
    /**
     * The toolbar color, also used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, prev and next buttons, the time labels and the title.
     * applyThemeColors replaces this default once theme or toolbar colors are known.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors derives
     * it from textColor through the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * True when the track resources need Audio219197_PlaylistManager to expand them. It selects
     * loading through the manager over building from resources, makes onStop save the playlist and
     * makes onRestart refresh it. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the {@code bindService} request succeeded.
     */
    private boolean serviceBound;
    /**
     * Set when cacheServiceConnection connects, and cleared on disconnect or in onStop.
     */
    private boolean cacheBound = false;
    /**
     * Stores whether {@code bindService} has been called with the BIND_AUTO_CREATE option, while it's not bound and the
     * connection hasn't been returned yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Records that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
     * can expand the refresh item as soon as it is created. It survives recreation through the
     * saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true when the playlist is expandable,
     * and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefresh;
    /**
     * Requests that track 0 start once both the playlist and the service are available. Whichever
     * of onServiceConnected and refreshList sees both first consumes it and resets it. onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * These flags gate the context-menu entries and their handlers. The ringtone entry also needs
     * voice telephony, while shareMenuEnabled controls the toolbar share item rather than the row
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Background pass that reconciles cache entries with the playlist. It is started when the
     * cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCache cacheStatusTask;
    /**
     * The seek bar and text views below are looked up lazily and cached. onStop and playTrackAt
     * null some of them, so the next refresh looks them up again; for the title this also makes
     * refreshSeekBar reload the text.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is created and registered in onStart only while it is null, and unregistered
     * and nulled in onStop, so at most one of each is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog, id 2, is open. It is saved across recreation so the dialog
     * contents can be rebuilt from the trackInfo fields.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View infoDialogView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, and onPrepareDialog hides
     * each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When loading the track information in an AsyncTask, the item for which the data is being fetched is stored here.
     */
    AudioItem pendingItem;
    /**
     * The {@code AsyncTask} for retrieving the track information.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against an item URI, and restored from and saved to the instance
     * state. Being volatile, a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the current activity instance is being retained.
     *
     * @see #onRetainCustomNonConfigurationInstance()
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;
    /**
     * The adapter view which is showing the list of tracks/streams.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListPosition reads its first fully visible row, and refreshList
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The display's rotation at the time the activity is created.
     */
    private int rotation = -1;
    /**
     * The text last shown in the track title view.
     */
    private String statusText;
    /**
     * Connection for AudioService. On connect it decides whether to hand the activity's playlist
     * to the service, adopt the service's identical playlist, or leave a different playlist
     * playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName nameIn, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service instance; this cast
            // relies on AudioService returning that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Position and duration can now be queried, so the seek bar, time labels and buttons
            // are brought up to date.
            refreshSeekBar();
            // A player that is already paused starts the blinking of the current-time label, the
            // same cue the Paused broadcast gives in AudioServiceReceiver.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.getCount() == 0)) {
                    // The service doesn't have a playlist yet, so just set it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // The service has a playlist, but it's the same one that we're trying to load.
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // From here the activity and the service share one Playlist object, and the
                    // adapter is switched to it too, so the rows read from that shared instance.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                } // Otherwise the current playlist is not the same as the one in the service, so don't change it.
                // A pending start request is served here when the playlist arrived before the
                // service connected; refreshList serves it in the opposite order.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are refreshed from the stored preferences, which getShuffleMode and
            // getRepeatMode read before falling back to the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName nameIn) {
            // audioService keeps its last reference here; it is set to null in onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. Once connected, it selects this activity's cache file and
     * launches CacheSyncTask if a playlist is already loaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName nameIn, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before CacheSyncTask runs, so its lookups use this
            // activity's entries.
            audioCacheService.switchCache("Audio219197_cache.dat");
            if (playlist != null) {
                // The task reaches the activity through a field, and that field must be assigned
                // before execute schedules doInBackground.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio219197.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName nameIn) {
            cacheBound = false;
            cacheStatusTask = null;
        }
    };
    /**
     * Toggles the current-time label between visible and invisible each time BlinkTimer runs this
     * runnable, marking a paused player. Where the blinker is stopped, the label is forced VISIBLE
     * afterwards so it does not stay hidden mid-toggle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Starts false, so the first run hides the label and the second run shows it again.
        private boolean on = false;

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (on) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                on = (!on);
            }
        }
    });
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and current-time label to the service's position, then reposts itself
     * after 1000 ms while the service is playing. After playback stops, the chain ends following
     * that last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00 instead of being formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the string audio_event by lower-casing the literal and appending the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. With a title, the non-empty artist, album and year are
     * appended in parentheses, separated by commas. For example, title Song, artist A, no album
     * and year 1999 give Song (A, 1999). Without a title, the URI alone is used. In the titled
     * case a web URI is then appended after a space. The result is formatted into the listening_to
     * string resource.
     */
    private String buildTrackLabel(AudioItem itemIn) {
        String trackLabel = "";

        if (itemIn != null) {
            String title = itemIn.title;
            // A null or empty title falls back to the raw URI, and no metadata or extra URI is
            // added in that branch.
            if ((title == null) || (title.length() <= 0)) {
                String trackUri = itemIn.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    trackLabel = itemIn.uri;
                }
            } else {
                trackLabel = title;
                String artist = itemIn.artist;
                String album = itemIn.album;
                String year = itemIn.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel = trackLabel + " (";
                    if (hasArtist) {
                        trackLabel = trackLabel + artist;
                        if (hasAlbum) {
                            trackLabel = trackLabel + ", " + album;
                        }
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackLabel = trackLabel + album;
                            if (hasYear) {
                                trackLabel = trackLabel + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackLabel = trackLabel + year;
                            }
                        }
                    }
                    trackLabel = trackLabel + ")";
                }
                // hasWebUri decides whether the link is added; for example, Song (A) with web URI
                // u becomes Song (A) u.
                if (itemIn.hasWebUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + itemIn.uri;
                }
            }
        }
        // A null item still yields the listening_to string, formatted with an empty label.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Runs the ringtone, notification or alarm action once WRITE_EXTERNAL_STORAGE is granted. The
     * type doubles as the permission request code, so onRequestPermissionsResult can match 1, 2 or
     * 3 and take the index from pendingTrack. With the permission already held, it starts at once
     * and clears the pending values.
     */
    private void checkStoragePermissionThenSet(int typeIn, int indexIn) {
        // Check that the app has permission to write to the storage.
        pendingType = typeIn;
        pendingTrack = indexIn;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the OK
            // button of the explanation dialog; Cancel, back or an outside tap clears the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType, which was stored above before the dialog
                                // opened and holds the same value as typeIn.
                                ActivityCompat.requestPermissions(Audio219197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall-through.
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogIn) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes out straight away; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeIn);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
            // values do nothing apart from clearing the pending fields.
            switch (typeIn) {
                case 1:
                    startSetRingtone(indexIn, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(indexIn, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(indexIn, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks Audio219197_PlaylistManager to load the saved JSON playlist, passing a maximum age in
     * milliseconds; 86400000 ms is 24 hours, and onCreate passes 0 while track info is being
     * restored. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecsIn) {
        Intent playlistManagerIntent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.action.LOAD",
                null, this, Audio219197_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME",
                "Audio219197_playlist.json");
        playlistManagerIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecsIn);
        startService(playlistManagerIntent);
    }

    /**
     * Fills the track info fields and opens dialog 2. It clears infoTask and pendingItem first, so
     * the lookup no longer counts as running and is not saved for restore. The dialog work is
     * posted to handler, which was created with the activity, so it runs on the activity's thread
     * even when a task callback calls this method.
     */
    void showTrackInfo(final AudioItem itemIn, final ShoutcastMetadata metadataIn) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    //noinspection deprecation
                    removeDialog(3);
                    // No metadata, or the shared empty instance, shows the item title alone and
                    // leaves the stream section blank, which onPrepareDialog then hides.
                    if ((metadataIn == null) || (metadataIn == ShoutcastMetadata.empty())) {
                        trackInfoTitle = itemIn.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after a blank
                        // line; for example, Radio and Live set become Radio, an empty line, then
                        // Live set.
                        if (metadataIn.getStreamTitle().length() > 0) {
                            trackInfoTitle = itemIn.title + lineSeparator + lineSeparator + metadataIn.getStreamTitle();
                        } else {
                            trackInfoTitle = itemIn.title;
                        }
                        // Status 0 reads as offline and any other value as online. Current and
                        // unique listeners, peak, maximum and bitrate follow, one per line, using
                        // the platform line separator.
                        trackInfoShoutcast = (metadataIn.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, metadataIn.currentListeners, metadataIn.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadataIn.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadataIn.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadataIn.bitrate);
                    }
                    // These sections have no source on this path, so they are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemIn.description;
                    // A freshly opened dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(2);
                    isNewHtml(itemIn.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message as a toast if one is
     * given. Menu callers pass null, so they get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMsgIn) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the activity's list; SEQUENTIAL only changes the
            // field and leaves the current order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled unless hasSameOrder reports that it already matches
            // the activity's order. With no activity playlist, it is reshuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning, so getShuffleMode reads the new
                // value right after.
                editor.commit();
            }
        }
        if ((statusMsgIn != null) && (statusMsgIn.length() > 0))
            showToast(statusMsgIn);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with textColor to mark it active. SEQUENTIAL
     * and unknown modes reset the drawable and use the inactive iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Maps repeat modes to an icon and tint. OFF and unknown modes show the plain repeat icon in
     * iconColor. ONE_TRACK shows the repeat-one icon, and ALL_TRACKS the plain icon, both tinted
     * with textColor as the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    // The repeat is set to off, so show the corresponding icon.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // The repeat is for the current track, so set that icon.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, refreshes the icon, and stores
     * the mode under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsgIn) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((statusMsgIn != null) && (statusMsgIn.length() > 0))
            showToast(statusMsgIn);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String messageIn, DialogInterface.OnClickListener clickListenerIn,
            DialogInterface.OnCancelListener cancelListenerIn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(messageIn).setPositiveButton(android.R.string.ok, clickListenerIn).setNegativeButton(android.R.string.cancel, clickListenerIn)
                .setOnCancelListener(cancelListenerIn);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when the caller reports playing
     * and the service holds this activity's playlist; for example, a Playing state while another
     * list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean statusIn) {
        boolean isPlaying = statusIn && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml, and false for null.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * True when the cache service is bound, the URI is non-empty and a file exists at the cache
     * path the service gives for that URI.
     */
    private boolean isCacheFilePresent(String uriIn) {
        return (audioCacheService != null) && (uriIn != null) && (uriIn.length() > 0)
                && new File(audioCacheService.getPath(uriIn)).exists();
    }

    /**
     * Explains why the write-settings permission is needed. On OK it opens the system screen for
     * this package with request code 50, which onActivityResult handles. The action is stored in
     * pendingType and pendingTrack so it can continue after the user returns.
     */
    private void requestSettingsPermission(int typeIn, int indexIn) {
        pendingType = typeIn;
        pendingTrack = indexIn;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogIn, int whichButtonIn) {
                switch (whichButtonIn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torrodor.lagutaktuntuang.akubelummandi"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall-through.
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogIn) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Hands playlistIn to the service while keeping the track the service is on. If the service's
     * list is not isEqual to the activity's but isSameAs playlistIn, the current index is carried
     * across. If it is not isSameAs, the method returns and nothing changes. A service with no
     * playlist simply receives playlistIn.
     */
    private void syncPlaylist(Playlist playlistIn) {
        if ((audioService != null) && (playlistIn != null)) {
            // Copy the current track index and play position.
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.beginComparison();
                if (!currentServicePlaylist.isEqual(playlist)) {
                    if (!currentServicePlaylist.isSameAs(playlistIn)) {
                        // Not the same playlist, so don't change anything.
                        return;
                    }
                    // Find the current track in the current service's playlist.
                    int currentIndex = currentServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is searched in playlistIn,
                    // first as an item and then by URI. For example, a service item at index 4 of
                    // the old list that is found at index 2 of the new one sets index 2.
                    if ((currentIndex == -1) || (!AudioItem.areSame(currentServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentIndex = playlistIn.indexOf(currentServiceItem);
                            if (currentIndex == -1)
                                currentIndex = playlistIn.indexOfUri(currentServiceItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves playlistIn's own index unchanged.
                    if (playlistIn.isValidIndex(currentIndex))
                        playlistIn.setCurrentIndex(currentIndex);
                }
                // The service's player state is copied onto playlistIn, including when the two
                // lists were already equal.
                playlistIn.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistIn);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets textColor from colorIn, or from the toolbar theme when colorIn is -1, then derives
     * iconColor from textColor through the toolbar theme. With no toolbar theme and colorIn -1,
     * textColor keeps its previous value and iconColor equals it. The transport buttons and time
     * and title text get textColor; the shuffle and repeat indicators get iconColor.
     */
    private void applyThemeColors(int colorIn) {
        if (colorIn != -1) {
            // Use the given color.
            textColor = colorIn;
        } else {
            // Use the text color of the theme.
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        }
        int iconInitialColor = textColor;
        iconColor = iconInitialColor;
        // Set the color for all the custom icons.
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeAttributes.getIconColor(ThemeAttributes.getThemedContext(this, toolbarTheme), iconInitialColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(textColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(textColor);
        }
    }

    /**
     * Checks the preconditions and then starts SetRingtoneService for the item. It needs mounted
     * external storage, a playlist, a valid index and a non-live item; ringtones also need voice
     * telephony. A failed check shows a long toast. The service reports back through a broadcast
     * to SetRingtoneReceiver.
     */
    private void startSetRingtone(int itemIndexIn, int typeIn) {
        // Set the item as the phone's ringtone, etc.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndexIn))
                    selectedItem = playlist.getItem(itemIndexIn);
                if (selectedItem != null) {
                    // A live stream is refused with a message that names the requested sound type
                    // through getSoundTypeName.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeIn)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are always allowed; ringtones only when
                        // hasVoiceTelephony returns true.
                        if (hasVoiceTelephony() || (typeIn != RingtoneManager.TYPE_RINGTONE)) {
                            // Start the service that sets the item as the ringtone, notification or alarm sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.RINGTONE_TYPE", typeIn);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeIn)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and then reuses the cached reference.
     */
    private void setTotalTimeText(String textIn) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(textIn);
    }

    /**
     * Makes indexIn current in the activity's playlist and asks the service to play it. The item
     * comes from the adapter, so without an adapter, a valid item or a service nothing is sent.
     * trackTitleView is nulled so that refreshSeekBar, run now or on reconnect, sets the title
     * from the service's now-playing text.
     */
    private void playTrackAt(int indexIn) {
        // This sets the specified item in the playlist as active.
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(indexIn);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(indexIn);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start playing the file.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TRACK_INDEX", indexIn);
            startService(intent);
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the seek bar; when bound, the refresh happens right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String textIn) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(textIn);
    }

    /**
     * Maps a RingtoneManager type to its display name. Other values throw
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getSoundTypeName(int typeIn) {
        switch (typeIn) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + typeIn);
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * AudioServiceReceiver compares it against the no_track text.
     */
    private void setTrackTitle(String textIn) {
        statusText = textIn;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(textIn);
    }

    /**
     * Builds an empty playlist with this activity's id and the stored modes, publishes it as the
     * manager's current playlist, and starts the EXPAND action with the resource arrays for files,
     * titles, descriptions and types. The manager is told to save after expanding and replies with
     * PLAYLIST_EXPANDED or ERROR. The refresh spinner is shown until that reply.
     */
    private void expandPlaylist() {
        // Send a command to the PlaylistManager to expand the playlist.
        Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio219197_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the playlist built from resources in onCreate.
        builder.id = "Audio219197/playlist_697608_495624_219197";
        builder.updateType = Playlist.UpdateType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio219197_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219197_track_files);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219197_track_titles);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219197_track_descriptions);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219197_track_types);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME",
                "Audio219197_playlist.json");
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on the first call and swapping
     * its playlist on later calls. It then scrolls to the row stored by saveListPosition, or row 0
     * if none was stored. With pendingRefresh set, it starts track 0 when the service is stopped,
     * or paused on another list, and then clears the flag.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219197));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstItemIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition((firstItemIndex));
                }
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingThis))) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant and does not return null,
     * so the fallbacks to the playlist and the service apply when getSharedPreferences yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.AudioActivity",
                Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, in the same way as getRepeatMode: an unknown
     * stored name throws, and the playlist and service fallbacks apply when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.AudioActivity",
                Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, using 0 when none is
     * fully visible, such as with an empty list. When a playlist exists, it also stores the player
     * state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the activity's. It decides seek bar
     * enabling, whether receiver updates apply and how next and prev are routed.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Returns true below API 23 (M); on M and later it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having telephony. On a device without a phone radio it returns
     * false, which hides the ringtone menu entry and makes startSetRingtone refuse ringtones.
     */
    private boolean hasVoiceTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, it records the request in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one, and drops any request deferred through
     * progressWhenReady.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Finds the seek bar again. When the service holds this playlist, it enables the bar and syncs
     * max, progress, the time labels and the buttons; otherwise it disables the bar. An unprepared
     * service leaves progress at 0. While playing, progressUpdater is scheduled after 1000 ms. A
     * new change listener is installed on each call.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when trackTitleView was nulled by
                    // playTrackAt or onStop, or has not been looked up yet.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBarIn, int progressIn, boolean fromUserIn) {
                        // Only user drags seek; programmatic setProgress calls arrive with
                        // fromUser false and are ignored. The label follows the thumb even while
                        // the service plays another list, though no seek happens then.
                        if (fromUserIn) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progressIn);
                                setCurrentTimeText(TimeFormatter.format(progressIn));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBarIn) {
                        // Not used.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBarIn) {
                        // Not used.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the activity's playlist to the manager and asks it to save to the JSON file; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.action.SAVE",
                null, this, Audio219197_PlaylistManager.class);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME",
                "Audio219197_playlist.json");
        Audio219197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int positionIn) {
        // Start playing the item at the selected index.
        if (positionIn >= 0) {
            playTrackAt(positionIn);
            Audio219197.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu. The row index becomes the item id and the action becomes the
     * group id: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected
     * decodes both. An invalid index produces no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menuIn, int positionIn) {
        if ((playlist != null) && (playlist.isValidIndex(positionIn))) {
            AudioItem item = playlist.getItem(positionIn);
            if (item != null) {
                menuIn.setHeaderTitle(item.title);
                // Info is offered only when the item exists; the other entries are added either
                // way, under the generic header when the item is null.
                menuIn.add(6, positionIn, 0, R.string.audio_context_menu_track_info);
            } else
                menuIn.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires hasVoiceTelephony, the same condition startSetRingtone
            // checks.
            if (ringtoneEnabled && hasVoiceTelephony()) {
                menuIn.add(1, positionIn, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menuIn.add(2, positionIn, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menuIn.add(3, positionIn, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menuIn.add(4, positionIn, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected final String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219197_activity_title);
    }

    protected final String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public final String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected final boolean isDetailActivity() {
        return false;
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected final boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * When the activity comes back to the foreground, an expandable playlist is refreshed.
     * EXPANDED status triggers a new expand, and SAVED status reloads the file if it is no older
     * than 86400000 ms, one day. Other statuses do nothing.
     */
    @Override
    protected final void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio219197_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
     * permission is now granted and an action is pending, it continues with the storage check;
     * otherwise the pending action is dropped.
     */
    @Override
    protected final void onActivityResult(int requestCodeIn, int resultCodeIn, Intent intentIn) {
        switch (requestCodeIn) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingTrack != -1)) {
                        checkStoragePermissionThenSet(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCodeIn, resultCodeIn, intentIn);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks on the music controls by view id. A null view is ignored.
     */
    @Override
    public final void onClick(View viewIn) {
        if (viewIn != null) {
            int id = viewIn.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 with no playlist. With no connected service, the press does
            // nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio219197.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Move to the previous item in the playlist.
                if (isPlayingThisPlaylist()) {
                    // The service is already active, so to set the song to be played, just send the Previous action.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // The service's current playlist is different than the one for this activity, so set the track
                    // in the current playlist directly.
                    if (playlist != null) {
                        // With no service on this list, only the activity's current index moves
                        // and the rows are redrawn; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Move to the next item in the playlist to play.
                if (isPlayingThisPlaylist()) {
                    // The service is already active, so to set the song to be played, just send the Next action.
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // The service's current playlist is different than the one for this activity, so set the track
                    // in the current playlist directly.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, reading the current one from preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // The repeat is set to off, so change it to repeat the current track.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // The repeat is for the current track, so set it to repeat all tracks.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // The repeat is set to 'all tracks', so reset it to off.
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context-menu choices, where the item id is the row index and the group id is the
     * action. Groups 1 to 3 check write-settings permission first, then storage permission; the
     * others act directly. A group not matched here, or an item id of -1, goes to the superclass.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem itemIn) {
        boolean handled = false;
        int index = itemIn.getItemId();
        if (index != -1) {
            switch (itemIn.getGroupId()) {
                case 6:
                    // More info.
                    if (playlist != null) {
                        // pendingItem is read by onPrepareDialog for dialog 3, which starts the
                        // background lookup.
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            //noinspection deprecation
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 1:
                    // Set as ringtone.
                    if (ringtoneEnabled) {
                        // If canWriteSettings is true, it goes straight to the storage check. If
                        // false, it opens the explanation that leads to the system settings
                        // screen, and the action resumes in onActivityResult.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    // Set as notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    // Set as alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    // Share.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                // Shares the track label as plain text through ACTION_SEND. An
                                // empty label is replaced by one built from the theme color's
                                // display name.
                                String trackTitle = buildTrackLabel(item);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, ColorUtil.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both start the track through playTrackAt.
                case 14:
                    // Play.
                    playTrackAt(index);
                    Audio219197.getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    // Resume or play.
                    playTrackAt(index);
                    Audio219197.getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this list and the row is its
                // current track.
                case 16:
                    // Pause.
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if ((playingThis) && (playlist.isCurrentIndex(index))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop.
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if ((playingThis) && (playlist.isCurrentIndex(index))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Reset rewinds the service when the row is the current track on this list. When
                // the cache service is bound, it stores progress 0 in the cache either way. Rows
                // are redrawn only when something was reset.
                case 18:
                    // Reset the play position.
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentlyLoaded = false;
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if ((playingThis) && (playlist.isCurrentIndex(index))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            currentlyLoaded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            currentlyLoaded = true;
                        }
                        if (currentlyLoaded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Caching needs isCacheable and a non-live item. With the cache service bound,
                // download is called directly; otherwise a DOWNLOAD intent starts the service with
                // the URI and AUTOPLAY true.
                case 11:
                    // Cache and play.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && (item.isCacheable())) {
                            // The item can be cached and isn't a live stream.
                            if (!item.type.isLiveStream()) {
                                // Start downloading and caching the item.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                Audio219197.getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as group 11, but with AUTOPLAY false and false as download's last argument.
                case 12:
                    // Cache for later.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && (item.isCacheable())) {
                            // The item can be cached and isn't a live stream.
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback for this
                // action.
                case 13:
                    // Stop caching.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    handled = true;
                    break;
                // Deleting falls back to a DELETE intent carrying the URI when the cache service
                // is not bound.
                case 19:
                    // Clear the cached data.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return (handled || super.onContextItemSelected(itemIn));
    }

    /**
     * Builds the screen and starts getting a playlist. The controls are inflated from a ViewStub
     * and wired to onClick. Saved state restores the info dialog fields, the title and the refresh
     * flags. If the manager is not already loading, an expandable playlist is requested from it;
     * otherwise the playlist is built from resources and shown at once. While the manager is
     * loading, the activity waits for its broadcast.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio219197_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size, so it can skip relayout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the theme color used for the fallback share text.
        if (themeColor == -1) {
            themeColor = ColorUtil.getThemeColor(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These values are restored under the same keys that onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a lookup was in flight or the dialog was
            // open.
            restoringTrackInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // While the manager is already loading, no new request is made; the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio219197_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219197_track_types, R.array.Audio219197_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // No track info is being restored, so the saved playlist can be up to one day old.
                    maxAge = 86400000L;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored shuffle and repeat modes, and shown at once.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio219197/playlist_697608_495624_219197";
                Playlist.Builder result = builder.loadFromResources(this, R.array.Audio219197_track_files, R.array.Audio219197_track_titles, R.array.Audio219197_track_descriptions, R.array.Audio219197_track_types);
                result.updateType = Playlist.UpdateType.AUTOMATIC;
                result.shuffleMode = getShuffleMode();
                result.repeatMode = getRepeatMode();
                result.ownerClassName = getClass().getName();
                playlist = result.build();
                refreshList();
            }
        } else {
            // On a fresh start during loading the flags are computed here; after recreation they
            // came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219197_track_types, R.array.Audio219197_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio219197_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // rotation records the display orientation at creation time.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display dm = wm.getDefaultDisplay();
        if (dm != null) {
            rotation = dm.getRotation();
        }
        // Show the default colors, initially.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 3 is an indeterminate progress dialog shown while
     * track info loads, and cancelling it stops infoTask. Dialog 2 is the track info dialog built
     * from audio_track_info. OK and cancel on dialog 2 both clear showingTrackInfo so the dialog
     * is not restored after recreation.
     */
    @Override
    protected final Dialog onCreateDialog(int idIn) {
        Dialog dialog = null;
        switch (idIn) {
            case 3:
                // Progress while getting the track info.
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogIn) {
                        // Cancel acts only while a task is running; it also drops pendingItem, so
                        // the lookup is not saved for restore.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            //noinspection deprecation
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The track info.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogIn, int whichButtonIn) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogIn) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(idIn);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item is pinned to the toolbar or removed, and the
     * refresh item is kept only when needRefresh is set. A refresh request made before the menu
     * existed is honoured here through progressWhenReady.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menuIn) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menuIn);
        if (shareMenuEnabled) {
            MenuItem item = menuIn.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menuIn.removeItem(R.id.share);
        if (needRefresh) {
            refreshMenuItem = menuIn.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menuIn.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menuIn, false);
    }

    /**
     * Cancels a running info lookup and stops the blinking; audioService is dropped so later
     * callbacks find it null.
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Handles toolbar items. Refresh saves the scroll position and expands the playlist again.
     * Share builds its text from the service's now-playing text and current web URI, or from the
     * activity's current item, and falls back to the theme display name.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem itemIn) {
        boolean handled = false;
        switch (itemIn.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Audio219197.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackTitle = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String titleText = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared.
                    if ((titleText != null) && (titleText.length() > 0)
                            && (!titleText.equals(getString(R.string.no_track)))) {
                        trackTitle = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasWebUri())) {
                        if (trackTitle.length() > 0)
                            trackTitle = trackTitle + " ";
                        trackTitle = trackTitle + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    trackTitle = buildTrackLabel(item);
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, ColorUtil.getDisplayName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle menu items set the mode without a toast and leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shows a fixed no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(itemIn));
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     * retainingInstance is cleared here and set again by onRetainCustomNonConfigurationInstance
     * when the instance is retained.
     */
    @Override
    protected final void onPause() {
        super.onPause();
        // Save the list position to the preferences.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the view from the trackInfo fields and hides each section whose value is
     * empty. For dialog 3, starts the background lookup for pendingItem.
     */
    @Override
    protected final void onPrepareDialog(int idIn, Dialog dialogIn) {
        super.onPrepareDialog(idIn, dialogIn);
        if (idIn == 2) {
            if ((showingTrackInfo) && (infoDialogView != null)) {
                View view;
                TextView text = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section follows the same pattern: its heading, divider line and text are
                // shown together when the value is non-empty, and set to GONE otherwise.
                view = infoDialogView.findViewById(R.id.artist_heading);
                View view2 = infoDialogView.findViewById(R.id.artist_line);
                text = (TextView)infoDialogView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                view = infoDialogView.findViewById(R.id.album_heading);
                view2 = infoDialogView.findViewById(R.id.album_line);
                text = (TextView)infoDialogView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                view = infoDialogView.findViewById(R.id.year_heading);
                view2 = infoDialogView.findViewById(R.id.year_line);
                text = (TextView)infoDialogView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                view = infoDialogView.findViewById(R.id.shoutcast_heading);
                view2 = infoDialogView.findViewById(R.id.shoutcast_line);
                text = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                view = infoDialogView.findViewById(R.id.description_heading);
                view2 = infoDialogView.findViewById(R.id.description_line);
                text = (TextView)infoDialogView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // before layout there is no content to scroll to.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (view2 != null)
                        view2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (idIn == 3) {
            // Dialog 3 starts the lookup. Live streams use CacheCheckTask when isNewHtml accepts
            // the URI, and otherwise show at once with empty metadata. Assets use AssetInfoTask on
            // a descriptor from the asset manager, and other files use StreamInfoTask on the URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                StreamInfoTask.StreamInfoResponse callback;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        callback = new StreamInfoTask.StreamInfoResponse() {
                            // For live streams, errors and cache hits show the info without
                            // metadata instead of failing silently.
                            public final void error(String errorIn, UseInfo useInfoIn) {
                                infoTask = null;
                                removeDialog(3);
                                pendingItem = null;
                                showTrackInfo(item, null);
                            }

                            public final void error(String errorIn, UseInfo useInfoIn, String htmlIn, int certainPercentageIn, String siteTypeIn) {
                                error(errorIn, null);
                            }

                            // When metadata is found it is shown; showTrackInfo clears the task
                            // fields.
                            public final void streamInfo(ShoutcastMetadata metadataIn, boolean isPlsIn, String logMessageIn) {
                                showTrackInfo(item, metadataIn);
                            }

                            public final void streamInfo(ShoutcastMetadata metadataIn, boolean isPlsIn, String logMessageIn, String htmlIn, int certainPercentageIn, String siteTypeIn) {
                                showTrackInfo(item, metadataIn);
                            }

                            public final void isCached(UseInfo useInfoIn, String urlIn) {
                                infoTask = null;
                                removeDialog(3);
                                pendingItem = null;
                                showTrackInfo(item, null);
                            }

                            public final void isCached(UseInfo useInfoIn, String urlIn, String htmlIn, int certainPercentageIn, String siteTypeIn) {
                                infoTask = null;
                                removeDialog(3);
                                pendingItem = null;
                                showTrackInfo(item, null);
                            }
                        };
                        CacheCheckTask task = new CacheCheckTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else
                        showTrackInfo(item, ShoutcastMetadata.empty());
                } else {
                    pendingItem = item;
                    callback = new StreamInfoTask.StreamInfoResponse() {
                        public final void streamInfo(ShoutcastMetadata metadataIn, boolean isPlsIn, String logInfoIn) {
                            showTrackInfo(item, metadataIn);
                        }

                        // For non-live items the six-argument streamInfo only closes the progress
                        // dialog and clears the task fields; the removal is posted to handler so
                        // it runs on the activity's thread.
                        public final void streamInfo(ShoutcastMetadata metadataIn, boolean isPlsIn, String logInfoIn, String htmlIn, int certainPercentageIn, String siteTypeIn) {
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        //noinspection deprecation
                                        removeDialog(3);
                                    }
                                });
                            infoTask = null;
                            pendingItem = null;
                        }

                        public final void isCached(UseInfo useInfoIn, String urlIn) {
                        }

                        public final void isCached(UseInfo useInfoIn, String urlIn, String htmlIn, int certainPercentageIn, String siteTypeIn) {
                            infoTask = null;
                            removeDialog(3);
                            pendingItem = null;
                        }

                        // Errors close the progress dialog through handler and clear the task
                        // fields without opening the info dialog.
                        public final void error(String errorIn, UseInfo useInfoIn) {
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        //noinspection deprecation
                                        removeDialog(3);
                                    }
                                });
                            infoTask = null;
                            pendingItem = null;
                        }

                        public final void error(String errorIn, UseInfo useInfoIn, String htmlIn, int certainPercentageIn, String siteTypeIn) {
                            error(errorIn, null);
                        }
                    };
                    // Assets are opened relative to the playlist folder: folder "tracks" and URI
                    // "a.mp3" give "tracks/a.mp3". A null or empty folder, or no playlist yet
                    // while it loads, uses the URI as it is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && ("".equals(folder) == false)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException for a missing or compressed asset; in that
                            // case the info is shown without metadata.
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        pendingItem = null;
                                        infoTask = null;
                                        showTrackInfo(item, null);
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // closed.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            //noinspection deprecation
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menuIn) {
        MenuItem item = menuIn.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int idOfEnabledOption;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    idOfEnabledOption = R.id.shuffle_mode_off;
                } else {
                    idOfEnabledOption = R.id.shuffle_mode_on;
                }
                MenuItem subItem = submenu.findItem(idOfEnabledOption);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menuIn.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int idOfEnabledOption;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        idOfEnabledOption = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idOfEnabledOption = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        idOfEnabledOption = R.id.repeat_mode_off;
                }
                MenuItem subItem = submenu.findItem(idOfEnabledOption);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menuIn);
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermissionThenSet and carry the action type. A
     * grant starts the action for pendingTrack, while a refusal or an empty result drops it. The
     * pending values are cleared afterwards on all paths, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCodeIn, String[] permissionsIn, int[] grantResultsIn) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCodeIn) {
            case 1:
                // "Set as ringtone."
                if ((grantResultsIn.length > 0) && (grantResultsIn[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // "Set as notification."
                if ((grantResultsIn.length > 0) && (grantResultsIn[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // "Set as alarm."
                if ((grantResultsIn.length > 0) && (grantResultsIn[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCodeIn, permissionsIn, grantResultsIn);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause resets the flag.
     */
    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * ScrollView and written only while the info dialog is showing; otherwise no offset is written
     * and onCreate reads 0.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (infoDialogView != null)) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is already pending, binds the cache
     * service, registers the three broadcast receivers and refreshes the seek bar. PLAYER_TYPE 0
     * matches the value onClick sends with play.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested prevents a second bind while the first connection has not yet
        // arrived; onStop clears both flags.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register to receive updates for track changes and stopping.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register to receive updates for setting ringtones.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register to receive updates for the playlist manager's events.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The seek bar is refreshed now in case the service was already connected; otherwise
        // onServiceConnected repeats the refresh.
        refreshSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is running, cancels the cache
     * pass, unbinds both services and unregisters the receivers. The cached title and seek bar
     * views are dropped so the next refresh finds them again and reloads the title.
     */
    @Override
    protected final void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio219197_PlaylistManager.isSaving(this)))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Receives the toolbar's colors. A toolbar color of -1 leaves the controls' background
     * untouched, and a text color of -1 makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected final void onToolbarSwatchReady(int toolbarColorIn, int textColorIn) {
        if (toolbarColorIn != -1) {
            // Apply the toolbar color to the 'music_controls' container.
            toolbarColor = toolbarColorIn;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColorIn);
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the base activity installs.
     */
    @Override
    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED replace the activity's playlist with
     * the manager's current one, reapply the stored modes, sync with the service and redraw.
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the service if it's currently using the previous playlist.
                boolean updateService = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                // Re-load the new playlist.
                Playlist.RepeatMode repeatMode = Audio219197.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219197.this.getShuffleMode();

                // updateService was computed above against the old playlist, before the swap
                // below, so it reflects whether the service was following this activity's list.
                Playlist newPlaylist = Audio219197_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio219197.this.syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(Audio219197.this.getShuffleMode());
                    updateRepeatIcon(Audio219197.this.getRepeatMode());
                    // The updated playlist was loaded successfully, so save it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the seek bar and restarts the blink if the service is paused on
                    // the new list.
                    Audio219197.this.refreshSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.State.Paused)) {
                        if (Audio219197.this.blinker != null)
                            Audio219197.this.blinker.start();
                    }
                }
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist wasn't loaded, so expand the playlist list items.
                expandPlaylist();
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only update the service if it's currently using the previous playlist.
                boolean updateService = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                // Re-load the new playlist.
                Playlist.RepeatMode repeatMode = Audio219197.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219197.this.getShuffleMode();

                Playlist newPlaylist = Audio219197_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio219197.this.syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(Audio219197.this.getShuffleMode());
                    updateRepeatIcon(Audio219197.this.getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                Audio219197.this.hideRefreshAction();
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was successfully saved.
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219197.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was an error.
                final String statusString = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio219197.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives ringtone results; both actions are accepted without any visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was successfully set.
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.ERROR".equals(action)) {
                // There was an error.
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the UI, but only while the service holds this
     * activity's playlist, so playback of another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.STATE_CHANGED".equals(action)) {
                    String statusString = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.STATE");
                    intent.getIntExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra gives null, and valueOf(null) throws
                    // NullPointerException.
                    AudioService.State state = AudioService.State.valueOf(statusString);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a zeroed position,
                        // and stops the blink with the label forced visible.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        // Stopped rewinds the display and clears the title unless it already shows
                        // the no_track text; for example, after stopping Song the title becomes
                        // empty.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Update all the track entries.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The rows are redrawn after the state change.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the seek bar and label only once the seek bar has
                    // been found.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text while stopped is replaced by an
                    // empty title unless the title currently reads no_track; for example, stopped
                    // with title Song and new text Song, the title is cleared.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves the title as it
                    // is.
                    String text = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files and the
     * player. A persisted flag is cleared when caching is off or the file is missing. With the
     * audio service known, queued entries auto-download when allowed, PLAYING or STREAMING marks
     * on other tracks become STOPPED, and the current track is marked PLAYING, STREAMING or
     * PAUSED. It stops early when cancelled and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by the cache connection before execute; the task reads the playlist and both
         * services through it.
         */
        Audio219197 activity;

        @Override
        protected final Object doInBackground(Object[] objs) {
            boolean changesMade = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cache = AutoSettings.isCachingEnabled();
                boolean autoDownload = AutoSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    // When the service plays another list, items are compared with
                    // AudioItem.empty(), and the status checks below also require playingThis, so
                    // no track of this list is treated as current.
                    AudioItem audioServiceItem = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.getCount();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop at the next track.
                    for (int index = 0; (index < trackCount) && (!isCancelled()); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = (item.isSameItem(audioServiceItem));
                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // Persisted is cleared when caching is disabled or the file at the
                                // cache path is missing; caching on with the file present keeps
                                // the flag.
                                if (cacheItem.persisted && !(cache && activity.isCacheFilePresent(itemUri))) {
                                    // The cached file is no longer available, so clear the item's flag.
                                    activity.audioCacheService.setPersisted(itemUri, false);
                                    changesMade = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                if ((autoDownload) && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    // Automatically start downloading queued items that can be downloaded.
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING)
                                        || (cacheStatus == CacheItem.Status.STREAMING)) {
                                    // The cache status isn't for the current item, so stop it.
                                    if ((!playingThis) || (!isCurrentItem)) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, or PAUSED. A stopped player sets nothing here.
                            if ((playingThis) && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.Status.STREAMING);
                                        changesMade = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.Status.PLAYING);
                                        changesMade = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the persisted flags are checked.
                    int trackCount = activity.playlist.getCount();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.contains(itemUri)
                                    && activity.audioCacheService.getItem(itemUri).persisted
                                    && !(cache && activity.isCacheFilePresent(itemUri))) {
                                activity.audioCacheService.setPersisted(itemUri, false);
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changesMade = ((Boolean) result);
            if ((!isCancelled()) && (changesMade) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
