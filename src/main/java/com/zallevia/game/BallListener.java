package com.zallevia.game;

/**
 * Ball callbacks; a collision reports both balls, a pocketing or a first contact only one ball.
 */
public interface BallListener {
	public void onBallPocketed(Ball ball);
	
	public void onBallCollision(Ball first, Ball other); 
	
	public void onFirstContact(Ball ball);
	
	public void onRoundEnd();
}
