/*
 * Animates a ball into a pocket on its own thread, which the constructor starts: 17 moves of
 * dir/17 at 40 ms intervals toward target, then a 17-step fade. isPocketAnimation keeps
 * TableRenderer drawing the pocketed ball until it ends.
 */
package com.zallevia.pool.gl;

import com.zallevia.game.Ball;
import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;

public class PocketAnimator extends Thread {

	private final Ball ball;
	private final Vect target;
	
	public PocketAnimator(Ball b, Vect target) {
		this.ball = b;
		this.target = target;
		
		start();
	}
	
	@Override
	public void run() {
		ball.isPocketAnimation = true;
		
		long time = 0;
		Vect dir = target.sub(ball.getMidPos());
		ball.setVelo(dir);
		
		PoolLog.logDebug("PA: animation to " + target + " dir " + dir);

		do {
			ball.moveBall(dir.mul(1f /17f));

			try {
				Thread.sleep(40L);
			} catch (Exception e) {}
			
			time ++;
		} while (time < 17);
		ball.setZeroVelo();
		
		time = 0;
		do {
			// time runs 0 to 16, so opacity goes 1, 16/17 … 1/17 and never reaches 0.
			ball.opacity = 1f - (float)time / 17f;
			
			try {
				Thread.sleep(40L);
			} catch (Exception e) {}
			time ++;
		} while (time < 17);
		
		ball.isPocketAnimation = false;
	}
}
