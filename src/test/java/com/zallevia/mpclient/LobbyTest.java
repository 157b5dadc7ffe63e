/*
 * Drives the app's Main, Lobby and Highscore screens under Robolectric against the GameServer that
 * OnlineTestBase starts before each test, with other players joined as plain GameClient objects.
 * Replies arrive on network threads, so each check that depends on the server waits with waitUntil
 * before it reads list rows or text views. The base class stops the screens, clients and server
 * after each test. Two tests drive GameClient directly: one feeds it raw serialized objects from a
 * bare ServerSocket, and one counts its ping threads across a disconnect and reconnect.
 */
package com.zallevia.mpclient;

import static com.zallevia.pool.Steps.open;
import static com.zallevia.pool.Steps.text;
import static com.zallevia.pool.Steps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.game.Game;
import com.zallevia.menu.DropdownButton;
import com.zallevia.mpclient.activity.lobby.Lobby;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.net.GameClient;
import com.zallevia.pool.Main;
import com.zallevia.pool.highscore.Highscore;
import com.zallevia.pool.highscore.PersonalScoreStore;
import com.zallevia.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Connecting from Main to the stand-in server: the Lobby's jobs with a second player, and the highscores. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest extends OnlineTestBase {

    @Test
    public void connectingOpensLobbyWithRoomPlayersInfoAndNews() throws Exception {
        // The app's own player never sets a name, so its row reads "Unnamed" next to Bob's.
        Lobby lobby = openLobby();
        otherPlayer("key-bob", "Bob");

        ListView players = playerList(lobby);
        // Rows appear only as the server reports room members, so the count of two is awaited
        // before the names are read.
        waitUntil("both players listed", () -> rows(players, R.id.txt_listrow_mp_name).size() == 2);
        List<String> names = rows(players, R.id.txt_listrow_mp_name);
        assertTrue(names.toString(), names.contains("Bob") && names.contains("Unnamed"));

        // These are the rating and rank the server reports for the app's player, who has played no
        // game yet.
        waitUntil("own info", () -> text(lobby, R.id.txt_rating).equals("1000")
                && text(lobby, R.id.txt_rank).equals("1"));
        assertEquals("Unnamed", text(lobby, R.id.txt_name));
        // The online count is fetched only on this request; "2" counts the app's player and Bob.
        lobby.server.requestServerStatus();
        waitUntil("server stats", () -> text(lobby, R.id.txt_mp_players_online).equals("2"));
        // The news list sits in the frag_info fragment's own view, not in the activity's layout.
        ListView news = lobby.getSupportFragmentManager().findFragmentById(R.id.frag_info).getView()
                .findViewById(R.id.list);
        assertTrue(rows(news, R.id.txt_message).get(0).startsWith("Welcome! Server started"));
    }

    @Test
    public void statusChangesReachTheOtherPlayer() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        long own = lobby.server.getGuid();
        // Entry 2 of the Lobby's status chooser, the header's last item, is expected to set DND,
        // which Bob must then see for the app's guid.
        choose(lastHeaderItem(lobby), 2); // do not disturb
        waitUntil("DND at Bob", () -> bob.getPlayers().getStatus(own) == Enums.PlayerStatus.DND);

        ListView players = playerList(lobby);
        // Called only to wait until Bob's row exists; the returned index is not kept.
        playerRow(lobby, "Bob");
        bob.setStatus(Enums.PlayerStatus.AWAY);
        // The row index is looked up again on every poll, because the list may be rebuilt while
        // Bob's status change travels.
        waitUntil("Bob's row shows away", () -> {
            int row = rows(players, R.id.txt_listrow_mp_name).indexOf("Bob");
            ImageView icon = players.getAdapter().getView(row, null, players).findViewById(R.id.img_listrow_mp_status);
            return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_status_orange;
        });
    }

    /** Main's single-player HIGHSCORE: the connect dialog, then Highscore on the stand-in server's answer. */
    private static Highscore openHighscore() throws InterruptedException {
        // setup() takes the fresh Main through create, start and resume, so its menu buttons can
        // be clicked at once.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_menu_sp).performClick();
        main.findViewById(R.id.btn_menu_sp_hscore).performClick();
        return open(main, Highscore.class);
    }

    /** The rows the personal list shows: "date|score", or the empty row's text. */
    private static String personalRows(ListView list) {
        // Idling the main looper applies adapter updates that were posted, so the rows read below
        // are current.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView date = row.findViewById(R.id.txt_date);
            // A row without txt_date is the empty row, whose first child holds the text. Each
            // entry ends in ';', so an empty list gives "<empty text>;" and one score of 42 gives
            // "<date>|42;".
            sb.append(date == null ? ((TextView) ((ViewGroup) row).getChildAt(0)).getText()
                    : date.getText() + "|" + ((TextView) row.findViewById(R.id.txt_score)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void personalHighscoreTabListsStoredScoresByGameType() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Without a server connection the screen closes at once.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Built directly, with no connection behind it, the Highscore screen is already finishing
        // after setup.
        assertTrue(Robolectric.buildActivity(Highscore.class, Highscore.createIntent(main, false)).setup().get().isFinishing());

        // A finished 9 ball game stores its score as the game does.
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.MARCH, 7, 12, 0);
        // The score is saved under BALL9, which is not the tab's default type.
        new PersonalScoreStore(app, Game.BillardType.BALL9).saveScore(when.getTimeInMillis(), 42);

        View tab = openHighscore().getSupportFragmentManager()
                .findFragmentByTag(app.getString(R.string.tag_frag_hc_personal)).getView();
        ListView list = tab.findViewById(R.id.list);
        DropdownButton type = tab.findViewById(R.id.drop_type);
        // The default type is 8 Ball, whose list is empty, since the only score belongs to another
        // type.
        assertEquals("8 Ball", type.getText().toString());
        assertEquals(app.getString(R.string.highscore_empty) + ";", personalRows(list));

        type.performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 is the type the score was stored under, as the single row with score 42 shows.
        assertEquals(3, dialog.getItems().length);
        dialog.clickOnItem(1);
        assertEquals("2024 7. Mar|42;", personalRows(list));
    }

    /** Two players play; the one who leaves loses, so the ranking has three different ratings. */
    @Test
    public void onlineHighscoreListsPlayersByRating() throws Exception {
        // Ann logs in first. playedGame(Ben, Ann) makes Ann leave, so Ben wins.
        GameClient ann = otherPlayer("key-ann", "Ann");
        playedGame(otherPlayer("key-ben", "Ben"), ann);

        // The Highscore screen opens after the game, so the app's unplayed player is the third
        // entry.
        Highscore highscore = openHighscore();
        // In Highscore the header's last item is the tab chooser; entry 1 is the online list.
        choose(lastHeaderItem(highscore), 1); // Online
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = highscore.findViewById(R.id.list_highscore);
        waitUntil("ranking listed", () -> rows(list, R.id.txt_listrow_mp_name).size() == 3);
        assertEquals(List.of("Ben", "Unnamed", "Ann"), rows(list, R.id.txt_listrow_mp_name));
        // Winner and loser move 16 points each way from 1000, to 1016 and 984. The app's player
        // stays at 1000, which gives the order Ben, Unnamed, Ann.
        assertEquals(List.of("1016", "1000", "984"), rows(list, R.id.txt_listrow_mp_points));
    }

    @Test
    public void olderVersionThanTheServersMinimumShowsTheUpdateDialog() throws Exception {
        // The base's server is stopped and the field is replaced, so teardown stops the new
        // server. Only its port property has to change; the host set in the base still applies.
        gameServer.stop();
        // Built with 2 where the base uses 1; against this server the app must show the update
        // dialog instead of opening the Lobby.
        gameServer = new GameServer(2);
        System.setProperty("pool.server.port", String.valueOf(gameServer.start(0)));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_menu_mp).performClick();
        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && main.getString(R.string.mp_new_version).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Every started intent is drained, and none may name the Lobby.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            assertNotEquals(Lobby.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void lostConnectionShowsTheNetworkLostDialogAndReturnLeaves() throws Exception {
        Lobby lobby = openLobby();
        // The server is stopped only once the room's list has a row, so the app is fully in the
        // Lobby when the connection goes.
        waitUntil("room joined", () -> !rows(playerList(lobby), R.id.txt_listrow_mp_name).isEmpty());
        gameServer.stop();

        waitUntil("network lost dialog", () -> ShadowDialog.getLatestDialog() instanceof BaseDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(lobby.getString(R.string.diag_network_lost),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // The dialog's negative button leaves, which must finish the Lobby.
        dialog.findViewById(R.id.btn_negative).performClick();
        assertTrue(lobby.isFinishing());
    }

    /** Only the protocol's classes are read: an object of another class, sent alone or packed, is passed over. */
    @Test
    public void objectsOfOtherClassesAreNotRead() throws Exception {
        // A thread-safe list, because handleOther runs on the client's reading thread while the
        // test thread reads the list.
        List<Object> read = new CopyOnWriteArrayList<>();
        // A Date serialized into bytes, sent later as a byte[] object, is the "packed" case.
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(packed)) {
            out.writeObject(new Date(0));
        }
        // Backlog 1 on the loopback address with port 0, so the system picks a free port. The
        // client is pointed at this socket instead of the GameServer.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("pool.server.port", String.valueOf(server.getLocalPort()));
            // Every non-String object that reaches handleOther is recorded, so any foreign object
            // that gets through fails the final assertion.
            GameClient c = new GameClient("key-x", false, false) {
                @Override
                public void handleOther(Object msg) {
                    if (!(msg instanceof String))
                        read.add(msg);
                }
            };
            // Registered in others so the base's teardown ends it.
            others.add(c);
            c.connect();
            try (Socket s = server.accept(); ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
                out.writeObject(new Date(0));
                out.writeObject(packed.toByteArray());
                // Objects on one stream are read in order. Once this last message has set guid 7,
                // the two earlier objects have been dealt with, and an empty list means neither
                // got through.
                out.writeObject("p:guid:7");
                out.flush();
                waitUntil("the next message read", () -> c.getGuid() == 7);
            }
        }
        assertEquals(List.of(), read);
    }

    /** A dropped connection comes back by itself; connect() while it does, or once it is back, starts nothing more. */
    @Test
    public void droppedConnectionComesBackWithOnePingThread() throws Exception {
        GameClient bob = otherPlayer("key-bob", "Bob");
        // The baseline must count only live ping threads, so the test first waits out those of
        // clients ended before.
        Thread.sleep(3100); // the ping threads of clients ended before have ended
        long pings = pingThreads();
        bob.disconnect();
        Thread.sleep(100);
        bob.connect();
        waitUntil("Bob back", () -> bob.getGuid() > 0);
        // A second connect() once Bob is back must not add another ping thread, so the count must
        // equal the baseline taken while Bob was connected.
        bob.connect();
        assertEquals(pings, pingThreads());
    }

    private static long pingThreads() {
        // Threads are counted by name among all live threads in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MPServer-PingThread")).count();
    }
}
