/*
 * Operations a table view offers to the game side: it is given the game and balls, exposes and
 * adjusts the aim, switches cue, break-line and placement drawing, sets shot strength and
 * sensitivity, enables touch and controls drawing.
 */
package com.zallevia.pool.gameview;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.lib.Vect;

public interface TableController {

	public void stopDrawing();
	public Vect getAim();
	public void setAim(Vect aimVector);
	public void setBalls(Ball[] balls);
	public void adjustAim(float angle);
	
	public void resumeView();
	public void pauseView();
	public void setCurrShootFact(float currShootFact);
	public void setDrawCue(boolean drawCue);
	public void setDrawBreak(boolean drawBreak);
	public void setDirectAim(boolean directAim);
	public void setDrawPlaceWhiteArrows(boolean draw);
	public void setGame(Game game);
	
    /**
     * enable or disable touch input
     * @param enabled
     */
	public void setTouchEnabled(boolean enabled);
	public void setSensitivity(float sens);
	
}
