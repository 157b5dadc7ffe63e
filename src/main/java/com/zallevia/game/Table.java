/*
 * Holds the balls, cushion segments and pocket outlines of one table, runs each shot on a
 * WorldThread and judges the result afterwards. shoot gives the white ball its velocity and spin,
 * clears the per-shot state (pocketedBalls, firstContactBall), sets MOTION and starts a
 * WorldThread that receives this table as its BallListener. The onFirstContact, onBallPocketed and
 * onBallCollision callbacks record the shot or pass it on to the TableListeners. onRoundEnd picks
 * the resolver for the game type, which sets fouls, turn, winner and score and ends with
 * setStatus, which tells every listener of the change.
 */
package com.zallevia.game;

import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class Table implements BallListener {

	/**
	 * Pocket centres in table units, passed to every WorldThread started by startSimulation.
	 */
	public static final Vect pocketPositions[] = new Vect[] {
		new Vect(2.7f, 2.7f),
		new Vect(31.599998f, 2.7f),
		
		new Vect(2.1f, 30.7f),
		new Vect(32.2f, 30.7f),
		
		new Vect(2.7f, 58.7f),
		new Vect(31.599998f, 58.7f)
	};
	
	/**
	 * Assigned only in setBalls from the ball types; if a type is missing from the array, the
	 * field keeps its earlier value, which starts as null.
	 */
	public Ball eightBall;
	public Ball whiteBall;
	public Ball nineBall;
	
	/**
	 * Holds the thread of the last shot so stopSimulation can reach it; resolveEightBall sets it
	 * back to null.
	 */
	private WorldThread worldThread = null;
	/**
	 * A copy-on-write list, so each notify loop walks a snapshot and a listener may add or remove
	 * listeners during a callback without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList <TableListener> listeners = new CopyOnWriteArrayList <TableListener> ();
	
	/**
	 * Writing this field directly skips the listener notification that setStatus sends.
	 */
	public TableStatus status = TableStatus.LOADING;
	
	private Player player = null;
	public Ball[] balls = null;
	public Vector <Ball> ballHistory = new Vector <Ball> ();
	/**
	 * Balls pocketed during the current shot only; shoot empties it, and the resolvers read it to
	 * score the shot and decide the turn.
	 */
	public Vector <Ball> pocketedBalls = new Vector <Ball> ();
	
	/**
	 * First ball touched in the current shot; it stays null when nothing was hit, which both the
	 * eight-ball and nine-ball resolvers count as a foul.
	 */
	private Ball firstContactBall = null;
	private Game game;
	
	public enum TableStatus implements Serializable {
		LOADING, //loading ball objects
		AIM, //aim in progress
		BREAK, //break shot in progress
		FOUL, //foul committed, white ball may be placed
		MOTION, //balls alive
		ENDED, //end of rack
		CALL_POCKET
	}
	
	/**
	 * Used by canPlaceWhite to keep a placed white ball at least 1.1 units from any pocket
	 * outline.
	 */
	public final Polyline[] pockets;
	public LineSegment[] cushions;

	public Table(Game game, Ball[] balls) {
		this.game = game;
		// Runs before the geometry is built so that whiteBall, eightBall and nineBall are known
		// from the start.
		setBalls(balls);
		
		cushions = new LineSegment[] {
				new LineSegment(new Vect(3.0f, 5.65f), new Vect(-1.8f, -1.8f), new Vect(1.8f, -1.8f)),					
				new LineSegment(new Vect(3.0f, 5.65f), new Vect(0, 22.6f), new Vect(1, 0) ),
				new LineSegment(new Vect(3.0f, 28.25f), new Vect(-1.8f, 0.8f), new Vect(0.8f, 1.8f)),
				new LineSegment(new Vect(3.0f, 55.7f), new Vect(-1.8f, 1.8f), new Vect(1, 1)),
				new LineSegment(new Vect(3.0f, 33.1f), new Vect(0, 22.6f), new Vect(1, 0)),
				new LineSegment(new Vect(3.0f, 33.1f), new Vect(-1.8f, -0.8f), new Vect(0.8f, -1.8f)),
						
				new LineSegment(new Vect(5.65f,3.0f), new Vect(-1.8f, -1.8f), new Vect(-1.8f, 1.8f)),
				new LineSegment(new Vect(5.65f,3.0f), new Vect(23,0), new Vect(0, 1)),
				new LineSegment(new Vect(28.65f,3.0f), new Vect(1.8f, -1.8f), new Vect(1.8f, 1.8f)),
				
				new LineSegment(new Vect(5.65f,58.4f), new Vect(-1.8f, 1.8f), new Vect(-1.8f, -1.8f)),
				new LineSegment(new Vect(5.65f,58.4f), new Vect(23,0), new Vect(0, -1)),
				new LineSegment(new Vect(28.65f,58.4f), new Vect(1.8f, 1.8f), new Vect(1.8f, -1.8f)),
				
				new LineSegment(new Vect(31.3f, 5.65f), new Vect(1.8f, -1.8f), new Vect(-1.8f, -1.8f)),					
				new LineSegment(new Vect(31.3f, 5.65f), new Vect(0, 22.6f), new Vect(-1, 0)),
				new LineSegment(new Vect(31.3f, 28.25f), new Vect(1.8f, 0.8f), new Vect(-0.8f, 1.8f)),
				new LineSegment(new Vect(31.3f, 33.1f), new Vect(1.8f, -0.8f), new Vect(-0.8f, -1.8f)),
				
				new LineSegment(new Vect(31.3f, 33.1f), new Vect(0, 22.6f), new Vect(-1, 0)),
				new LineSegment(new Vect(31.3f, 55.7f), new Vect(1.8f, 1.8f), new Vect(-1.8f, 1.8f))
				
		};
		pockets = new Polyline[] {
				new Polyline(new Vect(0.6f, 3.05f), new Vect[] {
						new Vect(0, 0),
						new Vect(1.5f, 1.2f),
						new Vect(2.4f, 2.6f),
						new Vect(2.4f, 25.2f),
						new Vect(1.5f, 25.9f),
						new Vect(0f, 26.5f)			
				}),
				new Polyline(new Vect(0.6f, 31.8f), new Vect[] {
						new Vect(0, 0),
						new Vect(1.5f, 0.6f),
						new Vect(2.4f, 1.3f),
						new Vect(2.4f, 23.9f),
						new Vect(1.5f, 25.3f),
						new Vect(0f, 26.5f)			
				}),
				new Polyline(new Vect(31.3f, 3.05f), new Vect[] {
						new Vect(2.4f, 0),
						new Vect(0.9f, 1.2f),
						new Vect(0, 2.6f),
						new Vect(0, 25.2f),
						new Vect(0.9f, 25.9f),
						new Vect(2.4f, 26.5f)				
				}),
				new Polyline(new Vect(31.3f, 31.8f), new Vect[] {
						new Vect(2.4f, 0),
						new Vect(0.9f, 0.6f),
						new Vect(0, 1.3f),
						new Vect(0, 23.9f),
						new Vect(0.9f, 25.3f),
						new Vect(2.4f, 26.5f)				
				}),
				new Polyline(new Vect(3.05f, 0.6f), new Vect[] {
						new Vect(0, 0),
						new Vect(1.2f, 1.5f),
						new Vect(2.6f, 2.4f),
						new Vect(25.6f, 2.4f),
						new Vect(27.0f, 1.5f),
						new Vect(28.2f, 0)			
				}),
				new Polyline(new Vect(3.05f, 58.4f), new Vect[] {
						new Vect(0, 2.4f),
						new Vect(1.2f, 0.9f),
						new Vect(2.6f, 0),
						new Vect(25.6f, 0),
						new Vect(27.0f, 0.9f),
						new Vect(28.2f, 2.4f)			
				})			
		};
		
	}
	
	/**
	 * Returns false when team is null, so a player without a group never counts as cleared;
	 * otherwise true unless some ball of that team is in args. Example: team FULL with args
	 * holding only HALF balls gives true. Null balls or types are logged and skipped.
	 */
	static public boolean isTeamAbsent(Game.Team team, Ball args[]) {
		boolean ret = false;
		if(team != null) {
			ret = true;
			for(Ball i : args) {
				if(i == null || i.bt == null) {
					PoolLog.logError("Table: ball or balltype is null!");
					continue;
				}
				if(i.bt.getBallTeam() == team) {
					return false;
				}
				
			}
		}
		return ret;		
	}
	
	public void stopSimulation() {
		// Does nothing before the first shot, when no thread exists yet.
		if(worldThread != null) {
			worldThread.requestStop();
		}
	}

	@Override
	public void onBallPocketed(Ball ball) {
		ball.setPocketed(true);
		// A ball reported twice is listed once, but listeners are told each time.
		if(pocketedBalls.contains(ball) == false) {
			pocketedBalls.add(ball);
		}
		Iterator<TableListener> i = listeners.iterator();
		while(i.hasNext()) {
			TableListener listener = i.next();
			listener.onBallPocketed(ball);
		}		
	}

	@Override
	public void onBallCollision(Ball one, Ball two) {
		Iterator<TableListener> i = listeners.iterator();
		while(i.hasNext()) {
			TableListener listener = i.next();
			// Listeners get only an update signal; which balls collided is not passed on.
			listener.onUpdate();
		}		
	}

	/**
	 * shoot table
	 * @param ball
	 * @param angle
	 * @param strength between 0 and 1
	 * @param spin
	 */
	public void shoot(Ball ball, Vect angle, float strength, Vect spin) {
		angle.normalize();
		// The speed scales linearly with strength: after normalizing, strength 0.5 gives a
		// velocity of length 42.5. The ball parameter is not read; the white ball is always the
		// one shot.
		Vect velo = angle.mul(85 * strength);
		
		whiteBall.setInitalVelo(velo);
		whiteBall.setSpin(spin);
		
		PoolLog.logDebug("Table: next move " + (int)(strength * 100) + "% speed, velo " + velo.x + " " + velo.y + " impulse " + velo.length() + " spin " + spin.x + " " + spin.y);
		// Cleared before the thread starts, so the resolvers see only what this shot pocketed and
		// touched.
		pocketedBalls.removeAllElements();
		firstContactBall = null;
		setStatus(TableStatus.MOTION);
		game.setBallsMoving(false);
		startSimulation();	
	}

	public void setPlayer(Player player) {
		this.player = player;
	}
	
	public void setStatus(TableStatus status) {
		TableStatus old = this.status;
		this.status = status;
		PoolLog.logDebug("Table: status " + status);
		Iterator<TableListener> i = listeners.iterator();
		while(i.hasNext()) {
			TableListener listener = i.next();
			listener.onStatusChanged(this.status, old);
		}			
	}
	
	public void addListener(TableListener listener) {
		if(listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Each ball must have a non-null type, since a switch on a null enum throws
	 * NullPointerException.
	 */
	public void setBalls(Ball[] balls) {
		for(Ball ball : balls) {
			switch(ball.bt) {
				case WHITE:
					whiteBall = ball;
					break;
				case B8:
					eightBall = ball;
					break;
				case B9:
					nineBall = ball;
					break;
			}
		}
		this.balls = balls;
		PoolLog.logDebug("Table: set balls");
	}
	
	/**
	 * Checks a spot and, if it is legal, moves the white ball there. With radius 1.1, a break spot
	 * needs x in 4.1 to 30.2 and y in 48.6 to 57.3; after a foul y may range from 4.1 to 57.3. The
	 * spot must also be at least 2.31 from every other ball and 1.1 from every pocket. Any other
	 * status refuses.
	 */
	public boolean canPlaceWhite(Vect pos) {
		switch(status) {
			case BREAK:
				if(pos.x - 1.1f < 3.0f || pos.x + 1.1f > 31.3f || pos.y - 1.1f < 47.5f || pos.y + 1.1f > 58.4f) {
					return false;
				}
				break;
			case FOUL:
				if(pos.x - 1.1f < 3.0f || pos.x + 1.1f > 31.3f || pos.y - 1.1f < 3.0f || pos.y + 1.1f > 58.4f) {
					return false;
				}
				break;
			default:
				PoolLog.logError("Table: place white, but status is not BREAK/FOUL");
				return false;
		}
		for(Ball ball : balls) {
			if(ball != whiteBall) {
				if(ball.getMidPos().distanceTo(pos) < 1.05f * 2.2f) {
					return false;				
				}
			}
		}
		for(Polyline i : pockets) {
			if(i.nearestPoint(pos).distance < 1.1f) {
				return false;
			}
		}
		whiteBall.setMidPos(pos);
		PoolLog.logDebug("Table: place white " + pos.x + " " + pos.y + " success");
		return true;
	}
	
	public void startSimulation() {
		// Only balls not yet pocketed enter the simulation, and a new thread is made for each
		// shot.
		worldThread = new WorldThread(this, whiteBall, getActiveBalls(), cushions, pocketPositions);
		worldThread.start();
	}

	@Override
	public void onFirstContact(Ball ball) {
		firstContactBall = ball;
		PoolLog.logDebug("Table: first contact " + ball.bt);		
	}
	
	public void removeListener(TableListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Copies position, pocketed flag and velocity by index, so the saved array must list the balls
	 * in the same order and may not be longer than this.balls.
	 */
	public void restoreBalls(Ball [] balls) {
		if(balls == null) {
			return;
		}
		Ball saved, target;
		for(int a = 0; a < balls.length; a++) {
			saved = balls[a];
			target = this.balls[a];
			
			target.setMidPos(saved.getMidPos());
			target.setPocketed(saved.isPocketed());
			target.setVelo(saved.getVelo());
			
		}
	}
	
	public Ball[] getActiveBalls() {
		ArrayList <Ball> active = new ArrayList <Ball> ();
		for(Ball i : balls) {
			if(i.isPocketed() == false) {
				active.add(i);
			}
		}
		return active.toArray(new Ball[active.size()]);
	}
	
	public Ball[] getPocketedBalls() {
		ArrayList <Ball> active = new ArrayList <Ball> ();
		for(Ball i : balls) {
			if(i.isPocketed()) {
				active.add(i);
			}
		}
		return active.toArray(new Ball[active.size()]);		
	}

	
	public Player getPlayer() {
		return player;
	}

	@Override
	public void onRoundEnd() {
		// Any other game type leaves the status unchanged after the round.
		switch(game.billardType) {
			case BALL8:
				resolveEightBall();
				break;
			case BALL9:
				resolveNineBall();
				break;
			case MAKE15:
				resolveMake15();
				break;
		}
		
	}
	
	public void resolveEightBall() {		
		TableStatus newStatus = null;		
		boolean foul = false;
		Player winner = null;
		
		worldThread = null;
		
		
		Player current = game.getCurrentPlayer(), next = game.getNextPlayer();
		
		// Balls on the table when the shot started: all balls, minus those now flagged pocketed,
		// plus those pocketed in this shot, minus the white ball.
		ArrayVector <Ball> remainingBalls = new ArrayVector <Ball> (balls);
		remainingBalls.removeAll(new ArrayVector(getPocketedBalls()));
		remainingBalls.addAll(pocketedBalls);
		remainingBalls.remove(whiteBall);
		
		// True only when the shooter has a group and none of its balls were on the table at the
		// start of the shot, so the eight ball is then the legal first target.
		boolean noOnesLeft = Table.isTeamAbsent(current.mTeam,  remainingBalls.toArray(new Ball[remainingBalls.size()]));

		if(firstContactBall != null) {
			if(current.mTeam == null) {
				foul = false;				
			} else {
				Game.Team firstTeam = firstContactBall.bt.getBallTeam();				
				// Once the groups are assigned, the first contact must be an own ball while any
				// remain, and the eight ball after that.
				if(noOnesLeft == false && current.mTeam != firstTeam || (noOnesLeft == true && firstContactBall != eightBall)) {
					foul = true;
					PoolLog.logDebug("Table: FOULD player (" + current.mPlayerId + ") first not hit own object ball");
				}		
			}			
		} else {
			foul = true;
			PoolLog.logDebug("Table: FOUL player (" + current.mPlayerId + ") did not hit a ball");
		}
		
		if(whiteBall.isPocketed()) {
			whiteBall.setPocketed(false);
			pocketedBalls.remove(whiteBall);
			// The white ball goes back to the fixed spot and the shot becomes a foul even when the
			// first contact was legal.
			whiteBall.setMidPos(new Vect(17.15f, 30.7f));
			foul = true;
		}
		if(foul == true) {
			newStatus = TableStatus.FOUL;
 			current.addScore(-15);
		}
		
	
		//black pocketed, rack ends
		if(eightBall.isPocketed()) {
			newStatus = TableStatus.ENDED;
			// The shooter wins with +90 when the eight ball drops on the break (at most one
			// strike) or after the own group is cleared; otherwise the opponent wins, and a foul
			// always hands the win to the opponent.
			if(game.getTotalStrikes() <= 1 || noOnesLeft) {
				current.addScore(90);
				winner = current;
												
			} else {
				winner = next;
			}	
			
			if(foul == true) {
				winner = next;						
			}
		}
		
		//player for the next shot, the shooter keeps it only after pocketing own balls
		Player turn = next;
		// The shooter keeps the table only when the shot is clean, not final, and pocketed
		// something. With no groups yet, the first pocketed ball sets the shooter's group and the
		// opponent gets the other one; otherwise every pocketed ball must belong to the shooter.
		if(foul == false && newStatus != TableStatus.ENDED) {
			if(pocketedBalls.isEmpty() == false) {
				turn = game.getCurrentPlayer();
				Game.Team team = pocketedBalls.firstElement().bt.getBallTeam();
				if(turn.mTeam == null) {
					turn.mTeam = team;
					game.getOpponent(turn).mTeam = (team == Game.Team.FULL) ? Game.Team.HALF : Game.Team.FULL;
					
					PoolLog.logDebug("Game: player " + turn.mPlayerId + " team " + team);
				} else {
					boolean wrongTeam = false;
					for(Ball i : pocketedBalls) {
						if(i.bt.getBallTeam() != turn.mTeam) {
							wrongTeam = true;
						}
					}
					if(wrongTeam == false) {
						turn = game.getCurrentPlayer();
					} else {
						turn = next;
					}
				}
			}
			newStatus = TableStatus.AIM;
		}
		
		if(winner != null) {
			// setPlayer only records the winner on the table; the game's current player is left as
			// it was.
			setPlayer(winner);
		} else {
			game.setCurrentPlayer(turn);
		}
		
		//distribute score
		ArrayList <Ball> toremove = new ArrayList <Ball> ();		
		for(Ball i : pocketedBalls) {			
			// Groups assigned above in this same call already count here, so the balls pocketed on
			// the deciding shot score for the new group.
			if(i.bt.getBallTeam() == current.mTeam) {
				current.addScore(SpeedCurve.toDelay(current.mStrikes));
				toremove.add(i);
			} else {
				current.addScore(-10);
			}
		}
		if(toremove.size() > 1) {
			// Bonus for more than one own ball in a shot: three balls add 18.
			current.addScore(6 * toremove.size());
		}
		
		int diff = current.getScore();
		
		if(diff > 0) {
			// Cuts the player's whole running total, not just this shot's points, to 97 percent
			// and drops the fraction: 200 becomes 194. Zero or negative totals are left alone.
			current.addScore((int)(diff * 0.97f) - diff);	
		}
		
	
		// Every path sets newStatus to FOUL, ENDED or AIM before this call.
		setStatus(newStatus);
		
	}
	
	public void resolveNineBall() {
		//query remaining balls
		ArrayVector <Ball> remainingBalls = new ArrayVector <Ball> (balls);
		remainingBalls.removeAll(new ArrayVector(getPocketedBalls()));
		remainingBalls.addAll(pocketedBalls);
		remainingBalls.remove(whiteBall);		
		
		Player current = game.getCurrentPlayer(), next = game.getNextPlayer();
		Player winner = null;
		boolean foul = false;
		TableStatus newStatus = TableStatus.AIM;
		
		if(whiteBall.isPocketed()) {
			whiteBall.setPocketed(false);
			pocketedBalls.remove(whiteBall);
			whiteBall.setMidPos(new Vect(17.15f, 30.7f));
			foul = true;
		}
		
		
		if(firstContactBall != null) {
			for(Ball i : remainingBalls) {
				// The lowest-numbered ball on the table must be hit first: with 3, 5 and 9 on the
				// table, hitting 5 first is a foul because 3 is lower.
				if(i.bt.num < firstContactBall.bt.num) {
					foul = true;
					break;
				}
			}
		} else {
			foul = true;
		}
		if(nineBall.isPocketed()) {
			if(foul == false) {
				winner = current;
				current.addScore(90);
			} else {
				winner = next;
				// Pocketing the nine on a foul gives the opponent the win and costs the shooter
				// 132.
				current.addScore(-90 - 42);
			}
		}
		if(game.getTotalStrikes() <= 1 && foul == false && nineBall.isPocketed()) {
			winner = current;

		}
		
		if(!foul && pocketedBalls.size() > 0) {
			// A clean shot that pockets anything keeps the shooter at the table, at 29 points per
			// ball.
			next = current;
			current.addScore(29 * pocketedBalls.size());
		}
		if(foul == true) {
			newStatus = TableStatus.FOUL;
			current.addScore(-19);
		}
		if(winner == null) {
			game.setCurrentPlayer(next);
		} else {
			newStatus = TableStatus.ENDED;
			setPlayer(winner);
		}	
		int diff = current.getScore();
		if(diff > 0) {
			// Same cut as in eight-ball, but to 86 percent of the total.
			current.addScore((int)(diff * 0.86f) - diff);	
		}
		setStatus(newStatus);
	}
	
	public void resolveMake15() {
		// Unlike the other resolvers, this counts only balls still on the table after the shot,
		// leaving out the white and eight balls.
		ArrayVector <Ball> activeBalls = new ArrayVector <Ball> (balls);
		activeBalls.removeAll(new ArrayVector(getPocketedBalls()));
		activeBalls.remove(whiteBall);
		activeBalls.remove(eightBall);
		
		TableStatus newStatus = TableStatus.AIM;
		
		if(whiteBall.isPocketed()) {
			game.player1.addScore(-100);
			newStatus = TableStatus.FOUL;
			whiteBall.setPocketed(false);
			pocketedBalls.remove(whiteBall);
			whiteBall.setMidPos(new Vect(17.15f, 30.7f));
			whiteBall.setPocketed(false);		
		}	
		
		if(eightBall.isPocketed()) {			
			PoolLog.logDebug("Table: MAKE15 black pocketed, balls remain: " + activeBalls.size());
			// The eight ball ends the rack: the win goes to player1 with +90 only if no other ball
			// is left, otherwise player2 is set as winner and player1 loses 100.
			if(activeBalls.size() < 1) {
				game.player1.addScore(90);
				setPlayer(game.player1);
			} else {
				game.player1.addScore(-100);
				setPlayer(game.player2);
			}
			newStatus = TableStatus.ENDED;
		}
		
		
		// Player one always shoots next in this mode.
		game.setCurrentPlayer(game.player1);		
		for(Ball i : pocketedBalls) {			
			if(i.bt != Ball.BallType.B8 && i.bt != Ball.BallType.WHITE) {
				game.player1.addScore(29);
			}
		}
		int diff = game.player1.getScore();
		if(diff > 0) {
			// Same cut as the other resolvers, to 91 percent of the total.
			game.player1.addScore((int)(diff * 0.91f) - diff);	
		}		
		
		setStatus(newStatus);
		PoolLog.logDebug("Table: MAKE_15 status " + newStatus);
		
	}

}
