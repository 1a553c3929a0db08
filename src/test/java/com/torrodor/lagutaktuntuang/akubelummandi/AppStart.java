/*
 * Launches the app's launcher activity the way the system would, then prints the activity's title
 * and the texts of each list row. start finds the launcher through the package manager and builds
 * and shows that activity. findList then searches the view tree depth-first for the first
 * ListView, and texts gathers the text of every TextView in each row.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its host does: Robolectric creates the Application from the manifest,
 * then this starts the manifest's launcher activity and prints what that screen shows.
 * Run it with the README's start command; `mvn test` leaves it out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent, so the test follows whichever
		// activity the manifest names.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// visible() attaches the window, so the list can lay out and its adapter can build rows.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		System.out.println("Application: " + app.getClass().getName());
		System.out.println("Screen: " + activity.getTitle());
		ListView list = findList(activity.getWindow().getDecorView());
		// Requires the screen to contain a ListView, since findList returns null otherwise.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			// With no recycled view, getView builds a fresh row; a row holding TextViews A and B
			// prints as Row 1: A B.
			texts(adapter.getView(i, null, list), row);
			System.out.println("Row " + (i + 1) + ":" + row);
		}
	}

	/**
	 * Depth-first, returning the first ListView found in child order.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Puts a space before each text, which also separates the colon after the row number from the
	 * first text.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(' ').append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
