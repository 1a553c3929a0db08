/*
 * Copies one audio item, taken from the app's assets or from a URL, into public external storage
 * and registers it in MediaStore as a ringtone, notification or alarm sound, then makes it the
 * default for that type. onHandleIntent reads the three extras and opens the source stream. It
 * then inserts the MediaStore row, through RELATIVE_PATH from Q on and through a file path before,
 * copies the bytes and sets the default. Every failure lands in one catch, so a caller only ever
 * receives RINGTONE_SET or ERROR.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the matching
 * public folder of external storage, adds it to MediaStore's audio table flagged for that use and
 * makes it the default for that RingtoneManager type. Broadcasts RINGTONE_SET, or ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so any exception thrown before the assignment to RINGTONE_SET leaves
        // the failure broadcast in place.
        String result = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // Any type other than TYPE_ALARM or TYPE_NOTIFICATION, including a missing extra, goes
            // to the ringtones folder.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment of the item's uri, for example song.mp3 for
            // sounds/song.mp3; it names the copied file and drives the MIME guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Asset uris are relative to the assets folder, optionally under AUDIO_FOLDER: folder
            // tones and uri a.mp3 open tones/a.mp3, while a null or empty folder opens a.mp3.
            InputStream in = item.isAsset()
                    ? getAssets().open((folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            try {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // guessContentTypeFromName works from the extension and gives null for one it does
                // not know.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // Exactly one of the three flags is true, the one matching the type.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri uri;
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore itself places the file in that public folder and opens it for writing.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = resolver.openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is not checked; a folder that is still missing surfaces
                    // as an exception from FileOutputStream, which ends in ERROR.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // The row is inserted before any bytes are written, with DATA pointing at the
                    // path about to be filled.
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    out = new FileOutputStream(file);
                }
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, and the > 0 test stops the loop
                    // there.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Closed before the default is set, so every byte is written by the time the
                    // sound is chosen.
                    out.close();
                }
                // Runs only after the copy has succeeded; an exception here also ends in ERROR,
                // with the row and file already in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // Closed on every path once opened, including when the insert or the copy fails.
                in.close();
            }
            result = RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent on every path, because the catch swallows the exception.
        sendBroadcast(new Intent(result));
    }
}
