/*
 * Stand-in for the game's server. The real server is not part of this project and cannot be had, so
 * this plain one was written from the client's code (com.zallevia.mpclient.net.MPServer,
 * com.zallevia.net.GameClient and the screens that send and read its messages). It speaks that
 * protocol: TCP on a loopback port, Java serialization of the project's own classes, ':'-separated
 * text commands escaped with TextFilter. Everything it knows (players, rooms, lists, games, chat,
 * buddies, mail, replays, news) is kept in memory and built from what the clients send. Online
 * games and submitted replays are played through the project's own engine (com.zallevia.game), and
 * so is a finished game that a client watches again ("Watch replay").
 *
 * In-process: int port = new GameServer(1).start(0); ... stop(). Alone: main(port [minVersion]).
 */
package com.zallevia.standin;

import com.shared.lib.util.TextFilter;
import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Table;
import com.zallevia.game.TableListener;
import com.zallevia.lib.PoolGameExtraPkg;
import com.zallevia.lib.TableStatusPkg;
import com.zallevia.lib.Vect;
import com.zallevia.mpclient.AuthReqPkg;
import com.zallevia.mpclient.AuthRespPkg;
import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.Enums.PlayerStatus;
import com.zallevia.mpclient.GameInfoPkg;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.GameType;
import com.zallevia.mpclient.ListEntryAddPkg;
import com.zallevia.mpclient.NewsItem;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.list.ListEntry;
import com.zallevia.mpclient.mail.Mail;
import com.zallevia.mpclient.util.ContentFilters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GameServer {

	// list ids the client subscribes to; a room's player list has the room's id
	static final long BUDDIES = -1, IGNORED = -2, GAMES = -3, PROFILE_GAMES = -8, NEWS = -9, TOURNAMENT = -10,
			MAIL_FOLDER = -12, MAIL_THREAD = -13, HC_PLAYERS = 101, HC_GAMES = 102; // 102-104: by billard type
	/**
	 * Channel 1 is the lobby chat, made in the constructor and never removed by "lc". DAY is the
	 * step of the "ggrph" games-per-day graph.
	 */
	static final long LOBBY_CHAN = 1, DAY = 86400000L;
	/**
	 * Names are measured after trim() in setName. A match kicks a player on the third "g:te" in a
	 * row, since each shot of theirs resets their count to 0.
	 */
	static final int NAME_MIN = 3, NAME_MAX = 16, START_RATING = 1000, KICK_AFTER_TIMEOUTS = 3;
	/**
	 * How long a dropped player of a running match has to send "recon" before the match is aborted
	 * and the other player wins.
	 */
	static final long RECONNECT_WAIT = 30000L;

	private final int minVersion;
	private ServerSocket serverSocket;
	private ScheduledExecutorService timer;
	/**
	 * Read without the lock by the accept loop and by replay threads, so it must be volatile.
	 */
	private volatile boolean running;
	/**
	 * Every open connection, logged in or not. Like all the maps below, it is only changed while
	 * the server's monitor is held.
	 */
	private final Set<Conn> conns = new LinkedHashSet<>();
	/**
	 * Scoring and watch threads; stop() interrupts them, and each one removes itself in play()'s
	 * finally block.
	 */
	private final Set<Thread> replayThreads = new HashSet<>();

	/**
	 * One counter for players, matches (two ids each), news, private channels, mail threads, mails
	 * and scored replays, so no id is given twice and a finished game's id finds its replay.
	 */
	private long nextId = 1000;
	/**
	 * The same auth key always logs in as the same Player, for as long as this process runs.
	 */
	private final Map<String, Player> byKey = new HashMap<>();
	private final Map<Long, Player> players = new LinkedHashMap<>();
	private final Map<Long, String> rooms = new LinkedHashMap<>();
	private final List<NewsItem> news = new ArrayList<>();
	private final Map<Long, Match> matches = new LinkedHashMap<>();
	private final List<GameInfoPkg> finished = new ArrayList<>(); // online games and scored replays
	private final Map<Long, Replay> replays = new HashMap<>(); // by finished game id, for "Watch replay"
	private final Map<Long, Set<Long>> channels = new HashMap<>();
	/**
	 * A player has at most one outgoing challenge, because "do" cancels the earlier ones first,
	 * but several players may challenge the same target.
	 */
	private final Map<Long, Long> challenges = new HashMap<>(); // challenger -> challenged
	/**
	 * First in, first out: pair() takes the first two ids that are still online and not playing.
	 */
	private final List<Long> automatch = new ArrayList<>(), tournamentQueue = new ArrayList<>();
	/**
	 * A new thread is only stored here together with its first delivered mail, so every stored
	 * thread has at least one mail.
	 */
	private final Map<Long, MailThread> threads = new LinkedHashMap<>();

	public GameServer(int minVersion) {
		this.minVersion = minVersion;
		rooms.put(1L, "Main room");
		rooms.put(2L, "Second room");
		channels.put(LOBBY_CHAN, new LinkedHashSet<Long>());
	}

	public static void main(String[] args) throws Exception {
		// Optional arguments: port (default 5755) and minimum client version (default 1).
		GameServer server = new GameServer(args.length > 1 ? Integer.parseInt(args[1]) : 1);
		int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 5755);
		System.out.println("Stand-in game server listening on 127.0.0.1:" + port + " (Ctrl-C stops it)");
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		// All server threads are daemons, so this endless join is what keeps the process running
		// until Ctrl-C triggers the shutdown hook.
		Thread.currentThread().join();
	}

	/** Binds the loopback port (0 = any free one) and returns the bound port. */
	public synchronized int start(int port) throws IOException {
		// A backlog of 50, bound to the loopback address only.
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		running = true;
		news.add(new NewsItem(nextId++, System.currentTimeMillis(), "Welcome! Server started " + new java.util.Date(), null));
		// The one timer thread runs pingAll and the reconnect deadlines that playerGone schedules.
		timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "GameServer-timer"));
		timer.scheduleWithFixedDelay(this::pingAll, 3, 3, TimeUnit.SECONDS);
		daemon(this::acceptLoop, "GameServer-accept").start();
		return serverSocket.getLocalPort();
	}

	/**
	 * Sets running to false first, so playerGone, which runs when the connections close below,
	 * schedules no reconnect timer on the executor that is being shut down.
	 */
	public void stop() {
		List<Conn> open;
		synchronized (this) {
			running = false;
			// A copy, because Conn.close() removes itself from conns.
			open = new ArrayList<>(conns);
			for (Match m : matches.values())
				m.game.destroy();
			for (Thread t : replayThreads)
				t.interrupt();
		}
		try {
			// This makes accept() throw; acceptLoop then ends quietly because running is already
			// false.
			serverSocket.close();
		} catch (IOException e) {
		}
		for (Conn c : open)
			c.close();
		// Cancels the pings and any pending reconnect deadlines.
		timer.shutdownNow();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = serverSocket.accept();
				// The connection is added to conns before its reader starts, so close() can always
				// find it there.
				Conn c = new Conn(s);
				synchronized (this) {
					conns.add(c);
				}
				c.reader.start();
			} catch (IOException e) {
				if (running)
					System.err.println("GameServer: accept failed: " + e);
			}
		}
	}

	/**
	 * Runs on the timer thread under the server lock; iterates over a copy because close() removes
	 * from conns.
	 */
	private synchronized void pingAll() {
		for (Conn c : new ArrayList<>(conns)) {
			// lastHeard is set by every object received, so 30 s of silence means about ten missed
			// client pings.
			if (System.currentTimeMillis() - c.lastHeard > 30000L)
				c.close(); // the client pings every 3 s
			else
				c.send("ping");
		}
	}

	/* ---------------- connections ---------------- */

	private class Conn {
		final Socket socket;
		/**
		 * Unbounded outgoing queue. Any thread may send, but only the writer thread touches the
		 * ObjectOutputStream.
		 */
		final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
		final Thread reader, writer;
		/**
		 * List id to subscription count: two "sub" need two "unsub" before updates stop.
		 */
		final Map<Long, Integer> subs = new HashMap<>();
		volatile long lastHeard = System.currentTimeMillis();
		Player player;
		/**
		 * profileId is the player whose PROFILE_GAMES list was asked for last ("latestgames");
		 * threadId is the mail thread that the MAIL_THREAD list shows.
		 */
		long profileId = -1, threadId = -1;
		/**
		 * Single-player replay being collected between "re:new" and "re:commit".
		 */
		Replay replay;
		Thread watching; // plays a finished game to this connection once its table has loaded
		private ObjectOutputStream writerOut;
		private volatile boolean closed;

		Conn(Socket socket) {
			this.socket = socket;
			reader = daemon(this::read, "GameServer-read");
			writer = daemon(this::write, "GameServer-write");
		}

		/**
		 * Messages sent after close are dropped without notice.
		 */
		void send(Object msg) {
			if (!closed)
				queue.offer(msg);
		}

		private void read() {
			try {
				// the client reads our stream header before it writes its own
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				// The flush puts the stream header on the wire now, before this side blocks
				// waiting for the client's header.
				out.flush();
				// Set before writer.start(), so the writer thread always sees it.
				writerOut = out;
				writer.start();
				// The ObjectInputStream constructor blocks until the client's stream header has
				// arrived.
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				while (!closed) {
					Object msg = in.readObject();
					lastHeard = System.currentTimeMillis();
					// Every message is handled under the server lock, one at a time across all
					// connections, so the handlers need no further locking.
					synchronized (GameServer.this) {
						try {
							handle(this, msg);
						} catch (RuntimeException e) {
							System.err.println("GameServer: bad message " + msg + ": " + e);
						}
					}
				}
			} catch (IOException | ClassNotFoundException e) {
				// closed by the client or by close()
			}
			close();
		}

		private void write() {
			try {
				while (!closed) {
					Object msg = queue.take();
					writerOut.writeObject(msg);
					writerOut.flush();
					// reset() drops the stream's record of objects already written, so an object
					// sent again goes out with its current state rather than as a back-reference
					// to its first copy.
					writerOut.reset();
				}
			} catch (IOException | InterruptedException e) {
			}
			close();
		}

		void close() {
			// Only the first caller gets past this check: closing from the reader, the writer and
			// login() at once still runs the body once.
			synchronized (this) {
				if (closed)
					return;
				closed = true;
			}
			try {
				// Makes the reader's readObject() throw, which ends the reader thread.
				socket.close();
			} catch (IOException e) {
			}
			// Wakes the writer if it is blocked in queue.take().
			writer.interrupt();
			synchronized (GameServer.this) {
				conns.remove(this);
				stopWatching(this);
				// Skipped when login() has already moved the player to a newer connection and set
				// player.conn to null.
				if (player != null && player.conn == this)
					playerGone(player);
			}
		}
	}

	/* ---------------- state ---------------- */

	private class Player {
		final long id;
		final long created = System.currentTimeMillis();
		String name = "Unnamed", descr, img;
		PlayerStatus status = PlayerStatus.OFFLINE;
		/**
		 * bestRank is set when the player is created and only lowered, in finish().
		 */
		int rating = START_RATING, wins, losses, bestRank = Integer.MAX_VALUE, tLevel, tScore;
		long lastSeen = created, lastRated;
		/**
		 * -1 means the player is in no room.
		 */
		long room = -1;
		/**
		 * readMails holds the ids of mails this player has opened; mailFor and "mail:check" read
		 * it.
		 */
		final Set<Long> buddies = new LinkedHashSet<>(), ignored = new LinkedHashSet<>(), readMails = new HashSet<>();
		/**
		 * conn is null while the player is offline; match is the running game, or null.
		 */
		Conn conn;
		Match match;

		Player(long id) {
			this.id = id;
		}

		PlayerInfo info() {
			return new PlayerInfo(id, name, img != null, rating);
		}

		/**
		 * One plus the number of players with a strictly higher rating, so equal ratings share a
		 * rank: ratings 1100, 1000 and 1000 give ranks 1, 2 and 2.
		 */
		int rank() {
			int rank = 1;
			for (Player p : players.values())
				if (p.rating > rating)
					rank++;
			return rank;
		}
	}

	private class MailThread {
		/**
		 * a and b are the two participants' player ids.
		 */
		final long id, a, b;
		final List<Mail> mails = new ArrayList<>();
		/**
		 * Players who removed the thread from their folder. A new mail clears it, so the thread
		 * shows up again for both.
		 */
		final Set<Long> deletedBy = new HashSet<>();

		MailThread(long id, long a, long b) {
			this.id = id;
			this.a = a;
			this.b = b;
		}

		boolean has(long p) {
			return p == a || p == b;
		}

		/**
		 * For anyone who is not a participant this returns a.
		 */
		long other(long p) {
			return p == a ? b : a;
		}
	}

	private static class Replay {
		final GameType type;
		final Game.BillardType billardType;
		final long owner;
		/**
		 * '#'-separated triples of ball type name, x and y, as game() reads them.
		 */
		final String ballState;
		/**
		 * Each move is a split "re" message: [1] kind ("sm" shot or "pwm" cue ball placed), [2]
		 * player id, [3] time in ms, [4] onward the values. play() and score() rely on these
		 * positions.
		 */
		final List<String[]> moves = new ArrayList<>();
		GameInfoPkg result; // once finished

		Replay(GameType type, Game.BillardType billardType, long owner, String ballState) {
			this.type = type;
			this.billardType = billardType;
			this.owner = owner;
			this.ballState = ballState;
		}

		/** A move relayed in an online game ("pw" or "m" values), kept as the client submits its own. */
		void add(String kind, long player, String[] values) {
			// rest(values, 2) drops the leading "g" and the command, keeping only the numbers. For
			// example, a relayed "g:m:a:b:c:d:e" stored as kind "sm" for player 1005 becomes re,
			// sm, 1005, now, a, b, c, d, e.
			moves.add(("re:" + kind + ":" + player + ":" + System.currentTimeMillis() + ":" + rest(values, 2)).split(":"));
		}

		/** The game at its start, on the server's own engine. */
		Game game(PlayerInfo p1, PlayerInfo p2) {
			String[] f = ballState.split("#");
			// Integer division: fields beyond the last complete triple are ignored.
			Ball[] balls = new Ball[f.length / 3];
			for (int i = 0; i < balls.length; i++)
				balls[i] = new Ball(new Vect(Float.parseFloat(f[3 * i + 1]), Float.parseFloat(f[3 * i + 2])),
						Ball.BallType.valueOf(f[3 * i]));
			Game game = new Game(-1L, type, billardType, balls, new com.zallevia.game.Player(p1),
					new com.zallevia.game.Player(p2));
			// Starts at the break, as a live Match does.
			game.getTable().setStatus(Table.TableStatus.BREAK);
			return game;
		}
	}

	/** A running online game, played on the server's own table to know the state after each shot. */
	private class Match implements TableListener {
		/**
		 * Field initializers run before the constructor body, so the game id and the chat channel
		 * take two consecutive ids before the Game is built.
		 */
		final long id = nextId++, chan = nextId++, tsStart = System.currentTimeMillis();
		final Player p1, p2;
		final Game.BillardType billardType;
		final boolean tournament;
		final Game game;
		/**
		 * loaded: players whose table has loaded ("lf"). ready: players whose balls stopped after
		 * the current shot ("ry"). spectators: watching player ids.
		 */
		final Set<Long> loaded = new HashSet<>(), ready = new HashSet<>(), spectators = new LinkedHashSet<>();
		/**
		 * Timeouts in a row per player, reset to 0 when that player shoots.
		 */
		final Map<Long, Integer> timeouts = new HashMap<>();
		final Replay replay;
		/**
		 * roundEnded: the server's own table has stopped after a shot. started: both tables have
		 * loaded, and shots are accepted only from then on.
		 */
		boolean roundEnded, started;
		/**
		 * lostPlayer is -1 unless a player's connection dropped; lostTimer is their reconnect
		 * deadline.
		 */
		long lostPlayer = -1;
		ScheduledFuture<?> lostTimer;

		Match(Player p1, Player p2, Game.BillardType billardType, boolean tournament) {
			this.p1 = p1;
			this.p2 = p2;
			this.billardType = billardType;
			this.tournament = tournament;
			game = new Game(id, GameType.MP, billardType, new com.zallevia.game.Player(p1.id, p1.name),
					new com.zallevia.game.Player(p2.id, p2.name));
			// Player 1 always breaks.
			game.setCurrTurnPlayerById(p1.id);
			game.getTable().setStatus(Table.TableStatus.BREAK);
			game.getTable().addListener(this);
			// The recorded replay starts from this game's opening ball layout and is owned by p1.
			replay = new Replay(GameType.MP, billardType, p1.id, game.ballState);
		}

		GameInfoPkg info(GameType type, Ball[] balls) {
			return startInfo(new GameInfoPkg(id, tsStart, p1.info(), p2.info(), type), game, balls, chan);
		}

		/** The package that opens the game's screen for p, as a player (MP) or a spectator. */
		byte[] startPkg(Player p, GameType type) {
			// Each recipient gets its own id in the package, together with whose turn it is now.
			return frozen(new GameStartPkg(id, chan, p.id, game.getCurrentPlayer().mPlayerId, info(type, game.getTable().balls)));
		}

		Player other(Player p) {
			return p == p1 ? p2 : p1;
		}

		/**
		 * except skips the sender, who already shows its own move; spectators are reached by id,
		 * and offline ones are skipped in sendTo.
		 */
		void sendAll(Object msg, Player except) {
			for (Player p : new Player[]{p1, p2})
				if (p != except && p.conn != null)
					p.conn.send(msg);
			for (long s : spectators)
				sendTo(s, msg);
		}

		TableStatusPkg status() {
			return tableStatus(id, game);
		}

		void sendStatus() {
			for (Object msg : roundEnd(id, game))
				sendAll(msg, null);
		}

		/** After a shot: the server's table has stopped and both players' tables too ("g:ry"). */
		void roundDone() {
			// Called when the server's table stops and on every "ry", so it acts only once all
			// three have happened, in any order. The matches check stops a match that has already
			// closed from finishing twice.
			if (!roundEnded || !ready.contains(p1.id) || !ready.contains(p2.id) || !matches.containsKey(id))
				return;
			roundEnded = false;
			// Cleared so the same "ry" messages cannot end the next shot.
			ready.clear();
			sendStatus();
			if (game.getTable().status == Table.TableStatus.ENDED) {
				com.zallevia.game.Player won = game.getTable().getPlayer();
				if (won != null)
					finish(this, players.get(won.mPlayerId));
				else {
					sendAll("g:abort", null);
					close(this);
				}
			}
		}

		@Override
		public void onStatusChanged(Table.TableStatus newStatus, Table.TableStatus oldStatus) {
			// Only the end of motion counts as the end of a shot. The monitor is reentrant, so
			// taking it here also works when the engine reports from inside a message handler.
			if (oldStatus == Table.TableStatus.MOTION && newStatus != Table.TableStatus.MOTION) {
				synchronized (GameServer.this) {
					roundEnded = true;
					roundDone();
				}
			}
		}

		@Override
		public void onUpdate() {
		}

		@Override
		public void onBallPocketed(Ball b) {
		}
	}

	/**
	 * Unknown or offline players get nothing, and nothing is reported.
	 */
	private void sendTo(long playerId, Object msg) {
		Player p = players.get(playerId);
		if (p != null && p.conn != null)
			p.conn.send(msg);
	}

	/**
	 * Connections that have not logged in are skipped.
	 */
	private void broadcast(Object msg) {
		for (Conn c : conns)
			if (c.player != null)
				c.send(msg);
	}

	/** Serialized at once, so the balls go out as they are now; the client unpacks byte[] messages. */
	private static byte[] frozen(Object msg) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(msg);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			// Becomes a RuntimeException, which the reader's catch logs as a bad message.
			throw new IllegalStateException(e);
		}
	}

	/** A game's info with its table as it is now: billard type, the given balls, chat channel, status, strikes. */
	private static GameInfoPkg startInfo(GameInfoPkg info, Game game, Ball[] balls, long chan) {
		PoolGameExtraPkg extra = new PoolGameExtraPkg(game.billardType, balls, chan);
		extra.setTableStatus(game.getTable().status);
		extra.mPlayer1Strikes = game.player1.mStrikes;
		extra.mPlayer2Strikes = game.player2.mStrikes;
		info.setGameExtra(extra);
		return info;
	}

	private static TableStatusPkg tableStatus(long id, Game game) {
		// Once the table has ended with a winner, the winner is reported as the current player;
		// otherwise it is whose turn it is.
		com.zallevia.game.Player curr = game.getTable().status == Table.TableStatus.ENDED
				&& game.getTable().getPlayer() != null ? game.getTable().getPlayer() : game.getCurrentPlayer();
		return new TableStatusPkg(id, curr.mPlayerId, game.getTable().balls, game.getTable().status, curr.mTeam);
	}

	/** What players and spectators get when a round ends: the teams, then the table. */
	private static List<Object> roundEnd(long id, Game game) {
		// A team line only for players that already have a team, then the frozen table status.
		List<Object> msgs = new ArrayList<>();
		for (com.zallevia.game.Player p : new com.zallevia.game.Player[]{game.player1, game.player2})
			if (p.mTeam != null)
				msgs.add("g:st:" + p.mPlayerId + ":" + p.mTeam);
		msgs.add(frozen(tableStatus(id, game)));
		return msgs;
	}

	/**
	 * Joins the parts from index from onward with ':', putting back the colons that split()
	 * removed: rest({"g","m","1","2"}, 2) gives "1:2".
	 */
	private static String rest(String[] s, int from) {
		return String.join(":", Arrays.copyOfRange(s, from, s.length));
	}

	/* ---------------- messages ---------------- */

	private void handle(Conn c, Object msg) {
		// An AuthReqPkg is always handled; text before login is ignored.
		if (msg instanceof AuthReqPkg) {
			login(c, (AuthReqPkg) msg);
		} else if (msg instanceof String && c.player != null) {
			// split(":") drops trailing empty strings, so "ch:msg:5:" gives three parts. This is
			// why handlers check s.length before reading optional fields.
			String[] s = ((String) msg).split(":");
			Player p = c.player;
			switch (s[0]) {
			case "exit": c.close(); break;
			case "li": lists(c, s); break;
			case "p": playerMsg(c, p, s); break;
			case "room": roomMsg(p, s); break;
			case "chal": challengeMsg(p, s); break;
			// Joins the automatch queue only once and not while playing; pair() may start a game
			// at once.
			case "am": if (!automatch.contains(p.id) && p.match == null) { automatch.add(p.id); pair(automatch, false); } break;
			case "t": tournamentMsg(p, s); break;
			case "ch": chatMsg(p, s); break;
			case "bd": buddyMsg(p, s); break;
			case "mail": mailMsg(c, p, s); break;
			case "spectate": spectate(p, Long.parseLong(s[1])); break;
			case "g": gameMsg(p, s); break;
			case "recon": reconnect(p); break;
			case "re": replayMsg(c, p, s); break;
			default: // "ping", "svc"
			}
		}
	}

	private void login(Conn c, AuthReqPkg auth) {
		// A second login on the same connection is ignored.
		if (c.player != null)
			return;
		Player p = byKey.get(auth.authKey);
		if (p == null) {
			p = new Player(nextId++);
			byKey.put(auth.authKey, p);
			players.put(p.id, p);
			// Computed right after the player is added, so a new player starts counted in the
			// rank.
			p.bestRank = p.rank();
		}
		if (p.conn != null) {
			Conn old = p.conn;
			p.conn = null; // the old connection is replaced, not lost
			// The old connection's close() then finds player.conn changed and does not mark the
			// player as gone.
			old.close();
		}
		p.conn = c;
		c.player = p;
		c.send("vc:" + minVersion);
		c.send("p:guid:" + p.id);
		c.send("p:n:" + p.id + ":" + p.name);
		c.send("p:ra:" + p.id + ":" + p.rating);
		c.send(new AuthRespPkg(false, false, p.created));
		// Broadcast to every logged-in connection, this one included.
		setStatus(p, PlayerStatus.READY);
	}

	/** The player's connection is gone: offline, out of rooms, queues, channels and challenges. */
	private void playerGone(Player p) {
		p.conn = null;
		p.lastSeen = System.currentTimeMillis();
		setStatus(p, PlayerStatus.OFFLINE);
		leaveRoom(p);
		automatch.remove(p.id);
		tournamentQueue.remove(p.id);
		for (Set<Long> members : channels.values())
			members.remove(p.id);
		cancelChallenges(p);
		for (Match m : new ArrayList<>(matches.values())) {
			m.spectators.remove(p.id);
			// Only the first dropped player of a match starts a deadline. While stopping (running
			// is false) none is scheduled.
			if ((m.p1 == p || m.p2 == p) && m.lostPlayer < 0 && running) {
				m.lostPlayer = p.id;
				m.sendAll("g:conlost:" + p.id, p);
				m.lostTimer = timer.schedule(() -> {
					synchronized (GameServer.this) {
						// Nothing happens if the match already ended or the player came back,
						// since reconnect() resets lostPlayer to -1.
						if (matches.containsKey(m.id) && m.lostPlayer == p.id)
							abort(m, p, "g:abort");
					}
				}, RECONNECT_WAIT, TimeUnit.MILLISECONDS);
			}
		}
	}

	private void setStatus(Player p, PlayerStatus status) {
		p.status = status;
		// Statuses travel as their toInt() code.
		broadcast("p:st:" + p.id + ":" + status.toInt());
	}

	/* lists */

	private void lists(Conn c, String[] s) {
		// "li:sub:<id>" sends the whole list at once; "li:unsub" for an id that is not subscribed
		// is ignored.
		long id = Long.parseLong(s[2]);
		if (s[1].equals("sub")) {
			c.subs.merge(id, 1, Integer::sum);
			sendList(c, id);
		} else if (s[1].equals("unsub") && c.subs.containsKey(id)) {
			if (c.subs.merge(id, -1, Integer::sum) <= 0)
				c.subs.remove(id);
		}
	}

	private void sendList(Conn c, long id) {
		// Every send rebuilds the whole list on the client: reset, one add per entry, then update.
		c.send("li:reset:" + id);
		for (ListEntry e : entries(c, id))
			c.send(new ListEntryAddPkg(id, e));
		c.send("li:update:" + id);
	}

	/** Re-sends the given lists to every connection subscribed to one of them. */
	private void update(long... ids) {
		for (Conn c : conns)
			for (long id : ids)
				if (c.subs.containsKey(id))
					sendList(c, id);
	}

	private void updateAll() {
		for (Conn c : conns)
			for (long id : c.subs.keySet())
				sendList(c, id);
	}

	/**
	 * Room ids are tested first; any id that matches no branch gives an empty list.
	 */
	private List<? extends ListEntry> entries(Conn c, long id) {
		Player me = c.player;
		List<ListEntry> list = new ArrayList<>();
		if (rooms.containsKey(id)) {
			for (Player p : players.values())
				if (p.room == id)
					list.add(p.info());
		} else if (id == HC_PLAYERS) {
			List<Player> sorted = new ArrayList<>(players.values());
			// Highest rating first; the sort is stable, so equal ratings keep their join order.
			sorted.sort(Comparator.comparingInt((Player p) -> -p.rating));
			for (Player p : sorted)
				list.add(p.info());
		} else if (id >= HC_GAMES && id <= HC_GAMES + 2) {
			List<GameInfoPkg> games = new ArrayList<>();
			for (GameInfoPkg g : finished)
				if (((PoolGameExtraPkg) g.getGameExtra()).mBillardType.toInt() == id - HC_GAMES)
					games.add(g);
			games.sort(Comparator.comparingInt((GameInfoPkg g) -> -Math.max(g.mScorePlayer1, g.mScorePlayer2)));
			list.addAll(games);
		} else if (id == BUDDIES || id == IGNORED) {
			for (long b : id == BUDDIES ? me.buddies : me.ignored)
				list.add(players.get(b).info());
		} else if (id == GAMES) {
			for (Match m : matches.values())
				list.add(m.info(GameType.MP, null));
		} else if (id == PROFILE_GAMES || id == TOURNAMENT) {
			// Newest first, online games only: all tournament games, or those of the player stored
			// by "latestgames".
			for (int i = finished.size() - 1; i >= 0; i--) {
				GameInfoPkg g = finished.get(i);
				if (g.mGameType == GameType.MP && (id == TOURNAMENT ? g.mTournament
						: g.mPlayer1.mPlayerId == c.profileId || g.mPlayer2.mPlayerId == c.profileId))
					list.add(g);
			}
		} else if (id == NEWS) {
			for (int i = news.size() - 1; i >= 0; i--)
				list.add(news.get(i));
		} else if (id == MAIL_FOLDER) {
			List<MailThread> inbox = new ArrayList<>();
			for (MailThread t : threads.values())
				if (t.has(me.id) && !t.deletedBy.contains(me.id))
					inbox.add(t);
			// Each thread is shown by its latest mail, and the thread with the newest mail comes
			// first.
			inbox.sort(Comparator.comparingLong((MailThread t) -> -t.mails.get(t.mails.size() - 1).mTs));
			for (MailThread t : inbox)
				list.add(mailFor(me, t.mails.get(t.mails.size() - 1)));
		} else if (id == MAIL_THREAD) {
			MailThread t = threads.get(c.threadId);
			if (t != null && t.has(me.id))
				for (Mail m : t.mails)
					list.add(mailFor(me, m));
		}
		return list;
	}

	private Mail mailFor(Player reader, Mail m) {
		// A fresh copy for each reader, carrying the thread's current mail count, so the read flag
		// of one player never changes the stored mail.
		Mail copy = new Mail(m.mMailId, m.mThreadId, m.mTs, threads.get(m.mThreadId).mails.size(), m.mPlayerId,
				players.get(m.mPlayerId).name, m.mMessage);
		copy.setRead(m.mPlayerId == reader.id || reader.readMails.contains(m.mMailId));
		return copy;
	}

	/* players and profiles */

	private void playerMsg(Conn c, Player me, String[] s) {
		String cmd = s[1];
		if (cmd.equals("sstatus")) {
			// An unknown status code gives null and is ignored.
			PlayerStatus st = PlayerStatus.byInt(Integer.parseInt(s[2]));
			if (st != null)
				setStatus(me, st);
		} else if (cmd.equals("sname")) {
			setName(me, s.length > 2 ? rest(s, 2) : "");
		} else if (cmd.equals("descr")) {
			me.descr = s.length > 2 ? rest(s, 2) : "";
		} else if (cmd.equals("simg")) {
			// The image string is broadcast, then every list is re-sent, because PlayerInfo
			// carries whether a player has an image.
			me.img = s[2];
			broadcast("p:img:" + me.id + ":" + me.img);
			updateAll();
		} else if (cmd.equals("gservstat")) {
			// Online means connected; chatting means connected and a member of the lobby channel.
			int online = 0, playing = 0, chatting = 0;
			for (Player p : players.values()) {
				online += p.conn != null ? 1 : 0;
				playing += p.match != null ? 1 : 0;
				chatting += p.conn != null && channels.get(LOBBY_CHAN).contains(p.id) ? 1 : 0;
			}
			int finishedOnline = 0;
			for (GameInfoPkg g : finished)
				finishedOnline += g.mGameType == GameType.MP ? 1 : 0;
			c.send("stats:plonline:" + online);
			c.send("stats:plplaying:" + playing);
			c.send("stats:plchat:" + chatting);
			c.send("stats:grunning:" + matches.size());
			c.send("stats:gplayed:" + finishedOnline);
		} else {
			// The remaining commands take a player id in s[2]; an unknown id is ignored.
			Player p = players.get(Long.parseLong(s[2]));
			if (p == null)
				return;
			switch (cmd) {
			case "gimg": if (p.img != null) c.send("p:img:" + p.id + ":" + p.img); break;
			case "grat": c.send("p:ra:" + p.id + ":" + p.rating); break;
			case "gstatus": c.send("p:st:" + p.id + ":" + p.status.toInt()); break;
			case "grank":
			case "getprofpkg":
				// Name and description are escaped because they may hold ':'. Last seen is "now"
				// while the player is online.
				c.send("p:pkg:" + p.id + ":" + TextFilter.escape(p.name) + ":" + TextFilter.escape(p.descr) + ":"
						+ (p.wins + p.losses) + ":" + p.created + ":" + p.rating + ":" + p.rank() + ":"
						+ (p.conn != null ? System.currentTimeMillis() : p.lastSeen) + ":" + p.lastRated + ":"
						+ p.wins + ":" + p.losses + ":" + p.bestRank);
				break;
			case "latestgames":
				// Must be set before sendList, because entries() reads profileId for this list.
				c.profileId = p.id;
				sendList(c, PROFILE_GAMES);
				break;
			case "ggrph": // games per day from the week start until now
				// s[3] and s[4] are start and end times in ms. For example, start 0 and end 3 DAY
				// give values for days 0, DAY and 2 DAY, then "cmpl".
				for (long day = Long.parseLong(s[3]); day < Long.parseLong(s[4]); day += DAY) {
					int count = 0;
					for (GameInfoPkg g : finished)
						if (g.mGameType == GameType.MP && g.mTsEnded >= day && g.mTsEnded < day + DAY
								&& (g.mPlayer1.mPlayerId == p.id || g.mPlayer2.mPlayerId == p.id))
							count++;
					c.send("p:graph:val:" + day + ":" + count);
				}
				c.send("p:graph:cmpl");
				break;
			default:
			}
		}
	}

	/** Names travel unescaped in p:n, ch:msg and chal:req, so they are plain words without ':'. */
	private void setName(Player me, String name) {
		// Checks run in order: length, allowed characters, banned substrings in lower case,
		// reserved names and "Unnamed", then names taken by other players ignoring case. The
		// SUCCESS guards keep the first failure. "ab" gives TOO_SHORT, and "bob:x" fails the
		// character check.
		name = name.trim();
		SetNameResult result = SetNameResult.SUCCESS;
		if (name.length() < NAME_MIN)
			result = SetNameResult.TOO_SHORT;
		else if (name.length() > NAME_MAX)
			result = SetNameResult.TOO_LONG;
		else if (!name.matches("[\\p{L}\\p{N} _.\\-]+"))
			result = SetNameResult.BANNED_WORDS;
		else {
			for (String word : ContentFilters.bannedWords)
				if (name.toLowerCase().contains(word))
					result = SetNameResult.BANNED_WORDS;
			for (String reserved : ContentFilters.reservedNames)
				if (result == SetNameResult.SUCCESS && (reserved.equalsIgnoreCase(name) || name.equalsIgnoreCase("Unnamed")))
					result = SetNameResult.EXISITNG;
			for (Player p : players.values())
				if (result == SetNameResult.SUCCESS && p != me && p.name.equalsIgnoreCase(name))
					result = SetNameResult.EXISITNG;
		}
		// The result always goes back; only a success is broadcast and makes every list be
		// re-sent.
		me.conn.send(result);
		if (result == SetNameResult.SUCCESS) {
			me.name = name;
			broadcast("p:n:" + me.id + ":" + name);
			updateAll();
		}
	}

	/* rooms */

	private void roomMsg(Player p, String[] s) {
		switch (s[1]) {
		case "getlist":
			StringBuilder fields = new StringBuilder();
			for (Map.Entry<Long, String> r : rooms.entrySet())
				fields.append(fields.length() > 0 ? "," : "").append(r.getKey()).append(',').append(TextFilter.escape(r.getValue()));
			p.conn.send("room:list:" + TextFilter.encode(fields.toString()));
			break;
		case "joindef":
			// Rooms are kept in insertion order, so this is always room 1.
			joinRoom(p, rooms.keySet().iterator().next());
			break;
		case "join":
			long id = Long.parseLong(s[2]);
			// An unknown room id falls back to the first room.
			joinRoom(p, rooms.containsKey(id) ? id : rooms.keySet().iterator().next());
			break;
		case "leaveall":
			leaveRoom(p);
			break;
		default:
		}
	}

	private void joinRoom(Player p, long room) {
		// The old room's list is updated first, so its viewers see the player leave.
		leaveRoom(p);
		p.room = room;
		p.conn.send("room:joined:" + room);
		update(room);
	}

	private void leaveRoom(Player p) {
		long old = p.room;
		p.room = -1;
		// A player who is in no room causes no update.
		if (old >= 0)
			update(old);
	}

	/* challenges, automatch and game start */

	private void challengeMsg(Player p, String[] s) {
		switch (s[1]) {
		case "do":
			Player target = players.get(Long.parseLong(s[2]));
			// Earlier challenges by p are withdrawn first, so each player has at most one outgoing
			// challenge.
			cancelChallenges(p);
			// Refused with "chal:reqcancel" for an unknown, offline, playing or DND target, for p
			// itself, or when the target ignores p.
			if (target == null || target == p || target.conn == null || target.match != null
					|| target.ignored.contains(p.id) || target.status == PlayerStatus.DND) {
				p.conn.send("chal:reqcancel");
			} else {
				challenges.put(p.id, target.id);
				// The name goes out unescaped; setName keeps ':' out of names.
				target.conn.send("chal:req:" + p.id + ":" + p.name + ":" + p.rating);
			}
			break;
		case "accept":
			// The first challenge found in HashMap order wins, not the one that arrived first. If
			// either side has become busy or the challenger is offline, the challenge is simply
			// dropped.
			for (Map.Entry<Long, Long> e : new ArrayList<>(challenges.entrySet()))
				if (e.getValue() == p.id) {
					challenges.remove(e.getKey());
					Player challenger = players.get(e.getKey());
					if (challenger.conn != null && challenger.match == null && p.match == null)
						startMatch(challenger, p, Game.BillardType.BALL8, false);
					break;
				}
			break;
		case "deny":
			for (Map.Entry<Long, Long> e : new ArrayList<>(challenges.entrySet()))
				if (e.getValue() == p.id) {
					challenges.remove(e.getKey());
					sendTo(e.getKey(), "chal:reqcancel");
				}
			break;
		case "cancel":
			cancelChallenges(p);
			break;
		default:
		}
	}

	/** Withdraws the challenges p made or received; the other side's dialog closes. */
	private void cancelChallenges(Player p) {
		for (Map.Entry<Long, Long> e : new ArrayList<>(challenges.entrySet()))
			if (e.getKey() == p.id || e.getValue() == p.id) {
				challenges.remove(e.getKey());
				sendTo(e.getKey() == p.id ? e.getValue() : e.getKey(), "chal:reqcancel");
			}
	}

	/** Starts a game for the first two players waiting in the queue. */
	private void pair(List<Long> queue, boolean tournament) {
		// Drops ids of players who went offline or are already playing before pairing.
		queue.removeIf(id -> players.get(id).conn == null || players.get(id).match != null);
		if (queue.size() >= 2) {
			Player a = players.get(queue.remove(0)), b = players.get(queue.remove(0));
			// The lower of the two tournament levels chooses the game: levels 3 and 4 give 3,
			// which is odd, so 9-ball.
			startMatch(a, b, tournament ? tournamentType(Math.min(a.tLevel, b.tLevel)) : Game.BillardType.BALL8, tournament);
		}
	}

	private void startMatch(Player a, Player b, Game.BillardType type, boolean tournament) {
		for (Player p : new Player[]{a, b}) {
			// Both players stop watching replays and leave all challenges and queues, so neither
			// can be paired a second time.
			stopWatching(p.conn);
			cancelChallenges(p);
			automatch.remove(p.id);
			tournamentQueue.remove(p.id);
		}
		Match m = new Match(a, b, type, tournament);
		matches.put(m.id, m);
		a.match = m;
		b.match = m;
		channels.put(m.chan, new LinkedHashSet<>(Arrays.asList(a.id, b.id)));
		for (Player p : new Player[]{a, b})
			p.conn.send(m.startPkg(p, GameType.MP));
		update(GAMES);
	}

	/* the online game */

	private void gameMsg(Player p, String[] s) {
		Match m = p.match;
		if (m == null) {
			Thread watching = p.conn.watching;
			// Only the first "lf" starts a watched replay, because a thread in state NEW has never
			// been started.
			if (watching != null && s[1].equals("lf") && watching.getState() == Thread.State.NEW)
				watching.start();
			else if (s[1].equals("leave"))
				stopWatching(p.conn);
			for (Match sm : matches.values())
				if (sm.spectators.contains(p.id)) {
					// A spectator's loaded table gets the current status; "leave" takes them off
					// the match.
					if (s[1].equals("lf"))
						p.conn.send(frozen(sm.status()));
					else if (s[1].equals("leave"))
						sm.spectators.remove(p.id);
				}
			return;
		}
		// No move counts before both tables have loaded, and only the player whose turn it is may
		// move.
		boolean turn = m.started && m.game.getCurrentPlayer().mPlayerId == p.id;
		switch (s[1]) {
		case "lf": // table loaded
			m.loaded.add(p.id);
			// A table that loads again later, after a reconnect, gets the current state at once.
			if (m.started)
				p.conn.send(frozen(m.status()));
			else if (m.loaded.contains(m.p1.id) && m.loaded.contains(m.p2.id)) {
				m.started = true;
				m.sendStatus();
			}
			break;
		case "aim":
			// Aiming is only relayed, to the other player and to spectators.
			if (turn)
				m.sendAll(String.join(":", s), p);
			break;
		case "pw": // cue ball placed
			if (turn) {
				m.game.placeWhite(new Vect(Float.parseFloat(s[2]), Float.parseFloat(s[3])));
				m.replay.add("pwm", p.id, s);
				m.sendAll(String.join(":", s), p);
			}
			break;
		case "m": // the shot; the receivers read a leading id before the five values
			// A shot is refused while the server's table is still moving.
			if (turn && m.game.getTable().status != Table.TableStatus.MOTION) {
				m.timeouts.put(p.id, 0);
				// ready is cleared before the shot, so a late "ry" from the last shot cannot end
				// this one.
				m.ready.clear();
				m.sendAll("g:m:" + p.id + ":" + rest(s, 2), p);
				m.replay.add("sm", p.id, s);
				// Five values: two vectors and one float between them.
				m.game.makeMove(new Vect(Float.parseFloat(s[2]), Float.parseFloat(s[3])), Float.parseFloat(s[4]),
						new Vect(Float.parseFloat(s[5]), Float.parseFloat(s[6])));
			}
			break;
		case "ry": // balls stopped on this player's table
			m.ready.add(p.id);
			m.roundDone();
			break;
		case "te": // turn time exceeded
			if (turn) {
				int count = m.timeouts.merge(p.id, 1, Integer::sum);
				// For example, the third "te" in a row sends "g:kick" and ends the match won by
				// the other player; the first two only pass the turn and send the status.
				if (count >= KICK_AFTER_TIMEOUTS) {
					p.conn.send("g:kick");
					abort(m, p, "g:abort");
				} else {
					m.game.setCurrentPlayer(m.game.getNextPlayer());
					m.sendStatus();
				}
			}
			break;
		case "leave":
			// Leaving a running match counts as a loss for the leaver, with the usual rating
			// change.
			abort(m, p, "g:abort");
			break;
		default:
		}
	}

	private void reconnect(Player p) {
		Match m = p.match;
		// lostTimer is always set when lostPlayer is, since both are set together in playerGone.
		if (m != null && m.lostPlayer == p.id) {
			m.lostPlayer = -1;
			m.lostTimer.cancel(false);
			p.conn.send("recon:success");
			// While the server's table is still moving, the returning player is counted as ready
			// at once, so the round ends when the server's table and the other player report.
			if (m.game.getTable().status != Table.TableStatus.MOTION)
				m.sendStatus();
			else
				m.ready.add(p.id);
		} else {
			p.conn.send("recon:failed");
		}
	}

	private void spectate(Player p, long gameId) {
		Match m = matches.get(gameId);
		Replay finishedGame = replays.get(gameId);
		// Finished games (online or scored replays) are looked up first and play back to this
		// player alone.
		if (finishedGame != null) {
			watch(p.conn, finishedGame);
			return;
		}
		// Players may not spectate their own running match.
		if (m == null || m.p1 == p || m.p2 == p) {
			p.conn.send("spectate:fail");
			return;
		}
		stopWatching(p.conn);
		m.spectators.add(p.id);
		p.conn.send(m.startPkg(p, GameType.SPECTATE));
	}

	/** A player left, was kicked or did not come back: the game ends and the other one wins. */
	private void abort(Match m, Player leaver, String msg) {
		// The leaver gets no abort message; the other player is then credited with the win.
		m.sendAll(msg, leaver);
		finish(m, m.other(leaver));
	}

	private void close(Match m) {
		// Removed first, so roundDone and the reconnect deadline see the match as gone.
		matches.remove(m.id);
		m.game.destroy();
		if (m.lostTimer != null)
			m.lostTimer.cancel(false);
		m.p1.match = null;
		m.p2.match = null;
		update(GAMES);
	}

	/** The game ended: ratings (Elo, K 32), statistics, highscores, tournament. */
	private void finish(Match m, Player winner) {
		close(m);
		Player loser = m.other(winner);
		long now = System.currentTimeMillis();
		// Elo with K 32, rounded. Equal ratings give 16. A 1000 winner against a 1200 loser gives
		// 32 times (1 - 1/(1 + 10^0.5)), about 24.3, so 24. Points move from loser to winner, and
		// their sum stays the same.
		int delta = (int) Math.round(32 * (1 - 1 / (1 + Math.pow(10, (loser.rating - winner.rating) / 400.0))));
		winner.rating += delta;
		loser.rating -= delta;
		winner.wins++;
		loser.losses++;
		winner.lastRated = loser.lastRated = now;
		for (Player p : players.values())
			p.bestRank = Math.min(p.bestRank, p.rank());
		GameInfoPkg result = new GameInfoPkg(m.id, m.tsStart, now, m.p1.info(), m.p2.info(), m.game.player1.mScore,
				m.game.player2.mScore, GameType.MP, winner.id, m.p1 == winner ? delta : -delta,
				m.p2 == winner ? delta : -delta, m.tournament);
		result.setGameExtra(new PoolGameExtraPkg(m.billardType, null, m.chan));
		finished.add(result);
		m.replay.result = result;
		// Stored under the match id, which "spectate" then finds as a finished game.
		replays.put(m.id, m.replay);
		broadcast("p:ra:" + winner.id + ":" + winner.rating);
		broadcast("p:ra:" + loser.id + ":" + loser.rating);
		if (m.tournament) {
			// A win at level 2, for example, gives 30 points and moves up to level 3; the loser
			// drops one level, but not below 0.
			winner.tScore += 10 * (winner.tLevel + 1);
			sendTo(winner.id, "t:win:" + winner.tLevel + ":" + 10 * (winner.tLevel + 1));
			winner.tLevel++;
			loser.tLevel = Math.max(0, loser.tLevel - 1);
			sendTo(winner.id, "t:level:" + winner.tLevel);
			sendTo(loser.id, "t:level:" + loser.tLevel);
		}
		update(HC_PLAYERS, HC_GAMES + m.billardType.toInt(), PROFILE_GAMES, TOURNAMENT);
	}

	/* tournament */

	private static Game.BillardType tournamentType(int level) {
		// Even levels play 8-ball, odd levels 9-ball.
		return level % 2 == 0 ? Game.BillardType.BALL8 : Game.BillardType.BALL9;
	}

	private void tournamentMsg(Player p, String[] s) {
		switch (s[1]) {
		case "join":
			if (p.match == null && !tournamentQueue.contains(p.id)) {
				tournamentQueue.add(p.id);
				// Always answers 0 here; pair() may start the game at once.
				p.conn.send("t:joined:0");
				pair(tournamentQueue, true);
			}
			break;
		case "leave":
			tournamentQueue.remove(p.id);
			p.conn.send("t:cancel");
			break;
		case "stat":
			// Tournament score, level, queue length and the billard type for the player's level.
			p.conn.send("t:stat:" + p.tScore + ":" + p.tLevel + ":" + tournamentQueue.size() + ":"
					+ tournamentType(p.tLevel).toInt());
			break;
		default:
		}
	}

	/* chat */

	private void chatMsg(Player p, String[] s) {
		// s[2] is always parsed as a number; for "msgn" it is the target player's id, not a
		// channel.
		long chan = Long.parseLong(s[2]);
		Set<Long> members = channels.get(chan);
		switch (s[1]) {
		case "jc":
			if (members != null)
				members.add(p.id);
			break;
		case "lc":
			if (members != null) {
				members.remove(p.id);
				// Empty channels are removed, except the lobby.
				if (members.isEmpty() && chan != LOBBY_CHAN)
					channels.remove(chan);
			}
			break;
		case "msg":
			// Only members may post, and only s[3] is relayed: anything after a further ':' is
			// dropped. Recipients who ignore the sender get nothing.
			if (members != null && members.contains(p.id) && s.length > 3)
				for (long id : members)
					if (!players.get(id).ignored.contains(p.id))
						sendTo(id, "ch:msg:" + chan + ":" + p.id + ":" + p.name + ":" + s[3]);
			break;
		case "msgn": // private channel: s[2] is the target, s[3] the opener's local channel id
			Player target = players.get(chan);
			if (target == null || target == p)
				break;
			// A new server channel id. The opener's ChanUpdatePkg pairs it with the opener's local
			// id, and the target is told unless offline or ignoring the opener.
			long id = nextId++;
			channels.put(id, new LinkedHashSet<>(Arrays.asList(p.id, target.id)));
			p.conn.send(new ChanUpdatePkg(Long.parseLong(s[3]), id, target.name));
			if (target.conn != null && !target.ignored.contains(p.id))
				target.conn.send(new ChanJoinPkg(id, p.id, p.name, true));
			break;
		default:
		}
	}

	/* buddies and the ignore list */

	private void buddyMsg(Player p, String[] s) {
		Player other = null;
		if (s[1].endsWith("str")) {
			// Names compare ignoring case, and the last match wins. "Unnamed", which many players
			// share, finds no one.
			String name = s.length > 2 ? rest(s, 2).trim() : "";
			for (Player q : players.values())
				if (q.name.equalsIgnoreCase(name) && !name.equalsIgnoreCase("Unnamed"))
					other = q;
		} else {
			other = players.get(Long.parseLong(s[2]));
		}
		if (other == null || other == p)
			return;
		switch (s[1]) {
		case "add": case "addstr": p.buddies.add(other.id); break;
		case "rem": p.buddies.remove(other.id); break;
		case "ignadd": case "ignaddstr": p.ignored.add(other.id); break;
		case "ignrem": p.ignored.remove(other.id); break;
		default:
		}
		// Both lists are re-sent after any command, even one that changed nothing.
		sendList(p.conn, BUDDIES);
		sendList(p.conn, IGNORED);
	}

	/* mail */

	private void mailMsg(Conn c, Player p, String[] s) {
		switch (s[1]) {
		case "check":
			// Announces every unread mail from others in threads not deleted by p, not only mails
			// that are new since the last check.
			for (MailThread t : threads.values())
				if (t.has(p.id) && !t.deletedBy.contains(p.id))
					for (Mail m : t.mails)
						if (m.mPlayerId != p.id && !p.readMails.contains(m.mMailId))
							c.send("mail:new:" + m.mMailId);
			break;
		case "folder":
			sendList(c, MAIL_FOLDER);
			break;
		case "thread":
			// Opening a thread marks all its mails read; the folder is then updated for the new
			// read marks.
			c.threadId = Long.parseLong(s[2]);
			MailThread read = threads.get(c.threadId);
			if (read != null)
				for (Mail m : read.mails)
					p.readMails.add(m.mMailId);
			sendList(c, MAIL_THREAD);
			update(MAIL_FOLDER);
			break;
		case "delthread":
			MailThread del = threads.get(Long.parseLong(s[2]));
			// Hides the thread only for p; the other participant keeps it.
			if (del != null)
				del.deletedBy.add(p.id);
			update(MAIL_FOLDER);
			break;
		case "send":
			MailThread t;
			// "mail:send:new:<player id>:<text>" starts a thread; "mail:send:<thread id>:<text>"
			// answers in one the sender belongs to.
			if (s[2].equals("new")) {
				Player to = players.get(Long.parseLong(s[3]));
				if (to == null)
					return;
				t = new MailThread(nextId++, p.id, to.id); // stored with its first mail
			} else {
				t = threads.get(Long.parseLong(s[3]));
				if (t == null || !t.has(p.id))
					return;
			}
			// The text is only s[4], unescaped, so a ':' in it has to arrive escaped.
			Mail mail = new Mail(nextId++, t.id, System.currentTimeMillis(), 0, p.id, p.name,
					s.length > 4 ? TextFilter.unescape(s[4]) : "");
			long to = t.other(p.id);
			// The sender gets the same confirmation whether or not the mail is delivered below.
			c.send("mail:sent:" + Mail.FOLDER_OUTBOX + ":" + mail.mMailId + ":" + to);
			if (players.get(to).ignored.contains(p.id))
				return; // an ignoring player gets nothing from p
			threads.put(t.id, t);
			t.mails.add(mail);
			// A thread deleted by either side shows up again with the new mail.
			t.deletedBy.clear();
			sendTo(to, "mail:new:" + mail.mMailId);
			update(MAIL_FOLDER, MAIL_THREAD);
			break;
		default:
		}
	}

	/* replays of single-player games: stored, then played through to get the score */

	private void replayMsg(Conn c, Player p, String[] s) {
		switch (s[1]) {
		case "new":
			// s[2] is the game type, s[3] the billard type and s[5] the opening ball state; s[4]
			// is not read.
			c.replay = new Replay(GameType.byInt(Integer.parseInt(s[2])), Game.BillardType.byInt(Integer.parseInt(s[3])),
					p.id, s.length > 5 ? s[5] : "");
			break;
		case "sm":
		case "pwm":
			if (c.replay != null)
				c.replay.moves.add(s);
			break;
		case "commit":
			if (c.replay != null) {
				Replay r = c.replay;
				// Cleared at once, so later moves are ignored until the next "re:new".
				c.replay = null;
				c.send("re:submitted");
				// Scoring runs on its own thread, outside the server lock, which play() does not
				// hold while the engine plays.
				Thread t = daemon(() -> {
					try {
						score(r);
					} catch (RuntimeException e) {
						System.err.println("GameServer: replay not playable: " + e);
					}
				}, "GameServer-replay");
				replayThreads.add(t);
				t.start();
			}
			break;
		default:
		}
	}

	private void score(Replay r) {
		// The opponent is a fixed bot or opponent identity; only the owner's info comes from the
		// server's state.
		PlayerInfo owner, opponent = r.type == GameType.SP_BOT ? new PlayerInfo(-10L, "Bot") : new PlayerInfo(-4L, "Opponent");
		synchronized (this) {
			owner = players.get(r.owner).info();
		}
		Game game = r.game(owner, opponent);
		// Nothing is recorded if play was interrupted.
		if (!play(r, game, -1L, msg -> {
		}))
			return;
		// Start and end come from the first and last moves' times in ms. The end is at least start
		// + 1, so an empty replay gives -1 and 0.
		long first = r.moves.isEmpty() ? -1 : Long.parseLong(r.moves.get(0)[3]);
		long last = r.moves.isEmpty() ? -1 : Long.parseLong(r.moves.get(r.moves.size() - 1)[3]);
		com.zallevia.game.Player won = game.getTable().getPlayer();
		synchronized (this) {
			// Nothing is stored once the server has stopped.
			if (!running)
				return;
			// Winner -1 means no player was credited; the rating changes are -1 because replays
			// are not rated.
			GameInfoPkg result = new GameInfoPkg(nextId++, first, Math.max(first, last) + 1, owner, opponent,
					game.player1.mScore, game.player2.mScore, r.type, won != null ? won.mPlayerId : -1, -1, -1);
			result.setGameExtra(new PoolGameExtraPkg(r.billardType, null, 0));
			finished.add(result);
			r.result = result;
			// Stored under the new id, so the scored replay can be watched like a finished online
			// game.
			replays.put(result.getId(), r);
			update(HC_GAMES + r.billardType.toInt());
		}
	}

	/** Opens a finished game for c as a SPECTATE start; its moves follow once c's table has loaded ("g:lf"). */
	private void watch(Conn c, Replay r) {
		GameInfoPkg g = r.result;
		// A fresh game from the opening layout each time, so several viewers never share one
		// table.
		Game game = r.game(g.mPlayer1, g.mPlayer2);
		long chan = ((PoolGameExtraPkg) g.getGameExtra()).idChatChan;
		GameInfoPkg start = startInfo(new GameInfoPkg(g.getId(), g.mTsStart, g.mPlayer1, g.mPlayer2, GameType.SPECTATE),
				game, game.getTable().balls, chan);
		c.send(frozen(new GameStartPkg(g.getId(), chan, c.player.id, g.mPlayer1.mPlayerId, start)));
		// Any earlier replay for c ends here. The new thread is only made, not started: gameMsg
		// starts it on c's first "g:lf".
		stopWatching(c);
		c.watching = daemon(() -> {
			c.send(frozen(tableStatus(g.getId(), game))); // as a live game answers the loaded table
			if (play(r, game, g.getId(), c::send) && game.getTable().status != Table.TableStatus.ENDED
					&& !Thread.currentThread().isInterrupted())
				c.send("g:abort"); // the game ended off the table: a player left, was kicked or did not come back
		}, "GameServer-watch");
		// Registered so stop() interrupts it; play() removes it again when it ends.
		replayThreads.add(c.watching);
	}

	/** Ends the replay c watches, or drops the one that has not started yet. */
	private void stopWatching(Conn c) {
		if (c.watching != null) {
			// A thread that was never started is dropped as well, because nothing will start it
			// afterwards.
			c.watching.interrupt();
			replayThreads.remove(c.watching);
			c.watching = null;
		}
	}

	/**
	 * Plays the moves of r on game, each shot until the table has come to rest, and hands out what a
	 * spectator of a live game gets: each move, then the round's end. False if interrupted.
	 */
	private boolean play(Replay r, Game game, long id, java.util.function.Consumer<Object> out) {
		// The latch is kept in a one-element array so the listener always counts down the latch of
		// the current shot.
		final CountDownLatch[] stopped = {null};
		game.getTable().addListener(new TableListener() {
			public void onUpdate() {
			}

			public void onBallPocketed(Ball b) {
			}

			public void onStatusChanged(Table.TableStatus newStatus, Table.TableStatus oldStatus) {
				if (oldStatus == Table.TableStatus.MOTION && newStatus != Table.TableStatus.MOTION)
					stopped[0].countDown();
			}
		});
		try {
			for (String[] m : r.moves) {
				// Also clears the interrupt flag; the catch below then destroys the game.
				if (Thread.interrupted())
					throw new InterruptedException();
				// Stops early on server shutdown or once the table has ended; the moves left are
				// skipped.
				if (!running || game.getTable().status == Table.TableStatus.ENDED)
					break;
				com.zallevia.game.Player shooter = game.getPlayerById(Long.parseLong(m[2]));
				if (shooter != null && r.type == GameType.MP) // a turn lost on time is no move
					game.setCurrentPlayer(shooter);
				if (m[1].equals("pwm")) {
					out.accept("g:pw:" + m[4] + ":" + m[5]);
					game.placeWhite(new Vect(Float.parseFloat(m[4]), Float.parseFloat(m[5])));
				} else {
					// A new latch is made before the shot starts, so the end of motion cannot come
					// before there is a latch to count down.
					stopped[0] = new CountDownLatch(1);
					// The same "g:m:<player id>:<values>" line that a live spectator receives.
					out.accept("g:m:" + m[2] + ":" + rest(m, 4));
					game.makeMove(new Vect(Float.parseFloat(m[4]), Float.parseFloat(m[5])), Float.parseFloat(m[6]),
							new Vect(Float.parseFloat(m[7]), Float.parseFloat(m[8])));
					// Waits at most 2 minutes; a shot still moving after that is treated as done
					// and play continues.
					stopped[0].await(2, TimeUnit.MINUTES);
					roundEnd(id, game).forEach(out);
				}
			}
			return true;
		} catch (InterruptedException e) {
			game.destroy();
			return false;
		} finally {
			synchronized (this) {
				// Runs for both scoring and watch threads, so replayThreads only holds threads
				// that are still running or not yet started.
				replayThreads.remove(Thread.currentThread());
			}
		}
	}
}
