/*
 * Computer opponent for eight-ball that, each turn, either places the cue ball or picks a shot
 * direction based on the table status. takeShot places the white on FOUL or BREAK, or computes and
 * reports an aim on AIM, and stores its outcome in fields. finishTurn then uses those fields to
 * return the table to AIM after a placement and to play the stored aim. Once Table.isTeamAbsent
 * says the bot's team has no balls left, both searches consider only the black.
 */
package com.zallevia.game;

import com.zallevia.lib.Vect;
import com.zallevia.log.MathUtil;
import com.zallevia.log.PoolLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

public class Bot8Ball extends Bot {
	private final Ball white, black;
	private Vect aim = null;
	/**
	 * Set when the turn began with a cue-ball placement, so finishTurn moves the table to AIM
	 * before playing the shot.
	 */
	private boolean needsSpawn = false;
	
	private final AimListener aimListener;

	public Bot8Ball(Game game, Player player, Ball[] balls, Ball white, Ball black, int difficulty, AimListener l) {
		super(game, balls, player, difficulty);

		this.white = white;
		this.black = black;
		this.aimListener = l;
		
		PoolLog.logDebug("Bot8Ball: new, team " + this.player.mTeam + " balls " + balls.length);
		
		start();
	}

	private static final Vect[] POCKETS = new Vect[] { new Vect(4.2f, 4.2f), new Vect(30.099998f, 4.2f), new Vect(4.2f, 57.2f), new Vect(30.099998f, 57.2f), new Vect(4.2f, 30.7f), new Vect(30.099998f, 30.7f) };

	private Vect findAim(boolean black8) {
		Vect bestAim = null;

		Ball bestBall = null;

		float bestAngle = 90f;

		if (white == null)
			PoolLog.logError("Bot8Ball: white ball is null");
		if (black == null)
			PoolLog.logError("Bot8Ball: balls is null");
		
		Vect whiteMid = white.getMidPos();

		for (Ball ball : balls) {
			if (ball == white || (!black8 && ball == black) || (black8 && ball != black))
				continue;

			// Outside black mode, only balls of the bot's team qualify, or every ball while the
			// team is still null.
			if (black8 || player.mTeam == null || player.mTeam == ball.bt.getBallTeam()) {
				Vect midPos = ball.getMidPos();

				for (Vect pPos : POCKETS) {
					Vect hitToPocket = midPos.sub(pPos);
					Vect contactPoint = hitToPocket.clone();
					contactPoint.normalize();
					// The contact point sits 2.2 units from the ball centre along hitToPocket;
					// whiteToHit is the cue ball's path to it.
					contactPoint = midPos.add(contactPoint.mul(2.2f));

					// find distance
					float distance = MathUtil.distance(whiteMid, midPos);
					Vect whiteToHit = contactPoint.sub(whiteMid);
					boolean noErr = true;

					// Keeps only contact points no farther from the cue ball than the ball centre
					// is, so the cue approaches from the near side.
					if (whiteToHit.length() <= distance) {
						Vect hitToWhite = hitToPocket.clone().mul(-1);

						if (!isSafeShot(white, ball, whiteToHit))
							noErr = false;
						if (!isPathClear(ball, hitToWhite))
							noErr = false;

						if (noErr) {
							float angle = Math.abs(hitToWhite.getAngleTo(whiteToHit));

							// The smallest cut angle wins across all balls and pockets; starting
							// at 90 means an angle of 90 or more is never chosen.
							if (angle < bestAngle) {
								bestAngle = angle;
								bestAim = whiteToHit;
								bestBall = ball;
							}
						}
					}
				}

				// Checked once per eligible ball, so a stop keeps whatever best aim was found so
				// far.
				if (stopRequested) {
					break;
				}
			}
		}

		Vect res;

		if (bestAim != null) {
			// perform errors on aim
			PoolLog.logDebug("Bot: found aim, " + bestBall.bt + "angle: " + bestAngle + " v " + bestAim.x + " " + bestAim.y);
			float err = aimError();
			PoolLog.logDebug("Bot: alter bot aim by " + err);
			// Only a found pocket shot gets the aimError offset; the fallbacks below aim straight
			// at a ball centre.
			res = bestAim.alterAngle(err);
		} else {
			Ball target = null;
			if (black8) {
				target = black;
				PoolLog.logDebug("Bot: no aim found, straight hit B8");
			} else {
				target = pickTarget();
				PoolLog.logDebug("Bot: no aim found, use random (" + target.bt + ")");
			}

			if (target != null) {
				res = target.getMidPos().sub(whiteMid);
			} else {
				res = new Vect(1, 1);
				PoolLog.logDebug("Bot: ERROR - NO AIM TO USE FOUND!");
			}
		}
		return res;
	}

	private void placeWhite(boolean black8) {
		for (Ball ball : balls) {
			if ((black8 && ball.bt != Ball.BallType.B8) || (ball == white)
					|| (!black8 && ball == black) || (black8 && ball != black))
				continue;
			
			if(black8 || player.mTeam == null || player.mTeam == ball.bt.getBallTeam()) {
				Vect ballPos = ball.getMidPos();

				for(Vect p : POCKETS) {
					Vect ballToPocket = ballPos.sub(p);
					Vect spawnPos = ballToPocket.clone();
					spawnPos.normalize();
					// The cue spot is 2.75 units out along ballToPocket; the first spot with a
					// clear path that game.placeWhite accepts ends the method.
					spawnPos = ballPos.add(spawnPos.mul(2.75f));

					if (isPathClear(ball, ballToPocket.clone().mul(-1)) && game.placeWhite(spawnPos)) {
						PoolLog.logDebug("Bot: found place to spawn white");
						return;
					}
				}
			}
		}
		
		Random rand = new Random();
		while (!stopRequested) {
			// Picks 10–89 percent of each axis; e.g. x=10 gives 3.43. The loop ends only when
			// placeWhite accepts a spot or the bot is stopped.
			int x = rand.nextInt(80) + 10;
			int y = rand.nextInt(80) + 10;
			
			if(game.placeWhite(new Vect((x / 100f) * 34.3f, (y / 100f) * 61.4f))) {
				PoolLog.logDebug("Bot: using random spawn position");
				break;
			}
		}
	}

	private Ball pickTarget() {
		float dist = 10000;
		Ball best = null;

		Vect whiteMid = white.getMidPos();

		for (Ball ball : balls) {
			// Nearest ball of the bot's team by centre distance, excluding the black and the cue
			// ball; balls 10000 or more away are never picked.
			if (ball == black || ball == white || (player.mTeam != null && ball.bt.getBallTeam()!= player.mTeam))
				continue;
			
			float newDist = whiteMid.distanceTo(ball.getMidPos());
			if (newDist < dist) {
				dist = newDist;
				best = ball;
			}
		}

		// With no qualifying ball, falls back to a random ball from the whole array minus the
		// black.
		if (best == null) {
			// return random
			Vector<Ball> l = new Vector<Ball>(Arrays.asList(balls));
			l.remove(black);
			Collections.shuffle(l);
			best = l.firstElement();
		}

		return best;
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
			
			// A stopped bot skips the listener; the listener sees power 0.8, while finishTurn
			// plays the shot at 0.9.
			if(!stopRequested)
				aimListener.onAim(aim, .8f);
			
			break;
		}
	}

	@Override
	protected void finishTurn() {
		if(needsSpawn) 
			game.getTable().setStatus(Table.TableStatus.AIM);
		
		if(aim != null) 
			game.makeMove(aim, .9f, new Vect(0,0));
	}
}
