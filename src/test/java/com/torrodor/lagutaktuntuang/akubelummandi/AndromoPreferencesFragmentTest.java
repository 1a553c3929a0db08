/*
 * Checks that the preferences fragment attaches, resumes and shows its list inside a plain
 * AppCompatActivity under Robolectric.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Hosts the preferences fragment in an activity with the app's AppCompat theme.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoPreferencesFragmentTest {

	@Test
	public void fragmentShowsInAnAppCompatActivity() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow runs the transaction at once, so the fragment is already resumed when the
		// asserts run.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isResumed());
		assertNotNull(fragment.getListView());
		// isShown also requires every ancestor to be visible and the view to be attached to a
		// window.
		assertTrue(fragment.getListView().isShown());
	}
}
