package com.zallevia.mpclient;

import static com.zallevia.mpclient.LobbyTest.choose;
import static com.zallevia.mpclient.LobbyTest.openLobby;
import static com.zallevia.mpclient.LobbyTest.otherPlayer;
import static com.zallevia.mpclient.LobbyTest.playerList;
import static com.zallevia.mpclient.LobbyTest.rows;
import static com.zallevia.mpclient.LobbyTest.waitForStart;
import static com.zallevia.mpclient.LobbyTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.game.Game;
import com.zallevia.game.GameMove;
import com.zallevia.game.Table.TableStatus;
import com.zallevia.lib.PoolGameExtraPkg;
import com.zallevia.lib.TableStatusPkg;
import com.zallevia.lib.Vect;
import com.zallevia.mpclient.activity.lobby.Lobby;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.mpclient.net.PlayerCallback;
import com.zallevia.net.GameClient;
import com.zallevia.net.GameListener;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;
import com.zallevia.pool.gameview.GameAct;
import com.zallevia.pool.gameview.GameActMP;
import com.zallevia.pool.gameview.GameActSPEC;
import com.zallevia.pool.gameview.SinglePlayerGameTest;
import com.zallevia.pool.gameview.TableView;
import com.zallevia.standin.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Online play between the app and a plain client on the stand-in server: challenges, automatch,
 * the online game with its moves relayed both ways, the opponent leaving, and spectating.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {

    private GameServer gameServer;
    private GameAct act;

    @Before
    public void startServer() throws Exception {
        gameServer = new GameServer(1);
        System.setProperty("pool.server.host", "127.0.0.1");
        System.setProperty("pool.server.port", String.valueOf(gameServer.start(0)));
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_mp", 0).edit()
                .putBoolean("graphics_advanced", false).commit();
    }

    @After
    public void stopAll() {
        if (act != null && act.game != null) {
            act.game.destroy();
            act.gameView.stopDrawing();
        }
        MPServer own = ((PoolContext) RuntimeEnvironment.getApplication()).getServer();
        if (own != null) {
            own.end();
        }
        for (GameClient c : LobbyTest.others) {
            c.end();
        }
        LobbyTest.others.clear();
        gameServer.stop();
    }

    /** What a plain client's game callbacks received: moves as "<kind>:<values>", the last table status. */
    static class Heard implements GameListener {
        final List<String> got = new CopyOnWriteArrayList<>();
        volatile TableStatusPkg status;
        public void onAim(float x, float y) { got.add("aim:" + x + ":" + y); }
        public void onConnectionLost(long id) {}
        public void onTeamChanged(long id, Game.Team team) {}
        public void onTurnChanged(long id) {}
        public void onTableStatus(TableStatusPkg s) { status = s; }
        public void onMove(Vect dir, float power, Vect spin) { got.add("m:" + dir.x + ":" + dir.y + ":" + power); }
        public void onPower(Vect v) { got.add("pw:" + v.x + ":" + v.y); }
        public void onKicked() {}
        public void onAborted() {}
    }

    /** A plain client that takes the first game start offered; challenges are logged ("req", "cancel"). */
    static GameClient player(String name, GameStartPkg[] start, boolean accept, List<String> challenges) throws Exception {
        GameClient c = otherPlayer("key-" + name, name);
        c.addGameStartListener(pkg -> {
            start[0] = pkg;
            return true;
        });
        c.addChallengeListener(new PlayerCallback() {
            public void onPlayerInfo(long id, String n, String info) {
                challenges.add("req");
                if (accept)
                    c.acceptChallenge();
            }
            public void onPlayerLeft(long id) { challenges.add("cancel"); }
        });
        return c;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void tapTable(float x, float y) {
        TableView table = (TableView) act.gameView;
        float scale = table.tableShortSide / 34.3f;
        touch(table, MotionEvent.ACTION_DOWN, x * scale, y * scale);
        touch(table, MotionEvent.ACTION_UP, x * scale, y * scale);
    }

    private void press(int id, long holdMs) throws InterruptedException {
        View v = act.findViewById(id);
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(holdMs);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Builds the started game screen and gives its 2D table a surface, so the table gets ready. */
    private <T extends GameAct> T startScreen(Activity from, Class<T> cls) throws Exception {
        T screen = Robolectric.buildActivity(cls, waitForStart(from, cls)).setup().get();
        act = screen;
        ((TableView) screen.gameView).surfaceCreated(new SinglePlayerGameTest.BitmapHolder());
        return screen;
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void selectPlayer(Lobby lobby, String name) throws InterruptedException {
        ListView players = playerList(lobby);
        waitUntil(name + " listed", () -> rows(players, com.zallevia.mpclient.R.id.txt_listrow_mp_name).contains(name));
        shadowOf(players).performItemClick(rows(players, com.zallevia.mpclient.R.id.txt_listrow_mp_name).indexOf(name));
    }

    @Test
    public void acceptedChallengeStartsTheGameAndShotsReachTheOtherSide() throws Exception {
        Lobby lobby = openLobby();
        GameStartPkg[] bobStart = new GameStartPkg[1];
        GameClient bob = player("Bob", bobStart, true, new CopyOnWriteArrayList<>());
        Heard bobHeard = new Heard();
        bob.addGameListener(bobHeard);

        // PLAYERS: select Bob, CHALLENGE; the waiting dialog shows until Bob accepts
        selectPlayer(lobby, "Bob");
        lobby.findViewById(com.zallevia.mpclient.R.id.btn_challenge).performClick();
        Dialog waiting = shownDialog();
        assertEquals(lobby.getString(R.string.diag_challenge_out), text(waiting, com.zallevia.mpclient.R.id.text));
        GameActMP game = startScreen(lobby, GameActMP.class);
        assertFalse(waiting.isShowing());
        waitUntil("Bob's start", () -> bobStart[0] != null);
        GameInfoPkg info = bobStart[0].getGameInfo();
        assertEquals(GameType.MP, info.mGameType);
        assertTrue(info.getGameExtra() instanceof PoolGameExtraPkg);
        assertEquals("Bob", game.game.player2.mName);
        assertEquals(lobby.server.getGuid(), game.game.player1.mPlayerId);

        // both tables loaded: the server starts the break, the challenger's turn with its countdown
        bob.send("g:lf");
        waitUntil("break", () -> game.game.getTable().status == TableStatus.BREAK
                && game.secsText.getVisibility() == View.VISIBLE && game.secsText.getText().toString().endsWith("s"));
        assertEquals(game.getString(R.string.game_break_placewhite), game.topMsgText.getText().toString());
        bob.sendChatMessage(bobStart[0].mChatChannel, "good luck and have fun");
        waitUntil("chat line", () -> game.bottomMsgText.getText().toString().equals("Bob: good luck and ..."));

        // place the white, confirm, aim down the table, a soft shot: Bob hears each step
        tapTable(20f, 52f);
        press(R.id.img_shoot, 0);
        assertEquals(TableStatus.AIM, game.game.getTable().status);
        tapTable(20f, 60f);
        press(R.id.img_shoot, 150);
        waitUntil("Bob hears the shot", () -> bobHeard.got.stream().anyMatch(s -> s.startsWith("m:")));
        GameMove.ShotMove shot = (GameMove.ShotMove) game.game.history.lastElement();
        assertTrue(bobHeard.got.toString(), bobHeard.got.contains("pw:20.0:52.0"));
        assertTrue(bobHeard.got.toString(), bobHeard.got.stream().anyMatch(s -> s.startsWith("aim:")));
        assertTrue(bobHeard.got.toString(), bobHeard.got.contains("m:" + shot.x + ":" + shot.y + ":" + shot.dx));

        // the balls stop on both sides: a foul, Bob's ball in hand
        bob.send("g:ry");
        waitUntil("Bob's turn", () -> bobHeard.status != null && bobHeard.status.mPlayerCurr == bob.getGuid()
                && game.game.getTable().status == TableStatus.FOUL);
        assertSame(game.game.player2, game.game.getCurrentPlayer());

        // Bob places the white and shoots: the app's table plays his shot
        bob.sendPower(new Vect(10f, 30f));
        waitUntil("white placed", () -> game.game.getTable().whiteBall.getMidPos().y == 30f);
        bob.send("g:m:0.0:1.0:0.1:0.0:0.0");
        waitUntil("Bob's shot played", () -> game.game.getTable().whiteBall.getMidPos().y > 31f);
        bob.send("g:ry");
        waitUntil("own ball in hand again", () -> game.game.getTable().status == TableStatus.FOUL
                && game.game.getCurrentPlayer() == game.game.player1
                && game.getString(R.string.game_foul_placewhite).equals(game.topMsgText.getText().toString()));
    }

    @Test
    public void automatchThenTheOpponentDropsComesBackAndLeaves() throws Exception {
        Lobby lobby = openLobby();
        GameStartPkg[] bobStart = new GameStartPkg[1];
        GameClient bob = player("Bob", bobStart, false, new CopyOnWriteArrayList<>());
        bob.joinAutoMatch();
        lobby.findViewById(com.zallevia.mpclient.R.id.btn_automatch).performClick();
        GameActMP game = startScreen(lobby, GameActMP.class);
        waitUntil("Bob's start", () -> bobStart[0] != null);
        bob.send("g:lf");
        waitUntil("break", () -> game.game.getTable().status == TableStatus.BREAK);
        String turn = game.topMsgText.getText().toString();

        // Bob's connection drops: the app waits; he logs in again and asks to rejoin
        bob.end();
        waitUntil("waiting for Bob", () -> game.topMsgText.getText().toString().equals("Waiting for Bob to reconnect..."));
        GameClient bobAgain = new GameClient("key-Bob", false, false);
        LobbyTest.others.add(bobAgain);
        bobAgain.connect();
        waitUntil("Bob back", () -> bobAgain.getGuid() > 0);
        bobAgain.requestReconnect();
        waitUntil("game goes on", () -> game.game.getTurnTimestamp() < 0 && turn.equals(game.topMsgText.getText().toString()));

        // Bob leaves: the dialog, RETURN ends the game; back in the Lobby the room's list is live again
        bobAgain.send("g:leave");
        waitUntil("opponent left dialog", () -> shownDialog() != null);
        Dialog left = shownDialog();
        assertEquals(game.getString(R.string.diag_game_opponent_left), text(left, com.zallevia.mpclient.R.id.text));
        left.findViewById(com.zallevia.mpclient.R.id.btn_negative).performClick();
        assertTrue(game.isFinishing());
        assertNull(((PoolContext) RuntimeEnvironment.getApplication()).getGame());
        shadowOf(lobby).receiveResult(new Intent(lobby, GameActMP.class), Activity.RESULT_CANCELED, null);
        otherPlayer("key-cid", "Cid");
        selectPlayer(lobby, "Cid");
    }

    @Test
    public void deniedAndCancelledChallengesReachTheOtherSide() throws Exception {
        Lobby lobby = openLobby();
        List<String> bobHeard = new CopyOnWriteArrayList<>();
        GameClient bob = player("Bob", new GameStartPkg[1], false, bobHeard);

        // the app challenges, Bob denies: the waiting dialog closes
        selectPlayer(lobby, "Bob");
        View challenge = lobby.findViewById(com.zallevia.mpclient.R.id.btn_challenge);
        challenge.performClick();
        Dialog waiting = shownDialog();
        waitUntil("Bob challenged", () -> bobHeard.equals(List.of("req")));
        bob.denyChallenge();
        waitUntil("waiting dialog closed", () -> !waiting.isShowing());

        // the app challenges again and cancels: Bob's challenge goes away
        challenge.performClick();
        waitUntil("Bob challenged again", () -> bobHeard.size() == 2);
        waiting.findViewById(com.zallevia.mpclient.R.id.btn_negative).performClick();
        waitUntil("Bob's challenge withdrawn", () -> bobHeard.equals(List.of("req", "req", "cancel")));

        // Bob challenges, the app denies in its dialog: Bob hears it
        bob.challengeDo(lobby.server.getGuid());
        waitUntil("challenge dialog", () -> shownDialog() != null && shownDialog() != waiting);
        Dialog incoming = shownDialog();
        assertTrue(text(incoming, com.zallevia.mpclient.R.id.text).endsWith(" Bob (1000)."));
        incoming.findViewById(com.zallevia.mpclient.R.id.btn_negative).performClick();
        waitUntil("Bob's challenge denied", () -> bobHeard.size() == 4 && bobHeard.get(3).equals("cancel"));
    }

    @Test
    public void spectatorSeesTheTableAndLeaves() throws Exception {
        GameStartPkg[] annStart = new GameStartPkg[1], benStart = new GameStartPkg[1];
        GameClient ann = player("Ann", annStart, false, new CopyOnWriteArrayList<>());
        GameClient ben = player("Ben", benStart, true, new CopyOnWriteArrayList<>());
        ann.challengeDo(ben.getGuid());
        waitUntil("their game", () -> annStart[0] != null && benStart[0] != null);
        ann.send("g:lf");
        ben.send("g:lf");
        Lobby lobby = openLobby();

        // GAMES: the running game, SPECTATE
        ViewGroup header = lobby.getSupportFragmentManager().findFragmentById(R.id.frag_header).getView()
                .findViewById(com.zallevia.mpclient.R.id.container);
        choose(header.getChildAt(header.getChildCount() - 2), 2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView games = lobby.getSupportFragmentManager()
                .findFragmentByTag(lobby.getString(R.string.tag_frag_gamelist)).getView()
                .findViewById(com.zallevia.mpclient.R.id.list);
        waitUntil("game listed", () -> rows(games, com.zallevia.mpclient.R.id.txt_name).equals(List.of("Ann - Ben")));
        shadowOf(games).performItemClick(0);
        lobby.findViewById(com.zallevia.mpclient.R.id.btn_spectate).performClick();
        GameActSPEC spec = startScreen(lobby, GameActSPEC.class);
        assertEquals(GameType.SPECTATE, spec.game.gameType);

        // the table status answering the loaded table shows Ann's turn; on her timeout, Ben's
        long own = lobby.server.getGuid(), ben0 = ben.getGuid();
        waitUntil("Ann's turn shown", () -> ann.getPlayers().getStatus(own) == Enums.PlayerStatus.SPECTATING
                && spec.topMsgText.getText().toString().equals("Ann" + spec.getString(R.string.game_turn_opponent)));
        ann.send("g:te");
        waitUntil("Ben's turn shown", () -> spec.game.getCurrentPlayer().mPlayerId == ben0
                && spec.topMsgText.getText().toString().equals("Ben" + spec.getString(R.string.game_turn_opponent)));

        // BACK leaves: the status is restored
        spec.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(spec.isFinishing());
        waitUntil("ready again", () -> ann.getPlayers().getStatus(own) == Enums.PlayerStatus.READY);
    }
}
