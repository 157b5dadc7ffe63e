/*
 * Lists the device's locally stored top scores for the billiard type chosen in a dropdown. Each
 * load reads up to 30 entries through PersonalScoreStore, then replaces the adapter's rows with
 * PersonalScoreRow items. The first load happens in onActivityCreated, and later loads happen on
 * every dropdown selection.
 */
package com.zallevia.pool.highscore;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zallevia.game.Game;
import com.zallevia.general.ListAdapter;
import com.zallevia.menu.DropdownButton;
import com.zallevia.menu.DropdownListener;
import com.zallevia.pool.R;

public class PersonalHighscoreFragment extends Fragment {

	private Context context;
	private ListView listView;
	private DropdownButton typeDropdown;
	private ListAdapter<PersonalScoreRow> scoreAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		this.context = getActivity()
				.getApplicationContext();

		View view = inflater.inflate(R.layout.frag_highscore_personal,
				container, false);

		listView = (ListView) view.findViewById(R.id.list);
		typeDropdown = (DropdownButton) view
				.findViewById(R.id.drop_type);

		scoreAdapter = new ListAdapter<PersonalScoreRow>(
				new Handler());
		// The default item is built with the empty-row constructor, so it uses the empty layout
		// and has no date or score.
		scoreAdapter.setDefaultItem(new PersonalScoreRow(context));
		listView.setAdapter(scoreAdapter);

		// The listener is attached before the values are set, and any selection reloads the whole
		// list.
		typeDropdown
				.setDropdownListener(new DropdownListener() {

					@Override
					public void onDropdownSelected(
							DropdownButton dropdown, int index) {
						loadScores();
					}
				});
		typeDropdown.setValues(getActivity(),
				context.getResources().getStringArray(R.array.spin_billardtype));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load runs here, after onCreateView has created the dropdown and the adapter.
		loadScores();
	}

	/**
	 * Synchronized because both the dropdown callback and onActivityCreated call this. Each clear-and-refill of
	 * the adapter runs to completion before the next.
	 */
	private synchronized void loadScores() {

		// Positions other than 0 to 2 fall back to BALL8.
		Game.BillardType type = Game.BillardType.BALL8;
		switch (typeDropdown.getSelectedItemPosition()) {
		case 0:
			type = Game.BillardType.BALL8;
			break;
		case 1:
			type = Game.BillardType.BALL9;
			break;
		case 2:
			type = Game.BillardType.MAKE15;
			break;
		}

		// A new store is made on each call, so each load reads the preferences file for that type.
		PersonalScoreStore scoreStore = new PersonalScoreStore(
				context, type);

		PersonalScoreStore.ScoreEntry[] entries = scoreStore.topScores(30);

		// The adapter is cleared before refilling so that repeated loads do not stack duplicate
		// rows. postRefresh runs once, after all rows are added.
		scoreAdapter.clearItems();

		for (PersonalScoreStore.ScoreEntry entry : entries) {
			PersonalScoreRow scoreRow = new PersonalScoreRow(
					context, entry.timestamp,
					entry.score);
			scoreAdapter.addItem(scoreRow);
		}
		scoreAdapter.postRefresh();
	}
}
