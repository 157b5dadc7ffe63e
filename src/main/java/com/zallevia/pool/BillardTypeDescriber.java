/*
 * Turns a billiard type into its description text, either from a received extra package or from a
 * string that holds the type's integer code.
 */
package com.zallevia.pool;

import android.content.Context;

import com.zallevia.game.Game;
import com.zallevia.lib.PoolGameExtraPkg;
import com.zallevia.mpclient.GameExtraPkg;
import com.zallevia.mpclient.activity.ExtraTextProvider;

public class BillardTypeDescriber extends ExtraTextProvider {
	@Override
	public String formatExtra(Context callingAct, GameExtraPkg extra) {
		return ((PoolGameExtraPkg)extra).mBillardType.getDescr();
	}

	@Override
	public String formatText(Context callingAct, String extra) {
		// Integer.valueOf throws NumberFormatException when the string is not a number.
		return Game.BillardType.byInt(Integer.valueOf(extra)).getDescr();
	}
}
