/*
 * Builds its list in code rather than from a layout: each title resource is resolved to a string
 * and shown in a ListView, and a tap starts the screen at the same position.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start screen: lists the audio screens by their titles and opens the one tapped.
 */
public class DashboardLauncher extends ActionBarListDashboardActivity {

	/**
	 * SCREENS and TITLES are parallel: entry i of one belongs to entry i of the other, so both
	 * must keep the same order and length.
	 */
	private static final Class<?>[] SCREENS = { Audio219197.class, Audio219201.class };
	private static final int[] TITLES = { R.string.Audio219197_activity_title, R.string.Audio219201_activity_title };

	@Override
	protected void setContentView() {
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(TITLES[i]);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the row index, which matches SCREENS because the adapter's rows come from
		// TITLES in the same order.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
