package com.zallevia.game;

import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;

import java.util.Random;

/**
 * One computer-controlled turn run on its own thread. Subclasses supply takeShot and finishTurn,
 * and run fixes their order.
 */
public abstract class Bot extends Thread {
	
	public volatile boolean stopRequested = false;
	
	public final Game game;
	public final Player player; //calling player	
	public final Ball[] balls; //world state
	public final int strength;

	public Bot(Game game, Ball[] balls, Player player, int strength) {
		this.game = game;
		this.player = player;
		this.balls = balls;
		this.strength = strength;
		PoolLog.logDebug("Bot: new, strength " + strength + ", balls " + this.balls.length);
		setName("pool-bot");
	}
	
	protected abstract void takeShot(); 
	
	/**
	 * checks that no other ball, not farther from hit than target is, lies on the path of hit along dir
	 * @param hit
	 * @param target
	 * @param dir
	 * @return true if the path is free
	 */
	public boolean isSafeShot(Ball hit, Ball target, Vect dir) {
		Vect hitc = hit.getMidPos(), targetc = target.getMidPos();
		float originaldis = hitc.distanceTo(targetc);		
		
		for(Ball i : balls) {
			if(i == hit || i == target) {
				continue;
			}
			Vect ballc = i.getMidPos();
			if(ballc.distanceTo(hitc) > originaldis) {
				continue;
			}
			
			double solution[] = ContactSolver.solveContact(hitc, dir, ballc, new Vect(0, 0), 2.2f);	
			if(solution[0] > 0 || solution[1] > 0) {
				return false;
			}
		}	
		return true;
	}
	
	/**
	 * Unlike isSafeShot, every other ball is tested, whatever its distance.
	 */
	public boolean isPathClear(Ball ball, Vect dir) {
		double solution[];
		Vect ballMid = ball.getMidPos();
		
		for(Ball i : balls) {
			if(i == ball) {
				continue;
			}
			
			solution = ContactSolver.solveContact(ballMid, dir, i.getMidPos(), new Vect(0, 0), 2.2f);	
			if(solution[0] > 0 || solution[1] > 0) {
				return false;
			}
		}
		return true;
	}
	
	protected abstract void finishTurn();
	
	/**
	 * Strength 1 gives an offset from -5.0 to 4.95, and strength 2 from about -1.82 to 1.8. Any
	 * other strength gives 0.
	 */
	public float aimError() {
		float deg = 0;
		switch(strength) {
			case 1: 
				deg = (float)(new Random().nextInt(200) - 100) / 20;
				break;
			case 2: 
				deg = (float)(new Random().nextInt(200) - 100) / 55;
				break;
		}
		return deg;
	}
	
	public void requestStop() {
		stopRequested = true;
	}
	
	public final void run() {
		// Only one bot may be set on the game. A second one returns without shooting and
		// without finishTurn.
		if(game.getBot() != null) {
			PoolLog.logError("Bot: game already has running bot, abort start!");
			return;
		}
		game.setBot(this);
		takeShot();	
		
		try {
			// The one-second pause comes after the shot and before the turn is handed back. An
			// interrupt only shortens it.
			Thread.sleep(1000);
		} catch(Exception ex) { }
		
		
		// Cleared before finishTurn, so a bot started from there is not refused by the check
		// above. A stopped bot does not finish its turn.
		game.setBot(null);
		if(!stopRequested)
			finishTurn();
		
	}

}
