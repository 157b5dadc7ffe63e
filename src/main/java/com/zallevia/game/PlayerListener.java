package com.zallevia.game;

import com.zallevia.lib.Vect;

/**
 * Turn, aim and countdown callbacks; onAimChanged carries the aim and whether the shot was valid.
 */
public interface PlayerListener {
	public void onPlayerTurn(Player player);
	
	public void onPlayerChange(Player oldP, Player newP);
	
	public void onAimChanged(boolean valid, Vect aim);
	
	public void onSecondsLeft(int secondsLeft);
}
