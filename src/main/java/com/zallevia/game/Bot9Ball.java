/*
 * Computer opponent for nine-ball that always targets the lowest-numbered ball in balls. takeShot
 * and finishTurn follow the same status-driven flow as the eight-ball bot: placement on FOUL or
 * BREAK, aim search on AIM, then the shot at power 0.9. The aim search first looks for a pocket
 * shot on that ball and otherwise only tries to make contact with it.
 */
package com.zallevia.game;

import com.zallevia.lib.Vect;
import com.zallevia.log.MathUtil;
import com.zallevia.log.PoolLog;

import java.util.Random;

public class Bot9Ball extends Bot {
	private Ball white;
	private Vect aim = null;
	private boolean needsSpawn = false;
	
	private AimListener aimListener;
	
	private static final Vect[] POCKETS = new Vect[] { new Vect(4.2f, 4.2f), new Vect(30.099998f, 4.2f), new Vect(4.2f, 57.2f), new Vect(30.099998f, 57.2f), new Vect(4.2f, 30.7f), new Vect(30.099998f, 30.7f) };

	public Bot9Ball(Game game, Player player, Ball[] balls, Ball white, int difficulty, AimListener l) {
		super(game, balls, player, difficulty);

		this.white = white;
		this.aimListener = l;
		
		start();
	}
	
	private Vect findAim(boolean black8) {
		Vect bestAim = null;

		Ball target= pickLowestBall();
		Vect whiteMid = white.getMidPos();
		Vect targetMid = target.getMidPos();

		// Starts at 360, so any clear, safe pocket shot is accepted whatever its cut angle.
		float bestAngle = 360f;
		
		for (Vect pPos : POCKETS) {
			Vect hitToPocket = targetMid.sub(pPos);
			Vect contactPoint = hitToPocket.clone();
			contactPoint.normalize();
			contactPoint = targetMid.add(contactPoint.mul(2.2f));

			// find distance
			float distance = MathUtil.distance(whiteMid, targetMid);
			Vect whiteToHit = contactPoint.sub(whiteMid);

			if (whiteToHit.length() <= distance) {
				Vect hitToWhite = hitToPocket.clone().mul(-1);

				if (isSafeShot(white, target, whiteToHit))
					if (isPathClear(target, hitToWhite)) {
						float angle = Math.abs(hitToWhite.getAngleTo(whiteToHit));

						if (angle < bestAngle) {
							bestAngle = angle;
							bestAim = whiteToHit;
						}
					}
			}
		}
		
		Vect res = null;
		
		if (bestAim != null) {
			// perform errors on aim
			PoolLog.logDebug("Bot: found aim, " + target.bt + "angle: " + bestAngle + " v " + bestAim.x
					+ " " + bestAim.y);
			float err = aimError();
			PoolLog.logDebug("Bot9: alter bot aim by " + err);
			res = bestAim.alterAngle(err);
		} else {
			PoolLog.logDebug("Bot9: no aim found, now try to hit atleast");
		
			//special loop to find the angle or hit a ball
			float a = 0;
			// Sweeps rotations 0, -0.05, +0.10, -0.15 and so on around the straight line to the
			// target, stopping at the first safe one or at the first that misses.
			int sign = 1;
			while(true) {
				Vect v = target.getMidPos().sub(white.getMidPos());
				v = v.alterAngle(sign * a);
				if(!hitsTarget(white, target, v)) {
					PoolLog.logDebug("Bot9: cannot hit target ball");
					break;
				} else {
					if(isSafeShot(white, target, v)) {
						PoolLog.logDebug("Bot9: found angle to atleast hit " + target.bt);
						res = v;
						break;
					}
				}
				
				//set up for next loop
				a += .05f;
				sign *= -1;
			}
			
			// If the sweep finds no safe contact, the shot goes straight at the target centre.
			if(res == null)
				res = target.getMidPos().sub(white.getMidPos());
		}
		
		return res;
	}
	
	private void placeWhite(boolean black8) {
		Ball ball = pickLowestBall();
		
		Vect ballMid = ball.getMidPos();
				
		for (Vect pPos : POCKETS) {
			Vect hitToPocket = ballMid.sub(pPos);
			Vect contactPoint = hitToPocket.clone();
			contactPoint.normalize();
			// The cue spot is 2.75 units out along hitToPocket; the first pocket whose path is
			// clear and whose spot game.placeWhite accepts wins.
			contactPoint = ballMid.add(contactPoint.mul(2.75f));
			
			if (isPathClear(ball, hitToPocket.clone().mul(-1)) && game.placeWhite(contactPoint)) {
				PoolLog.logDebug("Bot9: found place to spawn white");
				return;
			}
		}
			
		Random rand = new Random();
		while (!stopRequested) {
			// Same 10–89 percent spread as the eight-ball bot; loops until placeWhite accepts or
			// the bot is stopped.
			int x = rand.nextInt(80) + 10;
			int y = rand.nextInt(80) + 10;

			if (game.placeWhite(new Vect((x / 100f) * 34.3f, (y / 100f) * 61.4f)))
				break;
		}
		
		PoolLog.logDebug("Bot9: using random spawn position");
	}
	
	// true if the cue ball moving along aim would touch the target ball
	private boolean hitsTarget(Ball cue, Ball target, Vect aim) {
		double distance = 2.2f;
		// Treats the target as stationary and asks for the times the centres are 2.2 apart; any
		// positive root counts as a hit, while NaN roots from a miss compare false.
		double[] vals = ContactSolver.solveContact(cue.getMidPos(), aim, target.getMidPos(),
				new Vect(0, 0), distance);
		
		if(vals[0] > 0 || vals[1] > 0) 
			return true;
		else
			return false;
	}

	private Ball pickLowestBall() {
		// Starts from balls[0] and keeps the first ball with the smallest bt.num; an empty array
		// throws.
		Ball lowestBall = balls[0];
		
		for(Ball b : balls) {
			if(b.bt.num < lowestBall.bt.num) 
				lowestBall = b;
		}
		
		return lowestBall;
	}
	
	@Override
	protected void takeShot() {
		boolean black8 = Table.isTeamAbsent(player.mTeam, balls);

		if (black8)
			PoolLog.logDebug("Bot: use black ball");

		switch (game.getTable().status) {
		case FOUL:
		case BREAK:
			// spawn white ball
			placeWhite(black8);
			needsSpawn = true;
			break;
		case AIM:
			aim = findAim(black8);
			
			if(!stopRequested)
				aimListener.onAim(aim, .8f);
			
			break;
		}
	}

	@Override
	protected void finishTurn() {
		// A placement turn hands the table back to AIM before the shot is played.
		if(needsSpawn) 
			game.getTable().setStatus(Table.TableStatus.AIM);
		
		if(aim != null) 
			game.makeMove(aim, .9f, new Vect(0,0));
	}
}
