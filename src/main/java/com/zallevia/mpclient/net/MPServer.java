/*
 * Keeps a client connection to a game server over Java object streams and turns what arrives into
 * listener callbacks. run() connects to the host and port picked in the constructor and sends a
 * fixed handshake. authenticate() then starts a reader, a writer and a ping thread, and run()
 * waits while connected and reconnects after a loss until end() sets closed. Outgoing calls only
 * queue objects through send() for the writer thread. Incoming objects go through handleMessage(),
 * which splits colon-separated strings into commands, unwraps nested byte arrays and routes
 * packages, handing the rest to the subclass's handleCommand and handleOther.
 */
package com.zallevia.mpclient.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zallevia.mpclient.AuthReqPkg;
import com.zallevia.mpclient.AuthRespPkg;
import com.zallevia.mpclient.ChanJoinPkg;
import com.zallevia.mpclient.ChanUpdatePkg;
import com.zallevia.mpclient.Enums;
import com.zallevia.mpclient.GameStartPkg;
import com.zallevia.mpclient.LabeledKey;
import com.zallevia.mpclient.ListEntryAddPkg;
import com.zallevia.mpclient.ListEntryPkg;
import com.zallevia.mpclient.PlayerInfo;
import com.zallevia.mpclient.PlayerInfoPkg;
import com.zallevia.mpclient.SetNameResult;
import com.zallevia.mpclient.chat.ChatManager;
import com.zallevia.mpclient.chat.ChatMessage;
import com.zallevia.mpclient.list.EntryListener;
import com.zallevia.mpclient.list.ListReader;
import com.zallevia.mpclient.mail.MailListener;
import com.zallevia.mpclient.util.ContentFilters;
import com.zallevia.mpclient.util.Logger;
import com.shared.lib.collection.Cache;
import com.shared.lib.util.TextFilter;
import com.common.util.thread.ThreadSleeper;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MPServer extends Thread {

	private final String host;
	private final int port;
	private final String authKey;

	private Socket socket;
	private ObjectOutputStream output;
	private ObjectInputStream input;
	private ReadThread readThread;
	private WriteThread writeThread;
	private ReadThreadLarge largeReadThread;
	/**
	 * Set once run() begins, so connect() never calls start() a second time on this Thread, which
	 * would throw IllegalThreadStateException.
	 */
	private boolean running = false;
	/**
	 * Read by the reader, writer and ping threads. It is set true only in authenticate(), and
	 * cleared by markDisconnected, onConnectionLost and the writer thread on exit.
	 */
	private volatile boolean connected = false;
	/**
	 * Set only by end(). Once true, run() stops reconnecting and a "large" message no longer
	 * starts a second reader.
	 */
	private boolean closed = false;
	/**
	 * Time of the last "ping" string received from the server. Zero means none is recorded, and
	 * the ping thread skips its timeout check while it is zero.
	 */
	private long lastPingTime = 0;
	private PlayerRegistry players = new PlayerRegistry();

	/**
	 * CopyOnWriteArrayList lets handleMessage iterate on a reader thread while other threads add
	 * or remove listeners, without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<AuthCallback> connectionListeners = new CopyOnWriteArrayList<AuthCallback>();
	private CopyOnWriteArrayList<ProfileCallback> packageListeners = new CopyOnWriteArrayList<ProfileCallback>();
	private CopyOnWriteArrayList<RoomCallback> graphListeners = new CopyOnWriteArrayList<RoomCallback>();
	private CopyOnWriteArrayList<PlayersCallback> roomListeners = new CopyOnWriteArrayList<PlayersCallback>();
	private CopyOnWriteArrayList<EntryListener> listListeners = new CopyOnWriteArrayList<EntryListener>();
	private CopyOnWriteArrayList<TeamCallback> tournamentListeners = new CopyOnWriteArrayList<TeamCallback>();
	private CopyOnWriteArrayList<PlayerCallback> challengeListeners = new CopyOnWriteArrayList<PlayerCallback>();
	private CopyOnWriteArrayList<GameCallback> statsListeners = new CopyOnWriteArrayList<GameCallback>();
	private CopyOnWriteArrayList<RoomDeleteCallback> spectateListeners = new CopyOnWriteArrayList<RoomDeleteCallback>();
	private CopyOnWriteArrayList<GameStartCallback> gameStartListeners = new CopyOnWriteArrayList<GameStartCallback>();
	private CopyOnWriteArrayList<LifecycleCallback> reconnectListeners = new CopyOnWriteArrayList<LifecycleCallback>();
	private CopyOnWriteArrayList<MailListener> mailListeners = new CopyOnWriteArrayList<MailListener>();

	private Cache<ListReader> listCache = new Cache<ListReader>();

	/**
	 * Stays -2 until the server sends "p:guid"; onConnectionLost sets it to -1.
	 */
	private long guid = -2;
	/**
	 * Stays -1 until a "vc" message arrives.
	 */
	private int minVersion = -1;
	private Enums.PlayerStatus playerStatus = Enums.PlayerStatus.OFFLINE;
	private boolean chatFilter = false;
	private ChatManager chatManager = new ChatManager();

	/**
	 * The abstract host and port getters are called from this superclass constructor, before any
	 * subclass field initializers run. Their implementations must therefore not rely on subclass
	 * instance fields.
	 */
	public MPServer(String authKey, boolean useAltHost, boolean useAltPort) {
		this.host = useAltHost ? getAltHost() : getHost();
		this.port = useAltPort ? getAltPort() : getPort();
		this.authKey = authKey;
		updateThreadName();
	}

	/**
	 * Reads only the classes the protocol sends: the game's own, strings, boxed numbers, enums and
	 * arrays of them. Any other class is not loaded; like an unknown one, its object is skipped.
	 */
	private static class ProtocolInputStream extends ObjectInputStream {
		public ProtocolInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// Strips object-array wrapping, so "[[Lcom.zallevia.mpclient.PlayerInfo;" becomes
			// "com.zallevia.mpclient.PlayerInfo". Primitive array names such as "[I" do not match
			// and stay as they are, so the next check can test them.
			String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
			if (name.startsWith("com.zallevia.") || name.matches("\\[+[ZBCSIJFD]")
					|| name.matches("java\\.lang\\.(String|Enum|Number|Boolean|Byte|Character|Short|Integer|Long|Float|Double)")) {
				return super.resolveClass(desc);
			}
			// readObject fails with this exception. The reader threads and the byte[] branch of
			// handleMessage print it and keep going.
			throw new ClassNotFoundException(desc.getName() + " is not a protocol class");
		}
	}

	private void updateThreadName() {
		setName("Server " + host + ":" + port);
	}

	/**
	 * If any of the three threads already has stopped set, a shutdown is under way and
	 * onConnectionLost is not run again. Being synchronized with end() and onConnectionLost keeps
	 * this check from interleaving with a shutdown.
	 */
	private synchronized void disconnectIfIdle() {
		if ((readThread != null && readThread.stopped) || (writeThread != null && writeThread.stopped) || (largeReadThread != null && largeReadThread.stopped)) {
			// already stopping, nothing to do
		} else {
			onConnectionLost();
		}
	}

	/**
	 * Called from run() after the handshake. writeThread must be assigned before new PingThread(),
	 * because PingThread captures the field when it is built. The auth request is only queued
	 * here; the writer sends it once it sees connected is true.
	 */
	private void authenticate() {

		// now start threads
		readThread = new ReadThread();
		writeThread = new WriteThread();
		new PingThread();
		this.connected = true;

		for (AuthCallback l : connectionListeners) {
			l.onConnected();
		}

		// implying connected, authenticate first
		Logger.debug("Server: auth");
		send(new AuthReqPkg(authKey, false, null, null));
	}

	/**
	 * Only clears the flags. Unlike onConnectionLost, it neither stops threads nor notifies
	 * listeners.
	 */
	private void markDisconnected() {
		this.connected = false;
		this.lastPingTime = 0;
	}

	/**
	 * Runs on whichever reader thread received the object. For strings, every block tests split[0]
	 * in turn, and handleCommand is called at the end unless the command was "ping", "vc", "large"
	 * or "end". Example: "p:ra:42:1500" sets player 42's score to 1500 and then also reaches
	 * handleCommand.
	 */
	private void handleMessage(Object msg) {
		if (msg instanceof String) {
			/* String: Protocol */

			String[] split = ((String) msg).split(":");

			// Refreshes the timestamp that PingThread checks against its 30 second limit.
			if (split[0].equals("ping")) {
				lastPingTime = System.currentTimeMillis();
				return;
			}

			if (split[0].equals("vc")) {
				this.minVersion = Integer.valueOf(split[1]);
				for (AuthCallback l : connectionListeners) {
					l.onMinVersion(minVersion);
				}
				return;
			}

			if (split[0].equals("large")) {
				if (!closed) {
					// The second field is a key that the new reader sends on its own connection to
					// port + 1.
					largeReadThread = new ReadThreadLarge(split[1]);
				}
				return;

			} else if (split[0].equals("end")) {
				// disconnectIfIdle runs first, so listeners get onDisconnected unless a shutdown
				// is already in progress. end() then sets closed, which ends the reconnect loop.
				disconnectIfIdle();
				end();
				return;
			}

			if (split[0].equals("chal")) {
				if (split[1].equals("req")) {
					long id = Long.valueOf(split[2]);
					String name = split[3];
					// The fourth field is optional. Example: "chal:req:7:abc" gives id 7, name
					// "abc" and infos "".
					String infos = split.length > 4 ? split[4] : "";
					for (PlayerCallback l : challengeListeners) {
						l.onChallengeRequest(id, name, infos);
					}
				}

				if (split[1].equals("reqcancel")) {
					for (PlayerCallback l : challengeListeners) {
						l.onChallengeCancelled(0);
					}
				}
			}

			if (split[0].equals("room")) {
				if (split[1].equals("list")) {
					// The decoded text alternates id and label. Example: fields ["3","a","5","b"]
					// give LabeledKey(3,"a") and LabeledKey(5,"b").
					String[] fields = TextFilter.splitFields(TextFilter.decode(split[2]));
					ArrayList<LabeledKey> list = new ArrayList<LabeledKey>();
					for (int k = 0; k < fields.length; k += 2) {
						list.add(new LabeledKey(Integer.valueOf(fields[k]), fields[k + 1]));
					}
					LabeledKey[] array = list.toArray(new LabeledKey[list.size()]);
					for (PlayersCallback l : roomListeners) {
						l.onRoomList(array);
					}
				}
				if (split[1].equals("joined")) {
					long id = Long.valueOf(split[2]);

					for (PlayersCallback l : roomListeners) {
						l.onRoomJoined(id);
					}
				}
			}

			if (split[0].equals("li")) {
				if (split[1].equals("update")) {
					long id = Long.valueOf(split[2]);
					for (EntryListener l : listListeners) {
						// Only listeners whose isRelevant returns true for this list id are
						// called. The same filter is used for "rem", "reset" and list entry
						// packages.
						if (l.isRelevant(id)) {
							l.onEntriesLoaded(id);
						}
					}
				}

				if (split[1].equals("rem")) {
					long listId = Long.valueOf(split[2]);
					long id = Long.valueOf(split[3]);
					for (EntryListener l : listListeners) {
						if (l.isRelevant(listId)) {
							l.onEntryRemoved(listId, id);
						}
					}
				}

				if (split[1].equals("reset")) {
					long id = Long.valueOf(split[2]);
					for (EntryListener l : listListeners) {
						if (l.isRelevant(id)) {
							l.onEntriesCleared(id);
						}
					}
				}

			}

			if (split[0].equals("p")) {

				if (split[1].equals("guid")) {
					this.guid = Long.valueOf(split[2]);
					Logger.debug("Server: set local guid " + guid);
				}

				if (split[1].equals("ra")) {
					long playerId = Long.valueOf(split[2]);
					int rating = Integer.valueOf(split[3]);
					players.setScore(playerId, rating);
				}

				if (split[1].equals("n")) {
					// name
					long playerId = Long.valueOf(split[2]);
					String name = split[3];
					players.setName(playerId, name);
				}

				if (split[1].equals("st")) {
					// status
					long playerId = Long.valueOf(split[2]);
					Enums.PlayerStatus status = Enums.PlayerStatus.byInt(Integer.valueOf(split[3]));

					// byInt may return null for a code it does not know. The update is then
					// skipped and the registry keeps the previous status.
					if (status != null) {
						players.setStatus(playerId, status);
					}
				}

				if (split[1].equals("img")) {
					// player's current game image
					long playerId = Long.valueOf(split[2]);
					// The image arrives Base64-encoded in one field. BitmapFactory.decodeStream
					// returns null for bytes it cannot decode, and that result is passed to the
					// registry as it is.
					byte[] data = Base64.decodeBase64(split[3].getBytes());
					InputStream in = new ByteArrayInputStream(data);
					Bitmap b = BitmapFactory.decodeStream(in);

					players.setAvatar(playerId, b);
				}

				if (split[1].equals("pkg")) {
					// Fields 2 to 13 are read by index in a fixed order: id, name, description,
					// total games, created, elo, rank, last seen, last rated, wins, losses and
					// maximum rank.
					MessageParser parser = new MessageParser(split);
					final long id = parser.getLong(2);
					final String name = parser.getString(3);
					final String description = parser.getString(4);
					final long totalGames = parser.getLong(5);
					final long created = parser.getLong(6);
					final int elo = parser.getInt(7);
					final int rank = parser.getInt(8);
					final long lastSeen = parser.getLong(9);
					final long lastRated = parser.getLong(10);
					PlayerInfoPkg pkg = new PlayerInfoPkg(id, name, description, totalGames, created, elo, rank, lastSeen,
							lastRated);
					pkg.wins = parser.getInt(11);
					pkg.losses = parser.getInt(12);
					pkg.rankMax = parser.getInt(13);

					for (ProfileCallback l : packageListeners) {
						l.onProfileLoaded(pkg);
					}
				}

				if (split[1].equals("graph")) {
					if (split[2].equals("cmpl")) {
						for (RoomCallback l : graphListeners) {
							l.onGraphComplete();
						}
					}

					// "p:graph:val:time:value" delivers one point, and "p:graph:cmpl" signals the
					// end of the series.
					if (split[2].equals("val")) {
						long time = Long.valueOf(split[3]);
						long val = Long.valueOf(split[4]);

						for (RoomCallback l : graphListeners) {
							l.onGraphValue(time, val);
						}
					}
				}
			}

			if (split[0].equals("t")) {
				if (split[1].equals("joined")) {
					int time = Integer.valueOf(split[2]);

					for (TeamCallback l : tournamentListeners) {
						l.onCountdown(time);
					}
				}
				if (split[1].equals("cancel")) {

					for (TeamCallback l : tournamentListeners) {
						l.onRefresh();
					}
				}
				if (split[1].equals("level")) {
					int level = Integer.valueOf(split[2]);

					for (TeamCallback l : tournamentListeners) {
						l.onRefresh();
					}
				}
				if (split[1].equals("win")) {
					int level = Integer.valueOf(split[2]);
					int bonus = Integer.valueOf(split[3]);

					for (TeamCallback l : tournamentListeners) {
						l.onTournamentWon(level, bonus);
					}
				}
				if (split[1].equals("stat")) {
					int score = Integer.valueOf(split[2]);
					int level = Integer.valueOf(split[3]);
					int nextLevelIn = Integer.valueOf(split[4]);
					String info = split[5];
					for (TeamCallback l : tournamentListeners) {
						l.onTournamentStats(score, level, nextLevelIn, info);
					}
				}
			}

			if (split[0].equals("stats")) {
				if (split[1].equals("plonline")) {
					int online = Integer.valueOf(split[2]);
					for (GameCallback l : statsListeners) {
						l.onPlayersOnline(online);
					}
				}

				if (split[1].equals("plplaying")) {
					int playing = Integer.valueOf(split[2]);
					for (GameCallback l : statsListeners) {
						l.onPlayersPlaying(playing);
					}
				}

				if (split[1].equals("plchat")) {
					int chatting = Integer.valueOf(split[2]);
					for (GameCallback l : statsListeners) {
						l.onPlayersChatting(chatting);
					}
				}
				if (split[1].equals("grunning")) {
					int running = Integer.valueOf(split[2]);
					for (GameCallback l : statsListeners) {
						l.onGamesRunning(running);
					}
				}

				if (split[1].equals("gplayed")) {
					int games = Integer.valueOf(split[2]);
					for (GameCallback l : statsListeners) {
						l.onGamesPlayed(games);
					}
				}
			}

			if (split[0].equals("ch")) {
				if (split[1].equals("msg")) {
					long chanId = Long.valueOf(split[2]);
					long senderId = Long.valueOf(split[3]);
					String sender = split[4];
					String message = TextFilter.decode(split[5]);
					// Censoring happens before the message is stored in chatManager, so the stored
					// text is already filtered whenever chatFilter is on.
					if (chatFilter) {
						message = TextFilter.censor(ContentFilters.bannedWords, message);
					}

					ChatMessage chatMessage = new ChatMessage(chanId, senderId, sender, message);
					chatManager.addMessage(chatMessage);
				}

			}

			if (split[0].equals("mail")) {

				if (split[1].equals("sent")) {
					// mail:sent:state:mailId:guid
					int state = Integer.valueOf(split[2]);
					long mailId = Long.valueOf(split[3]);
					long buddyId = Long.valueOf(split[4]);
					for (MailListener l : mailListeners) {
						l.onMailSent(buddyId, mailId, state);
					}
				}
				if (split[1].equals("new")) {
					long mailId = Long.valueOf(split[2]);
					for (MailListener l : mailListeners) {
						l.onNewMail(mailId);
					}
				}
			}

			if (split[0].equals("recon")) {
				if (split[1].equals("success")) {
					for (LifecycleCallback l : reconnectListeners) {
						l.onReconnectSucceeded();
					}
				}

				if (split[1].equals("failed")) {
					for (LifecycleCallback l : reconnectListeners) {
						l.onReconnectFailed();
					}
				}
			}

			if (split[0].equals("spectate")) {
				if (split[1].equals("fail")) {
					for (RoomDeleteCallback l : spectateListeners) {
						l.onSpectateFailed();
					}
				}

			}
			
			// Receives every split string that did not return early, including ones already
			// handled by the blocks above.
			handleCommand(split);
		}

		// The byte array holds one more serialized object. It is read with the same class filter
		// and fed back through handleMessage, so nested strings and packages take the usual route.
		// A read failure is printed and the message is dropped.
		if (msg instanceof byte[]) {
			byte[] array = (byte[]) msg;
			try {
				ObjectInputStream tmpInput = new ProtocolInputStream(new ByteArrayInputStream(array));

				Object tmpMsg = tmpInput.readObject();

				if (tmpMsg != null) {
					handleMessage(tmpMsg);
				}

				tmpInput.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else if (msg instanceof AuthRespPkg) {
			/* AuthResponse */
			AuthRespPkg pkg = (AuthRespPkg) msg;
			for (AuthCallback l : connectionListeners) {
				l.onAuthResponse(pkg);
			}

		} else {
			if (msg instanceof GameStartPkg) {
				/* GameStart */
				GameStartPkg pkg = (GameStartPkg) msg;
				for (GameStartCallback l : gameStartListeners) {
					// Listeners are asked in order of registration. The first one that returns
					// true consumes the package, and the later ones are not called.
					if (l.onGameStart(pkg)) {
						break;
					}
				}
			}

			if (msg instanceof ListEntryPkg) {
				/* ListEntry */
				ListEntryPkg pkg = (ListEntryPkg) msg;
				// Player entries also update the shared registry's name and score before list
				// listeners are notified.
				if (pkg.mListEntry instanceof PlayerInfo) {
					final PlayerInfo info = (PlayerInfo) pkg.mListEntry;
					players.setName(info.mPlayerId, info.mPlayerName);
					players.setScore(info.mPlayerId, info.mRating);
				}

				for (EntryListener l : listListeners) {
					if (l.isRelevant(pkg.mListId)) {
						l.onEntryAdded(pkg.mListId, pkg);
					}
				}
			}

			if (msg instanceof ListEntryAddPkg) {
				/* ListEntryAdd */
				ListEntryAddPkg pkg = (ListEntryAddPkg) msg;
				// The package is rewrapped as a ListEntryPkg with -1 as its third argument and
				// dispatched again, so both kinds reach list listeners the same way.
				handleMessage(new ListEntryPkg(pkg.mListId, pkg.mListEntry, -1));
			}

			// GameStartPkg, ListEntryPkg and ListEntryAddPkg are not excluded from this chain.
			// After their handling above they fall through to handleOther as well.
			if (msg instanceof SetNameResult) {
				SetNameResult result = (SetNameResult) msg;
				for (ProfileCallback l : this.packageListeners) {
					l.onSetNameResult(result);
				}
			} else if (msg instanceof ChanJoinPkg) {
				ChanJoinPkg pkg = (ChanJoinPkg) msg;
				getChatManager().joinChannel(this, pkg);
			} else if (msg instanceof ChanUpdatePkg) {
				ChanUpdatePkg pkg = (ChanUpdatePkg) msg;
				getChatManager().updateChannel(pkg);

			} else {
				handleOther(msg);
			}
		}
	}

	/**
	 * Called for every string message except "ping", "vc", "large" and "end", with the already
	 * split fields.
	 */
	public abstract void handleCommand(String[] split);

	public abstract void handleOther(Object msg);

	public abstract String getHost();

	public abstract int getPort();

	public abstract String getAltHost();

	public abstract int getAltPort();

	public ChatManager getChatManager() {
		return chatManager;
	}

	public boolean isChatFilter() {
		return chatFilter;
	}

	public void subscribeList(long id) {
		send("li:sub:" + id);
		Logger.debug("Server: subscribed to list " + id);
	}

	public void sendReport(long oppId, String text) {
		send(new MessageBuilder().appendEscaped("p").appendEscaped("rep").append(oppId).appendEscaped(text).build());
	}

	public Enums.PlayerStatus getPlayerStatus() {
		return playerStatus;
	}

	public void setStatus(Enums.PlayerStatus status) {
		// A null status becomes AWAY. The value is stored locally before it is queued, so
		// getPlayerStatus reports it even if the send is dropped.
		playerStatus = (status == null ? Enums.PlayerStatus.AWAY : status);
		send("p:sstatus:" + playerStatus.toInt());
	}

	public void addChallengeListener(PlayerCallback cb) {
		// Duplicates are skipped by equals; the same check applies to every add method below.
		if (!challengeListeners.contains(cb)) {
			challengeListeners.add(cb);
		}
	}

	public void addConnectionListener(AuthCallback cb) {
		if (!connectionListeners.contains(cb)) {
			connectionListeners.add(cb);
		}
	}

	public void addGameStartListener(GameStartCallback cb) {
		if (!gameStartListeners.contains(cb)) {
			gameStartListeners.add(cb);
		}
	}

	public void addReconnectListener(LifecycleCallback cb) {
		if (!reconnectListeners.contains(cb)) {
			reconnectListeners.add(cb);
		}
	}

	public void addGraphListener(RoomCallback cb) {
		if (!graphListeners.contains(cb)) {
			graphListeners.add(cb);
		}
	}

	public void addPackageListener(ProfileCallback cb) {
		if (!packageListeners.contains(cb)) {
			packageListeners.add(cb);
		}
	}

	public void addRoomListener(PlayersCallback cb) {
		if (!roomListeners.contains(cb)) {
			roomListeners.add(cb);
		}
	}

	public void addStatsListener(GameCallback cb) {
		if (!statsListeners.contains(cb)) {
			statsListeners.add(cb);
		}
	}

	public void addSpectateListener(RoomDeleteCallback cb) {
		if (!spectateListeners.contains(cb)) {
			spectateListeners.add(cb);
		}
	}

	public void addTournamentListener(TeamCallback cb) {
		if (!tournamentListeners.contains(cb)) {
			tournamentListeners.add(cb);
		}
	}

	public void addListListener(EntryListener cb) {
		if (!listListeners.contains(cb)) {
			listListeners.add(cb);
		}
	}

	public void addMailListener(MailListener cb) {
		if (!mailListeners.contains(cb)) {
			mailListeners.add(cb);
		}
	}

	/**
	 * Only queues the message and returns before anything is written. Before the first
	 * authenticate() the writer is null, so the message is logged and lost. After a shutdown,
	 * enqueue drops it.
	 */
	public void send(Object msg) {
		if (writeThread != null) {
			writeThread.enqueue(msg);
		} else {
			Logger.error("MPServer: error send " + msg + ", mThreadWrite is null");
		}
	}

	public void setPlayerName(String name) {
		send("p:sname:" + name);
	}

	public void setChatFilter(boolean chatFilter) {
		this.chatFilter = chatFilter;
	}

	public void unsubscribeList(long id) {
		send("li:unsub:" + id);
		Logger.debug("Server: unsubscribe from list " + id);
	}

	public void sendChatMessage(long chatId, String message) {
		send("ch:msg:" + chatId + ":" + TextFilter.encode(message));
	}

	public void removeChallengeListener(PlayerCallback cb) {
		challengeListeners.remove(cb);
	}

	public void removeConnectionListener(AuthCallback cb) {
		connectionListeners.remove(cb);
	}

	public void removeGameStartListener(GameStartCallback cb) {
		gameStartListeners.remove(cb);
	}

	public void removeReconnectListener(LifecycleCallback cb) {
		reconnectListeners.remove(cb);
	}

	public void removeGraphListener(RoomCallback cb) {
		graphListeners.remove(cb);
	}

	public void removePackageListener(ProfileCallback cb) {
		packageListeners.remove(cb);
	}

	public void removeRoomListener(PlayersCallback cb) {
		roomListeners.remove(cb);
	}

	public void removeStatsListener(GameCallback cb) {
		statsListeners.remove(cb);
	}

	public void removeSpectateListener(RoomDeleteCallback cb) {
		spectateListeners.remove(cb);
	}

	public void removeTournamentListener(TeamCallback cb) {
		tournamentListeners.remove(cb);
	}

	public void removeListListener(EntryListener cb) {
		listListeners.remove(cb);
	}

	public void removeMailListener(MailListener cb) {
		mailListeners.remove(cb);
	}

	public void setDescription(String description) {
		send("p:descr:" + description);
	}

	public void requestGameImage(long oppId) {
		send("p:gimg:" + oppId);
	}

	public void addBuddyByName(String name) {
		send("bd:addstr:" + name);
	}

	public void requestRating(long oppGuid) {
		send("p:grat:" + oppGuid);
	}

	public void addIgnoreByName(String name) {
		send("bd:ignaddstr:" + name);
	}

	public long getGuid() {
		return guid;
	}

	public void requestRank(long playerId) {
		send("p:grank:" + playerId);
	}

	public String getLocalName() {
		// Looks up the current guid in the registry. Before "p:guid" arrives, that guid is -2.
		return players.getName(getGuid());
	}

	public void requestStatus(long playerId) {
		send("p:gstatus:" + playerId);
	}

	public PlayerRegistry getPlayers() {
		return players;
	}

	public void requestProfile(long playerId) {
		send("p:getprofpkg:" + playerId);
	}

	/**
	 * "exit" is queued before the writer is marked stopped. The writer drains its queue before it
	 * checks stopped, so "exit" still goes out while the connection is up.
	 */
	public synchronized void end() {
		Logger.debug("Server: end");
		send("exit");

		this.closed = true;
		if (writeThread != null) {
			writeThread.stopped = true;
		}
		if (readThread != null) {
			readThread.stopped = true;
		}
		if (largeReadThread != null) {
			largeReadThread.close();
		}
	}

	public void requestLatestGames(long playerId) {
		send("p:latestgames:" + playerId);
	}

	public void disconnect() {
		// Same path as a detected loss. closed stays false, so run() reconnects after its 5 second
		// pause.
		onConnectionLost();
	}

	public void joinRoom(long id) {
		send("room:join:" + id);
	}

	private class PingThread extends Thread {
		/**
		 * Captured at construction, so this ping loop ends when that writer stops, even if a later
		 * connection has created a new one.
		 */
		private final WriteThread writer = writeThread;

		public PingThread() {
			// Resetting the timestamp makes the timeout count from this connection, not from a
			// value left by an earlier session.
			lastPingTime = System.currentTimeMillis();
			setName("MPServer-PingThread");
			start();
		}

		public void run() {
			while (!closed && !writer.stopped) {
				ThreadSleeper.sleep(3000L);
				if (isConnected()) {
					send("ping");

					// Example: lastPingTime 1000 and a current time of 31001 give 31000 < 31001,
					// so a reconnect is triggered.
					if (lastPingTime > 0 && lastPingTime + 30000L < System.currentTimeMillis()) {
						Logger.error("Server: last ping delayed, reconnect");
						onConnectionLost();
						break;
					}
				}
			}
		}
	}

	public void connect() {
		// Does nothing while connected. After end(), closed blocks start(), and a Thread cannot be
		// started twice anyway.
		if (isConnected()) {
			return;
		}
		if (!running && !closed) {
			start();
		}
	}

	@Override
	public void run() {
		running = true;
		// The outer loop cycles through connecting, waiting while connected, pausing and then
		// connecting again. It runs until end() sets closed.
		while (!closed) {
			while (!closed) {
				try {
					Logger.debug("Server: connecting to " + host + ":" + port + ", stop: " + closed);

					socket = new Socket(host, port);

					// The output stream is created first because its constructor writes the stream
					// header. The ObjectInputStream constructor blocks until the server's header
					// arrives.
					output = new ObjectOutputStream(socket.getOutputStream());
					input = new ProtocolInputStream(new BufferedInputStream(socket.getInputStream(), 1024 * 80));

					// The handshake is a Long of 1 followed by "svc:1". reset() after each write
					// clears the stream's table of back-references.
					output.writeObject(new Long(1L));
					output.flush();
					output.reset();
					output.writeObject("svc:1");
					output.flush();
					output.reset();

					if (!closed) {
						authenticate();
					}

					break;

				} catch (IOException e) {
					// A failed attempt is retried every 2 seconds until it succeeds or closed is
					// set.
					if (!closed) {
						e.printStackTrace();
						markDisconnected();
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
			}

			// Polls every 300 ms until onConnectionLost, markDisconnected or the writer thread
			// clears connected.
			while (!closed && connected) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
			if (!closed) {
				try {
					// try to reconnect
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
		}

		if (!closed) {
			end();
		}
	}

	public void requestRoomList() {
		send("room:getlist");
	}

	public void acceptChallenge() {
		send("chal:accept");
	}

	public void cancelChallenge() {
		send("chal:cancel");
	}

	public void denyChallenge() {
		send("chal:deny");
	}

	public void joinAutoMatch() {
		send("am:join");
	}

	public void joinTournament() {
		send("t:join");
	}

	public void leaveTournament() {
		send("t:leave");
	}

	public void challengeDo(long oppid) {
		send("chal:do:" + oppid);
	}

	public void addBuddy(long oppId) {
		send("bd:add:" + oppId);
	}

	public boolean isConnected() {
		return connected;
	}

	public int getMinVersion() {
		return minVersion;
	}

	public void removeBuddy(long oppId) {
		send("bd:rem:" + oppId);
	}

	/**
	 * A second read connection to port + 1, opened when the server sends a "large" message. It
	 * feeds into the same handleMessage as the main reader.
	 */
	private class ReadThreadLarge extends Thread {
		private Socket socket;
		private ObjectInputStream input;
		private ObjectOutputStream output;
		private boolean stopped = false;
		private long lastPingTime = 0;
		private final String key;

		public ReadThreadLarge(String key) {
			this.key = key;

			start();
			setName("MPServer-ReadThreadLarge");
		}

		/**
		 * Closing the socket and streams makes a blocked readObject throw an IOException.
		 * disconnectIfIdle then sees stopped set and does nothing more.
		 */
		public void close() {
			stopped = true;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}

		public void run() {
			try {
				socket = new Socket(host, port + 1);

				output = new ObjectOutputStream(socket.getOutputStream());
				input = new ProtocolInputStream(new BufferedInputStream(socket.getInputStream(), 1024 * 80));

				// The second connection's handshake sends the current time and then the key from
				// the "large" message.
				output.writeObject(new Long(System.currentTimeMillis()));
				output.flush();
				output.writeObject(key);
				output.flush();
				output.reset();
				Logger.debug("ReadThreadLarge: connected");
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			while (!stopped) {
				try {
					Object tmpMsg = input.readObject();

					if (tmpMsg != null) {
						handleMessage(tmpMsg);
					}

					// Replies "ping" at most every 3 seconds, and only after an object has been
					// read.
					if (lastPingTime + 3 * 1000 < System.currentTimeMillis()) {
						// send ping back
						output.writeObject("ping");
						output.flush();
						output.reset();
						lastPingTime = System.currentTimeMillis();
					}
				} catch (ClassNotFoundException e) {
					// Class errors skip the one object, and the loop keeps reading.
					e.printStackTrace();

				} catch (InvalidClassException e) {
					e.printStackTrace();
				} catch (EOFException e) {
					e.printStackTrace();
					// A closed or broken stream ends this reader and, unless a shutdown is already
					// under way, triggers onConnectionLost for the whole connection.
					disconnectIfIdle();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					disconnectIfIdle();
					break;
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}

			}

			if (!stopped) {
				close();
			}
		}
	}

	/**
	 * Reads from the main input stream that run() opened. It stops when stopped is set or a read
	 * error occurs.
	 */
	private class ReadThread extends Thread {
		private volatile boolean stopped = false;

		public ReadThread() {
			start();
			setName("MPServer-ReadThread");
		}

		public void run() {
			while (!stopped) {
				if (connected) {

					try {
						Object tmpMsg = input.readObject();

						if (tmpMsg != null) {
							handleMessage(tmpMsg);
						} else {
							// if not, sleep
							ThreadSleeper.sleep(15L);
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (InvalidClassException e) {
					} catch (EOFException e) {
						e.printStackTrace();
						disconnectIfIdle();
						break;
					} catch (IOException e) {
						e.printStackTrace();
						disconnectIfIdle();
						break;
					}

				}
			}
		}
	}

	/**
	 * A single writer sends objects in the order they were queued. It also owns closing the main
	 * socket and streams once it finishes.
	 */
	private class WriteThread extends Thread {
		private volatile boolean stopped = false;
		private Vector<Object> queue = new Vector<Object>();

		public WriteThread() {
			start();
			setName("MPServer-WriteThread");

		}

		public void enqueue(Object msg) {
			// Messages that arrive after stopped is set are dropped without a log.
			if (!stopped) {
				queue.add(msg);
			}
		}

		public void run() {
			while (true) {
				// The queue is drained before stopped is checked, so messages queued before a
				// shutdown are still attempted.
				if (queue.size() > 0) {

					Object object = queue.remove(0);
					// Each object is removed from the queue first, so a message taken while
					// disconnected is lost, not retried.
					if (!isConnected()) {
						Logger.error("Server: send, but not connected (" + object + ")");
					} else {
						try {
							// Locking output keeps writeObject, flush and reset together as one
							// unit for each message.
							synchronized (output) {
								output.writeObject(object);
								output.flush();
								output.reset();
							}
						} catch (IOException e) {

							e.printStackTrace();
							disconnectIfIdle();
							break;
						}
					}

				} else {
					if (stopped) {
						break;
					}
					ThreadSleeper.sleep(10L);
				}
			}
			Logger.debug("MPServer: now closing sockets");
			// Clearing connected lets run() leave its wait loop. Closing the socket also unblocks
			// the main reader's readObject.
			connected = false;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void addIgnore(long oppId) {
		send("bd:ignadd:" + oppId);
	}

	public void requestReconnect() {
		send("recon");
	}

	public void removeIgnore(long opId) {
		send("bd:ignrem:" + opId);
	}


	/**
	 * Stops every worker thread, clears the connection state and notifies listeners. It leaves
	 * closed false, so run() reconnects after 5 seconds.
	 */
	public synchronized void onConnectionLost() {
		Logger.debug("Server: connection lost");

		if (writeThread != null) {
			writeThread.stopped = true;
		}
		if (readThread != null) {
			readThread.stopped = true;
		}
		if (largeReadThread != null) {
			largeReadThread.close();
			largeReadThread = null;
		}

		connected = false;
		lastPingTime = 0;
		// -1 here differs from the initial -2, and stays until the next "p:guid".
		guid = -1;

		for (AuthCallback l : connectionListeners) {
			l.onDisconnected();
		}
	}

	public void requestServerStatus() {
		send("p:gservstat");
	}

	public void spectate(long id) {
		// Listeners are told about the request before it is queued, whether or not the send
		// succeeds.
		for (RoomDeleteCallback l : spectateListeners) {
			l.onSpectateRequested(id);
		}

		send("spectate:" + id);
	}

	public void checkMail() {
		send("mail:check");
	}

	public void requestTournamentStats() {
		send("t:stat");
	}

	public void joinDefaultRoom() {
		send("room:joindef");

	}

	public void leaveAllRooms() {
		send("room:leaveall");

	}

}
