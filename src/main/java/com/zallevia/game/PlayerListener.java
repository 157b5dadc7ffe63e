package com.zallevia.game;

import com.zallevia.lib.Vect;

/**
 * Turn, shot and score callbacks; onShot carries the aim and whether the shot was valid.
 */
public interface PlayerListener {
	public void onPlayerTurn(Player player);
	
	public void onPlayerChange(Player oldP, Player newP);
	
	public void onShot(boolean valid, Vect aim);
	
	public void onPoints(int points);
}
