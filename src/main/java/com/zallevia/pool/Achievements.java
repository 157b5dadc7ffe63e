/*
 * Stores unlocked achievements as boolean flags in the "pref_achieve" shared preferences and lists
 * every achievement with its done state. unlock can be called from anywhere that has a Context and
 * a Handler: it writes the flag only the first time and posts a toast through the handler.
 * onCreate reads the same flags, builds one list row per enum constant in declaration order, and
 * hands the rows to a ListAdapter.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevia.general.ListAdapter;
import com.zallevia.general.ListItem;
import com.zallevia.log.PoolLog;

public class Achievements extends Activity {
	private ListView list;
	private ListAdapter<AchievementItem> adapter;
	private PoolContext context;

	public static void unlock(final Context context, Achiev achiev,
			Handler handler) {
		SharedPreferences pref = context.getSharedPreferences("pref_achieve",
				MODE_PRIVATE);
		// The key is the constant's name, since Achiev does not override toString. Renaming a
		// constant therefore orphans its stored flag.
		boolean unlocked = pref.getBoolean(achiev.toString(), false);
		// Once the flag is true, later calls do nothing, so the toast shows only on the first
		// unlock.
		if (!unlocked) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(achiev.toString(), true);
			edit.commit();
			// The toast is posted through the handler so it runs on that handler's thread,
			// whatever thread called unlock.
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, "Achievement completed!",
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Each constant carries an id, icon resource, text resource and hidden flag. Ids repeat (many
	 * are 1), so a constant's identity lies in its name, not its id.
	 */
	public static enum Achiev {
		GAMES_10(1, R.drawable.icon_games, R.string.achiev_games_10, false), GAMES_100(
				2, R.drawable.icon_games, R.string.achiev_games_100, false), GAMES_500(
				3, R.drawable.icon_games, R.string.achiev_games_500, false), BLACK_POCKET(
				4, R.drawable.icon, R.string.achiev_black, false), BLACK_BREAK(
				5, R.drawable.icon, R.string.achiev_black_break, false), BOT_BEAT(
				1, R.drawable.icon_bot, R.string.achiev_bot_win, false), GAME_WIN_10MIN(
				1, R.drawable.icon_win, R.string.achiev_game_10min, false), GAME_WIN_5MIN(
				1, R.drawable.icon_win, R.string.achiev_game_5min, false), GAME_WIN_1MIN(
				1, R.drawable.icon_win, R.string.achiev_game_1min, false), GAME_WIN_MP_8BALL(
				1, R.drawable.icon_8ball, R.string.achiev_game_mp_8ball_win,
				false), GAME_WIN_MP_9BALL(1, R.drawable.icon_9ball,
				R.string.achiev_game_mp_9ball_win, false), GAME_STRIKES_50(1,
				R.drawable.icon_clock, R.string.achiev_strikes_50, false), GAME_STRIKES_20(
				1, R.drawable.icon_clock, R.string.achiev_strikes_20, false), GAME_STRIKES_10(
				1, R.drawable.icon_clock, R.string.achiev_strikes_10, false), GAME_STRIKES_6(
				1, R.drawable.icon_clock, R.string.achiev_strikes_6, false), GAME_MP_RATING_50(
				1, R.drawable.icon_rating, R.string.achiev_rating_50, false), GAME_MP_RATING_150(
				1, R.drawable.icon_rating, R.string.achiev_rating_150, false), GAME_MP_RATING_300(
				1, R.drawable.icon_rating, R.string.achiev_rating_300, false), GAME_MP_RATING_555(
				1, R.drawable.icon_rating, R.string.achiev_rating_555, false), GAME_AFK(
				1, R.drawable.icon_sleep, R.string.achiev_afk, false), GAME_TIME_4TO5(
				1, R.drawable.icon_clock, R.string.achiev_time_4to5, false), GAME_APP_START(
				1, R.drawable.icon_clock, R.string.achiev_app_start, false), GAME_PLAY_CARL(
				1, R.drawable.icon_head, R.string.achiev_play_carl, false),
		GAME_BATTERY(1, R.drawable.icon_battery, R.string.achiev_battery, false),
		GAME_FEATURE_REQ(1, R.drawable.icon_sleep,
				R.string.achiev_feature_request, false),;

		public final int res_text;
		public final int res_img;
		public final boolean hidden;
		public final int id;

		Achiev(int id, int img, int txt, boolean hidden) {
			this.id = id;
			this.hidden = hidden;
			this.res_img = img;
			this.res_text = txt;
		}
	}

	/**
	 * A list row whose view exists only after bindView. Calling getView before then logs an error
	 * and returns null.
	 */
	private class AchievementItem implements ListItem {
		private long id;
		private String text;
		private View view;
		private boolean done;

		public AchievementItem(long id, String txt, boolean done) {
			this.id = id;
			this.text = txt;
			this.done = done;
		}

		/**
		 * Inflates a new row each call. Done rows get the finished mark; others get the unfinished
		 * background instead.
		 */
		public void bindView(Context context, int img) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listrow_achievement, null);
			((TextView) view.findViewById(R.id.txt_listrow_achiev_descr))
					.setText(text);
			((ImageView) view.findViewById(R.id.img_listrow_achiev_img))
					.setImageResource(img);
			if (done) {
				((ImageView) view.findViewById(R.id.img_listrow_achiev_done))
						.setImageResource(R.drawable.achiev_finished);
			} else {
				view.setBackgroundResource(R.drawable.bg_achieve_unfinished);
			}
		}

		@Override
		public long getId() {
			return id;
		}

		@Override
		public View getView() {
			if (view == null) {
				PoolLog.logError("AchieveItem: ERROR, layout is null");
			}
			return view;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achievements);
		context = (PoolContext) getApplicationContext();

		list = (ListView) findViewById(R.id.list_achiev);
		adapter = new ListAdapter<AchievementItem>(new Handler());
		list.setAdapter(adapter);

		SharedPreferences pref = context.getSharedPreferences("pref_achieve",
				MODE_PRIVATE);
		// Rows follow declaration order, so reordering constants reorders the list. The ids handed
		// to the adapter can repeat.
		for (Achiev a : Achiev.values()) {
			boolean done = pref.getBoolean(a.toString(), false);
			AchievementItem item = new AchievementItem(a.id, context
					.getResources().getString(a.res_text), done);
			item.bindView(context, a.res_img);
			adapter.addItem(item);
		}
		// One refresh after all rows are added, not one per row.
		adapter.postRefresh();
	}
}
