/*
 * Goes through the launcher the way a user would: it binds the real services, denies
 * write-settings, and starts the activity named by the manifest's launch intent. For each list
 * entry it clicks the entry and builds the screen from the intent the launcher started. It then
 * checks the screen's title and Up arrow, asks to set a track as ringtone so the permission dialog
 * appears and is cancelled, and presses Home to confirm that Up goes back to the launcher and
 * finishes the screen. The same launcher serves every pass, so each click's intent is read in turn
 * from its started-activity queue.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the manifest's launcher, opens each audio screen from its list, checks the screen's
 * title, its permission dialog and Up back to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Package prefix for the audio service's start action.
	 */
	private static final String P = "com.torrodor.lagutaktuntuang.akubelummandi.";
	private AudioService audioService;
	private AudioCacheService cacheService;

	@Test
	public void launcherOpensEachScreenAndUpReturns() {
		Application app = RuntimeEnvironment.getApplication();
		// The screens bind the real services, as the app does; the fields keep them alive.
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		// create runs each service's onCreate before its binder is taken.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
				new ComponentName(app, AudioService.class), audioService.onBind(start));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cacheService.onBind(null));
		// Write-settings is not granted.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Resolved from the manifest, so this checks which activity is declared as the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(DashboardLauncher.class.getName(), launch.getComponent().getClassName());
		DashboardLauncher launcher = Robolectric.buildActivity(DashboardLauncher.class, launch).setup().get();
		// The launcher's list is the first child of its content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		Class<?>[] screens = { Audio219197.class, Audio219201.class };
		int[] titles = { R.string.Audio219197_activity_title, R.string.Audio219201_activity_title };
		for (int i = 0; i < screens.length; i++) {
			// Entry titles and their order are checked against the title strings before each
			// click.
			assertEquals(app.getString(titles[i]), list.getAdapter().getItem(i));
			list.performItemClick(list.getChildAt(i), i, i);
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			// Built from the exact intent the launcher started, so any extras it set reach the
			// screen.
			AppCompatActivity screen = (AppCompatActivity) Robolectric
					.buildActivity(screens[i].asSubclass(AppCompatActivity.class), opened).setup().get();
			// Lets posted work, such as service binding callbacks, run before the action bar is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			ActionBar bar = screen.getSupportActionBar();
			assertEquals(app.getString(titles[i]), bar.getTitle().toString());
			assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

			// Set as ringtone (group 1) on track 0 without write-settings asks for it first.
			RoboMenuItem ringtone = new RoboMenuItem(0);
			ringtone.setGroupId(1);
			screen.onContextItemSelected(ringtone);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(app.getString(R.string.write_settings_permission_request),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			assertEquals(app.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals(app.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			// Cancel closes the dialog without asking for the permission, which leaves the screen
			// ready for the Up step.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

			// Home returns true, starts the launcher with CLEAR_TOP so the screen above it is
			// removed, and finishes the screen.
			assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			Intent up = shadowOf(screen).getNextStartedActivity();
			assertEquals(DashboardLauncher.class.getName(), up.getComponent().getClassName());
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(screen.isFinishing());
		}
	}
}
