/*
 * Keeps personal scores in one SharedPreferences file per billiard type. Each key is a timestamp
 * written as a decimal string, and each value is the int score. saveScore writes one entry and
 * also increments a game counter kept in a separate preferences file. topScores reads every entry,
 * sorts it with ScoreEntry's ordering, and returns at most the requested number of entries, best
 * first.
 */
package com.zallevia.pool.highscore;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallevia.game.Game;
import com.zallevia.log.PoolLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class PersonalScoreStore {

	private static final long[] DEFAULT_IDS = new long[] { -7, -6, -5 };

	private Context context;
	private SharedPreferences scorePrefs;
	private SharedPreferences mpPrefs;

	public PersonalScoreStore(Context context, Game.BillardType billardType) {
		this.context = context;
		mpPrefs = context.getSharedPreferences(
				"prefs_mp", Context.MODE_PRIVATE);
		// The file name ends in billardType.toInt(), so each type has its own score set.
		scorePrefs = context.getSharedPreferences("pref_hc_score"
				+ billardType.toInt(), Context.MODE_PRIVATE);
	}

	private ScoreEntry[] loadEntries() {
		Map<String, ?> scoreMap = scorePrefs.getAll();
		Set<String> keySet = scoreMap.keySet();

		ArrayList<ScoreEntry> list = new ArrayList<ScoreEntry>();

		int score = 0;
		long time = 0;

		for (String key : keySet) {
			// A value that is not an Integer is read as score 0. Each key must parse as a long, or
			// Long.valueOf throws NumberFormatException.
			if (scoreMap.get(key) instanceof Integer) {
				score = (Integer) scoreMap.get(key);
			} else {
				score = 0;
			}

			time = Long.valueOf(key);

			ScoreEntry entry = new ScoreEntry(time, score);
			list.add(entry);
		}

		ScoreEntry[] array = new ScoreEntry[list.size()];
		array = list.toArray(array);

		return array;
	}

	public static class ScoreEntry implements Comparable {
		public final long timestamp;
		public final long score;

		public ScoreEntry(long timestamp, long score) {
			this.timestamp = timestamp;
			this.score = score;
		}

		/**
		 *
		 * @param entry
		 * @return 1 if this entry is greater than the given ScoreEntry and -1
		 *         otherwise; equal scores are ordered by timestamp.
		 */
		public int compareByScore(ScoreEntry entry) {
			// It never returns 0: two entries with equal score and equal timestamp compare as -1.
			if (entry.score == score) {
				return (timestamp <= entry.timestamp ? -1 : 1);
			} else {
				return (score <= entry.score ? -1 : 1);
			}
		}

		@Override
		public int compareTo(Object arg) {
			return compareByScore((ScoreEntry) arg);
		}

		@Override
		public String toString() {
			return "ScoreEntry (" + score + ", "
					+ timestamp + ")";
		}
	}

	/**
	 * Saving again with the same timestamp overwrites that entry. Each call adds 1 to game_count
	 * in "prefs_mp", committed separately from the score.
	 */
	public void saveScore(long timestamp, int score) {
		SharedPreferences.Editor editor = scorePrefs
				.edit();
		editor.putInt("" + timestamp, score);
		editor.commit();

		editor = mpPrefs.edit();
		editor.putInt("game_count", mpPrefs.getInt(
				"game_count", 0) + 1);

		editor.commit();
	}

	public ScoreEntry[] topScores(int cnt) {

		// only keep the best cnt entries
		ArrayList<ScoreEntry> list = new ArrayList<ScoreEntry>();
		ScoreEntry[] entries = loadEntries();
		for (ScoreEntry entry : entries) {
			list.add(entry);
		}
		// Sorting ascending and then reversing puts the highest score first, and among equal
		// scores the later timestamp first. For example (50,t1),(70,t3),(50,t2) sorts to
		// (50,t1),(50,t2),(70,t3) and reverses to (70,t3),(50,t2),(50,t1).
		Collections.sort(list);
		Collections.reverse(list);

		PoolLog.logDebug("HcHandler: loaded " + list.size()
				+ " scores");

		// With 40 stored entries and cnt 30, only the first 30 of the sorted list are copied. With
		// cnt at or above the size, the whole list is returned.
		if (list.size() > cnt) {
			entries = new ScoreEntry[cnt];
			for (int i = 0; i < cnt; i++) {
				entries[i] = list.get(i);
			}
		} else {
			entries = new ScoreEntry[list.size()];
			list.toArray(entries);
		}
		return entries;
	}
}
