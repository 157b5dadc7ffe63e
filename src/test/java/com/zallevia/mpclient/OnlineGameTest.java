/*
 * Plays online games between the app's screens and plain GameClient players on the GameServer from
 * OnlineTestBase. It covers challenges both ways, automatch, moves relayed in both directions, an
 * opponent who drops and comes back, and spectating. The player() helper wires a client to log its
 * challenges and keep its game start package. Other players send raw game commands with send(),
 * and the test waits until the app's table or messages reflect them. startScreen builds the game
 * activity the Lobby launched and gives its table a surface. tapTable turns table units into
 * pixels.
 */
package com.zallevia.mpclient;

import static com.zallevia.pool.Steps.hold;
import static com.zallevia.pool.Steps.tap;
import static com.zallevia.pool.Steps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.game.GameMove;
import com.zallevia.game.Table.TableStatus;
import com.zallevia.lib.Vect;
import com.zallevia.mpclient.activity.lobby.Lobby;
import com.zallevia.mpclient.net.PlayerCallback;
import com.zallevia.net.GameClient;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.gameview.GameAct;
import com.zallevia.pool.gameview.GameActMP;
import com.zallevia.pool.gameview.GameActSPEC;
import com.zallevia.pool.gameview.TableView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
public class OnlineGameTest extends OnlineTestBase {

    /** A plain client that takes the first game start offered; challenges are logged ("req", "cancel"). */
    GameClient player(String name, GameStartPkg[] start, boolean accept, List<String> challenges) throws Exception {
        // The start listener keeps the package in start[0] for the test to read. When accept is
        // set, acceptChallenge is called from inside the request callback, before "req" is visible
        // to the test.
        GameClient c = otherPlayer("key-" + name, name);
        c.addGameStartListener(pkg -> {
            start[0] = pkg;
            return true;
        });
        c.addChallengeListener(new PlayerCallback() {
            public void onChallengeRequest(long id, String n, String info) {
                challenges.add("req");
                if (accept)
                    c.acceptChallenge();
            }
            public void onChallengeCancelled(long id) { challenges.add("cancel"); }
        });
        return c;
    }

    private static void tapTable(GameAct game, float x, float y) {
        TableView table = (TableView) game.gameView;
        // Positions are given in table units, where the short side is 34.3. With a 686-pixel short
        // side the scale is 20, so (20, 52) is tapped at (400, 1040).
        float scale = table.tableShortSide / 34.3f;
        tap(table, x * scale, y * scale);
    }

    private static Dialog shownDialog() {
        // Returns null unless the latest dialog is still showing, so callers can poll for a new
        // dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void selectPlayer(Lobby lobby, String name) throws InterruptedException {
        // Waits for the named row through playerRow, then clicks it by index.
        shadowOf(playerList(lobby)).performItemClick(playerRow(lobby, name));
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
        lobby.findViewById(R.id.btn_challenge).performClick();
        // The waiting dialog shows as soon as CHALLENGE is clicked, before any reply from Bob.
        Dialog waiting = shownDialog();
        assertEquals(lobby.getString(R.string.diag_challenge_out), text(waiting, R.id.text));
        // Bob accepts from his callback, so the Lobby launches the game screen, and launching it
        // must close the waiting dialog.
        GameActMP game = startScreen(lobby, GameActMP.class);
        assertFalse(waiting.isShowing());
        waitUntil("Bob's start", () -> bobStart[0] != null);
        // The challenger is player1, with the app's guid, and the challenged Bob is player2.
        assertEquals("Bob", game.game.player2.mName);
        assertEquals(lobby.server.getGuid(), game.game.player1.mPlayerId);

        // both tables loaded: the server starts the break, the challenger's turn with its countdown
        bob.send("g:lf");
        waitUntil("break", () -> game.game.getTable().status == TableStatus.BREAK
                && game.secsText.getVisibility() == View.VISIBLE && game.secsText.getText().toString().endsWith("s"));
        assertEquals(game.getString(R.string.game_break_placewhite), game.topMsgText.getText().toString());
        bob.sendChatMessage(bobStart[0].mChatChannel, "good luck and have fun");
        // The test expects Bob's longer line to show shortened, with a trailing "...".
        waitUntil("chat line", () -> game.bottomMsgText.getText().toString().equals("Bob: good luck and ..."));

        // place the white, confirm, aim down the table, a soft shot: Bob hears each step
        tapTable(game, 20f, 52f);
        // Tapping the shoot icon confirms the white's place, which moves the table to AIM.
        tap(game.findViewById(R.id.img_shoot), 1, 1);
        assertEquals(TableStatus.AIM, game.game.getTable().status);
        // (20, 60) lies further down the table than the white at 52, so the aim points down the
        // table.
        tapTable(game, 20f, 60f);
        // Holding for only 150 ms gives a soft shot.
        hold(game.findViewById(R.id.img_shoot), 150);
        waitUntil("Bob hears the shot", () -> bobHeard.got.stream().anyMatch(s -> s.startsWith("m:")));
        GameMove.ShotMove shot = (GameMove.ShotMove) game.game.history.lastElement();
        assertTrue(bobHeard.got.toString(), bobHeard.got.contains("pw:20.0:52.0"));
        assertTrue(bobHeard.got.toString(), bobHeard.got.stream().anyMatch(s -> s.startsWith("aim:")));
        // Bob's "m:" entry is built from the relayed direction x, y and power, and must equal the
        // x, y and dx of the app's last ShotMove.
        assertTrue(bobHeard.got.toString(), bobHeard.got.contains("m:" + shot.x + ":" + shot.y + ":" + shot.dx));

        // the balls stop on both sides: a foul, Bob's ball in hand
        bob.send("g:ry");
        // The wait ends only when Bob's own status names him current and the app's table is in
        // FOUL, so both sides agree.
        waitUntil("Bob's turn", () -> bobHeard.status != null && bobHeard.status.mPlayerCurr == bob.getGuid()
                && game.game.getTable().status == TableStatus.FOUL);
        assertSame(game.game.player2, game.game.getCurrentPlayer());

        // Bob places the white and shoots: the app's table plays his shot
        bob.sendWhitePos(new Vect(10f, 30f));
        // Bob's white at (10, 30) must show on the app's table before his shot is sent.
        waitUntil("white placed", () -> game.game.getTable().whiteBall.getMidPos().y == 30f);
        bob.send("g:m:0.0:1.0:0.1:0.0:0.0");
        // The white moving past 31, more than a unit along +y from 30, shows that the app's table
        // ran Bob's shot.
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
        // Bob enters automatch first, so the app's click pairs it with him.
        bob.joinAutoMatch();
        lobby.findViewById(R.id.btn_automatch).performClick();
        GameActMP game = startScreen(lobby, GameActMP.class);
        waitUntil("Bob's start", () -> bobStart[0] != null);
        bob.send("g:lf");
        // the table's status is set before the break's message is posted: wait for both
        waitUntil("break", () -> game.game.getTable().status == TableStatus.BREAK
                && !game.getString(R.string.game_loading).equals(game.topMsgText.getText().toString()));
        // The turn message is kept, so that after the reconnect the same text shows the game has
        // resumed where it stood.
        String turn = game.topMsgText.getText().toString();

        // Bob's connection drops: the app waits; he logs in again and asks to rejoin
        bob.end();
        waitUntil("waiting for Bob", () -> game.topMsgText.getText().toString().equals("Waiting for Bob to reconnect..."));
        // "key-Bob" is the key player("Bob", ...) used, so the server sees the same account log in
        // again.
        GameClient bobAgain = new GameClient("key-Bob", false, false);
        others.add(bobAgain);
        bobAgain.connect();
        waitUntil("Bob back", () -> bobAgain.getGuid() > 0);
        bobAgain.requestReconnect();
        // A negative lost-player id means no one is missing any more.
        waitUntil("game goes on", () -> game.game.getLostPlayerId() < 0 && turn.equals(game.topMsgText.getText().toString()));

        // Bob leaves: the dialog, RETURN ends the game; back in the Lobby the room's list is live again
        bobAgain.send("g:leave");
        waitUntil("opponent left dialog", () -> shownDialog() != null);
        Dialog left = shownDialog();
        assertEquals(game.getString(R.string.diag_game_opponent_left), text(left, R.id.text));
        left.findViewById(R.id.btn_negative).performClick();
        assertTrue(game.isFinishing());
        // Returning clears the application's current game.
        assertNull(((PoolContext) RuntimeEnvironment.getApplication()).getGame());
        // The game screen's result is delivered to the Lobby by hand, since the test does not
        // finish the activity back into it.
        shadowOf(lobby).receiveResult(new Intent(lobby, GameActMP.class), Activity.RESULT_CANCELED, null);
        otherPlayer("key-cid", "Cid");
        // selectPlayer waits for Cid's row, which shows that the Lobby's player list updates
        // again.
        selectPlayer(lobby, "Cid");
    }

    @Test
    public void deniedAndCancelledChallengesReachTheOtherSide() throws Exception {
        Lobby lobby = openLobby();
        List<String> bobHeard = new CopyOnWriteArrayList<>();
        GameClient bob = player("Bob", new GameStartPkg[1], false, bobHeard);

        // the app challenges, Bob denies: the waiting dialog closes
        selectPlayer(lobby, "Bob");
        View challenge = lobby.findViewById(R.id.btn_challenge);
        challenge.performClick();
        Dialog waiting = shownDialog();
        // The log must hold exactly one "req" before Bob denies.
        waitUntil("Bob challenged", () -> bobHeard.equals(List.of("req")));
        bob.denyChallenge();
        waitUntil("waiting dialog closed", () -> !waiting.isShowing());

        // the app challenges again and cancels: Bob's challenge goes away
        challenge.performClick();
        // A size of 2 is the second "req"; only then can the waiting dialog's cancel reach a
        // challenge that exists.
        waitUntil("Bob challenged again", () -> bobHeard.size() == 2);
        waiting.findViewById(R.id.btn_negative).performClick();
        waitUntil("Bob's challenge withdrawn", () -> bobHeard.equals(List.of("req", "req", "cancel")));

        // Bob challenges, the app denies in its dialog: Bob hears it
        bob.challengeDo(lobby.server.getGuid());
        // The check against waiting rules out the earlier dialog object, so only the incoming
        // challenge dialog counts.
        waitUntil("challenge dialog", () -> shownDialog() != null && shownDialog() != waiting);
        Dialog incoming = shownDialog();
        // The incoming text ends with Bob's name and his rating.
        assertTrue(text(incoming, R.id.text).endsWith(" Bob (1000)."));
        incoming.findViewById(R.id.btn_negative).performClick();
        // The app's deny reaches Bob as a fourth entry, "cancel", after req, req, cancel.
        waitUntil("Bob's challenge denied", () -> bobHeard.size() == 4 && bobHeard.get(3).equals("cancel"));
    }

    /**
     * Set by watchAnnAndBen; the spectating tests send commands through them.
     */
    GameClient ann, ben;
    /**
     * Ben's start package, read later for the game's chat channel.
     */
    GameStartPkg[] benStart = new GameStartPkg[1];

    /** Ann challenges Ben and both tables load (the break is Ann's); the app's GAMES tab lists their game, selected. */
    void watchAnnAndBen(Lobby lobby) throws Exception {
        GameStartPkg[] annStart = new GameStartPkg[1];
        ann = player("Ann", annStart, false, new CopyOnWriteArrayList<>());
        ben = player("Ben", benStart, true, new CopyOnWriteArrayList<>());
        Heard annHeard = new Heard();
        ann.addGameListener(annHeard);
        ann.challengeDo(ben.getGuid());
        waitUntil("their game", () -> annStart[0] != null && benStart[0] != null);
        ann.send("g:lf");
        ben.send("g:lf");
        waitUntil("break", () -> annHeard.status != null);
        ListView games = tab(lobby, 2, R.string.tag_frag_gamelist).findViewById(R.id.list);
        waitUntil("game listed", () -> rows(games, R.id.txt_name).equals(List.of("Ann - Ben")));
        shadowOf(games).performItemClick(0);
    }

    @Test
    public void spectatorSeesTheTableAndTheChatAndLeaves() throws Exception {
        Lobby lobby = openLobby();
        watchAnnAndBen(lobby);
        // Entry 1 of the status chooser sets Away, which spectating must later restore.
        choose(lastHeaderItem(lobby), 1); // Away
        // Ben's guid is captured to compare with the spectated game's current player.
        long own = lobby.server.getGuid(), ben0 = ben.getGuid();
        waitUntil("away", () -> ann.getPlayers().getStatus(own) == Enums.PlayerStatus.AWAY);

        // GAMES: SPECTATE the running game
        lobby.findViewById(R.id.btn_spectate).performClick();
        GameActSPEC spec = startScreen(lobby, GameActSPEC.class);
        assertEquals(GameType.SPECTATE, spec.game.gameType);

        // the table status answering the loaded table shows Ann's turn; Ben's line in the game's chat; on Ann's timeout, Ben's turn
        waitUntil("Ann's turn shown", () -> ann.getPlayers().getStatus(own) == Enums.PlayerStatus.SPECTATING
                && spec.topMsgText.getText().toString().equals("Ann" + spec.getString(R.string.game_turn_opponent)));
        long chan = benStart[0].mChatChannel;
        ben.sendChatMessage(chan, "watch this");
        waitUntil("Ben's line", () -> spec.bottomMsgText.getText().toString().equals("Ben: watch this"));
        // After Ann sends "g:te", the spectated game must pass the turn to Ben.
        ann.send("g:te");
        waitUntil("Ben's turn shown", () -> spec.game.getCurrentPlayer().mPlayerId == ben0
                && spec.topMsgText.getText().toString().equals("Ben" + spec.getString(R.string.game_turn_opponent)));

        // BACK leaves the game's channel and restores the status set before
        spec.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(spec.isFinishing());
        // Leaving drops the game's chat channel from the app's chat manager.
        assertFalse(lobby.server.getChatManager().hasChannel(chan));
        // The status set before spectating, Away, must be reported again.
        waitUntil("away again", () -> ann.getPlayers().getStatus(own) == Enums.PlayerStatus.AWAY);
    }

    @Test
    public void spectatorWhoJoinsDuringAShotSeesTheBallsRoll() throws Exception {
        Lobby lobby = openLobby();
        watchAnnAndBen(lobby);
        // Direction (0, -1) at power 1.0; the 300 ms pause puts the spectator's join while the
        // balls are moving.
        ann.send("g:m:0.0:-1.0:1.0:0.0:0.0"); // a full-power break
        Thread.sleep(300);
        lobby.findViewById(R.id.btn_spectate).performClick();
        GameActSPEC spec = startScreen(lobby, GameActSPEC.class);
        assertEquals(TableStatus.MOTION, spec.game.getTable().status);
        // Ann and Ben never report their balls stopped, so only the spectator's own simulation brings them to rest
        waitUntil("balls rolled to rest", () -> spec.game.getTable().status != TableStatus.MOTION);
    }

    @Test
    public void opponentsLostConnectionReachesTheGameWhateverItsId() {
        // Heard ignores lost connections, so this subclass records them to check the id passed.
        Heard heard = new Heard() {
            public void onConnectionLost(long id) { got.add("conlost:" + id); }
        };
        GameClient c = new GameClient("key-x", false, false);
        c.addGameListener(heard);
        // The command is handed to handleCommand already split, with no connection. 5000000000 is
        // larger than Integer.MAX_VALUE (2147483647), so it reaches the listener intact only when
        // parsed as a long.
        c.handleCommand("g:conlost:5000000000".split(":"));
        assertEquals(List.of("conlost:5000000000"), heard.got);
    }
}
