/*
 * Lists the locally saved highscores for the billiard type picked in a dropdown. The list is
 * rebuilt from a fresh HighScoreSaver whenever a type is chosen and once after the activity is
 * created.
 */
package com.zallevia.pool.highscore;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zallevia.game.Game;
import com.zallevia.general.ChatAdapter;
import com.zallevia.pool.R;
import com.zallevia.pool.menu.DropdownButton;
import com.zallevia.pool.menu.DropdownListener;

public class HighscorePersonalFragment extends Fragment {

	private DropdownButton typeDropdown;
	private ListView listView;
	private ChatAdapter adapter;

	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity().getApplicationContext();

		View layout = inflater.inflate(R.layout.frag_highscore_personal,
				container, false);

		listView = (ListView) layout.findViewById(R.id.list);
		typeDropdown = (DropdownButton) layout.findViewById(R.id.drop_type);
		adapter = new ChatAdapter();
		adapter.setHeader(new HighscoreRow(context));
		listView.setAdapter(adapter);

		// The position argument is ignored; loadHighscores reads the selected index itself.
		typeDropdown.setListener(new DropdownListener() {

			@Override
			public void onItemSelected(DropdownButton item, int pos) {
				loadHighscores();
			}

		});

		String[] spinVals = context.getResources().getStringArray(
				R.array.spin_billardtype);
		// setItems selects index 0 without notifying the listener, so the first load comes from
		// onActivityCreated.
		typeDropdown.setItems(getActivity(), spinVals);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadHighscores();
	}

	synchronized final void loadHighscores() {
		Game.BillardType type;
		// Index 0 and any unexpected index give BALL8, 1 gives BALL9 and 2 gives MAKE15.
		switch (typeDropdown.getSelectedIndex()) {
		case 0:
			type = Game.BillardType.BALL8;
			break;
		case 1:
			type = Game.BillardType.BALL9;
			break;
		case 2:
			type = Game.BillardType.MAKE15;
			break;
		default:
			type = Game.BillardType.BALL8;
			break;
		}

		HighScoreSaver highScoreSaver = new HighScoreSaver(context, type);
		HighscoreEntry[] values = highScoreSaver.loadScores();

		// Rows are cleared and re-added from the loaded array, and refresh is called once after
		// the last row.
		adapter.clear();
		for (HighscoreEntry val : values) {
			adapter.addItem(new HighscoreRow(context,
					val.name, val.score));
		}
		adapter.refresh();

	}

}
