/*
 * A list row for one personal score, either a date and score row or an empty placeholder row. Each
 * constructor inflates its layout once, fills the text at that point, and keeps the view for
 * getView. The id field holds the entry's timestamp.
 */
package com.zallevia.pool.highscore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zallevia.general.ListItem;
import com.zallevia.general.TimeFormat;
import com.zallevia.pool.R;

public class PersonalScoreRow implements ListItem {

	private final long id;
	private final long score;
	private View view;
	private TextView dateView;
	private TextView scoreView;

	/**
	 * Placeholder row with id and score set to 0. The text views stay null because the empty
	 * layout is not searched.
	 */
	public PersonalScoreRow(Context context) {
		id = 0;
		score = 0;

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(R.layout.listrow_highscore_personal_empty, null);
	}

	public PersonalScoreRow(Context context, long id, long score) {
		this.id = id;
		this.score = score;

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(R.layout.listrow_highscore_personal, null);

		dateView = (TextView) view.findViewById(R.id.txt_date);
		scoreView = (TextView) view.findViewById(R.id.txt_score);

		// The id is the entry timestamp and is shown as a date using the short month names from
		// resources.
		dateView.setText(TimeFormat.formatDateWithMonth(this.id, context
				.getResources().getStringArray(R.array.arr_month_names_short)));
		scoreView.setText(score + "");
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public View getView() {
		return view;
	}
}
