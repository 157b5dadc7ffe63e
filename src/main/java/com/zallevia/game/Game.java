/*
 * Runs one pool match between two players: it builds the ball layout for the chosen rules, owns
 * the Table that gets the balls, and tracks whose turn it is. Input arrives through makeMove() and
 * placeWhite(), which record each action in history; both refuse input once destroy() has set
 * stopped. A per-turn Countdown thread is started by startCountdown() and cancelled by a shot,
 * stopCountdown() or destroy(). If it runs out, it calls onTimeExceeded(), which passes the turn
 * to the other player. Turn changes, remaining seconds and white-ball placement are reported to
 * the optional PlayerListener.
 */
package com.zallevia.game;

import com.zallevia.game.Ball.BallType;
import com.zallevia.lib.Vect;
import com.zallevia.log.MathUtil;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.GameType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class Game {
	/**
	 * Counts down turnTimeLimit in one-second steps on its own thread, which the constructor
	 * starts at once; a Thread starts only once, so each turn needs a new instance.
	 */
	public class Countdown extends Thread {
		/**
		 * volatile so the loop sees cancel() from another thread without taking the lock.
		 */
		private volatile boolean cancelled = false;
		public Countdown() {
			PoolLog.logDebug("Game: start countdown");
			this.setName("countdown");
			start();
		}
		public synchronized void cancel() {
			cancelled = true;
		}
		public void run() {
			
			long elapsed = 0;
			while(elapsed < Game.this.turnTimeLimit && !cancelled) {
				// With the 35000 ms limit the listener hears 35, 34, ... 1, once a second; after
				// the 35th sleep elapsed reaches 35000 and the loop ends. An interrupted sleep is
				// swallowed and still counts as a full second.
				int secondsLeft = (int)(Game.this.turnTimeLimit / 1000) - (int)(elapsed / 1000);
				if ( Game.this.listener != null ) {
					Game.this.listener.onSecondsLeft(secondsLeft);
				}
				
				try {
					Thread.sleep(1000);
				}
				catch(Exception ex) { }
				
				elapsed += 1000;
			}
			
			// Checked and acted on under the lock that cancel() takes, so once cancel() has
			// returned no timeout follows.
			synchronized (this) {
				if ( !cancelled ) {
					// onTimeExceeded() runs on this countdown thread while holding this lock; its
					// own cancel() call re-enters the same monitor.
					Game.this.onTimeExceeded();
				}
			}
		}
	}
	/**
	 * Five sets of 15 small per-ball x offsets, all within ±0.14. Each 8-ball rack picks one set
	 * at random and indexes it by ball slot in rack order.
	 */
	private static final float[][] rackOffsetsX = {
	    { 0.10f, 
	      -0.01f, 
	       0.08f, 
	       0.06f, 
	       0.02f, 
	      -0.04f, 
	       0.04f, 
	      -0.14f, 
	       0.10f, 
	       0.03f, 
	      -0.01f, 
	      -0.01f, 
	       0.06f, 
	       0.03f, 
	       0.09f }, 
	    
	    { 0.09f, 
	      0.11f, 
	      0.05f, 
	      -0.01f, 
	      -0.13f, 
	      0.00f, 
	      0.13f, 
	      0.12f, 
	      -0.04f, 
	      0.07f, 
	      -0.11f, 
	      -0.03f, 
	      0.11f, 
	      0.10f, 
	      -0.11f},
	 
 	{-0.04f,  
 	  0.12f,  
 	 -0.08f,  
 	 -0.10f,  
 	 -0.05f,  
 	  0.03f,  
 	  0.10f,  
 	  0.12f,  
 	 -0.02f,  
 	 -0.07f,  
 	 -0.01f,  
 	  0.12f,  
 	 -0.08f,  
 	 -0.01f,  
 	  0.08f }, 
	 
 	{ 0.11f,  
 	  0.05f,  
 	  0.05f,  
 	 -0.03f,  
 	 -0.12f,  
 	 -0.13f,  
 	 -0.07f,  
 	  0.12f,  
 	  0.01f,  
 	  0.06f,  
 	  0.06f,  
 	 -0.04f,  
 	 -0.07f,  
 	  0.13f,  
 	  0.01f },
 	
 	{-0.01f, 
 	  0.09f, 
 	  0.11f, 
 	 -0.13f, 
 	 -0.01f, 
 	 -0.06f, 
 	  0.05f, 
 	  0.11f, 
 	  0.13f, 
 	  0.03f, 
 	 -0.07f, 
 	  0.05f, 
 	  0.11f, 
 	  0.06f, 
 	  0.03f }
	};
	/**
	 * y offsets paired index for index with rackOffsetsX, all within ±0.12.
	 */
	private static final float[][] rackOffsetsY = {

 	  {  0.02f, 
 	     0.03f, 
 	     0.03f, 
 	     0.08f, 
 	    -0.02f, 
 	    -0.10f, 
 	    -0.05f, 
 	     0.11f, 
 	     0.10f, 
 	    -0.07f, 
 	    -0.02f, 
 	     0.07f, 
 	     0.07f, 
 	    -0.02f, 
 	    -0.10f }, 
	   
 	  {-0.04f, 
 	   -0.03f, 
 	    0.01f, 
 	    0.08f, 
 	    -0.03f, 
 	    0.05f, 
 	    0.04f, 
 	    -0.07f, 
 	    0.08f, 
 	    0.02f, 
 	    0.07f, 
 	    0.00f, 
 	    0.01f, 
 	    0.11f, 
 	    -0.09f }, 
	   
 	  {-0.08f, 
 	    0.09f, 
 	    0.01f, 
 	    0.08f, 
 	    0.08f, 
 	    -0.04f, 
 	    0.06f, 
 	    0.03f, 
 	    0.00f, 
 	    0.00f, 
 	    0.05f, 
 	    -0.09f, 
 	    0.10f, 
 	    0.05f, 
 	    0.01f }, 
	   
 	  {0.10f, 
 	    -0.11f, 
 	    -0.02f, 
 	    -0.01f, 
 	    -0.01f, 
 	    0.04f, 
 	    0.11f, 
 	    -0.03f, 
 	    0.05f, 
 	    0.09f, 
 	    0.00f, 
 	    0.09f, 
 	    -0.07f, 
 	    -0.09f, 
 	    -0.06f }, 
	   
 	  {-0.10f, 
 	    0.00f, 
 	    0.02f, 
 	    0.01f, 
 	    0.01f, 
 	    -0.12f, 
 	    -0.01f, 
 	    0.06f, 
 	    -0.05f, 
 	    -0.07f, 
 	    -0.02f, 
 	    0.06f, 
 	    0.09f, 
 	    0.02f, 
 	    0.00f}}; 
	
   public enum Team implements Serializable {
       FULL,
       HALF;}
   /**
    * Rule set of a game, with a numeric id for conversion through byInt() and toInt(), and a
    * display text.
    */
   public enum BillardType {
       BALL8(0, "8 Ball"),
       BALL9(1, "9 Ball"),
       MAKE15(2, "Make 15"),
       DEBUG(3, "Debug");
       
       BillardType(int id, String descr) {
           this.id = id;
           this.mDescr = descr;
       }
       
       /**
        * Linear search over values(); an id that no constant has, such as 7, returns null.
        */
       public static BillardType byInt(int id) {
           BillardType billardTypes[] = BillardType.values();
           for(BillardType t : billardTypes) {
               if ( t.toInt() == id ) {
                   return t;
               }
           }
           return null;
       }
       
       public String getDescr() {
           return mDescr;
       }
       public int toInt() {
           return id;
       }
       private final int id;
       private final String mDescr;
       
   }

    // end of types ----------------

    private boolean stopped = false;
    public final long gameId;

    public final GameType gameType;
    public final BillardType billardType;
    private Table table;
    public final Player player1;
    public final Player player2;
    public final Player players[];

    /**
     * Snapshot of serializeBalls() taken once in the constructor, so it keeps the starting layout
     * after the balls move.
     */
    public final String ballState;
    private PlayerListener listener = null;

    private Bot bot = null;
    /**
     * Defaults to pointing along negative y until setDir() replaces it.
     */
    private Vect dir = new Vect(0,-1);
    private long chatChannelId = -1;

    private boolean ballsMoving = false;
    // id of the player whose connection dropped, -1 while none is
    private long lostPlayerId = -1;

    public Map<Ball.BallType, Vect> ballPositions = null;
    // all moves in the order they were made
    public Vector<GameMove> history = new Vector<GameMove>();
    private Player currPlayer = null;
    private Countdown countdown = null;

    /**
     * Per-turn time limit in milliseconds, read by Countdown.
     */
    private long turnTimeLimit = 35000;
    /**
     * Turns the layout map into Ball objects. The array order follows HashMap iteration, not rack
     * order. DEBUG yields an empty array because createLayout() has no case for it.
     */
    private static Ball[] createBalls(BillardType type) {
        Map<BallType, Vect> pos = Game.createLayout(type);
        Set<BallType> keys = pos.keySet();
        ArrayList<Ball> listBalls = new ArrayList<Ball>();

        for(BallType k : keys) {
            Vect location = pos.get(k);
            Ball b = new Ball(location, k);
            listBalls.add(b);
        }
        return listBalls.toArray(new Ball[listBalls.size()]);
    }

    /**
     * Maps each ball type to its start position. 8-ball and Make 15 share one triangle rack and
     * 9-ball uses a diamond; both layouts place WHITE at (17.15, 50.962).
     */
    private static Map<BallType, Vect> createLayout(BillardType type) {
        Map<BallType, Vect> layout = new HashMap<BallType, Vect>();
        Random rand = new Random();
        switch(type) {
        case MAKE15:
        case BALL8:
            // Rack slots in row order: slot 0 is the single first-row ball, and slots 10 to 14
            // hold the row of five.
            BallType layoutB[] = new BallType[15];
            Vector<BallType> full = new Vector<BallType>(BallType.full);
            Vector<BallType> half = new Vector<BallType>(BallType.half);
            Collections.shuffle(full);
            Collections.shuffle(half);
            BallType fb = full.firstElement();
            full.remove(fb);
            BallType hb = half.firstElement();
            half.remove(hb);
            Vector<BallType> randoms = new Vector<BallType>();
            randoms.addAll(full);
            randoms.addAll(half);
            Collections.shuffle(randoms);
            // One random full ball and one random half ball take the ends of the five-ball row
            // (slots 14 and 10), and B8 takes the middle of the third row (slot 4). The 12 other
            // slots take the shuffled rest, so randoms must hold at least 12 types or
            // firstElement() throws NoSuchElementException.
            layoutB[14] = fb;
            layoutB[10] = hb;
            layoutB[4] = BallType.B8;
            for(int i=0;i<layoutB.length;i++) {
                if ( layoutB[i] == null ) {
                    BallType b = randoms.firstElement();
                    randoms.remove(b);
                    layoutB[i] = b;
                }
            }
            int numballs[] = new int[] {1,2,3,4,5};
            int x = 0;
            String debugballState ="";
            String debugballState2 ="";
            // One offset set serves the whole rack, so slot x always uses offset x of that set.
            int idx = new Random().nextInt(Game.rackOffsetsX.length);
            // triangle rack, row by row; each ball is shifted by one of the offset sets
            for(int a=0;a<5;a++) {
                for(int i=0;i<numballs[a];i++) {
                    float rand_x = Game.rackOffsetsX[idx][x];
                    float rand_y = Game.rackOffsetsY[idx][x];
                    debugballState += " " + rand_x + "f,";
                    debugballState2 += " " + rand_y + "f,";
                    // Row a sits at y = 17.0 - 2.1a and starts at x = 17.15 - 1.08a, each ball i
                    // stepping 2.18 in x. For example, a=2, i=1 gives (17.17, 12.8) before its
                    // offset, rounded to 3 decimals.
                    float x_pos = (float)MathUtil.roundTo(rand_x + (17.15f - (1.1f + -0.02f) * a + 2.2f * i + i * -0.02f), 3);
                    float y_pos = (float)MathUtil.roundTo(rand_y + (17.0f - 2.2f * a - a * -0.1f), 3);
                    Vect v = new Vect(x_pos, y_pos);
                    layout.put(layoutB[x], v);
                    x++;
                }
            }
            PoolLog.logDebug("Game: rands_x " + debugballState);
            PoolLog.logDebug("Game: rands_y " + debugballState2);
            Vect v = new Vect(17.15f, 50.962f);
            layout.put(BallType.WHITE, v);
            break;
        case BALL9:
            // Diamond of 9 spots in rows of 1, 2, 3, 2, 1; rows are 1.76 apart in y and
            // neighbouring balls 2.2 apart in x.
            Vect positions[] = new Vect[] {
                    new Vect(16.05f, 12.00f),
                    new Vect(16.05f-1.1f, 12.00f + 1.7600001f),
                    new Vect(16.05f+1.1f, 12.00f + 1.7600001f),   
                    new Vect(16.05f-2.f*1.1f, 12 + 2.f*1.7600001f),  
                    new Vect(16.05f, 12f + 2.f*1.7600001f),              
                    new Vect(16.05f+2.f*1.1f, 12 + 2.f*1.7600001f),
                    new Vect(16.05f-1.1f, 12+3.f*1.7600001f),  
                    new Vect(16.05f+1.1f, 12 + 3.f*1.7600001f),
                    new Vect(16.05f, 12+4.f*1.7600001f),
            };

            // layoutDest[i] goes to positions[i]: B8 to the first spot (16.05, 12.0), B9 to the
            // middle of the three-ball row, and B1 to the last spot near (16.05, 19.04).
            BallType layoutDest[] = new BallType[] {
                    BallType.B8,
                    BallType.B7,
                    BallType.B6,
                    BallType.B5,
                    BallType.B9,
                    BallType.B4,
                    BallType.B3,
                    BallType.B2,
                    BallType.B1,
            };
            for(int i=0;i<layoutDest.length;i++) {
                // nextInt(28) - 14 gives -14..13, so the x jitter is -0.14..0.13 and the y jitter
                // -0.12..0.11, drawn fresh for each ball.
                float rand_x = ((rand.nextInt(28) - 14))/100.f;
                float rand_y = ((rand.nextInt(24) - 12))/100.f;
                layout.put(layoutDest[i], positions[i].add(new Vect(rand_x,rand_y)));
            }
            Vect white = new Vect(17.15f, 50.962f);
            layout.put(BallType.WHITE, white);
            break;
        }
        return layout;
    }

    /**
     * Builds a fresh random layout for the rules, then delegates.
     */
    public Game(long id, GameType type, BillardType billardType, Player playerHuman, Player playerMachine) {
        this(id, type, billardType, Game.createBalls(billardType), playerHuman, playerMachine);
    }

    /**
     * Starts with player1 to move and records the initial layout; later methods read both players'
     * fields, so neither may be null.
     */
    public Game(long id, GameType type, BillardType billardType, Ball balls[], Player player1, Player player2) {
        this.gameId = id;
        this.gameType = type;
        this.billardType = billardType;
        this.table = new Table(this, balls);

        this.player1 = player1;
        this.player2 = player2;
        this.players = new Player[] { this.player1, this.player2 }; 
        this.currPlayer = this.player1;
        this.ballState = serializeBalls();
    }
    /**
     * Returns null when neither player has the id.
     */
    public Player getPlayerById(long playerId) {
        if ( this.player1.mPlayerId == playerId ) {
            return this.player1;
        }
        if ( this.player2.mPlayerId == playerId ) {
            return this.player2;
        }
        return null;
    }
    public Table getTable() {
        return this.table;
    }

    /**
     * pl must not be null, since its fields are read for the log. Stamps the turn start time and
     * notifies the listener, if one is set.
     */
    public void setCurrentPlayer(Player pl) {
        PoolLog.logDebug("Game: set curr-turn player " + pl.mName + " (" + pl.mPlayerId + ")");
        this.currPlayer = pl;
        this.currPlayer.mTsTurnStarted = System.currentTimeMillis();
        if ( this.listener != null ) {
            this.listener.onPlayerTurn(pl);
        }
    }

    public void setBot(Bot bot) {
        this.bot = bot;
    }

    public void setListener(PlayerListener l) {
        this.listener = l;
    }

    /**
     * Ignored with only a log when the game is stopped or aim or spin is null.
     */
    public void makeMove(Vect aim,
                         float strength,
                         Vect spin) {
        // Logs and ignores the shot when the game is stopped or aim or spin is null.
        if ( stopped ) {
            PoolLog.logError("Game: stopped, but tried make move");
        } else {
            if (spin == null || aim == null ) {
                PoolLog.logError("Game: nextMove() dir or spin was null");
            }
            else {
                Player plCurr = getCurrentPlayer();
                // History keeps the values as passed in, while the table below gets them rounded
                // to 3 decimals.
                GameMove.ShotMove m = new GameMove.ShotMove(plCurr.mPlayerId,
                                                            System.currentTimeMillis(),
                                                            aim.x,
                                                            aim.y,
                                                            strength,
                                                            spin.x,
                                                            spin.y);
                this.history.add(m);
                // The shot ends the turn timer; clearing the field lets startCountdown() create a
                // new one for the next turn.
                if ( this.countdown != null ) {
                    this.countdown.cancel();
                    this.countdown = null;
                }
                aim = new Vect((float)MathUtil.roundTo(aim.x,3),
                               (float)MathUtil.roundTo(aim.y,3));
                strength = (float)(MathUtil.roundTo(strength, 3));
                spin = new Vect((float)MathUtil.roundTo(spin.x,3),
                               (float)MathUtil.roundTo(spin.y,3));
                table.shoot(table.whiteBall, aim, strength, spin);
                // A shot resets the run of consecutive timeouts and counts one more stroke.
                plCurr.mAmountTimeExceed = 0;
                plCurr.mStrikes++;
            }
        }
    }

    public void setBallsMoving(boolean moving) {
        this.ballsMoving = moving;
    }

    public boolean placeWhite(Vect pos) {
        // Stays true only when the table accepts pos; a stopped game or no current player also
        // returns false.
        boolean canPlace = false;
        if ( stopped ) {
            PoolLog.logError("Game: stop = true, but tried place white");
        } else {

            Player plCurr = getCurrentPlayer();
            if ( plCurr == null ) {
                // With no current player, the error goes to the default uncaught-exception handler
                // instead of being thrown.
                Thread.currentThread().getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new PlayerCurrNullException("placeWhite() curr player null"));
            } else {

                canPlace = table.canPlaceWhite(pos);
                if ( canPlace ) {
                    if ( history.size() > 0 ) {
                        GameMove lastMove = history.lastElement();
                        // remove last place-move because its only legit for the latest placement-move
                        if ( lastMove != null &&
                                lastMove instanceof GameMove.PowerMove ) {
                            history.remove(this.history.size()-1);
                        }
                    }
                    // History ends with at most one PowerMove: each accepted placement replaces a
                    // PowerMove left at its end, so placing twice in a row keeps only the second
                    // position.
                    GameMove.PowerMove m = new GameMove.PowerMove(plCurr.mPlayerId, System.currentTimeMillis(), pos.x, pos.y);
                    this.history.add(m);
                }
                else {
                    PoolLog.logDebug("Game: cannot place white");
                }
                // The listener hears every attempt, accepted or not, together with the result.
                if ( listener != null ) {
                    listener.onAimChanged(canPlace, pos);
                }
            }
        }
        return canPlace;
    }

    public Player getCurrentPlayer() {
        if ( this.currPlayer == null ) {
            PoolLog.logDebug("Game: current player is NULL");
        }
        return this.currPlayer;
    }

    /**
     * Anything other than player1, including null, gives player1.
     */
    public Player getOpponent(Player from) {
        if ( from == player1 ) {
            return player2;
        } else {
            return player1;
        }
    }

    public void setDir(Vect dir) {
        this.dir = dir;
    }

    /**
     * Returns false for an unknown id even though the turn has then moved to player2 through the
     * recursive call, which finds player2 and stops.
     */
    public boolean setCurrTurnPlayerById(long playerGuid) {
        boolean found = false;
        for(Player pl : players) {
            if ( pl.mPlayerId == playerGuid ) {
                this.setCurrentPlayer(pl);
                found = true;
                break;
            }
        }
        if ( !found ) {
            // unknown id: the turn falls to player 2
            this.setCurrTurnPlayerById(player2.mPlayerId);

            PoolLog.logError("Game: FATAL ERROR! playerGuid " + playerGuid + " not found for setCurrTurnPlayer()");
        }
        return found;
    }

    /**
     * Allows one timer at a time; a second call while one runs only logs. The field is cleared by
     * a shot, stopCountdown(), onTimeExceeded() and destroy().
     */
    public void startCountdown() {
        if ( countdown == null ) {
            countdown = new Countdown();
        } else {
            PoolLog.logError("Game: startCountdown, already running (pl1 " + player1.mPlayerId + ", pl2 " + player2.mPlayerId + ")");
        }
    }

    public void setLostPlayerId(long playerId) {
        this.lostPlayerId = playerId;
    }

    /**
     * MAKE15 always allows control. For the other rules, practice and two-player games allow
     * either side, MP and SP_BOT allow only the player1 object itself, and SPECTATE allows none.
     * GameType values not listed leave false.
     */
    public boolean canControl(Player plSide) {
        boolean canControl = false;
        switch(billardType) {
        case BALL9:
        case BALL8:
        case DEBUG:

            switch(gameType) {
            case SP_PRACTICE:
            case SP_TWO_PLAYERS:
                canControl = true;
                break;
            case MP:
            case SP_BOT:
                if ( plSide != null && player1 != null ) {
                    if ( plSide == player1 ) {
                        canControl = true;
                    }
                }
                break;
            case SPECTATE:
                canControl = false;
                break;
            }
            break;
        case MAKE15:
            canControl = true;
            break;
        }
        return canControl;
    }

    public void stopCountdown() {
        if ( countdown != null ) {
            countdown.cancel();
            countdown = null;
        }
    }

    public void setChatChannelId(long chanId) {
        this.chatChannelId = chanId;
    }

    /**
     * Usually called from the countdown thread. It adds one to the current player's run of
     * timeouts, hands the turn over and passes the old and new player to the listener. No new
     * countdown is started here.
     */
    public void onTimeExceeded() {
        PoolLog.logDebug("Game: curr player exceeded time");
        if ( this.countdown != null ) {
            this.countdown.cancel();
            this.countdown = null;
        }
        Player plCurr = this.getCurrentPlayer();
        plCurr.mAmountTimeExceed++;
        Player plNext = this.getNextPlayer();
        this.setCurrentPlayer(plNext);
        if ( listener != null ) {
            listener.onPlayerChange(plCurr, plNext);
        }
    }

    /**
     * Any current player other than player1, including null, yields player1.
     */
    public Player getNextPlayer() {
        return this.currPlayer == this.player1 ? this.player2 : this.player1;
    }

    public Player getPlayer1() {
        return this.player1;
    }

    public int getTotalStrikes() {
        return player1.mStrikes+player2.mStrikes;
    }
    /**
     * Concatenates type#x#y# for each table ball in table order. For example, a ball whose type
     * prints B3 at (16.05, 12.0) adds B3#16.05#12.0#, and an empty table gives an empty string.
     */
    public String serializeBalls() {
        String state = "";
        for(Ball b : this.table.balls) {
            Vect p = b.getPos();
            state += b.bt.toString()+"#"+p.x+"#"+p.y+"#";
        }
        return state;
    }
    /**
     * Sets stopped first so makeMove() and placeWhite() refuse input, then stops the
     * simulation and the countdown.
     */
    public void destroy() {
        PoolLog.logDebug("Game: destroyed");
        stopped  = true;
        table.stopSimulation();
        if ( countdown != null ) {
            countdown.cancel();
            countdown = null;
        }
    }
    public Vect getDir() {
        return dir;
    }
    public boolean isBallsMoving() {
        return ballsMoving;
    }
    public long getLostPlayerId() {
        return this.lostPlayerId;
    }
    public long getChatChannelId() {
        return chatChannelId;
    }
    public Bot getBot() {
        return bot;
    }
}
