/*
 * Per-game hook that turns raw text and game extra packages into display strings.
 */
package com.zallevia.mpclient.activity;

import android.content.Context;

import com.zallevia.mpclient.GameExtraPkg;

public abstract class ExtraTextProvider {
	public abstract String formatText(Context context, String untransformed);
	public abstract String formatExtra(Context context, GameExtraPkg extraPkg);
}
