/*
 * Gives every screen a shared start-up and Up navigation. onCreate runs the subclass's
 * setContentView hook, then turns on the action bar's Up arrow when isParentReachable says so.
 * onOptionsItemSelected turns a tap on that arrow into a start of the first loadable class from
 * getParentClassNamesArray. onPostCreate runs after the subclass's onCreate and hands the toolbar
 * colour to onToolbarSwatchReady. The remaining protected methods are defaults that subclasses
 * override to change these paths.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content view, the action bar shows Up
 * when a parent screen is reachable, and the toolbar colours reach onToolbarSwatchReady once the
 * subclass has finished its onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's parent screen exists: true when a class that the activity's
	 * parent array names can be loaded.
	 */
	public static class ParentChecker {

		/**
		 * style names the navigation style asked for; every style here goes up the same way.
		 */
		public boolean isReachable(Activity activity, String style) {
			return parentClass(activity) != null;
		}
	}

	/**
	 * The first class that getParentClassNamesArray names and that exists, or null.
	 */
	static Class<?> parentClass(Activity activity) {
		// Only an AndromoActivity has a names array; any other Activity has no parent here.
		if (!(activity instanceof AndromoActivity))
			return null;
		String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					// The first name that loads wins, so order is preference: with names
					// {"x.Missing", "x.Main"} the first throws ClassNotFoundException and x.Main
					// is returned. The false argument loads the class without running its static
					// initialisers.
					return Class.forName(name, false, activity.getClassLoader());
				} catch (ClassNotFoundException e) {
					// Try the next name.
				}
			}
		}
		// Reached for a null or empty array, or when no name loads; the base's empty array always
		// ends here.
		return null;
	}

	/**
	 * The subclass's hook that sets its content view; onCreate calls it, so the subclass finds its
	 * views right after super.onCreate.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the action bar is looked up, so whatever the hook puts in the window is
		// there first.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is null when the theme has no action bar. The base's
		// isParentReachable returns false, so only subclasses that override it get the arrow.
		if (actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Runs after the subclass's onCreate, so views it inflated there (the music controls) are in
	 * place when onToolbarSwatchReady looks them up.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The action bar takes the theme's primary colour; -1 text colour means the toolbar theme's.
		onToolbarSwatchReady(isToolbarEnabled() ? ColorUtil.getThemeColor(this) : -1, -1);
	}

	/**
	 * Called once the toolbar's colours are known; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/**
	 * Up returns to the parent screen, reusing it when it is already on the back stack.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, parentClass(this));
			// CLEAR_TOP removes screens above an existing parent, and SINGLE_TOP hands that parent
			// the intent instead of recreating it; finish then drops this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by subclasses after they have inflated their own items. The flag asks for the base's
	 * own items, and the base has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		// inflater and addOwnItems are not used; the result is the platform's default.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Class names of the parent screens, first choice first.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected String getActivityTitleForAnalytics() {
		// A null title becomes the string "null".
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}
}
