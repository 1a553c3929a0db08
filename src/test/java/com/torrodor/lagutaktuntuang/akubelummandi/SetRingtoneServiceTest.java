/*
 * Tests, under Robolectric, that context-menu groups 1 to 3 on both Audio219197 and Audio219201
 * start SetRingtoneService with the ringtone, notification or alarm type, and that the service
 * copies the asset into the matching public folder, makes it the default and broadcasts the
 * result. Other tests cover the permission dialog and the return from system settings, toasts for
 * live streams and unmounted storage, and the error broadcast for an unreadable asset. Before each
 * test, setUp binds the screens' services through a TrackInfoTest instance and mounts external
 * storage. select drives the menu, nextRingtoneStart pulls the next SetRingtoneService start, and
 * lastBroadcast reads the last broadcast action.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Context menu groups 1-3 on both screens, and the service that sets the sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra and action names are spelled as P plus a suffix, so every suffix used below must match
     * what the service and screens use.
     */
    private static final String P = "com.torrodor.lagutaktuntuang.akubelummandi.SetRingtoneService.";
    /**
     * TYPES and FOLDERS are indexed by group minus one, so group 1 is the ringtone in Ringtones,
     * group 2 the notification in Notifications and group 3 the alarm in Alarms; both arrays must
     * stay in menu-group order.
     */
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    private static final String[] FOLDERS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    /**
     * Only its bindServices is used here, which keeps the bound services alive; it does not run as
     * a test from this class.
     */
    private final TrackInfoTest services = new TrackInfoTest();
    private Application app;

    @Before
    public void setUp() {
        // The binders are registered before screens() builds any activity, so the screens' bind
        // calls find them.
        services.bindServices();
        app = RuntimeEnvironment.getApplication();
        // Mounted by default; liveStreamsAndMissingStorageGiveToasts unmounts it and mounts it
        // again inside its own loop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void eachGroupSetsItsSoundWithPermissionsGranted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Activity screen : screens()) {
            for (int group = 1; group <= 3; group++) {
                // Position 1 picks the second item of the screen's playlist.
                select(screen, group, 1);
                // The screens start other services too, which nextRingtoneStart skips; null here
                // would fail at the next line with a NullPointerException.
                Intent intent = nextRingtoneStart();
                int type = TYPES[group - 1];
                assertEquals(type, intent.getIntExtra(P + "RINGTONE_TYPE", 0));
                AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
                // handleIntent runs the service on the test thread, so the copy, the default-sound
                // write and the broadcast are all done when it returns.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
                // The default for the type is the MediaStore row of the copy in its public folder.
                Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), new String[] {
                        MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null);
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), FOLDERS[group - 1]), file.getParentFile());
                // Comparing sizes with the asset's descriptor length shows the copy is whole, not
                // that its bytes match.
                assertEquals(app.getAssets().openFd(item.uri).getLength(), file.length());
                // Columns 1 to 3 follow TYPES order, so only the flag at index group - 1 may be 1;
                // group 2, for example, expects 0, 1, 0.
                for (int i = 0; i < 3; i++)
                    assertEquals(i == group - 1 ? 1 : 0, row.getInt(i + 1));
                row.close();
                assertEquals(P + "RINGTONE_SET", lastBroadcast());
            }
        }
    }

    @Test
    public void withoutPermissionsTheScreensAskForThem() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        for (Activity screen : screens()) {
            // Set inside the loop because the previous screen's pass leaves the op MODE_ALLOWED
            // and the storage permission granted.
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Group 3 is the alarm, on the first playlist item.
            select(screen, 3, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.write_settings_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted, so the settings activity has been started before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // Allowed before the result is delivered, so the screen's check on return passes and
            // it moves on to ask for storage.
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // Request code 3 is passed back unchanged in onRequestPermissionsResult below.
            assertEquals(3, request.requestCode);
            // Nothing is started while the storage permission is still denied.
            assertNull(nextRingtoneStart());
            // Granted on the shadow first, so any permission check the screen makes in the
            // callback sees it.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
            assertEquals(RingtoneManager.TYPE_ALARM, nextRingtoneStart().getIntExtra(P + "RINGTONE_TYPE", 0));
        }
    }

    @Test
    public void liveStreamsAndMissingStorageGiveToasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Activity screen : screens()) {
            // The URI need not be reachable: the test expects a toast and no service start.
            select(screen, 1, TrackInfoTest.addStream(screen, "http://127.0.0.1:1/stream"));
            assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            // Group 2 on an ordinary asset item, so only the storage state makes it refuse.
            select(screen, 2, 0);
            assertEquals("No external storage to save the notification sound to.", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Neither refusal started SetRingtoneService.
            assertNull(nextRingtoneStart());
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        // Built by hand without a screen; the asset name is expected not to exist, and
        // AUDIO_FOLDER is empty.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        assertEquals(P + "ERROR", lastBroadcast());
        // The failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Fresh activities on every call, each taken through setup(), so no state carries over from an
     * earlier use.
     */
    private static Activity[] screens() {
        return new Activity[] { Robolectric.buildActivity(Audio219197.class).setup().get(),
                Robolectric.buildActivity(Audio219201.class).setup().get() };
    }

    private static void select(Activity screen, int group, int position) {
        // The position is passed as the item id, which the screens read as the playlist index; the
        // group id chooses the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // false means the screen did not handle the group.
        assertTrue(screen.onContextItemSelected(item));
    }

    /** The next start of SetRingtoneService, skipping the screens' other services; null if none. */
    private Intent nextRingtoneStart() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing has been broadcast, which fails the test.
        return sent.get(sent.size() - 1).getAction();
    }
}
