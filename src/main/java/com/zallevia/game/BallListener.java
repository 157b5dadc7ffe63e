package com.zallevia.game;

/**
 * Ball callbacks; a collision reports both balls, a hit only the first ball.
 */
public interface BallListener {
	public void onBallHit(Ball first);
	
	public void onBallCollision(Ball first, Ball other); 
	
	public void onBallPocketed(Ball first);
	
	public void onRoundEnd();
}
