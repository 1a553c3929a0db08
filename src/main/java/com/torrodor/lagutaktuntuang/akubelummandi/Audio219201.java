/*
 * Lists one audio playlist in a RecyclerView above playback controls and a seek bar, driving
 * playback through a bound AudioService and caching through a bound AudioCacheService. The
 * playlist comes from resource arrays in onCreate or, when Playlist.isExpandable says so, from
 * Audio219201_PlaylistManager, whose broadcasts PlaylistManagerReceiver adopts and passes to the
 * audio service. AudioServiceReceiver and a one-second progress runnable keep the title, times and
 * buttons current. Row context menus set tones, share, show track info or manage the cache.
 * Binding and receiver registration happen in onStart and are undone in onStop.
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

public class Audio219201 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady other than -1, painted behind the music
     * controls strip.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and the receivers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; a disconnect leaves the old
     * reference in place, so serviceBound, not this field, tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Mirrors the AudioCacheService binding: set on connect, cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache binding connects; the context menu cache actions fall back to explicit
     * service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started from the cache connection callback only when a playlist already exists, and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), created once in onCreateDialog and filled on
     * each show by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts feed the info dialog's sections; a null or empty value hides its whole
     * section. All are saved and restored by key so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (id 3) is fetching; non-null only while a fetch is
     * pending, and saved as a Parcelable so onCreate can tell that a fetch was in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * Running background fetch for the progress dialog; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri by isNewBadHtml: a live stream whose uri equals this value skips
     * the metadata fetch. Declared volatile so a write made on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list goes through the playlist manager; it gates loading in
     * onCreate, reloading or expanding in onRestart, and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList may start track 0, and then the flag
     * is cleared.
     */
    private boolean pendingScrollRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null until onCreateOptionsMenu runs or when no refresh action is
     * wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. The service may hold the same instance, a matching one or an
     * unrelated one; isSameAs decides which code paths treat them as one list.
     */
    private Playlist playlist;
    private AudioCache trackLoader;
    /**
     * The views below are looked up on first use because the controls come from a ViewStub; onStop
     * clears the title view and the seek bar so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it with the theme colour; share text falls back to
     * ColorUtil.getDisplayName of this value.
     */
    int defaultColor;
    /**
     * Tone request carried across the confirm dialogs, the system settings screen and the runtime
     * permission prompt. Type 1 is ringtone, 2 notification, 3 alarm; -1 in both fields means
     * nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One reused Toast, so a new message replaces the text of the one on screen instead of queuing
     * another.
     */
    private Toast toast;
    /**
     * Both start as white with alpha 0xDF (223 of 255) until applyColorTheme replaces them.
     * activeTint colours the main controls; inactiveTint colours shuffle and repeat when their
     * mode is off.
     */
    private int activeTint;
    private int inactiveTint;
    /**
     * serviceBound is true between connect and disconnect; serviceBindRequested stops onStart and
     * playTrack from calling bindService again while a connection is pending. onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Feature switches, all on from the constructor; they gate the matching context menu entries
     * and handlers, and the toolbar share item.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Next visibility for the blinking time label: false means the next tick hides it.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, which for an Activity runs on the main thread, so runnables
     * posted to it can touch views.
     */
    private final Handler handler;
    private int displayRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Ticks the time label between visible and invisible while playback is paused.
     */
    private BlinkTimer blinker;
    /**
     * Re-posts itself on the seek bar every 1000 ms only while the service reports playing, so the
     * loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater;

    /**
     * Sets the defaults the callbacks rely on: -1 for nothing pending or not yet known, the STREAM
     * player type, every feature on, and the two service connections and two runnables.
     */
    public Audio219201() {
        super();
        this.defaultColor = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeTint = 0xDFFFFFFF;
        this.inactiveTint = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service object; audioService must be set
                // before anything else here, because updateSeekBar and the playlist checks read
                // it.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                // A service that is already paused when the binding connects starts the blink at
                // once, so the time flashes just as it does after a Paused broadcast.
                if (audioService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
                // Reconciles playlists: a non-empty service playlist that isSameAs ours replaces
                // ours, so the service's instance with its current index is adopted and shown; an
                // empty or missing one is replaced by ours; a non-empty unrelated one is left
                // alone.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Clears the service's start offset and auto resume after the
                            // hand-over, the same pair of calls that playTrack and the context
                            // menu actions make.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    if (pendingScrollRefresh) {
                        playTrack(0);
                        pendingScrollRefresh = false;
                    }
                }
                // The icons follow the persisted modes, not the fields of the adopted playlist.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes; audioService keeps the old reference.
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                // Points the cache service at this activity's own cache file before any sync reads
                // it.
                audioCacheService.switchCache("Audio219201_cache.dat");
                if (playlist != null) {
                    // The task reads the playlist and both services through its audio field, which
                    // must be set before execute.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.audio = Audio219201.this;
                    cacheSyncTask.execute();
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheServiceBound = false;
                trackLoader = null;
            }
        };
        // Blinking toggles between VISIBLE and INVISIBLE rather than GONE, so the time
        // label keeps its space and the controls do not shift. It runs while paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label is looked up lazily, so ticks that come before the first
                // setCurrentTime do nothing.
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has none; the bar is still given -1 and the
                // label reads 0:00.
                if (audioService != null && seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the text placed inside R.string.listening_to: the title, the non-empty parts of
     * artist, album and year in parentheses, then the uri when hasWebUri is true. For title
     * "Song", no artist, album "Live" and year "1999" the inner text is "Song (Live, 1999)".
     * Without a title the inner text is the bare uri; for a null item it is empty, but the
     * formatted resource string is still returned.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    str = audioItem.uri;
                }
            } else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                str = title;
                // The parentheses appear only when at least one part is non-empty, and commas
                // separate only the parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    str = str + " (";
                    if (hasArtist) {
                        str = str + artist;
                        if (hasAlbum) {
                            str = str + ", " + album;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasAlbum) {
                        str = str + album;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    str = str + ")";
                }
                // Only a titled item gets the uri appended; an untitled one already shows the uri
                // alone.
                if (audioItem.hasWebUri()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, str);
    }

    /**
     * Second step of the tone chain, after write-settings access. The request is stored first
     * because the rationale dialog and the runtime prompt answer later, in their own callbacks.
     */
    private void requestPermissionsFor(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // The storage permission is checked even after write-settings access has been granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here when the user has denied the permission before without
            // asking not to be asked again, so an explanation is shown before the prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int whichButton) {
                        switch (whichButton) {
                            // Declining or any other button clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio219201.this.pendingPermissionType = -1;
                                Audio219201.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the permission type: 1 for ringtone, 2 for
                                // notification, 3 for alarm. `onRequestPermissionsResult` maps
                                // these to the RingtoneManager types.
                                ActivityCompat.requestPermissions(Audio219201.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio219201.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio219201.this.pendingPermissionType = -1;
                                Audio219201.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio219201.this.pendingPermissionType = -1;
                        Audio219201.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult with the type as request code,
                // and that method clears the pending fields.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
            }
            // Returns with the pending fields still set for the asynchronous answer.
            return;
        }
        // The permission is already held, so the tone is set at once. Types 1, 2 and 3 map to the
        // RingtoneManager types that `getRingtoneTypeName` takes. Any other type does nothing.
        switch (pendingPermissionType) {
            case 1: {
                this.setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The request is cleared whether or not a tone service was started.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read Audio219201_playlist.json, passing an age limit in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, and the second one starts expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.action.LOAD", null, this, Audio219201_PlaylistManager.class);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME", "Audio219201_playlist.json");
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Clears the pending fetch fields at once, then posts the dialog work to the main-thread
     * handler, so the method can be reached from a task callback running on another thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog (id 3) before the info dialog (id 2) opens.
                    removeDialog(3);
                    // Without metadata only the item title and description are shown. With
                    // metadata, a non-empty stream title is added after a blank line, and the
                    // shoutcast section gets five parts joined by line separators: online or
                    // offline from a non-zero status, then current, peak and maximum listeners,
                    // then bitrate.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        final String status = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll starts at the top for each new info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once and calls onPrepareDialog on every
                    // show, which copies these fields into the views.
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with the active tint; every other mode restores
     * the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist, then to the service's playlist, redraws the
     * icon, persists the choice and optionally toasts. Shuffling happens only when switching to
     * SHUFFLE; SEQUENTIAL just records the mode on each playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from ours after ours was
            // shuffled, or when there is no local playlist to compare with.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Both modes live in the shared "AudioActivity" preferences, read back by getShuffleMode
        // and getRepeatMode; commit writes synchronously before the toast.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // The options menu passes null, so only the toolbar button toasts.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive tint; ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service, whatever playlist it holds, and on this screen's playlist,
     * then redraws the icon, persists it under REPEAT_MODE and optionally toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; dismissing
     * with back or a touch outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button is shown only when playback is active and the service is playing this
        // playlist. In every other case the play button is shown.
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        // Buttons are looked up on first use because the controls are inflated from a ViewStub.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service has a local file for the given track.
    private boolean isCachedFilePresent(final String uri) {
        // A missing cache binding or a null or empty uri returns false without touching the file
        // system.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog fetches live stream
     * metadata only when this is true; a null uri gives false, so such a stream shows empty
     * metadata.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of the tone chain when canWriteSettings is false. On OK it opens the system
     * write-settings screen with request code 50, and onActivityResult resumes with
     * requestPermissionsFor; the pending fields carry the request across that trip.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio219201.this.pendingPermissionType = -1;
                        Audio219201.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri opens the settings screen for this one app rather than
                        // the list of all apps.
                        intent.setData(Uri.parse("package:com.torrodor.lagutaktuntuang.akubelummandi"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio219201.this.pendingPermissionType = -1;
                        Audio219201.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio219201.this.pendingPermissionType = -1;
                Audio219201.this.pendingTrackIndex = -1;
            }
        });
    }

    // Adopts the service's current track into a freshly loaded playlist and hands the playlist to the service.
    private void syncServicePlaylist(final Playlist loaded) {
        // The receivers call this after assigning the loaded list to playlist, so the isEqual test
        // compares the service's list with the loaded one.
        if (this.audioService != null && loaded != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // `beginComparison` is called before `isEqual` and must stay ahead of it.
                Playlist.beginComparison();
                // A list that is equal keeps its index as it is; otherwise the loaded list must be
                // the same playlist as the service's, or the method returns and the service keeps
                // its own list.
                if (!servicePlaylist.isEqual(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the current item is searched in the loaded
                    // list, first as an item, then by uri. If the service reports index 4 but its
                    // item is no longer at 4, and the loaded list has it at 5, the loaded list's
                    // current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed search gives -1, which fails isValidIndex and leaves the loaded
                    // list's index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's player state and is then handed over with a
                // zero start offset, also when the service had no list at all.
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 derives the active colour from the toolbar theme's text colour; any other
     * value is used as given. -1 has the same bits as opaque white (0xFFFFFFFF), so a white
     * argument also takes the theme branch. The inactive colour is then derived from the active
     * one through the toolbar theme's icon colour, or equals it when no toolbar theme is set.
     */
    private void applyColorTheme(final int activeTint) {
        if (activeTint == -1) {
            final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeTint = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeTint = activeTint;
        }
        this.inactiveTint = this.activeTint;
        final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeAttributes.getIconColor(ThemeAttributes.getThemedContext(this, toolbarTheme), this.activeTint);
        }
        // Play, pause, previous, next, the title and both times get the active tint; shuffle and
        // repeat get the inactive tint until updateShuffleIcon and updateRepeatIcon next run.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeTint);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeTint);
        }
    }

    /**
     * Checks run in order and each failure shows a long toast: external storage mounted, a
     * playlist, a valid item at index, not a live stream, and voice telephony when the type is
     * ringtone. Only then is SetRingtoneService started with the item, the playlist folder and the
     * type.
     */
    private void setAsMediaTone(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasVoiceTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up on first use and reused; a missing view is skipped without error.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves this screen's current index to index first, so the list and later play presses use it
     * even when playback does not start. Playback starts only when the adapter has an item at
     * index and the service is known; then the whole playlist is handed over and the play action
     * carries the index.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TRACK_INDEX", index);
            this.startService(intent);
            // updateSeekBar writes the title only when trackTitleView is null, so clearing it lets
            // the new track's title be shown.
            this.trackTitleView = null;
            // Binding with the play intent covers a service that was started but not yet bound;
            // once bound, the seek bar is refreshed right away.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are accepted, matching the types passed to
     * `setAsMediaTone`. Any other value throws.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * The text is stored before the view lookup, so onSaveInstanceState keeps it even without a
     * view.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell carrying the id, the persisted modes and the owner class,
     * stores it as the manager's current playlist, then asks the manager to fill it from the four
     * resource arrays and save the result to Audio219201_playlist.json. The refresh progress stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio219201_PlaylistManager.class);
        final Playlist.Builder playlistExpander = new Playlist.Builder(this);
        playlistExpander.id = "Audio219201/playlist_697608_495624_219201";
        playlistExpander.updateType = Playlist.UpdateType.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio219201_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219201_track_files);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219201_track_titles);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219201_track_descriptions);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219201_track_types);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME", "Audio219201_playlist.json");
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * Creates the adapter on first use and swaps the playlist in afterwards, then scrolls to the
     * row savePlaylistState stored in this activity's own preferences, 0 when nothing was stored.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219201));
            } else {
                final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending auto-start plays track 0 only when the service is stopped, or paused on a
            // different playlist; a playing service, or one paused on this playlist, is left
            // alone. The flag is cleared either way.
            if (this.pendingScrollRefresh && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.pendingScrollRefresh = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored. A stored name that
     * matches no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.torrodor.lagutaktuntuang.akubelummandi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row for refreshList to scroll back to, plus the playlist's
     * player state and current index. The layout manager's -1, given when no row is fully visible,
     * is stored as 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whatever its playing state;
     * it does not check that audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no write-settings grant is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Forces the label visible so a stop between ticks cannot leave it hidden; both the timer and
     * a looked-up label are needed.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing `TelephonyManager` counts as having telephony. Only
     * `PHONE_TYPE_NONE` counts as none. This hides the ringtone menu entry and blocks setting a
     * ringtone on devices without voice service.
     */
    private boolean hasVoiceTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view; with no menu yet, the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when there is one, and always drops a deferred request.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Puts the bar at 0 and the label at 0:00; the Stopped broadcast uses it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. The bar is enabled only
     * while the service holds this playlist. When the service is prepared, max comes from the
     * duration, the title is written if its view was cleared, position and duration are shown (-1
     * shows 0:00), and the progress runnable starts if playing; when unprepared the bar stays at
     * 0.
     */
    private void updateSeekBar() {
        if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on every call. Only user drags seek, and only while the
                // service holds this playlist; the label follows a drag whenever the service is
                // known.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The play and pause buttons are updated only in this branch, so a disabled bar
                // leaves them as they were.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write
     * Audio219201_playlist.json; the PLAYLIST_SAVED broadcast is not acted on.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.action.SAVE", null, this, Audio219201_PlaylistManager.class);
        intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.FILENAME", "Audio219201_playlist.json");
        Audio219201_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Redraws both icons from the persisted modes.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, so
     * onContextItemSelected recovers both from the MenuItem. Groups: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. A row without an item gets a generic header and no info
     * entry; an invalid position gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both its switch and voice telephony.
            if (this.ringtoneEnabled && this.hasVoiceTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. With access now granted and a complete pending request, the
     * chain continues to the storage step; without access the request is dropped. Only the current
     * grant is checked, not the result code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestPermissionsFor(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control strip. Play hands the whole playlist to the service and starts at the
     * playlist's current index, or 0 with no playlist; pause and stop only send their actions to
     * the service.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this playlist; otherwise
                // they only move this playlist's cursor and redraw the list, so a later play
                // starts from the new row.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    if (this.recyclerView.getAdapter() != null) {
                        this.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    if (this.recyclerView.getAdapter() != null) {
                        this.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // step.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 carries no row, so the item goes to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Tone groups 1 to 3: with write-settings access the request goes straight to the
            // storage step, otherwise through the system settings screen first. The group number
            // doubles as the pending type.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionsFor(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionsFor(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionsFor(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Share sends plain text built by getNowPlayingText for the row; the display-name
            // fallback applies only to an empty string.
            case 4: {
                if (this.shareEnabled) {
                    // The intent stays null when the playlist or item is missing, so nothing is
                    // started.
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.getNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ColorUtil.getDisplayName(this, this.defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Info starts by showing the progress dialog; onPrepareDialog reads gettingTrackItem
            // and launches the matching fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.gettingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Groups 11 to 19 are not added by onCreateItemContextMenu. 11 downloads the row's
            // cacheable, non-live track passing true as the last argument and 12 passes false;
            // without a cache binding the same request goes out as a DOWNLOAD intent with AUTOPLAY
            // set to match.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true);
                        } else {
                            final Intent serviceIntent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", true);
                            this.startService(serviceIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, false);
                        } else {
                            final Intent serviceIntent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // 13 cancels the row's download, and only while the cache service is bound.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // 14 and 15 both play the row.
            case 14: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // 16 pauses and 17 stops, but only when the row is the current track of the playlist
            // the service holds.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // 18 rewinds the row: for the service's current track it seeks to 0 and zeroes the
            // cached progress; for any other row it only zeroes the cached progress, which needs
            // the cache binding. The list is redrawn only when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                        positionReset = true;
                    } else {
                        positionReset = false;
                    }
                    if (positionReset && this.recyclerView.getAdapter() != null) {
                        this.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                break;
            }
            // 19 deletes the row's cached file, through the binding or a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(item.uri);
                        } else {
                            final Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every listed group reports handled, even when its guards did nothing.
        return true;
    }

    /**
     * Order matters: the controls are inflated before their views are looked up and wired, and the
     * saved state is read before choosing how to load the playlist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio219201_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // `View.NO_ID` lets the inflated controls keep the id from their own layout.
            // `onToolbarSwatchReady` looks them up by that id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // setHasFixedSize(true) above tells RecyclerView that adapter changes do not change its
        // own size.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ColorUtil.getThemeColor(this);
        }
        // This local, unlike the field, is true when a track info fetch was pending at save time;
        // the field says the info dialog itself was showing.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key must match the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restored text is shown at once, before the service reconnects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Refresh and expandable flags are restored so onCreateOptionsMenu can rebuild the
            // same menu.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingScrollRefresh = false;
        // With the manager idle, an expandable playlist is loaded from its saved file and a plain
        // one is built from the resource arrays and shown at once. With the manager busy, the
        // activity waits for its broadcast and only restores the refresh progress when it is
        // expanding.
        if (!Audio219201_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219201_track_types, R.array.Audio219201_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // The age limit is 0 when either track info state was saved, otherwise one day: 24
                // * 60 * 60 * 1000 = 86,400,000 ms.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 24L * 60L * 60L * 1000L;
                }
                loadPlaylist(maxAge);
            } else {
                final Playlist.Builder playlistExpander = new Playlist.Builder(this);
                playlistExpander.id = "Audio219201/playlist_697608_495624_219201";
                final Playlist.Builder resourceExpander = playlistExpander.loadFromResources(this, R.array.Audio219201_track_files, R.array.Audio219201_track_titles, R.array.Audio219201_track_descriptions, R.array.Audio219201_track_types);
                resourceExpander.updateType = Playlist.UpdateType.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // With a bundle the expandable flags were restored above; without one they are
            // recomputed.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219201_track_types, R.array.Audio219201_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio219201_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects theme-derived tints until onToolbarSwatchReady supplies a colour.
        this.applyColorTheme(-1);
    }

    /**
     * Android calls this once per managed dialog id and onPrepareDialog on every show. Id 2 is the
     * info dialog, whose view is kept in trackInfoView for onPrepareDialog; id 3 is the progress
     * dialog that starts a fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so the saved state no longer
                        // marks the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                        // fetch. With no task running, cancel leaves gettingTrackItem set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar or removed; the refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with an explicit icon, or removed entirely
        // when sharing is off.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink with the label left
     * visible.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        this.stopTimeBlink();
    }

    /**
     * Share prefers the service's now-playing text when it is prepared, skipping the no_track
     * placeholder, and appends the current item's web uri. Without a prepared service it uses this
     * playlist's current item, and an empty result falls back to the display-name text.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        switch (itemId) {
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ColorUtil.getDisplayName(this, this.defaultColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle items return false so the superclass also sees them; repeat items count as
            // handled only when a playlist exists.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Always just shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * Id 2 copies the saved texts into the info view; id 3 starts the background fetch for
     * gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section has a heading, a divider line and a text. All three are shown
            // together when the value is non-empty and hidden (`GONE`) together otherwise, so
            // no empty section leaves a gap.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // A null or empty title shows the track_has_no_title text.
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll restore runs only in the description branch and is posted so
                        // it happens after layout, when the ScrollView has content height to
                        // scroll through.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata through CacheCheckTask unless isNewBadHtml
            // rejects the uri, in which case the info is shown with empty metadata. Other items
            // read file info: assets through AssetInfoTask on an asset descriptor, everything else
            // through StreamInfoTask on the uri.
            final AudioItem gettingTrackItem = this.gettingTrackItem;
            if (gettingTrackItem != null) {
                if (gettingTrackItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(gettingTrackItem.uri)) {
                        this.gettingTrackItem = gettingTrackItem;
                        final Audio219201MetadataCallback metadataCallback = new Audio219201MetadataCallback(this, gettingTrackItem);
                        final CacheCheckTask cacheCheckTask = new CacheCheckTask(metadataCallback);
                        this.trackInfoTask = cacheCheckTask;
                        cacheCheckTask.execute(gettingTrackItem.uri);
                    } else {
                        this.showTrackInfo(gettingTrackItem, ShoutcastMetadata.empty());
                    }
                } else {
                    this.gettingTrackItem = gettingTrackItem;
                    final Audio219201TrackInfoCallback infoCallback = new Audio219201TrackInfoCallback(this, gettingTrackItem);
                    if (gettingTrackItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = gettingTrackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder. For example,
                            // folder "audio" with uri "a.mp3" opens "audio/a.mp3". A null or empty
                            // folder, or no playlist yet while it loads, uses the uri alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package; the catch clears the fetch state and
                            // posts Audio219201ShowItemInfo for the item.
                            assetInfoTask.execute(this.getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio219201ShowItemInfo(this, gettingTrackItem));
                            }
                        }
                    } else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(gettingTrackItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, an error runnable is posted instead.
                handler.post(new Audio219201TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the tone type from requestPermissionsFor. A grant sets the tone for the
     * stored row; a denial does nothing. The pending fields are cleared in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaTone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaTone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaTone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: ads are refreshed, an EXPANDED status re-runs
     * expandPlaylist and a SAVED status reloads with a one-day age limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refreshAds();
            final PlaylistStatus status = Audio219201_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog view
     * only while the info dialog is showing; otherwise none is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * playerType is refreshed first. The audio service is bound once per start cycle, the cache
     * service on each start, and receivers are registered only when not already held.
     * updateSeekBar runs last so the bar shows whatever is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService creates AudioCacheService if needed; onStop unbinds it.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerReceiver(this.audioReceiver = new AudioServiceReceiver(), intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter();
            intentFilter3.addAction("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerReceiver(this.ringtoneReceiver = new SetRingtoneReceiver(), intentFilter3);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter();
            intentFilter4.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerReceiver(this.playlistReceiver = new PlaylistManagerReceiver(), intentFilter4);
        }
        this.updateSeekBar();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; the cache sync is cancelled, the services unbound and the receivers unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio219201_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        this.unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these makes updateSeekBar and setTrackTitle look the views up again after a
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int textColor) {
        // -1 means no swatch color, and the controls keep their background. The tints are still
        // recomputed from `textColor`.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists delivered by the playlist manager service, which hands them over through
     * its static current-playlist slot rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only if
                // it exists and holds either no list or one that isSameAs the old local list.
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the persisted modes, is synced with the service, shown and
                // saved again, then handed to the service when syncService allows; the seek bar
                // and blink follow the service's state.
                final Playlist loaded = Audio219201_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without saving, since the expand request already
                // asks the manager to save; the refresh progress is hidden at the end.
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expanded = Audio219201_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if (!"com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torrodor.lagutaktuntuang.akubelummandi.Audio219201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached for ERROR broadcasts; PLAYLIST_SAVED needs no action. An ERROR_EXPANDING
                // status hides the refresh progress and other statuses are ignored; a status name
                // that is not a PlaylistStatus constant makes valueOf throw.
                final String statusString = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts, but only while the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.STATE");
                intent.getIntExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and a zeroed bar; Stopped resets the bar, shows play and
                // blanks the title unless it already reads no_track; Playing refreshes the bar,
                // which restarts the progress runnable; Paused shows play and starts the blink.
                // Each of these states stops or starts the blink to match.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(Audio219201.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so rows are rebound with the new
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the bar and label to the sent position, 0 when the extra is missing.
                    final int position = intent.getIntExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torrodor.lagutaktuntuang.akubelummandi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder; a non-empty one is
                // blanked while the service is Stopped and the title is not already the
                // placeholder, matching the Stopped branch.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(Audio219201.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio219201.this.getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.torrodor.lagutaktuntuang.akubelummandi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torrodor.lagutaktuntuang.akubelummandi.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no action here; an ERROR broadcast shows its message in the
                // title.
                final String errorMessage = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the caching settings and the service's playback on a
     * background thread. audio must be set before execute, since the task reads the playlist and
     * both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219201 audio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            // For each playlist track the cache knows: the persisted flag is cleared unless
            // caching is on and the file exists; a QUEUED track is downloaded when auto-download
            // is on; a PLAYING or STREAMING mark on anything but the service's current track
            // becomes STOPPED.
            if (this.audio.playlist != null && this.audio.audioCacheService != null) {
                final boolean keepCached = AutoSettings.isCachingEnabled();
                final boolean downloadQueued = AutoSettings.isAutoDownloadEnabled();
                if (this.audio.audioService != null) {
                    final boolean playingThis = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
                    // isCurrent only counts together with playingThis, so the value compared when
                    // another playlist plays affects no branch.
                    final AudioItem current = playingThis ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.audio.playlist.getCount();
                    changed = false;
                    // isCancelled is checked on each step, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameItem(current);
                            if (this.audio.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
                                if (cacheItem.persisted && !(keepCached && this.audio.isCachedFilePresent(uri))) {
                                    this.audio.audioCacheService.setPersisted(uri, false);
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                if (downloadQueued && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.audio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.audio.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, whether or not the cache already
                            // knew it.
                            if (playingThis && isCurrent) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.audio.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.audio.audioService.isPaused()) {
                                    this.audio.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the persisted flags are reconciled.
                    final int size = this.audio.playlist.getCount();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = this.audio.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.audio.audioCacheService.contains(uri) && this.audio.audioCacheService.getItem(uri).persisted
                                    && !(keepCached && this.audio.isCachedFilePresent(uri))) {
                                this.audio.audioCacheService.setPersisted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // changed tells onPostExecute whether any cache entry was modified.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object changed) {
            final Boolean result = (Boolean) changed;
            if (!this.isCancelled() && result && this.audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
