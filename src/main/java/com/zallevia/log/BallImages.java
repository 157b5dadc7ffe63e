/*
 * Maps a ball type to an Android drawable resource id, in two parallel image sets, shaded and
 * without shadow. Both switches use the same numbering, so a type picks the same-numbered image
 * from either set.
 */
package com.zallevia.log;

import com.zallevia.game.Ball;
import com.zallevia.pool.R;

public class BallImages {

	public static int getBallDrawable(Ball.BallType type) {
		// Image 0000 is the result for any type not listed below; each listed Bn gets image n-1,
		// e.g. B2 gets 0001, and WHITE gets 0015. A null type makes the switch throw
		// NullPointerException.
		int ball = R.drawable.balls0000;
		switch (type) {
		case B2:
			ball = R.drawable.balls0001;
			break;
		case B3:
			ball = R.drawable.balls0002;
			break;
		case B4:
			ball = R.drawable.balls0003;
			break;
		case B5:
			ball = R.drawable.balls0004;
			break;
		case B6:
			ball = R.drawable.balls0005;
			break;
		case B7:
			ball = R.drawable.balls0006;
			break;
		case B8:
			ball = R.drawable.balls0007;
			break;
		case B9:
			ball = R.drawable.balls0008;
			break;
		case B10:
			ball = R.drawable.balls0009;
			break;
		case B11:
			ball = R.drawable.balls0010;
			break;
		case B12:
			ball = R.drawable.balls0011;
			break;
		case B13:
			ball = R.drawable.balls0012;
			break;
		case B14:
			ball = R.drawable.balls0013;
			break;
		case B15:
			ball = R.drawable.balls0014;
			break;
		case WHITE:
			ball = R.drawable.balls0015;
			break;
		}
		return ball;
	}

	public static int getNoShadowBallDrawable(Ball.BallType type) {
		// Same fallback and numbering as getBallDrawable, taken from the no-shadow set.
		int ball = R.drawable.balls_noshad0000;
		switch (type) {
		case B2:
			ball = R.drawable.balls_noshad0001;
			break;
		case B3:
			ball = R.drawable.balls_noshad0002;
			break;
		case B4:
			ball = R.drawable.balls_noshad0003;
			break;
		case B5:
			ball = R.drawable.balls_noshad0004;
			break;
		case B6:
			ball = R.drawable.balls_noshad0005;
			break;
		case B7:
			ball = R.drawable.balls_noshad0006;
			break;
		case B8:
			ball = R.drawable.balls_noshad0007;
			break;
		case B9:
			ball = R.drawable.balls_noshad0008;
			break;
		case B10:
			ball = R.drawable.balls_noshad0009;
			break;
		case B11:
			ball = R.drawable.balls_noshad0010;
			break;
		case B12:
			ball = R.drawable.balls_noshad0011;
			break;
		case B13:
			ball = R.drawable.balls_noshad0012;
			break;
		case B14:
			ball = R.drawable.balls_noshad0013;
			break;
		case B15:
			ball = R.drawable.balls_noshad0014;
			break;
		case WHITE:
			ball = R.drawable.balls_noshad0015;
			break;
		}
		return ball;
	}
}
